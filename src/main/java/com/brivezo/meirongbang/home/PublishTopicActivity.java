/*
 * Lets the user write a topic with a title, text and images, then posts it to the server. The
 * chosen images live in the shared CheckImgBean singleton as a list of file paths. Camera capture
 * adds paths here, and the preview screen's removal indices are applied by setData before it
 * rebuilds the thumbnail grid. On publish, each image becomes "type,base64", the entries are
 * joined with ';', and they are sent with the stored phone and password. A reply with status "1"
 * closes the screen with RESULT_OK, and the shared lists are cleared on back or destroy.
 */
package com.brivezo.meirongbang.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.LoginActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.PublishImageGridViewAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.model.CheckImgBean;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.P;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.untils.Utils;
import com.brivezo.meirongbang.views.MyGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishTopicActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_publish, tv_choice, tv_image_cancle, tv_photo;

	private static final String tag = "PublishActivity";
	private EditText et_title, et_content;
	private ImageButton ib_addImage;
	private MyGridView gv_image;
	private KApplication app;
	private LayoutInflater inflater;
	private View viewImage;
	private PopupWindow popImage;
	private Context mContext;
	private Intent intent, mIntent;
	private PublishImageGridViewAdapter imageAdapter;
	private List<Bitmap> bmpList = null;
	private Bitmap addBmp = null;

	/**
	 * Request codes for the image picker and the preview screen; they must differ from each other
	 * and from CAMERA_INTENT_REQUEST so onActivityResult can tell the results apart.
	 */
	private static final int RESPONSE_NUM = 1, PREVIEW_IMG_NUM = 2;

	private final int CAMERA_INTENT_REQUEST = 0xff02;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_publish_topic);
		mContext = this;
		app = (KApplication) getApplication();
		inflater = LayoutInflater.from(mContext);

		findView();
		findPopView();
	}

	/**
	 * The popup content is inflated once here and reused, while showOption builds a fresh
	 * PopupWindow around it each time it is shown; its three buttons are routed to onClick.
	 */
	private void findPopView() {
		viewImage = inflater.inflate(R.layout.pop_choice_image, null);
		tv_image_cancle = (TextView) viewImage.findViewById(R.id.tv_image_cancle);
		tv_choice = (TextView) viewImage.findViewById(R.id.tv_choice);
		tv_photo = (TextView) viewImage.findViewById(R.id.tv_photo);

		tv_choice.setOnClickListener(this);
		tv_photo.setOnClickListener(this);
		tv_image_cancle.setOnClickListener(this);
	}

	private void findView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("发贴");

		tv_publish = (TextView) findViewById(R.id.tv_publish);
		tv_publish.setVisibility(View.VISIBLE);
		tv_publish.setText("发帖");
		et_title = (EditText) findViewById(R.id.et_title);
		et_content = (EditText) findViewById(R.id.et_content);
		ib_addImage = (ImageButton) findViewById(R.id.ib_addImage);
		gv_image = (MyGridView) findViewById(R.id.gv_image);

		findViewById(R.id.rl_back).setOnClickListener(this);
		tv_publish.setOnClickListener(this);
		ib_addImage.setOnClickListener(this);
		gv_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// A position equal to the number of chosen images lies one past the last image and
				// opens the add-image popup; lower positions index an image and open its preview
				// with that index as "sid". For example, with 3 images, taps at 0–2 preview and a
				// tap at 3 opens the popup.
				if (position == CheckImgBean.getImgBean().getListImg().size()) {
					showOption();
				} else { // 跳转到预览大图的界面
					intent = new Intent(mContext, PreviewImgActivity.class);
					intent.putExtra("sid", position);
					startActivityForResult(intent, PREVIEW_IMG_NUM);
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.ib_addImage:
			showOption();
			break;
		// These popup buttons are reachable only while the popup built by showOption is shown, so
		// popImage is set when they are clicked.
		case R.id.tv_choice:
			mIntent = new Intent(mContext, CheckImgActivity.class);
			startActivityForResult(mIntent, RESPONSE_NUM);
			popImage.dismiss();
			break;
		case R.id.tv_photo:
			takePhoto();
			popImage.dismiss();
			break;
		case R.id.tv_image_cancle:
			if (popImage != null && popImage.isShowing()) {
				popImage.dismiss();
			}
			break;
		case R.id.tv_publish:
			// These checks use the untrimmed text; sendMes checks again on trimmed text before
			// anything is sent.
			if (!app.isLogin()) {// 未登陆
				startActivity(new Intent(mContext, LoginActivity.class));
			} else {
				if (TextUtils.isEmpty(et_title.getText().toString())) {
					T.showShort(mContext, "请输入标题");
				} else if (TextUtils.isEmpty(et_content.getText().toString())) {
					T.showShort(mContext, "请输入内容");
				} else {
					sendMes();
				}
			}

			break;
		default:
			break;
		}
	}

	private File file;

	/**
	 * The camera app is asked to write the full-size photo into a new timestamped file via
	 * EXTRA_OUTPUT, and that File is kept in the file field so onActivityResult can add its path
	 * when capture succeeds.
	 */
	private void takePhoto() {
		// Environment.MEDIA_MOUNTED,判断sdcard的状态
		if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
			T.showShort(mContext, "sdcard无效或没有插入!");
		} else {
			try {
				file = createImageFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent intentS = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intentS.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intentS, CAMERA_INTENT_REQUEST);
		}

	}

	private String iconPath;

	/**
	 * Builds the File object only, without creating anything on disk, and records its absolute
	 * path in iconPath. The name has second resolution, so two calls within the same second give
	 * the same path.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeStamp = sdf.format(new Date());
		String imageFileName = timeStamp + ".jpg";
		File image = new File(P.getAlbumDir(), imageFileName);
		iconPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Builds image_content by encoding each chosen image with getBase64Icon in list order and
	 * joining the entries with ';'. For example, a.jpg and b.png become "jpg,<data>;png,<data>".
	 */
	private void sendMes() {
		String image_content = "";
		for (int i = 0; i < CheckImgBean.getImgBean().getListImg().size(); i++) {
			if (TextUtils.isEmpty(image_content)) {
				image_content = getBase64Icon(CheckImgBean.getImgBean().getListImg().get(i));
			} else {
				image_content = image_content + ";" + getBase64Icon(CheckImgBean.getImgBean().getListImg().get(i));
			}
		}
		L.i("reply_image: " + image_content);
		if (TextUtils.isEmpty(et_title.getText().toString().trim())) {
			T.showShort(mContext, "请输入标题");
		} else if (TextUtils.isEmpty(image_content) && TextUtils.isEmpty(et_content.getText().toString().trim())) {
			T.showShort(mContext, "请输入内容");
		} else {
			showLoading();
			Map<String, Object> map = new HashMap<String, Object>();
			// Credentials come from the user preferences under user_phone and user_pass, and are
			// empty strings when absent.
			map.put("phone", getUserSp().getString("user_phone", ""));
			map.put("password", getUserSp().getString("user_pass", ""));
			map.put("title", et_title.getText().toString().trim());
			map.put("text_content", et_content.getText().toString().trim());
			map.put("image_content", image_content);

			HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/submitTopic.html", map, new TopicHandler());
		}
	}

	/**
	 * Both callbacks first hide the loading view via showOther. Status "0" shows the server's
	 * reason, and status "1" returns RESULT_OK and closes the screen. Any other status or
	 * unparsable JSON leaves the screen as it is.
	 */
	private class TopicHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			showOther();
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(bytes));
				try {
					JSONObject resultObj = new JSONObject(new String(bytes));

					if ("0".equals(resultObj.getString("status"))) {

						T.showShort(mContext, resultObj.getString("reason"));

					} else if ("1".equals(resultObj.getString("status"))) {
						setResult(Activity.RESULT_OK);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
			showOther();
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(bytes));
			}
		}

	}

	/**
	 * First applies pending removals through HandleData, then refills bmpList with one thumbnail
	 * per path in list order, so grid positions match the list indices used by the preview screen.
	 * The list is cleared and refilled rather than replaced because the adapter, created only
	 * once, holds this same reference and is afterwards only notified. Once images exist, the grid
	 * replaces the add button.
	 */
	public void setData() {
		HandleData();

		if (bmpList == null) {
			bmpList = new ArrayList<Bitmap>();
		} else {
			bmpList.clear();
		}
		if (CheckImgBean.getImgBean().getListImg().size() > 0) {
			for (String img_url : CheckImgBean.getImgBean().getListImg()) {
				bmpList.add(Utils.AbbreviationsIcon(img_url));
			}
			gv_image.setVisibility(View.VISIBLE);
			ib_addImage.setVisibility(View.GONE);
		}

		// 初始化显示界面
		if (imageAdapter == null) {
			imageAdapter = new PublishImageGridViewAdapter(this, app, bmpList);
			gv_image.setAdapter(imageAdapter);
		} else {
			imageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The type is the text after the last dot, so "/x/a.jpg" gives "jpg". The returned value is
	 * "type,base64", with the encoding done by P.bitmapToString with the arguments 480 and 800. It
	 * returns null for an empty path or when opening or reading the file throws.
	 */
	private String getBase64Icon(String path) {
		if (!TextUtils.isEmpty(path)) {
			// 图片转字符串
			File f = new File(path);
			FileInputStream fis;
			try {
				fis = new FileInputStream(f);
				byte b[] = new byte[(int) f.length()];
				fis.read(b);
				fis.close();

				// 转换图片格式 字符串 String
				String imageType = path.substring(path.lastIndexOf(".") + 1);
				Log.i("", " 图片： " + imageType + "," + path);
				String image_base64 = P.bitmapToString(path, 480, 800);
				return imageType + "," + image_base64;
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Only RESULT_OK results are handled. A camera result adds the captured path only if the file
	 * now exists. Picker and preview results add nothing here; setData rebuilds from whatever the
	 * shared bean holds, and a new file name is prepared for the next capture.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CAMERA_INTENT_REQUEST:
				if (file != null && file.exists()) {
					CheckImgBean.getImgBean().getListImg().add(file.getPath());
					setData();
				}

				break;
			case RESPONSE_NUM:
			case PREVIEW_IMG_NUM:
				try {
					file = createImageFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				setData();
				break;

			default:
				break;
			}
		} 
	}

	/**
	 * The removal list holds indices into the image list. The removed slots are first blanked in a
	 * copy, and blank entries are filtered out afterwards, so the indices stay valid while several
	 * are processed. For example, [a,b,c] with removals {0,2} becomes ["",b,""] and then [b];
	 * removing directly would shift c to index 1. Each index must be below the list size or set
	 * throws. The iterator empties the removal list as it goes, and mCount is then synced to the
	 * new size.
	 */
	private void HandleData() {
		if (CheckImgBean.getImgBean().getReMoveList().size() > 0) {
			list = new ArrayList<String>();
			for (String s : CheckImgBean.getImgBean().getListImg()) {// 正常
				// 临时集合
				list.add(s);
			}
			for (Iterator<Integer> it = CheckImgBean.getImgBean().getReMoveList().iterator(); it.hasNext();) {
				int k = it.next();
				list.set(k, "");
				it.remove();
			}
			// 清空所有
			CheckImgBean.getImgBean().getListImg().clear();
			// 过滤一下
			for (String s : list) {
				if (!("").equals(s)) {
					CheckImgBean.getImgBean().getListImg().add(s);
				}
			}
		}
		CheckImgBean.getImgBean().mCount = CheckImgBean.getImgBean().getListImg().size();
		list = null;
	}

	private List<String> list = null;

	/**
	 * 拍照、图片选择popup
	 */
	private void showOption() {
		// Calling this while the popup is shown dismisses it instead, so the add button toggles
		// it. Otherwise it shows a transparent-backed popup at the bottom of the publish view and
		// dims the activity to 0.5 through setBgAlpha. The dismiss listener restores full opacity
		// however the popup closes.
		if (popImage != null && popImage.isShowing()) {
			popImage.dismiss();
		} else {

			popImage = new PopupWindow(viewImage, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popImage.setBackgroundDrawable(dw);
			popImage.setAnimationStyle(R.style.anim_popup_dir);
			popImage.setFocusable(true);
			popImage.setOutsideTouchable(false);
			popImage.setTouchable(true);

			popImage.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					setBgAlpha(1.0f);
				}
			});
			popImage.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popImage.showAtLocation((View) findViewById(R.id.publish), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			popImage.update();
			setBgAlpha(0.5f);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destory();
	}

	/**
	 * Resets the shared CheckImgBean so selections do not carry over to the next screen that uses
	 * it. Leaving by the back key runs this from both onKeyDown and onDestroy, which is harmless
	 * because clearing and zeroing can be repeated.
	 */
	private void destory() {
		addBmp = null;
		bmpList = null;
		CheckImgBean.getImgBean().getListImg().clear();
		CheckImgBean.getImgBean().getReMoveList().clear();
		CheckImgBean.getImgBean().mCount = 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring a repeat count of 0 makes a held back key act only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			destory();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
