/*
 * Loads a server-rendered page in a WebView by POSTing an AES-encrypted token. onCreate reads
 * type, top_id, project_id and gift_id from the intent, then calls findView, setWebView and
 * postData in that order. postData needs the WebView found and configured before it posts.
 * postData picks the page and title from those extras, adds request fields to a map, serializes it
 * with Gson, encrypts it and posts it as "token=…". ChromeClient drives the progress bar and opens
 * an image picker for file inputs, and onActivityResult hands the picked image to whichever
 * callback is pending.
 */
package com.brivezo.meirongbang.joinus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AES;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.SPUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class RegistWebActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "RegistWebActivity";
	private String type;
	private String top_id;
	private Context mContext;
	private KApplication app;
	private String parmas;
	private String project_id;
	private String gift_id;
	private WebView webView;
	private ProgressBar progressBar;// 加载进度条

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_web);

		app = (KApplication) getApplication();
		mContext = this;

		type = getIntent().getStringExtra("type");
		top_id = getIntent().getStringExtra("top_id");
		project_id = getIntent().getStringExtra("project_id");
		gift_id = getIntent().getStringExtra("gift_id");

		findView();
		setWebView();
		postData();

	}

	/**
	 * The branches are checked in order: a non-empty top_id wins, then type naming a calling
	 * screen, then registration. For example, JoinUsFragment sends type "shop" with top_id "". The
	 * empty top_id skips the first branch and neither screen name matches, so the code puts the
	 * stored phone and password into the map, sets the title 商家注册 and chooses the shop
	 * registration page.
	 */
	private void postData() {
        String url = "";
        Map<String, Object> map = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(top_id)) {
            ((TextView) findViewById(R.id.tv_title)).setText("信息详情");
            url = "http://203.0.113.10:6060/beauty/topView.html";
            map.put("top_id", top_id);
        } else if ("DiscountDetailsActivity".equals(type)) {
            ((TextView) findViewById(R.id.tv_title)).setText("信息说明");
            url = "http://203.0.113.10:6060/beauty/discountContentInfo.html";
            map.put("project_id", project_id);
        } else if ("MyCouponActivity".equals(type)) {
            ((TextView) findViewById(R.id.tv_title)).setText("我的礼品详情");
            url = "http://203.0.113.10:6060/beauty/userGiftInfo.html";
            map.put("gift_id", gift_id);
            // Credentials here come from SPUtils, while the registration branch reads them from
            // getUserSp().
            map.put("phone", SPUtils.getString(mContext, "user_phone"));
            map.put("password", SPUtils.getString(mContext, "user_pass"));
        } else {
            map.put("phone", getUserSp().getString("user_phone", ""));
            map.put("password", getUserSp().getString("user_pass", ""));
            if (type.equals("artificer")) {
                url = "http://203.0.113.10:6060/beauty/artificerRegister.html";
                ((TextView) findViewById(R.id.tv_title)).setText("技师注册");
            } else if (type.equals("shop")) {
                ((TextView) findViewById(R.id.tv_title)).setText("商家注册");
                url = "http://203.0.113.10:6060/beauty/shopRegister.html";
            }
        }

		// Adds current epoch milliseconds, so each request's JSON, and therefore its ciphertext,
		// differs.
		map.put("token_time", System.currentTimeMillis());
		String jsonString = new Gson().toJson(map);
		// The encrypted JSON becomes the value of a single form-style "token" field.
		String encrypted = "token=" + AES.encryptAES(jsonString, "YOUR_AES_KEY");
		L.i("Http Url: " + url);
		// The page address is passed through HttpUtils.getServerUrl, and the token string is
		// converted to bytes for the POST body.
		webView.postUrl(HttpUtils.getServerUrl(this, url), EncodingUtils.getBytes(encrypted, "base64"));

	}

	private void findView() {
		webView = (WebView) findViewById(R.id.web);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);

	}

	private void setWebView() {
		final WebSettings bs = webView.getSettings();
		// JavaScript stays enabled and may open windows, and zoom, wide viewport and file access
		// are also allowed.
		bs.setJavaScriptEnabled(true); // 支持JavaScript
		bs.setJavaScriptCanOpenWindowsAutomatically(true);
		bs.setSupportZoom(true);
		bs.setBuiltInZoomControls(true);
		bs.setUseWideViewPort(true);
		bs.setAllowFileAccess(true); // 允许访问文件
		// 隐藏掉滚动条
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setWebChromeClient(new ChromeClient());
		// The custom client keeps link navigation inside this WebView.
		webView.setWebViewClient(new client());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;

		}

	}

	private class client extends android.webkit.WebViewClient {
		// 使页面不调用第三方浏览器
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here keeps the link from leaving this WebView;
			// these follow-up loads are plain GETs without the token body.
			view.loadUrl(url);
			Log.i("", "start : " + url);
			return true;
		}

		// 页面加载完毕
		@Override
		public void onPageFinished(WebView view, String url) {
		}

	}

	/**
	 * Pending upload callbacks: mUploadMessage is set by the openFileChooser entry points and
	 * mFilePathCallback by onShowFileChooser. Each is answered in onActivityResult.
	 */
	public ValueCallback<Uri> mUploadMessage;
	public ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * Request code that onActivityResult uses to recognise the picker result.
	 */
	public final static int FILECHOOSER_REQUEST_CODE = 1;

	private class ChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// 加载中的显示进度
			progressBar.setVisibility(View.VISIBLE);
			// The bar is made visible on every progress update and hidden once progress reaches
			// 100.
			progressBar.setProgress(newProgress);
			// 加载完毕隐藏进度条
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_REQUEST_CODE);
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_REQUEST_CODE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_REQUEST_CODE);
		}

		// Android 5.0 及以上
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			mFilePathCallback = filePathCallback;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_REQUEST_CODE);
			// Returning true tells the WebView that this activity will answer filePathCallback
			// itself.
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILECHOOSER_REQUEST_CODE) {
			// The result is null when the picker was cancelled or returned no data.
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			if (null != mFilePathCallback) {
				// A cancel is reported as null rather than an empty array. The callback is then
				// cleared so a later chooser starts fresh.
				mFilePathCallback.onReceiveValue(result == null ? null : new Uri[] { result });
				mFilePathCallback = null;
			}
			if (null == mUploadMessage){
                return;
            }
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
}
