/*
 * Shows the user's saved items in three tabs: technicians, shops and projects. A RadioGroup acts
 * as the tab bar over a BanSlideViewPager. initRadioButton renumbers the buttons' ids to 0, 1 and
 * 2 so the checked id that onCheckedChanged receives is also the page index. onCreate runs
 * findView, then initRadioButton, then initViewPager. The ViewPagerAdapter maps each index to its
 * list fragment.
 */
package com.brivezo.meirongbang.my;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.untils.TextUntils;
import com.brivezo.meirongbang.views.BanSlideViewPager;

public class MyCollectActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Log Tag
	 * */
	@SuppressWarnings("unused")
	private static final String TAG = "MyCollectActivity";

	private ViewPagerAdapter adapter;

	private BanSlideViewPager vp_order;
	private RadioGroup rg_order;
	private KApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collect);
        app = (KApplication) getApplication();
        findView();
        initRadioButton();
        initViewPager();
    }

    private void findView() {
        ((TextView) findViewById(R.id.tv_title)).setText("我的收藏");
        rg_order = (RadioGroup) findViewById(R.id.rg_order);
        vp_order = (BanSlideViewPager) findViewById(R.id.vp_order);
        findViewById(R.id.rl_back).setOnClickListener(this);
        rg_order.setOnCheckedChangeListener(this);
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager() {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Asks parent views not to intercept the pager's touch events.
        vp_order.requestDisallowInterceptTouchEvent(true);
        vp_order.setAdapter(adapter);
        vp_order.setCurrentItem(0);
        // With only three pages, a limit of 3 keeps every page alive, so switching tabs does not
        // rebuild the fragments.
        vp_order.setOffscreenPageLimit(3);
    }

    /**
     * 设置按钮大小
     */
    private void initRadioButton() {
        for (int i = 0; i < rg_order.getChildCount(); i++) {
            RadioButton rb = (RadioButton) rg_order.getChildAt(i);
            // Replaces the layout ids with child indexes. For example, tapping the third button
            // reports id 2, which shows page 2, UserProjectListFragment.
            rb.setId(i);
            RadioGroup.LayoutParams rlp = (RadioGroup.LayoutParams) rb.getLayoutParams();
            // Width, height and text size are scaled from the screen size stored in KApplication
            // through DensityUtils and TextUntils.
            rlp.width = DensityUtils.getImageWeight(app.getWidth(), 138);
            rlp.height = DensityUtils.getImageHeight(app.getHeight(), 36);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this, 18));
            rb.setLayoutParams(rlp);
        }
        ((RadioButton) rg_order.getChildAt(0)).setChecked(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_back:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        vp_order.setCurrentItem(i);
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            switch (i) {
                case 0:
                    fragment = new UserArtificerListFragment();
                    break;
                case 1:
                    fragment = new UserShopListFragment();
                    break;
                case 2:
                    fragment = new UserProjectListFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the number of radio buttons and the cases in getItem.
            return 3;
        }
    }
}
