/*
 * Shows one topic's replies in a pull-to-refresh list and lets a logged-in user post a text reply
 * with attached images. The topic arrives as a JSON string extra, and its id drives paged POST
 * requests. The response handlers parse the JSON into resultObj and post message codes to
 * mHandler, which rebuilds the list, ends the pull animation or hides the loading panel. The
 * fields page, currPage, loadMore and refresh together track paging, so a failed load-more can
 * roll back. Chosen image paths live in the shared CheckImgBean singleton, which the camera,
 * picker and preview flows write to and destory() empties.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.TopicReplyAdapter;
import com.brivezo.meirongbang.adapter.TopicReplyImageGridViewAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.model.CheckImgBean;
import com.brivezo.meirongbang.untils.DateUntil;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.P;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.untils.Utils;
import com.brivezo.meirongbang.views.ClearEditText;
import com.brivezo.meirongbang.views.MyGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicRelayActivity extends BaseActivity implements View.OnClickListener{
	
	private static final String tag = TopicRelayActivity.class.getSimpleName();
	
	/**
	 * Request codes for the local picker and the preview screen; onActivityResult handles both the
	 * same way by re-reading CheckImgBean.
	 */
	private static  final int RESPONSE_NUM = 1;
	private static final int PREVIEW_IMG_NUM = 2;
	
	/**
	 * Message codes for mHandler. PREPARE_DATA fills the list from resultObj; NEW_DATA and
	 * OLD_DATA end the pull animation as success or failure; DISMISS_DIALOG swaps the loading
	 * panel for the list.
	 */
	private static final int PREPARE_DATA = 0x10;		//有数据时
	private static final int NEW_DATA = 0x11;			//加载完成
	private static final int OLD_DATA = 0x12;			//错误状态
	private static final int DISMISS_DIALOG = 0x13;		//隐藏加载中
	
	private int page  = 0; 				//起始页数
	private int total = 20; 			//每页条数
	/**
	 * Last page confirmed loaded. completedSuccess raises it after a load-more, and
	 * completedFailed copies it back into page. Example: with currPage 2, a pull-up sets page to
	 * 3; if that response fails or is empty, page returns to 2.
	 */
	private int currPage = page;		//记录当前页数，以防获取更多失败 时还原page值
	private boolean loadMore = false; 	//是否为加载更多
	private boolean refresh = false; 	//是否为刷新重新获取
	
	private  LayoutInflater inflater;
	private Context mContext;
	/**
	 * Parsed from the "content" extra and handed to the list adapter alongside the replies.
	 */
	private JSONObject dataObj;//绑定data 
	/**
	 * Shared by both response handlers, and read later by initData when PREPARE_DATA is handled,
	 * so it holds whichever response was parsed last.
	 */
	private JSONObject resultObj; //服务器解析返回对象
	private List<JSONObject> replyList; //回复list
	private PullToRefreshListView lv_reply;
	private Intent intent ;
	private TextView tv_choice,tv_photo;//选取本地图片,拍照
	private TextView tv_image_cancle; //取消图片选择
	private View popOptionView,viewImage;
	private PopupWindow popOption,popImage;
	private RadioGroup rg_topic; //智能查看排序选项
	private TopicReplyAdapter adapter;
	//-------------
	private MyGridView gv_image; //添加图片
	private TopicReplyImageGridViewAdapter imageAdapter;
	private RelativeLayout rl_add_image;
	private RelativeLayout rl_image;
	private RelativeLayout rl;
	private RelativeLayout rl_send;
	private ClearEditText et_content; //输入内容
	private ImageButton ib_addImage; //添加图片
	private TextView tv_title; //标题查看分类
	private String topic_id; //主题id
	private String content; //内容
	/**
	 * Sent as the view_type request parameter; optionListener changes it.
	 */
	private String view_type="0"; //"0"表示全部可见   "1"表示只看楼主     "2"表示最新回复  "3"表示只看图片
	private KApplication app;
	/**
	 * Mirrors whether rl_image is visible, so rl_add_image clicks toggle it.
	 */
	private boolean isShow = false;
	private List<Bitmap> bmpList = null; //储存bitmap
	private Bitmap addBmp = null; //添加图片按钮
	
	private Intent mIntent;
	private File file;
	/**
	 * Request code for the camera capture, distinct from RESPONSE_NUM and PREVIEW_IMG_NUM, so
	 * onActivityResult can route it separately.
	 */
	private final int CAMERA_INTENT_REQUEST = 65282;
	
