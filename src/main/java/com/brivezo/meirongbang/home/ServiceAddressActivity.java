/*
 * Collects a service address and hands it back to the calling activity. The main field starts with
 * the address saved under address_default in the user preferences, or is empty when none is saved.
 * Submitting requires that field to be non-blank. It then returns that field joined with the
 * detail field as the address extra, under result code ADDRESS_CODE.
 */
package com.brivezo.meirongbang.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.untils.TextUntils;
import com.brivezo.meirongbang.views.ClearEditText;

public class ServiceAddressActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ServiceAddressActivity.class.getSimpleName();

    /**
     * Sent as the result code, not a request code, so the caller must compare resultCode against
     * it.
     */
    public static final int ADDRESS_CODE = 100;

    // 控件
    private ClearEditText et_add, et_add_detail; // 地址编辑框

    private TextView tv_submit;

    // 全局变量
    private KApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = (KApplication) getApplication();

        setContentView(R.layout.activity_service_address);

        findView();
    }

    // 查找控件
    private void findView() {

        et_add = (ClearEditText) findViewById(R.id.et_add);
        // The size is applied in raw pixels, so the value from TextUntils.getFontSize is used
        // without further scaling.
        et_add.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 21));
        et_add_detail = (ClearEditText) findViewById(R.id.et_add_detail);
        et_add_detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 21));
        tv_submit = (TextView) findViewById(R.id.tv_submit);

        tv_submit.setOnClickListener(this);

        findViewById(R.id.rl_back).setOnClickListener(this);

        et_add.setText(getUserSp().getString("address_default", ""));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.rl_back: // 返回

            finish();

            break;

        case R.id.tv_submit:

            // Only the main field is required; the detail field may be blank.
            if (TextUtils.isEmpty(et_add.getText().toString().trim())) {
                T.showShort(this, "请填写服务地址");
            } else {
                Intent data = new Intent();
                // The two parts are joined with no separator: "Main Road" and "Unit 5" become
                // "Main RoadUnit 5"; a blank detail adds nothing.
                data.putExtra("address", et_add.getText().toString().trim()
                        + et_add_detail.getText().toString().trim());
                setResult(ADDRESS_CODE, data);
                finish();
            }

            break;
        }
    }
}
