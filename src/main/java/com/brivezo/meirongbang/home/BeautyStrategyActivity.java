/*
 * Hosts two tabs, topics and questions, as a ViewPager driven by a RadioGroup, with a header
 * button that opens the matching publish screen. The radio buttons get ids 0 and 1 in order, so a
 * checked id serves as both the page index and the publish type. When a publish screen returns
 * RESULT_OK, the fragment on the matching page is found by the pager's tag and told to reload.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.content.Intent;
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
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.TextUntils;
import com.brivezo.meirongbang.views.BanSlideViewPager;

import java.util.ArrayList;
import java.util.List;

public class BeautyStrategyActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private static final String tag = "BeautyStrategyActivity";
    
    private RadioGroup rg_topic;
    private BanSlideViewPager vp;
    private TextView tv_publish;
    private Context mContext;
    private KApplication app;
    private ViewPagerAdapter adapter;
    /**
     * Index of the checked tab, 0 or 1; onClick uses it to pick the publish screen.
     */
    private int type;
    /**
     * Request codes that tell onActivityResult which tab to refresh.
     */
    private static final int TOPIC = 4081;
    private static final int QUESTION = 4082;
    /**
     * Static, so one list is shared by every instance of this activity; findView replaces it with
     * a new empty list on each create.
     */
    private static List<Fragment> fragmentList;   //主要包含的是topicfragment 和questionFragment 两部分的fragment
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        this.app = (KApplication) this.getApplication();
        setContentView(R.layout.a_beauty_stategry);
        findView();
        initRadioButton();
        initViewPager();
    }
    
    /**
     * With only two pages, an offscreen limit of 2 keeps both fragments alive, so switching tabs
     * does not recreate them.
     */
    private void initViewPager(){
        adapter = new ViewPagerAdapter(this.getSupportFragmentManager());
        vp.requestDisallowInterceptTouchEvent(true);
        vp.setAdapter(adapter);
        vp.setCurrentItem(0);
        vp.setOffscreenPageLimit(2);    //左右对比预加载两张
        
    }
    

    
    private void findView() {
        ((TextView) findViewById(R.id.tv_title)).setText("美丽攻略");
        tv_publish = (TextView) findViewById(R.id.tv_publish);
        tv_publish.setVisibility(View.VISIBLE);

        vp = (BanSlideViewPager) findViewById(R.id.vp);

        rg_topic = (RadioGroup) findViewById(R.id.rg_topic);

        findViewById(R.id.rl_back).setOnClickListener(this);
        tv_publish.setOnClickListener(this);
        rg_topic.setOnCheckedChangeListener(this);
        
        fragmentList = new ArrayList<Fragment>();

    }
    
    // 初始化两个RadioButton的样式
    private void initRadioButton() {
        // Overwrites each button's id with its index, which onCheckedChanged and onClick rely on.
        // Width and height are scaled from the screen size, and text size from the context.
        // Checking the first button at the end fires onCheckedChanged with id 0, which sets type
        // to 0, labels the publish button and shows page 0.
        final int count = rg_topic.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton rb = (RadioButton) rg_topic.getChildAt(i);
            rb.setId(i);
            RadioGroup.LayoutParams rlp = (RadioGroup.LayoutParams) rb.getLayoutParams();
            rlp.width = DensityUtils.getImageWeight(app.getWidth(), 138);
            rlp.height = DensityUtils.getImageHeight(app.getHeight(), 36);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 18));
            rb.setLayoutParams(rlp);
        }
        ((RadioButton) rg_topic.getChildAt(0)).setChecked(true);
    }
    
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is the index set in initRadioButton, so 1 selects page 1 and the question
        // publish screen.
        type = checkedId;
            switch (checkedId) {
            case 0:
                tv_publish.setText("发贴");
                break;
            case 1:
                tv_publish.setText("提问");
                break;
            default:
                break;
            }
        vp.setCurrentItem(checkedId);

    }
    
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.rl_back:
            this.finish();
            break;
        case R.id.tv_publish:
            // type comes from the last checked tab; any other value opens nothing.
            switch (type) {
            case 0:
                intent = new Intent(this.mContext, PublishTopicActivity.class);
                startActivityForResult(intent, TOPIC);
                break;
            case 1:
                intent = new Intent(this.mContext, PublishQuestionActivity.class);
                startActivityForResult(intent, QUESTION);
                break;
            }

            break;
        }

    }
    
    /**
     * The pager calls getItem only when it has no fragment for that position yet, and any index
     * other than 0 or 1 yields null.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            switch (i) {
            case 0:
                fragment = new TopicFragment();
                break;
            case 1:
                fragment = new QuestionFragment();
                break;
            }        
            SaveFragment(fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
    
    //把fragment的引用存到一个List集合中，方便以后更新数据
    private void SaveFragment(Fragment fragment){
        // contains compares with equals, so the same fragment object is stored once; a recreated
        // fragment is a new object and is added again.
        if(!fragmentList.contains(fragment)){
            fragmentList.add(fragment);
        }
        L.i(tag, "fragmentListSize: "+fragmentList.size());    
    }
   
    
    // 按 FragmentPagerAdapter 的标签查找，界面重建后恢复的 fragment 也能找到
    public void RefreshTopicData(){
        TopicFragment fragment = (TopicFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":0");
        if (fragment!=null) {
            fragment.RefreshData();
        }
    }
    
    public void RefreshQuestionData(){
        QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp + ":1");
        if (fragment!=null) {
            fragment.RefreshData();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed publish leaves both lists as they are.
        if(resultCode==RESULT_OK){
            switch (requestCode) {
            case TOPIC:
                RefreshTopicData(); //更新TopicFragment数据
                break;
            case QUESTION:
                RefreshQuestionData();  //更新questionfragment的数据
                break;
            default:
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
