/*
 * Collects free-text feedback and posts it, with the stored phone and password, to the feedback
 * endpoint. Clicking submit checks the text, submitData sends it, and submitDataHandler shows the
 * server's reply, closing the screen only when the status is "1".
 */
package com.brivezo.meirongbang.my;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.T;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyIdeaActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_content;
	private Button btn_submit;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idea);
		mContext = this;
		findView();
	}

	private void findView() {

		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("点评建议");
		et_content = (EditText) findViewById(R.id.et_content);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.btn_submit:
			// The input is trimmed before the check, so text made only of spaces is rejected
			// without sending a request.
			if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
				T.showShort(mContext, "请输入建议内容");
			} else {
				submitData();
			}
			break;
		}
	}

	private void submitData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		// Sends the same trimmed text that passed the check in onClick.
		map.put("content", et_content.getText().toString().trim());
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/userFeedback.html", map,
				new submitDataHandler());
	}

	private class submitDataHandler extends AsyncHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			// Only a failure without a body shows a message; other failures show nothing, and the
			// screen stays open with the text in place for a retry.
			if (responseBody == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				try {
					JSONObject resultObj = new JSONObject(new String(bytes));
					// Status "0" shows the server's reason and keeps the text for editing; any
					// other status, or JSON that fails to parse, leaves the screen unchanged with
					// no message.
					if ("0".equals(resultObj.getString("status"))) {
						T.showShort(mContext, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						T.showShort(mContext, "建议已成功提交");
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
