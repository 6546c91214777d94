/*
 * Lets a logged-in user type a question and submit it; on success the caller gets RESULT_OK and
 * the screen closes. A publish click first checks login (opening LoginActivity if needed), then
 * checks that the text is non-empty, then sendMes posts phone, password and the trimmed text
 * through HttpUtils.post. QuestionHandler reads the reply's status field: "0" shows the server's
 * reason, "1" finishes the activity.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.LoginActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.T;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布提问界面
 */
public class PublishQuestionActivity extends BaseActivity implements
		OnClickListener {
	private static final String tag = "PublishActivity";
	private EditText et_content;
	private Context mContext;
	private TextView tv_publish;
	private KApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_publish_question);
		mContext = this;
		app = (KApplication) getApplication();
		findView();
	}

	private void findView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("提问");
		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.rl_back).setOnClickListener(this);
		tv_publish = (TextView) findViewById(R.id.tv_publish);
		tv_publish.setVisibility(View.VISIBLE);
		tv_publish.setText("提问");
		tv_publish.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back: // 返回
			finish();
			break;
		case R.id.tv_publish:  // 发送
			// Without login the login screen opens and the typed text stays in the field.
			if (!app.isLogin()) {
				startActivity(new Intent(mContext, LoginActivity.class));
				return;
			}
			String content = et_content.getText().toString();
			// The empty check uses the untrimmed text, so whitespace-only input passes here and is
			// sent as an empty title after trimming.
			if (TextUtils.isEmpty(content)) {
				T.showShort(mContext, "请输入内容");
				return;
			}else {
				sendMes();
			}
			break;
		}
	}

	/**
	 * 发送信息
	 */
	private void sendMes() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", getUserSp().getString("user_phone", ""));
		params.put("password", getUserSp().getString("user_pass", ""));
		// Title is trimmed, so "  hi " is sent as "hi".
		params.put("title", et_content.getText().toString().trim());
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/submitQuestion.html", params,
				new QuestionHandler());
	}

	private class QuestionHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// dismiss runs first in both callbacks, before any reply handling.
			dismiss();
			// A success with no body is treated as a connection timeout.
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(responseBody));
				try {
					JSONObject jsonObj = new JSONObject(new String(responseBody));
					// Any status other than "0" or "1" leaves the screen as it is; a malformed
					// reply is only printed.
					if ("0".equals(jsonObj.getString("status"))) {
						T.showShort(mContext, jsonObj.getString("reason"));
					} else if ("1".equals(jsonObj.getString("status"))) {	
							setResult(RESULT_OK);
							finish();					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			dismiss();
			// On failure the timeout message appears only when there is no body; a body is just
			// logged.
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Date : ", new String(responseBody));
			}
		}

	}

}
