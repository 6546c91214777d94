/*
 * Builds an order from intent extras and the stored login values, encrypts it, and opens the
 * payment page in a WebView by POSTing it as a single token form field. onCreate has to run
 * receiveData, findView and setWebView before postData, because postData reads the extra fields
 * and needs the WebView already set up. Whether the project JSON holds a shop or an artificer
 * object decides which order page is requested. Links clicked inside the page load in the same
 * WebView, and a progress bar follows each load until it reaches 100.
 */
package com.brivezo.meirongbang.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AES;
import com.brivezo.meirongbang.untils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web页面 主要用于加载支付页面
 */
public class PayWebActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = "PayWebActivity";
	private String url;  // 请求的路径
	private String data; // 接收的详情页的数据
	private WebView webView;
	private ProgressBar progressBar;
	private KApplication app;
	private String coupon_id;   // 优惠券ID
	private String coupon_price;  // 优惠券的金额
	private String total_price;   // 总金额
	private String order_time;    // 预约时间
	private String pay_type;      // 支付方式
	private String service_type;  // 需要服务的类型
	private String service_address; // 地址
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_web);
		app = (KApplication) getApplication();
		receiveData();
		findView();
		setWebView();
		// Called last because it needs both the extras and the configured webView.
		postData();
	}
	
	
	/**
	 * 通过 POST 方式提交加密后的订单数据
	 */
	private void postData(){
		// If the "data" extra is null or empty nothing is posted and the WebView stays blank.
		if (!TextUtils.isEmpty(data)) {
			JSONObject jsonObject;
			try {
				// data must be a JSON object with present_price, id and name keys; a missing key
				// throws JSONException, which is caught below, so no page is loaded.
				jsonObject = new JSONObject(data);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("coupon_id" , coupon_id);
				map.put("coupon_price" , coupon_price);
				map.put("total_price", total_price);     
				map.put("order_time", order_time);  
				map.put("project_price", jsonObject.getString("present_price"));
				map.put("pay_type" , pay_type);     
				map.put("phone" , getUserSp().getString("user_phone", ""));   
				map.put("password" , getUserSp().getString("user_pass", "")); 
				map.put("project_id" , jsonObject.getString("id"));
				map.put("project_name" , jsonObject.getString("name"));
				// A shop object wins when both keys exist; if neither exists, url is never
				// assigned here and the shop or artificer fields are left out.
				if (jsonObject.has("shop")) {
					url = "http://203.0.113.10:6060/beauty/shopProjectOrder.html";
					map.put("shop_id" , jsonObject.getJSONObject("shop").getString("id"));
					map.put("shop_name" , jsonObject.getJSONObject("shop").getString("name"));
				}else if (jsonObject.has("artificer")) {
					url = "http://203.0.113.10:6060/beauty/artificerProjectOrder.html";
					map.put("artificer_id" , jsonObject.getJSONObject("artificer").getString("id"));
					map.put("artificer_name",jsonObject.getJSONObject("artificer").getString("name"));
					// Service address is sent only for artificer orders.
					map.put("service_address" ,service_address);
				}
				// The current time in milliseconds goes inside the encrypted JSON with the order
				// fields.
				map.put("token_time" , System.currentTimeMillis());
				String json = new Gson().toJson(map);
				// The whole map is serialized once by Gson and encrypted as a single string.
				String encryptAES = AES.encryptAES(json, "YOUR_AES_KEY");
				// Form-style body with one field, token, holding the ciphertext.
				String ens = "token="+encryptAES;
				// This local byte array shadows the data field for the rest of the block.
				byte[] data = EncodingUtils.getBytes(ens, "base64");
				// postUrl sends the bytes as the POST body to the address returned by
				// HttpUtils.getServerUrl for the chosen url.
				webView.postUrl(HttpUtils.getServerUrl(this, url), data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 接收详情页传递过来的参数
	 */
	private void receiveData() {
		data = getIntent().getStringExtra("data");
		coupon_id = getIntent().getStringExtra("coupon_id");
		coupon_price = getIntent().getStringExtra("coupon_price");
		total_price = getIntent().getStringExtra("total_price");
		order_time = getIntent().getStringExtra("order_time");
		pay_type = getIntent().getStringExtra("pay_type");
		service_type = getIntent().getStringExtra("service_type");
		service_address = getIntent().getStringExtra("service_address");
	}

	// 初始化控件
	private void findView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("支付");
		webView = (WebView) findViewById(R.id.web);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		RelativeLayout back = (RelativeLayout) findViewById(R.id.rl_back);
		back.setOnClickListener(this);
	}

	/**
	 * 设置 WebView 各个属性
	 */
	private void setWebView(){
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true); // 支持缩放
		webSettings.setBuiltInZoomControls(true); // 设置内置的缩放控件
		webSettings.setUseWideViewPort(true); // 使用扩大内容的
		webView.setHorizontalScrollBarEnabled(false);// 水平不显示
		webView.setVerticalScrollBarEnabled(false); // 垂直不显示
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new PayWebViewClient());
	}
	
	
	// 重写两个WebView 的方法
	private class PayWebViewClient extends WebViewClient{
	    // 在当前 WebView 中打开跳转的链接
	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the link ourselves keeps navigation inside this WebView
			// instead of handing it to another app.
			view.loadUrl(url);
			Log.i("", "start : " + url);
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}
	
	// 进度
	private class ProgressChromeClient extends WebChromeClient{
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Shown on every callback and hidden only at 100, so each new navigation brings the
			// bar back.
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(newProgress);
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		}
	}

}