//	相关handler
	private Handler mHandler = new Handler(){
		// Turns the codes posted by the HTTP callbacks into UI steps, one at a time and in the
		// order they were sent; unknown codes are ignored.
		public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case PREPARE_DATA:
					initData();
					break;
				case NEW_DATA:
					completedSuccess();
					break;
				case OLD_DATA:
					completedFailed();
					break;
				case DISMISS_DIALOG:
					showOther();
					break;
				default:
					break;
				}
		};
	};
	
	/**
	 * initLocaldata must run before findView, because findView ends in initIndicator, which sends
	 * the first request using topic_id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_topic_reply);
		mContext = this;
		app = (KApplication) getApplication();
		inflater = LayoutInflater.from(mContext);
		content = getIntent().getStringExtra("content");
		initLocaldata();
		findView();
		findPopView();
	}
	
	/**
	 * 解析数据
	 * 
	 * */
	private void initData() {
		// The first call creates the list. Later calls clear it unless this is a plain load-more
		// (loadMore true and refresh false), so a pull-up appends rows while everything else
		// replaces them.
		if (replyList == null) {
			replyList = new ArrayList<JSONObject>();
		} else {
			if (refresh || !loadMore) {
				replyList.clear();
			} 
		}
		
		// A response without "data" leaves the list as it stands after the clear. A JSON error
		// midway keeps the rows added before it.
		if (resultObj.has("data")) {
			try {
				JSONArray array = resultObj.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					replyList.add(array.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initListView();
	}
	
	/**
	 * listView
	 * 
	 */
	private void initListView() {
		// Both flags are reset here, so each one lasts for exactly one request cycle. The adapter
		// is built once around the replyList reference, so later changes only need
		// notifyDataSetChanged.
		refresh = false;
		loadMore = false;
		if (adapter == null) {
			adapter = new TopicReplyAdapter(replyList, dataObj,mContext, app);
			lv_reply.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * pulltorefresh
	 */
	private void initIndicator() {
		// Image loading pauses while the list scrolls or flings.
		lv_reply.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		// 设置上拉加载更多标签
		ILoadingLayout loadMoreil = lv_reply.getLoadingLayoutProxy(false, true);
		// The proxy from getLoadingLayoutProxy(false, true) covers only the bottom loading layout,
		// so these labels apply to pull-up loading.
		loadMoreil.setPullLabel("上拉加载更多");
		loadMoreil.setRefreshingLabel("正在加载");
		loadMoreil.setReleaseLabel("放开以加载");

		lv_reply.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//下拉刷新
				L.i("下拉刷新");
				// Pull-down returns to page 0 and marks a refresh, so the next success replaces
				// the list.
				page = 0;
				currPage = page;
				refresh = true;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("加载更多");
				// page advances before the request, while currPage stays put until success; that
				// gap is what lets completedFailed roll back.
				loadMore = true;
				page++;
				requestData(); //加载更多
			}
		});
		// Shows the refreshing indicator and fires the first request; loadMore is false, so its
		// result fills an empty list.
		lv_reply.setRefreshing(true);//设置自动刷新
		requestData();
	
	}
	/**
	 * 向服务器请求数据
	 * 
	 */
	private void requestData() {
		// Sends the zero-based page index, a page size of 20, the topic id and the current view
		// filter; TopicReplyList handles the reply.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("page", page);
		map.put("total", total);
		map.put("topic_id", topic_id);
		map.put("view_type", view_type);
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/topicReplyList.html", map, new TopicReplyList());
	}
	
	/**
	 * 获取传递过来的数据
	 * 
	 */
	private void initLocaldata() {
		// If content is not valid JSON or lacks "id", the exception is printed and topic_id stays
		// null, and null is then sent in every request.
		try {
			dataObj = new JSONObject(content);
			topic_id = dataObj.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void findView() {
		rl = (RelativeLayout) findViewById(R.id.rl);
		et_content = (ClearEditText) findViewById(R.id.et_content);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("全部");
		ib_addImage = (ImageButton) findViewById(R.id.ib_addImage);
		rl_add_image = (RelativeLayout) findViewById(R.id.rl_add_image);
		rl_image = (RelativeLayout) findViewById(R.id.rl_image);
		ib_addImage.setOnClickListener(this);
		tv_title.setOnClickListener(this);
		gv_image = (MyGridView) findViewById(R.id.gv_image);
		findViewById(R.id.rl_back).setOnClickListener(this);
		findViewById(R.id.rl_send).setOnClickListener(this);
		rl_add_image.setOnClickListener(this);
		lv_reply = (PullToRefreshListView) findViewById(R.id.lv_reply);
		initIndicator();
		// A position equal to the number of chosen images, one past the last thumbnail, opens the
		// add-image popup; any other position opens the preview at that index.
		gv_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position==CheckImgBean.getImgBean().getListImg().size()) {
					showOption();
				} else {
// 					预览图片界面
					intent = new Intent(mContext,PreviewImgActivity.class);
					intent.putExtra("sid", position);
					startActivityForResult(intent, PREVIEW_IMG_NUM);
					
				}
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_addImage:
			showOption();
			break;
		case R.id.rl_send: //发送
			// Sending requires loginState to pass and non-blank text; sendMes then adds any chosen
			// images.
			if (loginState(mContext, app)) {
				if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
					T.showShort(mContext, "请输入回复内容");
				} else {
					sendMes();
				}
			}
			break;
		case R.id.rl_back: //返回
			finish();
			break;
		case R.id.tv_title: //查看选项
			showOptionPop();
			break;			
		case R.id.rl_add_image: //添加图片按钮
			if (isShow) {
				rl_image.setVisibility(View.GONE);
				isShow = false;
			} else {
				rl_image.setVisibility(View.VISIBLE);
				isShow = true;
			}
			break;
		case R.id.tv_choice: //选取本地图片
			// The picker reports back through onActivityResult with RESPONSE_NUM, which rebuilds
			// the grid from CheckImgBean.
			mIntent = new Intent(mContext,CheckImgActivity.class);
			startActivityForResult(mIntent, RESPONSE_NUM);
			popImage.dismiss();
			break;
		case R.id.tv_photo: //拍照
			takePhoto();
			popImage.dismiss();
			break;
		case R.id.tv_image_cancle: //取消图片选择
			if (popImage != null && popImage.isShowing()) {
				popImage.dismiss();
			}
			
			break;
		}
	}
	
	/**
	 * 拍照
	 */
	private void takePhoto() {
		// The camera writes into a file on external storage, so capture is refused when that
		// storage is not mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			T.showShort(mContext, "sdcard无效或没有插入!");
		} else {
			try {
				file = createImageFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT, the camera writes the full image to this file; onActivityResult
			// then adds file's path to the chosen images.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent,CAMERA_INTENT_REQUEST);
		}
	}
	
	private File createImageFile() throws IOException {
		// Names follow yyyyMMdd_HHmmss.jpg under P.getAlbumDir(), so two captures in the same
		// second get the same name.
		SimpleDateFormat sample = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeStamp = sample.format(new Date());
		String imageFileName = timeStamp+".jpg";
		File image = new File(P.getAlbumDir(),imageFileName);
		iconPath = image.getAbsolutePath();
		return image;
	}
	
	private String iconPath;
	
	
	/**
	 * 发送
	 * 
	 */
	private void sendMes() {
		// Builds one entry per chosen image as "extension,encoded" and joins them with ";".
		// Example: a.jpg and b.png give "jpg,…;png,…". While reply_image is still empty, a null
		// result from getBase64Icon is replaced by the next image's entry.
		String reply_image = "";
		for (int i = 0; i < CheckImgBean.getImgBean().getListImg().size(); i++) {
			if (TextUtils.isEmpty(reply_image)) {
				reply_image = getBase64Icon(CheckImgBean.getImgBean().getListImg().get(i));
			} else {
				reply_image += ";"+getBase64Icon(CheckImgBean.getImgBean().getListImg().get(i));
			}
		}
		L.i("reply_image: "+ reply_image);
		
		if (TextUtils.isEmpty(reply_image) &&TextUtils.isEmpty(et_content.getText().toString().trim())) {
			T.showShort(mContext, "请输入内容");
		} else {
			// Hides the list behind the loading panel; ReplyHandler posts DISMISS_DIALOG to bring
			// it back.
			showLoading();
			Map<String, Object> map = new HashMap<String, Object>();
			// The stored phone and password from the user preferences go with every reply post.
			map.put("phone", getUserSp().getString("user_phone", ""));
			map.put("password", getUserSp().getString("user_pass", ""));
			map.put("reply_content", et_content.getText().toString().trim());
			map.put("topic_id", topic_id);
			map.put("reply_image", reply_image);
			HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/topicReply.html", map, new ReplyHandler());
		}
	}
	
	public void setData () 
	{
		// Removals must be applied first, so the thumbnails built below match the surviving paths.
		HandleData();
		if (bmpList==null) {
			bmpList = new ArrayList<Bitmap>();
		} else {
			bmpList.clear();
		}
		
		// With at least one image, the grid replaces the add button. With none, both keep their
		// current visibility.
		if (CheckImgBean.getImgBean().getListImg().size()>0) {
			for (String img_url : CheckImgBean.getImgBean().getListImg()) {
				bmpList.add(Utils.AbbreviationsIcon(img_url));
			}
			gv_image.setVisibility(View.VISIBLE);
			ib_addImage.setVisibility(View.GONE);
			
		}
		// The grid adapter is created once around bmpList, which is cleared and refilled in place,
		// so notifyDataSetChanged is enough afterwards.
		if (imageAdapter==null) {
			imageAdapter = new TopicReplyImageGridViewAdapter(this, app, bmpList);
			gv_image.setAdapter(imageAdapter);
		} else {
			imageAdapter.notifyDataSetChanged();
		}
	}
	
	private String getBase64Icon(String path) {
		if (!TextUtils.isEmpty(path)) {
			File f = new File(path);
			try {
				FileInputStream fis = new FileInputStream(f);
				byte[] b = new byte[(int) f.length()];
				fis.read(b);
				fis.close();
				// The extension is the text after the last dot: "/x/photo.jpg" gives "jpg". A path
				// with no dot yields lastIndexOf -1, so substring(0) returns the whole path.
				String imageType = path.substring(path.lastIndexOf(".")+1);
				Log.i("", " 图片： "+imageType+","+path);
				String reply_image = P.bitmapToString(path, 480, 800);
				// Returns the extension and the string from P.bitmapToString joined by a comma; an
				// empty path or an IOException returns null.
				return imageType+","+reply_image;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored entirely.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode) {
			case CAMERA_INTENT_REQUEST:
				// The path is added only if the camera actually produced the file.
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
				// These results carry nothing read here; setData re-reads the shared image list
				// and its removal indices.
				setData();
				break;
			}
		}
	}
	
	//判断哪些进行了删除，并更新图片列表
	private List<String> list = null;
	/**
	 * Applies the pending removal indices to the shared image list, then stores the resulting
	 * count in mCount. Indices are blanked rather than removed, so later indices still point at
	 * the right entries. Example: images [a, b, c] with removals {0, 2} become ["", b, ""], then
	 * [b], and mCount becomes 1. Each index is removed from the removal list as it is used, so it
	 * is applied only once.
	 */
	private void HandleData()
	{
		if (CheckImgBean.getImgBean().getReMoveList().size() >0)
		{
			list = new ArrayList<String>();

			for (String str : CheckImgBean.getImgBean().getListImg()) {

				list.add(str);
			}
			for (Iterator<Integer> it = CheckImgBean.getImgBean().getReMoveList().iterator();it.hasNext();)
			{
				int i = it.next();
				list.set(i, "");
				it.remove();
			}
			
			CheckImgBean.getImgBean().getListImg().clear();

			for (String str : list) {
				if (!"".equals(str)) {
					CheckImgBean.getImgBean().getListImg().add(str);
				}
			}
		}
		CheckImgBean.getImgBean().mCount = CheckImgBean.getImgBean().getListImg().size();
		list = null;
	}

/**
 * 智能查看选项弹出
 */
	private void showOptionPop() {
		// A second tap on the title closes the open popup; otherwise a new popup is built each
		// time.
		if (popOption != null && popOption.isShowing()) {
			popOption.dismiss();
		} else {
			popOption = new PopupWindow(popOptionView, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, false);
			ColorDrawable dw = new ColorDrawable(0x00);
			popOption.setBackgroundDrawable(dw);
			popOption.setAnimationStyle(R.style.anim_pop_down);
			popOption.showAsDropDown(
					(RelativeLayout) findViewById(R.id.rl_title));
			// These settings change after showAsDropDown, so update() below is what applies them
			// to the showing window.
			popOption.setFocusable(true);
			popOption.setOutsideTouchable(true);
			popOption.setTouchable(true);

			popOption.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					setBgAlpha(1f);
				}
			});
			popOption.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popOption.update();
			// Dims the screen while the popup is open; the dismiss listener restores full opacity.
			setBgAlpha(0.5f);

		}
	}

	/**
	 * 弹出添加图片选项
	 */
	private void showOption() {
		// Toggles the image-source popup; each opening builds a fresh window anchored to the
		// bottom of the reply layout, dims the screen, and restores it on dismiss.
		if (popImage != null && popImage.isShowing()) {
			popImage.dismiss();
		} else {
			popImage = new PopupWindow(viewImage, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT, false);
			ColorDrawable dw = new ColorDrawable(0x00);
			popImage.setBackgroundDrawable(dw);
			popImage.setAnimationStyle(R.style.anim_popup_dir);
			popImage.setFocusable(true);
			popImage.setOutsideTouchable(false);
			popImage.setTouchable(true);

			popImage.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					setBgAlpha(1f);
				}
			});
			popImage.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popImage.showAtLocation((View) findViewById(R.id.reply), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			popImage.update();
			setBgAlpha(0.5f);
		}
	}
	
	
	/**
	 * Handles list responses. Status "0" counts as a failure and shows the server's reason; status
	 * "1" either reports an empty load-more as a failure or posts the success pair. Other status
	 * values post nothing, so the pull indicator stays active.
	 */
	private class TopicReplyList extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(responseBody));
				// 设置数据显示
				try {
					resultObj = new JSONObject(new String(responseBody));
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(mContext, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						if (loadMore) { //判断是否加载更多
							if (resultObj.getJSONArray("data").length() <= 0) { 
								T.showShort(mContext, "没有更多数据了");
								mHandler.sendEmptyMessage(OLD_DATA);
							} else {
								// NEW_DATA must be queued before PREPARE_DATA: completedSuccess
								// reads loadMore to advance currPage, and initData's initListView
								// resets loadMore afterwards.
								mHandler.sendEmptyMessage(NEW_DATA);
								mHandler.sendEmptyMessage(PREPARE_DATA);
							}
						} else {
							mHandler.sendEmptyMessage(NEW_DATA);
							mHandler.sendEmptyMessage(PREPARE_DATA);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			// Any transport failure also rolls back a pending load-more page.
			mHandler.sendEmptyMessage(OLD_DATA);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}

	}
	
	/**
	 * Handles the reply post. On status "1" it clears the input, reloads the list from page 0 and
	 * empties the chosen images.
	 */
	private class ReplyHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(responseBody));
				// 设置数据显示
				try {
					resultObj = new JSONObject(new String(responseBody));
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(mContext, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						et_content.setText("");
						// Paging resets, so the reloaded list replaces the old rows and the new
						// reply shows up.
						page = currPage = 0;
						refresh = true;
						loadMore = false;
						requestData();
						// destory runs before setData, so the grid is rebuilt from an empty image
						// list.
						destory();
						setData();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
		
	}
	
	/**
	 * 设置当前是否为加载更多状况
	 */
	private void completedSuccess() {
		// currPage moves only after a successful load-more, keeping it equal to page. Example:
		// currPage 1 and page 2 become 2 and 2.
		if (loadMore) {
			currPage += 1;
		}
		lv_reply.onRefreshComplete();
		lv_reply.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	
	
	private void completedFailed() {
		if (loadMore) {
			// Rolls page back to the last confirmed page, so the next pull-up asks for the same
			// page again.
			page = currPage;
			loadMore = false;
		}
		refresh = false;
		lv_reply.onRefreshComplete();
		lv_reply.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	
	/**
	 * rl is the loading panel; it and the list are shown in turn.
	 */
	protected void showLoading() {
		// 显示正在加载中....
		rl.setVisibility(View.VISIBLE);
		lv_reply.setVisibility(View.GONE);
	}

	protected void showOther() {
		// 显示加载完成其他...
		rl.setVisibility(View.GONE);
		lv_reply.setVisibility(View.VISIBLE);
	}
	
	
	// 选择查看的哪个状态：0--全部   1--只看楼主   2--最新回复 3--只看图片
	private static final String SEE_ALL = "0";
	private static final String ONLY_LZ = "1";
	private static final String LATEST_REPLY = "2";
	private static final String ONLY_IMAGE = "3";
	/**
	 * 查找弹出view界面
	 * 
	 */
	private void findPopView() {
		viewImage = inflater.inflate(R.layout.pop_choice_image, null);
		tv_image_cancle = (TextView) viewImage.findViewById(R.id.tv_image_cancle);
		tv_choice = (TextView) viewImage.findViewById(R.id.tv_choice);
		tv_photo = (TextView) viewImage.findViewById(R.id.tv_photo);
		tv_choice.setOnClickListener(this);
		tv_photo.setOnClickListener(this);
		tv_image_cancle.setOnClickListener(this);
		
		popOptionView = inflater.inflate(R.layout.pop_topic_option, null);
		rg_topic = (RadioGroup) popOptionView.findViewById(R.id.rg_topic);
		// Gives each child at an even index an id equal to that index and leaves odd children
		// untouched. So the listener's ids 0, 2, 4 and 6 mean the first, third, fifth and seventh
		// children.
		for (int i = 0; i < rg_topic.getChildCount(); i+=2) {
			RadioButton rb  = (RadioButton) rg_topic.getChildAt(i);
			rb.setId(i);
		}
		((RadioButton)rg_topic.getChildAt(0)).setChecked(true);
		// The first button is checked before the listener is attached, so the default selection
		// does not send a request.
		rg_topic.setOnCheckedChangeListener(optionListener);
		
	}
	
	private RadioGroup.OnCheckedChangeListener optionListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// An unmatched id keeps the previous view_type and title, but still refetches.
			switch (checkedId) {
			case 0:
				view_type = SEE_ALL;
				tv_title.setText("全部");
				break;
			case 2:
				view_type = ONLY_LZ;
				tv_title.setText("只看楼主");
				break;
			case 4:
				view_type = LATEST_REPLY;
				tv_title.setText("最新回复");
				break;
			case 6:
				view_type = ONLY_IMAGE;
				tv_title.setText("只看图片");
				break;
			}
			// Changing the filter restarts paging at 0 and replaces the list.
			page = currPage = 0;
			refresh = true;
			requestData();
			popOption.dismiss();
		}
	};
	
	//-----销毁静态view----------------
	@Override
	protected void onDestroy() {

		// Empties the shared image state so the next screen that uses CheckImgBean starts with no
		// images.
		destory();
		super.onDestroy();
	}
	
	/**
	 * Clears thumbnails, chosen paths, pending removal indices and the count together, keeping the
	 * singleton consistent.
	 */
	private void destory()
	{
		addBmp = null;
		if (bmpList != null) bmpList.clear();
		CheckImgBean.getImgBean().getListImg().clear();
		CheckImgBean.getImgBean().getReMoveList().clear();
		CheckImgBean.getImgBean().mCount =0;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press of a hold clears the images and finishes; repeats and other
		// keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			destory();
			this.finish();
			return true;
		}else {
			
			return super.onKeyDown(keyCode, event);
		}
	}

}
