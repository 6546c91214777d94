/*
 * Holder whose setters store a title, title link, text and link; show reads those fields at call
 * time and joins text and link into one plain-text ACTION_SEND intent inside the system chooser.
 * All setters must therefore be called before show. disableSSOWhenAuthorize and the image, comment
 * and site setters store nothing.
 */
package com.brivezo.meirongbang.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 一键分享：把标题、文字和链接交给系统的分享面板。
 * 系统分享面板只收文字，图片地址、评论和站点信息不使用。
 */
public class OnekeyShare {

	private String title;
	private String titleUrl;
	private String text;
	private String url;

	/** 系统分享没有 SSO 授权，无需处理 */
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	/** 打开系统分享面板 */
	public void show(Context context) {
		// url takes priority, and titleUrl is used only when url is null or empty.
		String link = TextUtils.isEmpty(url) ? titleUrl : url;
		String content = text == null ? "" : text;
		if (!TextUtils.isEmpty(link)) {
			// For example, text "Hi" with link L gives "Hi L"; with no text the result is " L",
			// which the trim below turns into "L".
			content = content + " " + link;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// A null title leaves the subject extra null and the chooser with no heading.
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content.trim());
		Intent chooser = Intent.createChooser(intent, title);
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
		// context such as the application.
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
