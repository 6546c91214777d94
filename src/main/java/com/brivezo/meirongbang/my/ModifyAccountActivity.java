/*
 * Lets the user edit their user name, prefilled from the "user_name" intent extra with the cursor
 * at the end. Confirming returns the trimmed text under "name" with result code
 * MyAccountActivity.NAME_RESULT, but only if the text is non-empty after trimming. A TextWatcher
 * caps input at maxNum (10) characters: onTextChanged stores the new text in temp and
 * afterTextChanged trims it back when too long.
 */
package com.brivezo.meirongbang.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.untils.T;

public class ModifyAccountActivity extends Activity implements View.OnClickListener,TextWatcher {
	private EditText et_account;
	
	/**最多10个字符*/
	private int maxNum = 10;
	/**临时变量*/
	private CharSequence temp;
	private int selectionStart;
	private int selectionEnd;
	
	/**
	 * Log Tag
	 * */
	private static final String TAG = "ModifyAccountActivity";

	private String user_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivty_modify_account);
		user_name = getIntent().getStringExtra("user_name");
		findView();
	}

	private void findView() {
		((TextView) findViewById(R.id.tv_title)).setText("用户名修改");
		et_account = (EditText) findViewById(R.id.et_account);
		et_account.setText(user_name);
        if (!TextUtils.isEmpty(user_name)) {
            // Puts the cursor after the prefilled name; the check avoids calling length() on a
            // null extra.
            et_account.setSelection(user_name.length());
        }
        et_account.addTextChangedListener(this);
		
		((RelativeLayout) findViewById(R.id.rl_ensure)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_ensure:
			// Whitespace-only input is rejected with a toast and the screen stays open.
			if(!TextUtils.isEmpty(et_account.getText().toString().trim())){
				setResult(MyAccountActivity.NAME_RESULT, new Intent().putExtra("name", et_account.getText().toString().trim()));
				finish();
			}else{
				T.showShort(this, "请输入昵称");
			}
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
   
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Read by afterTextChanged, which relies on this having run first for the same edit.
		temp = s;
	}

	@Override
	public void afterTextChanged(Editable s) {
		selectionStart = et_account.getSelectionStart();
		selectionEnd = et_account.getSelectionEnd();
		// Example: with 10 characters and an 11th typed at the end, the selection is 11..11.
		// delete(10, 11) removes the new character.
		if (temp.length() > maxNum) {
			s.delete(selectionStart - 1, selectionEnd);
			// setText re-runs this watcher, but the text is now at the limit, so nothing more is
			// deleted.
			et_account.setText(s);
			et_account.setSelection(et_account.getText().toString().trim().length());
		}
	}
}
