/*
 * Shows a paged, pull-to-refresh grid of projects that can be sorted by price or filtered by brand
 * or category through three tabs, each opening a drop-down popup. The project list, brand list and
 * category list are each fetched through HttpUtils.post with a parameter map. Their response
 * handlers parse the JSON reply into a field and post a message code to mHandler, which rebuilds
 * the arrays and adapters. Paging state is shared through page, currPage, loadMore, refresh and
 * sort_type: a filter change or pull-down resets paging, and a pull-up advances page. Completion
 * then either confirms that page in currPage or rolls page back to it. onCreateView must build the
 * views before lazyLoad sends the first request, and a brand or category row can be picked only
 * after its popup's request has filled the matching array.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseFragment;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.ChooseProjectAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.DateUntil;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.untils.TextUntils;
import com.brivezo.meirongbang.views.ClearEditText;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for the three tabs and both price buttons, as text watcher for the
 * brand search box and as item listener for the project grid.
 */
public class ChooseProjectFragment extends BaseFragment implements OnClickListener, TextWatcher, OnItemClickListener {
	
	private KApplication app;
	private Context mContext;
	private View view;
	private LayoutInflater layout;
	private RadioGroup rg_items;
	/**
	 * 
	 * 下拉刷新GridView
	 */
	private PullToRefreshGridView gv_project;
	/**
	 * line is the anchor below which every popup drops; the other three hold the popup contents,
	 * inflated once per view.
	 */
	private View line, viewBrank, viewProject, viewPrice;
	
	private ListView lv_brank;
	
	private ClearEditText et_search;
	
	private GridView gv_pop;
	
	private RadioButton tab1, tab2, tab3, rb_up, rb_down;
	
	/**
	 * A new window is built each time a tab opens; the references let dismisPop and the show
	 * methods close whichever one is showing.
	 */
	private PopupWindow popBrand, popProject, popPrice;
	
	/**
	 * 品牌、品类、项目列表的请求结果
	 */
	private JSONObject brandObj, categoryObj, resultObj;
	/**
	 * 
	 * 品牌列表
	 */
	private String[] brandList;
	
	/**
	 * 
	 * 品类列表
	 */
	private String[] categoryList;
	/**
	 * 
	 * 项目列表
	 */
	private List<JSONObject> projectList;
	
	/**
	 * Page index sent with the next project request; it starts at 0 and is moved ahead before a
	 * pull-up request is sent.
	 */
	private int page = 0;
	
	/**
	 * Page size sent with every project request and with every brand search.
	 */
	private int total = 20;
	
	private BrandAdapter brandAdapter;
	
	private CategoryAdapter categoryAdapter;
	
	private ChooseProjectAdapter adapter;
	/**
	 * 所有
	 * 
	 */
	private final static String ALL = "0";
	/**
	 * 价格从低到高
	 * 
	 */
	private final static String UP = "1";
	/**
	 * 价格从高到低
	 * 
	 */
	private final static String DOWN = "2";
	/**
	 * 品牌
	 * 
	 */
	private final static String BRAND = "3";
	/**
	 * 品类，下面有具体的类型
	 * 
	 */
	private final static String PROJECT = "4";
	
	/**
	 * Sent as sort_type: ALL, UP, DOWN, or BRAND or PROJECT followed by the chosen name; pull-down
	 * and pull-up keep it, so paging stays inside the current filter.
	 */
	private String sort_type = ALL;
	
	/**
	 * 准备数据
	 * 
	 */
	private final static int PREPARE_DATA = 0x10;
	/**
	 * 请求到新数据
	 */
	private final static int NEW_DATA = 0x11;
	/**
	 * 请求旧数据
	 */
	private final static int OLD_DATA = 0x12;
	/**
	 * 品牌列表
	 * 
	 */
	private final static int BRAND_DATA = 0x14;
	/**
	 * 
	 * 品类列表
	 */
	private final static int CATEGARY_DATA = 0x15;
	
	/**
	 * 
	 * 是否准备好
	 */
	private boolean isPrepared;
	
	private static final String TYPE_UP = "up";
	private static final String TYPE_DOWN = "down";
	
	/**
	 * Track which tab's popup is open; onClick ignores a tab whose flag is set, and each popup's
	 * dismiss listener clears its own flag.
	 */
	private boolean isClickTab1 = false, isClickTab2 = false, isClickTab3 = false;
	
	/**
	 * 当前已加载的页
	 */
	private int currPage = page;
	/**
	 * 是否加载更多
	 * 
	 */
	private boolean loadMore = false;
	/**
	 * 是否下拉刷新
	 * 
	 */
	private boolean refresh = false;
	
	private RelativeLayout rl;
	
	/**
	 * Built without a looper argument, so it runs messages on the thread that constructs the
	 * fragment; messages run in the order they were sent, which ProjectHandler relies on.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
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
			case BRAND_DATA:
				initBrandData();
				break;
			case CATEGARY_DATA:
				initCategoryData();
				break;
			}

		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(KApplication) getActivity().getApplication();
		mContext = getActivity();
		layout = LayoutInflater.from(mContext);
	}

	/**
	 * Returns unless the view exists and the base fragment reports it visible; otherwise it
	 * restarts paging at page 0 and loads with the current sort_type.
	 */
	@Override
	protected void lazyLoad() {
		if (!isPrepared || !isVisible) {
			return;
		}
		page = currPage = 0;
		initView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_choose_project, null);
		// The layout is inflated anew each time, so the adapters are dropped; this forces
		// setAdapter on the new grid and list instead of notifying adapters attached to old views.
		adapter = null; brandAdapter = null; categoryAdapter = null;
		findView();
		findPopView();
		// Must be set before lazyLoad, which returns early otherwise.
		isPrepared = true;
		lazyLoad();
		return view;
	}
	
	@Override
	protected void showLoading() {
		gv_project.setVisibility(View.GONE);
		rl.setVisibility(View.VISIBLE);
	}

	@Override
	protected void showOther() {
		gv_project.setVisibility(View.VISIBLE);
		rl.setVisibility(View.GONE);
	}

	/**
	 * Without a network only a toast is shown, and the grid stays visible with whatever it already
	 * holds.
	 */
	private void initView() {
		if (HttpUtils.hasNetWork(mContext)) {
			showLoading();
			requestData(sort_type);
		}else{
			showOther();
			T.showShort(mContext, R.string.msg_no_connect);
		}
	}
	
	/**
	 * 
	 * 请求品牌列表
	 * @param search_keyword 品牌关键字
	 */
	private void requestBrankList(String search_keyword) {
		// Always asks for the first page of up to total brands matching the keyword; an empty
		// keyword is sent when the brand popup opens.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("search_keyword", search_keyword);
		map.put("page", 0);
		map.put("total", total);
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/brandList.html", map, new BrankHandler());
	}
	
	private void requestCategoryList(){
		Map<String, Object> map = new HashMap<String, Object>();
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/categoryList.html", map, new CategoryHandler());
	}
	
	private void requestData(String sort_type) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The city comes from the user preferences and falls back to a default name when none is
		// stored.
		map.put("city", getUserSp().getString("city_default", "北京"));
		map.put("sort_type", sort_type);
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/artificerProjectList.html", map, new ProjectHandler());
	}
	
	/**
	 * Only a pull-up load keeps the old rows: the list is cleared on refresh or on any load that
	 * is not a pull-up, then the reply's data array is appended. For example, with 20 rows shown,
	 * a pull-up returning 20 more leaves 40, while a filter change leaves only the new 20.
	 */
	private void initData() {
		if (null == projectList) {
			projectList = new ArrayList<JSONObject>();
		}else if(refresh){
			projectList.clear();
		}else if(!loadMore){
			projectList.clear();
		}
		// A reply without data leaves the list as cleared, so the grid shows empty; a
		// JSONException part way through keeps the rows added so far.
		if (resultObj.has("data")) {
			try {
				JSONArray jsonArray=resultObj.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					projectList.add(jsonArray.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initGridView();
	}
	
	/**
	 * Brands arrive as one comma-separated string, so "a,b,c" becomes three rows. Without a data
	 * key the previous brandList stays in use, and an empty string splits into one blank entry,
	 * which still shows as one row.
	 */
	private void initBrandData(){
		if (brandObj.has("data")) {
			try {
				brandList = brandObj.getString("data").split(",");
				L.i("brandList: " + Arrays.toString(brandList)+ "   length: " + brandList.length);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (null != brandList && brandList.length > 0) {
			initBrandListView();
		}
	}
	
	private void initBrandListView() {
		// The adapter is created once per view and only notified afterwards; BrandAdapter reads
		// brandList directly, so it sees the new array.
		if (null == brandAdapter) {
			brandAdapter = new BrandAdapter();
			lv_brank.setAdapter(brandAdapter);
		}else{
			brandAdapter.notifyDataSetChanged();
		}
	}
	
	private void initGridView() {
		// The adapter is built once around the shared projectList, which initData changes in
		// place, so later loads need only a notify.
		refresh = false;
		GridView realGridView = gv_project.getRefreshableView();
		if (null == adapter) {
			adapter = new ChooseProjectAdapter(app,projectList, mContext);
			realGridView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Categories arrive as one comma-separated string, like brands, and keep their previous value
	 * when the reply has no data key.
	 */
	private void initCategoryData() {
		if (categoryObj.has("data")) {
			try {
				categoryList = categoryObj.getString("data").split(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (null != categoryList && categoryList.length > 0) {
			initCategoryGridView();
		}
	}
	
	private void initCategoryGridView(){
		if (null == categoryAdapter) {
			categoryAdapter = new CategoryAdapter();
			gv_pop.setAdapter(categoryAdapter);
		}else{
			categoryAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Inflates the three popup contents once per view; later, each time a tab opens, a new
	 * PopupWindow is built around the same view.
	 */
	private void findPopView() {
		viewBrank = layout.inflate(R.layout.pop_brand, null);
		et_search = (ClearEditText) viewBrank.findViewById(R.id.et_search);
		lv_brank = (ListView) viewBrank.findViewById(R.id.lv_brank);
		// Every edit of the search box sends a new brand request through afterTextChanged.
		et_search.addTextChangedListener(this);
		lv_brank.setOnItemClickListener(brandListener);

		viewProject = layout.inflate(R.layout.pop_project, null);
		gv_pop = (GridView) viewProject.findViewById(R.id.gv_pop);
		gv_pop.setOnItemClickListener(gvPopListener);

		viewPrice = layout.inflate(R.layout.pop_price, null);
		rb_up = (RadioButton) viewPrice.findViewById(R.id.rb_up);
		rb_down = (RadioButton) viewPrice.findViewById(R.id.rb_down);
		rb_up.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextUntils.getFontSize(mContext, 18));
		rb_down.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextUntils.getFontSize(mContext, 18));
		rb_up.setOnClickListener(this);
		rb_down.setOnClickListener(this);
	}
	
	private void findView() {
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		rg_items = (RadioGroup) view.findViewById(R.id.rg_items);
		gv_project = (PullToRefreshGridView) view.findViewById(R.id.gv_project);
		// BOTH enables pull-down refresh and pull-up paging on the grid.
		gv_project.setMode(Mode.BOTH);
		line = view.findViewById(R.id.line_project);
		
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) rg_items.getLayoutParams();
		ll.height=DensityUtils.getImageHeight(app.getHeight(), 60);
		rg_items.setLayoutParams(ll);
		
		tab1 = (RadioButton) view.findViewById(R.id.tab1);
		tab2 = (RadioButton) view.findViewById(R.id.tab2);
		tab3 = (RadioButton) view.findViewById(R.id.tab3);
		tab1.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextUntils.getFontSize(mContext, 18));
		tab2.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextUntils.getFontSize(mContext, 18));
		tab3.setTextSize(TypedValue.COMPLEX_UNIT_PX,TextUntils.getFontSize(mContext, 18));
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		
		initIndicator();
		gv_project.setOnItemClickListener(this);
	}
	
	private void initIndicator() {
		// The labels are set only on the proxy for the end (pull-up) layout, so the pull-down
		// layout keeps the library's labels.
		ILoadingLayout loadMoreIl = gv_project.getLoadingLayoutProxy(false, true);
		loadMoreIl.setPullLabel("上拉加载更多");// 拉动的时候
		loadMoreIl.setRefreshingLabel("正在加载");// 刷新的时候
		loadMoreIl.setReleaseLabel("放开以加载");// 可以松手的时候
		gv_project.setOnRefreshListener(new OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Resets both page counters and sets refresh, so initData clears the rows; the
				// current sort_type is kept.
				L.i("下拉刷新");
				page = 0;
				currPage = 0;
				refresh = true;
				requestData(sort_type);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// page moves ahead before the request while currPage still holds the last page
				// that loaded. For example, page 0 becomes 1; success then makes currPage 1, while
				// failure sets page back to 0.
				L.i("加载更多");
				loadMore = true;
				page++;
				requestData(sort_type);
			}

		});
		gv_project.setRefreshing(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Reads the project id and cover from tags that every grid cell must carry under tag_id
		// and tag_content; a cell without them makes toString throw.
		L.i("adapter view: " + view.getTag(R.id.tag_id));
		Intent intent = new Intent(mContext, ProjectDetailsActivity.class);
		intent.putExtra("project_id", view.getTag(R.id.tag_id).toString());
		intent.putExtra("cover", view.getTag(R.id.tag_content).toString());
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Opening a tab marks it active, marks the other two inactive and shows its popup. The
		// price buttons instead set the sort, close the popups and reload from page 0 with refresh
		// set, so the rows are replaced.
		switch (v.getId()) {
		case R.id.tab3:// 价格
			if (!isClickTab3) {
				setSortArrow(tab3, TYPE_UP);
				setSortArrow(tab1, TYPE_DOWN);
				setSortArrow(tab2, TYPE_DOWN);
				isClickTab3 = true;
				isClickTab2 = false;
				isClickTab1 = false;
				showPricePop();
			}
			break;
		case R.id.tab1:// 品牌
			if (!isClickTab1) {
				setSortArrow(tab1, TYPE_UP);
				setSortArrow(tab2, TYPE_DOWN);
				setSortArrow(tab3, TYPE_DOWN);
				isClickTab1 = true;
				isClickTab2 = false;
				isClickTab3 = false;
				showBranPop();
			}
			break;
		case R.id.tab2:// 项目
			if (!isClickTab2) {
				setSortArrow(tab2, TYPE_UP);
				setSortArrow(tab1, TYPE_DOWN);
				setSortArrow(tab3, TYPE_DOWN);
				isClickTab2 = true;
				isClickTab1 = false;
				isClickTab3 = false;
				showProjectPop();
			}
			break;
		case R.id.rb_up:
			sort_type = UP;
			dismisPop();
			refresh = true;
			page = 0; currPage = 0;
			showLoading();
			requestData(sort_type);
			break;
		case R.id.rb_down:
			sort_type = DOWN;
			dismisPop();
			refresh = true;
			page = 0; currPage = 0;
			showLoading();
			requestData(sort_type);
			break;
		}

	}
	
	private void showPricePop() {
		// If the popup is already showing it is closed instead. Otherwise a window is built around
		// the shared viewPrice and dropped below line, and its dismiss listener restores tab3's
		// inactive look and clears isClickTab3 so the tab can open again.
		if (null != popPrice && popPrice.isShowing()) {
			popPrice.dismiss();
			return;
		} else {
			popPrice = new PopupWindow(viewPrice, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popPrice.setBackgroundDrawable(dw);
			popPrice.showAsDropDown(line);
			popPrice.setFocusable(true);
			popPrice.setOutsideTouchable(false);
			popPrice.setTouchable(true);
			popPrice.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					setSortArrow(tab3, TYPE_DOWN);
					isClickTab3 = false;
				}
			});
			popPrice.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popPrice.update();
		}
	}

	/**
	 * Works like the price popup, but also fetches the category list each time it opens, so its
	 * grid fills only after CategoryHandler replies.
	 */
	private void showProjectPop() {
		if (null != popProject && popProject.isShowing()) {
			popProject.dismiss();
			return;
		} else {
			popProject = new PopupWindow(viewProject,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popProject.setBackgroundDrawable(dw);
			popProject.showAsDropDown(line);
			popProject.setFocusable(true);
			popProject.setOutsideTouchable(false);
			popProject.setTouchable(true);
			popProject.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					setSortArrow(tab2, TYPE_DOWN);
					isClickTab2 = false;
				}
			});
			popProject.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popProject.update();
			
			requestCategoryList();
		}
	}

	/**
	 * Unlike the other two popups this one is outside touchable; it reloads the brand list with an
	 * empty keyword each time it opens.
	 */
	private void showBranPop() {
		if (null != popBrand && popBrand.isShowing()) {
			popBrand.dismiss();
			return;
		} else {
			popBrand = new PopupWindow(viewBrank,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popBrand.setBackgroundDrawable(dw);
			popBrand.showAsDropDown(line);
			popBrand.setFocusable(true);
			popBrand.setOutsideTouchable(true);
			popBrand.setTouchable(true);
			popBrand.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					setSortArrow(tab1, TYPE_DOWN);
					isClickTab1 = false;
				}
			});
			popBrand.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popBrand.update();
			
			requestBrankList("");
		}
	}
	
	/**
	 * TYPE_UP marks a tab as the open one with highlight color, up arrow and checked state;
	 * TYPE_DOWN restores black text, down arrow and unchecked. setBounds is needed because
	 * setCompoundDrawables draws with the drawable's own bounds.
	 */
	private void setSortArrow(RadioButton rb, String type) {
		Drawable up = getResources().getDrawable(R.drawable.nav_up);
		Drawable down = getResources().getDrawable(R.drawable.order_nav_down);
		if (type.equals(TYPE_UP)) {
			rb.setTextColor(getResources().getColor(R.color.bg_rb_order_visit));
			up.setBounds(0, 0, up.getMinimumWidth(), up.getMinimumHeight());
			rb.setCompoundDrawables(null, null, up, null);
			rb.setChecked(true);
		}
		if (type.equals(TYPE_DOWN)) {
			rb.setTextColor(getResources().getColor(R.color.black));
			down.setBounds(0, 0, down.getMinimumWidth(),
					down.getMinimumHeight());
			rb.setCompoundDrawables(null, null, down, null);
			rb.setChecked(false);
		}
	}

	private OnItemClickListener gvPopListener=new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Highlights the picked cell, then reloads from page 0 filtered by category; sort_type
			// is PROJECT plus the name, so picking "X" sends "4X".
			categoryAdapter.setPositionSelected(position);
			categoryAdapter.notifyDataSetChanged();
			refresh = true;
			page = 0; currPage = 0;
			showLoading();
			sort_type = PROJECT + categoryList[position];
			requestData(sort_type);
			dismisPop();
		}
		
	};
	
	private OnItemClickListener brandListener=new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reloads from page 0 filtered by brand, so picking "X" sends "3X"; the position
			// indexes brandList as it was when the list was drawn.
			refresh = true;
			page = 0; currPage = 0;
			showLoading();
			sort_type = BRAND + brandList[position];
			requestData(sort_type);
			dismisPop();
		}
		
	};
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trims the box text and searches again; clearing the box sends an empty keyword, just as
		// opening the popup does.
		String key = et_search.getText().toString().trim();
		requestBrankList(key);
	}
	
	private void completedSuccess(){
		// Runs after PREPARE_DATA has already read loadMore and refresh; a successful pull-up
		// confirms its page by moving currPage forward, then both flags are cleared and the
		// indicator closes with a new timestamp.
		if (loadMore) {
			currPage++;
		}
		loadMore = false;
		refresh = false;
		gv_project.onRefreshComplete();
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	
	private void completedFailed(){
		// A failed or empty pull-up moves page back to currPage, so the next pull-up asks for the
		// same page again; other failures leave page unchanged.
		if (loadMore) {
			page = currPage;
		}
		loadMore = false;
		refresh = false;
		gv_project.onRefreshComplete();
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	
	/**
	 * Closes whichever popups are showing; each dismiss fires that popup's listener, which resets
	 * its tab's arrow and flag.
	 */
	private void dismisPop(){
		L.i("dismisPop");
		if (null != popBrand && popBrand.isShowing()) {
			popBrand.dismiss();
		}
		if (null != popPrice && popPrice.isShowing()) {
			popPrice.dismiss();
		}
		if (null != popProject && popProject.isShowing()) {
			popProject.dismiss();
		}
	}

	private void setRadioButtonDrawable(RadioButton rb) {
		Drawable drawable = getResources().getDrawable(R.drawable.ic_select);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
		rb.setCompoundDrawables(null, null, drawable, null);
	}
	
	/**
	 * Draws categoryList as a grid of cells and highlights the cell at the stored position;
	 * position starts at 0, so the first category looks selected until one is picked.
	 */
	private class CategoryAdapter extends BaseAdapter{
		
		private int position;

		@Override
		public int getCount() {
			return categoryList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setPositionSelected(int position){
			this.position=position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holer holer = null;
			if (null == convertView) {
				holer = new Holer();
				convertView = layout.inflate(R.layout.item_gv_pop_project, null);
				holer.rb_project = (MyTextView) convertView.findViewById(R.id.rb_project);
				
				convertView.setTag(R.id.tag_holder, holer);
			}else{
				holer = (Holer) convertView.getTag(R.id.tag_holder);
			}
			
			// Cell width and height are recomputed from the screen size on every bind.
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) holer.rb_project.getLayoutParams();
			ll.width=DensityUtils.getImageWeight(app.getWidth(), 90);
			ll.height=DensityUtils.getImageHeight(app.getHeight(), 36);
			holer.rb_project.setLayoutParams(ll);
			
			holer.rb_project.setText(categoryList[position] + "");
			
			if (this.position==position) {
				holer.rb_project.setBackgroundResource(R.drawable.bg_circle_frame_selec);
				holer.rb_project.setTextColor(getResources().getColor(R.color.bg_rb_order_visit));
			}else{
				holer.rb_project.setBackgroundResource(R.drawable.bg_circle_frame_nor);
				holer.rb_project.setTextColor(getResources().getColor(R.color.black));
			}
			
			return convertView;
		}
		
		class Holer{
			MyTextView rb_project;
		}
		
	}
	
	/**
	 * Lists brandList as text rows; getCount reads the current array, so a notify after a new
	 * split shows the new brands.
	 */
	private class BrandAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return brandList.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holer holer = null;
			if (null == convertView) {
				holer = new Holer();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_lv_brand, null);
				holer.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
				
				convertView.setTag(R.id.tag_holder, holer);
			}else{
				holer = (Holer) convertView.getTag(R.id.tag_holder);
			}
			
			holer.tv_content.setText(brandList[position] + "");
			
			return convertView;
		}
		
		class Holer{
			MyTextView tv_content;
		}
		
	}
	
	private class ProjectHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			showOther();
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(mContext, resultObj.getString("reason"));
					} else if("1".equals(resultObj.getString("status"))){
						if (loadMore && resultObj.getJSONArray("data").length() <= 0) {
							T.showShort(mContext, "没有更多数据了");
							mHandler.sendEmptyMessage(OLD_DATA);
						}else{
							mHandler.sendEmptyMessage(PREPARE_DATA);
							mHandler.sendEmptyMessage(NEW_DATA);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes,Throwable throwable) {
			showOther();
			mHandler.sendEmptyMessage(OLD_DATA);
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
		
	}
	
	/**
	 * Stores the parsed reply in categoryObj before posting CATEGARY_DATA, because
	 * initCategoryData reads that field and not the message; a failure only restores the grid view
	 * and shows a toast.
	 */
	private class CategoryHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			showOther();
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					categoryObj = new JSONObject(new String(bytes));
					if ("0".equals(categoryObj.getString("status"))) {
						T.showShort(mContext, categoryObj.getString("reason"));
					} else if("1".equals(categoryObj.getString("status"))){
						mHandler.sendEmptyMessage(CATEGARY_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes,Throwable throwable) {
			showOther();
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
		
	}
	
	/**
	 * Follows the same steps as CategoryHandler, using brandObj and BRAND_DATA; one reply arrives
	 * for each search-box edit.
	 */
	private class BrankHandler extends AsyncHttpResponseHandler{

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			showOther();
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					brandObj = new JSONObject(new String(bytes));
					if ("0".equals(brandObj.getString("status"))) {
						T.showShort(mContext, brandObj.getString("reason"));
					} else if("1".equals(brandObj.getString("status"))){
						mHandler.sendEmptyMessage(BRAND_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes,Throwable throwable) {
			showOther();
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
		
	}
	
}
