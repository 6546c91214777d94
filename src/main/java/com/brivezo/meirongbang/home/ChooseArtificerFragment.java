/*
 * Shows a pull-to-refresh list of artificers for the city in the user's preferences, fetched from
 * a server one page at a time, with three tabs that open drop-down popups for picking a brand, a
 * project category or a grade order. Each pull or popup choice stores a sort code and page number
 * in fields and calls requestData. The async response handlers parse the JSON into shared fields
 * and post codes to mHandler, whose handleMessage then rebuilds the list or ends the pull. Loading
 * starts only once onCreateView has built the views and lazyLoad sees the fragment visible.
 * Tapping a row opens ArtificerProjectListActivity.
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
import android.view.ViewGroup.LayoutParams;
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

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseFragment;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.ChooseArtificerAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click listener for the tabs and grade buttons, the text watcher for
 * the brand search box and the item listener for the main list, so onClick switches on the view id
 * to tell the sources apart.
 */
public class ChooseArtificerFragment extends BaseFragment implements OnClickListener, TextWatcher, OnItemClickListener {

	private static final String TAG = "ChooseArtificerFragment";
	/**
	 * Codes that become sort_type: UP and DOWN are sent alone, while BRAND and PROJECT are
	 * followed by the chosen name, so picking category "A" sends "4A".
	 */
	private static final String UP = "1";
	private static final String DOWN = "2";
	private static final String BRAND = "3";
	private static final String PROJECT = "4";
	/**
	 * Message codes for mHandler. ArtificerHandler posts PREPARE_DATA and NEW_DATA on success and
	 * OLD_DATA on failure; the brand and category handlers post BRAND_DATA and CATEGARY_DATA.
	 */
	private static final int PREPARE_DATA = 0x10;
	private static final int NEW_DATA = 0x11;
	private static final int OLD_DATA = 0x12;
	private static final int DISMISS_DIALOG = 0x13;
	private static final int BRAND_DATA = 0x14;
	private static final int CATEGARY_DATA = 0x15;
	private View view;
	private Context mContext;
	private View viewBrank, viewPrice, viewProject;
	private RadioButton tab1, tab2, tab3, rb_up, rb_down;
	private PullToRefreshListView lv_project;
	private List<JSONObject> artificerList;
	private ClearEditText et_search;
	private ListView lv_brank;
	private GridView gv_pop;
	private BrandAdapter brandAdapter;
	private CategoryAdapter categoryAdapter;
	private PopupWindow popPrice, popProject, popBrand;
	private View line;
	private LayoutInflater layout;
	private RadioGroup rg_items;
	private KApplication app;
	private ChooseArtificerAdapter adapter;
	/**
	 * page is the page number sent with the next request and total the page size sent with every
	 * list request; currPage is the last page that loaded, so a failed load-more can roll page
	 * back to it.
	 */
	private int page = 0, total = 20, currPage;
	private JSONObject resultObj, brandObj, categoryObj;
	private String[] brandList, categoryList;
	/**
	 * isPrepared is set once the views exist; loadMore and refresh mark the kind of artificer
	 * request in flight, and both are cleared when it completes or fails.
	 */
	private boolean isPrepared, loadMore, refresh;
	private String sort_type = DOWN;// 默认是按级别降序进行排序的
	/**
	 * Each flag is true while its tab's popup is open; a click on a tab whose flag is set is
	 * ignored, and the popup's dismiss listener clears the flag again.
	 */
	private boolean isClickTab1 = false;
	private boolean isClickTab2 = false;
	private boolean isClickTab3 = false;
	/**
	 * Arguments for setSortArrow: TYPE_UP highlights a tab with the up arrow, TYPE_DOWN resets it.
	 */
	private static final String TYPE_UP = "up";
	private static final String TYPE_DOWN = "down";

	/**
	 * Resets the paging flags and caches the application, context and inflater; onCreateView
	 * relies on layout and app being set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currPage = page;
		loadMore = false;
		refresh = false;
		app = (KApplication) getActivity().getApplication();
		mContext = getActivity();
		layout = LayoutInflater.from(mContext);
	}

	/**
	 * Loads only when the views exist and isVisible, inherited from BaseFragment, is true;
	 * otherwise it returns and nothing loads until it is called again.
	 */
	@Override
	protected void lazyLoad() {
		if (!isPrepared || !isVisible) {
			return;
		}
		// 填充各控件的数据
		initIndicator();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_choose_artificer, null);
		// The views are inflated anew on each call, so the old adapters are dropped; the init*View
		// methods then call setAdapter on the new list and grid instead of notifying adapters
		// bound to the old views.
		adapter = null; brandAdapter = null; categoryAdapter = null;
		findView();
		findPopView();
		// Must be set before lazyLoad, which returns early without it.
		isPrepared = true;
		lazyLoad();
		return view;
	}

	// 请求网络数据
	private void initView() {
		// With no network nothing is sent, but OLD_DATA still runs completedFailed, so the pull
		// spinner stops and a pending load-more page is rolled back.
		if (HttpUtils.hasNetWork(mContext)) {
			requestData(sort_type);// 初始化界面上面Tab对应的列表数据
		} else {
			T.showShort(mContext, R.string.msg_no_connect);
			mHandler.sendEmptyMessage(OLD_DATA);
		}
	}

	/**
	 * Runs on PREPARE_DATA, after ArtificerHandler has stored resultObj, and appends every object
	 * in its data array to artificerList; on a load-more the new rows follow the existing ones.
	 */
	private void initData() {
		if (artificerList == null) {
			artificerList = new ArrayList<JSONObject>();
		} else if (refresh) {
			// The list is cleared only when a refresh has been answered, so a failed refresh keeps
			// the old rows on screen.
			artificerList.clear();
		}
		if (resultObj.has("data")) {
			try {
				// A JSONException stops the loop at the bad element, keeping rows already
				// appended, and the list is still updated below.
				JSONArray jsonArray = resultObj.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					artificerList.add(jsonArray.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initListView();
	}

	/**
	 * Sends the preferred city ("北京" when none is saved), the sort code, page and page size, with
	 * a new ArtificerHandler for the reply; the parameter shadows the sort_type field, so the
	 * value passed in is what is sent.
	 */
	private void requestData(String sort_type) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("city", getUserSp().getString("city_default", "北京"));
		map.put("sort_type", sort_type);
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/artificerList.html", map, new ArtificerHandler());
	}

	/**
	 * Always asks for brand page 0 with the same page size as the artificer list; the keyword is
	 * empty when the popup opens and the trimmed search text afterwards.
	 */
	private void requestBrankList(String search_keyword) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("search_keyword", search_keyword);
		map.put("page", 0);
		map.put("total", total);
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/brandList.html", map, new BrankHandler());
	}

	/**
	 * Sends no parameters; it is called every time the category popup opens.
	 */
	private void requestCategoryList() {
		Map<String, Object> map = new HashMap<String, Object>();
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/categoryList.html", map, new CategoryHandler());
	}

	private void initListView() {
		// Cleared here, right after initData has used it to decide whether to empty the list.
		refresh = false;
		// The adapter is built once for each view, around artificerList. Later loads change that list
		// and only notify.
		if (adapter == null) {
			adapter = new ChooseArtificerAdapter(app, artificerList, mContext);
			lv_project.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on BRAND_DATA. The reply's data field is one comma-separated string, so "a,b" gives two
	 * rows; when data is absent the previous brandList stays. An empty data string splits into one
	 * empty name, so the length check below still passes with a single blank row.
	 */
	private void initBrandData() {
		if (brandObj.has("data")) {
			try {
				brandList = brandObj.getString("data").split(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The adapter is built only after brandList exists, because BrandAdapter.getCount reads
		// its length.
		if (brandList != null && brandList.length > 0) {
			initBrandListView();
		}
	}

	private void initBrandListView() {
		if (brandAdapter == null) {
			brandAdapter = new BrandAdapter();
			lv_brank.setAdapter(brandAdapter);
		} else {
			brandAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs on CATEGARY_DATA and works like initBrandData, splitting the comma-separated data
	 * string into categoryList for the grid.
	 */
	private void initCategoryData() {
		if (categoryObj.has("data")) {
			try {
				categoryList = categoryObj.getString("data").split(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (categoryList != null && categoryList.length > 0) {
			initCategoryGridView();
		}
	}

	private void initCategoryGridView() {
		if (categoryAdapter == null) {
			categoryAdapter = new CategoryAdapter();
			gv_pop.setAdapter(categoryAdapter);
		} else {
			categoryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends the string form of the tag stored under tag_content on the tapped row as the content
	 * extra; toString is called on it directly, so every row must carry that tag.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		L.i("adapter view: " + view.getTag(R.id.tag_content));
		startActivity(new Intent(mContext, ArtificerProjectListActivity.class).putExtra("content", view.getTag(R.id.tag_content).toString()));
	}

	@Override
	public void onClick(View v) {
		// Tab clicks open a popup and update all three arrows; the two grade buttons inside the
		// price popup restart the list from page 0 with sort code UP or DOWN.
		switch (v.getId()) {
		case R.id.tab1:
			// Acts only while this tab's popup is closed: this tab gets the up arrow, the other
			// two get the down arrow and lose their flags, then the popup opens.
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

		case R.id.tab2:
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

		case R.id.tab3:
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

		case R.id.rb_up:
			// refresh together with page 0 makes initData replace the rows instead of appending;
			// currPage is reset too, so a later failure cannot roll page back to an old number.
			sort_type = UP;
			dismisPop();
			refresh = true;
			page = 0; currPage = 0;
			requestData(sort_type);
			break;

		case R.id.rb_down:
			sort_type = DOWN;
			dismisPop();
			refresh = true;
			page = 0; currPage = 0;
			requestData(sort_type);
			break;

		default:
			break;
		}
	}

	/**
	 * 弹出价格排序
	 */
	private void showPricePop() {
		// A new full-size PopupWindow is built on every opening, anchored below line with a
		// transparent background; if one is showing, the call only closes it. The dismiss listener
		// resets tab3's arrow and clears isClickTab3, so the tab can open it again.
		if (popPrice != null && popPrice.isShowing()) {
			popPrice.dismiss();
		} else {
			popPrice = new PopupWindow(viewPrice, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popPrice.setBackgroundDrawable(dw);
			popPrice.showAsDropDown(line);
			(popPrice).setFocusable(true);
			(popPrice).setOutsideTouchable(false);
			(popPrice).setTouchable(true);
			popPrice.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					setSortArrow(tab3, TYPE_DOWN);
					isClickTab3 = false;
				}
			});
			(popPrice).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			(popPrice).update();
		}
	}

	/**
	 * 弹出项目分类
	 */
	private void showProjectPop() {
		// Same steps as showPricePop for tab2, and every opening also requests the category list
		// afresh; the grid fills when CATEGARY_DATA arrives.
		if (popProject != null && popProject.isShowing()) {
			popProject.dismiss();
		} else {
			popProject = new PopupWindow(viewProject, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popProject.setBackgroundDrawable(dw);
			popProject.showAsDropDown(line);
			(popProject).setFocusable(true);
			(popProject).setOutsideTouchable(false);
			(popProject).setTouchable(true);
			popProject.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					setSortArrow(tab2, TYPE_DOWN);
					isClickTab2 = false;
				}
			});
			(popProject).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			(popProject).update();
			requestCategoryList();
		}
	}

	/**
	 * 弹出品牌分布
	 */
	private void showBranPop() {
		// Same steps for tab1 with the brand list, requested with an empty keyword; unlike the
		// other two popups this one is set to outside-touchable.
		if (popBrand != null && popBrand.isShowing()) {
			popBrand.dismiss();
		} else {
			popBrand = new PopupWindow(viewBrank, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
			ColorDrawable dw = new ColorDrawable(0x00000000);
			popBrand.setBackgroundDrawable(dw);
			popBrand.showAsDropDown(line);
			(popBrand).setFocusable(true);
			(popBrand).setOutsideTouchable(true);
			(popBrand).setTouchable(true);
			popBrand.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					setSortArrow(tab1, TYPE_DOWN);
					isClickTab1 = false;
				}
			});
			(popBrand).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			(popBrand).update();
			requestBrankList("");
		}
	}

	/**
	 * setCompoundDrawables draws a drawable only within its bounds, so each arrow gets bounds set
	 * to its minimum size first. The checked state follows the arrow, and a type other than
	 * TYPE_UP or TYPE_DOWN changes nothing.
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
			down.setBounds(0, 0, down.getMinimumWidth(), down.getMinimumHeight());
			rb.setCompoundDrawables(null, null, down, null);
			rb.setChecked(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit sends a new brand request with the trimmed keyword, for the first page of
		// brands.
		String key = et_search.getText().toString().trim();
		// Each reply overwrites brandObj, so the list shows whichever brand reply was handled
		// last.
		requestBrankList(key);
	}

	/**
	 * 网络请求成功后
	 */
	private void completedSuccess() {
		// A successful load-more makes the requested page current: with currPage 2, a pull-up
		// sends page 3 and this step makes currPage 3. Then both flags clear, the spinner stops
		// and the last-updated label shows the current time.
		if (loadMore) {
			currPage++;
		}
		loadMore = false;
		refresh = false;
		lv_project.onRefreshComplete();
		lv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	/**
	 * 网络请求失败后
	 */
	private void completedFailed() {
		// A failed load-more rolls page back: with currPage 2 and page 3 sent, page returns to 2,
		// so the next pull-up asks for 3 again.
		if (loadMore) {
			page = currPage;
		}
		loadMore = false;
		refresh = false;
		lv_project.onRefreshComplete();
		lv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	/**
	 * Closes whichever popups are open; each dismiss fires that popup's listener, which resets its
	 * tab arrow and flag.
	 */
	private void dismisPop() {
		L.i("dismisPop");
		if (popBrand != null && popBrand.isShowing()) {
			popBrand.dismiss();
		}
		if (popPrice != null && popPrice.isShowing()) {
			popPrice.dismiss();
		}
		if (popProject != null && popProject.isShowing()) {
			popProject.dismiss();
		}
	}

	private void setRadioButtonDrawable(RadioButton rb) {
		Drawable drawable = getResources().getDrawable(R.drawable.ic_select);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		rb.setCompoundDrawables(null, null, drawable, null);
	}

	/**
	 * Mode.BOTH enables both pull-down refresh and pull-up load-more. The tab bar height comes
	 * from DensityUtils with the application's height, and the tab text size from TextUntils.
	 */
	private void findView() {
		rg_items = (RadioGroup) view.findViewById(R.id.rg_items);
		lv_project = (PullToRefreshListView) view.findViewById(R.id.lv_project);
		lv_project.setMode(Mode.BOTH);
		line = view.findViewById(R.id.line_project);
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) rg_items.getLayoutParams();
		ll.height = DensityUtils.getImageHeight(app.getHeight(), 60);
		rg_items.setLayoutParams(ll);
		tab1 = (RadioButton) view.findViewById(R.id.tab1);
		tab2 = (RadioButton) view.findViewById(R.id.tab2);
		tab3 = (RadioButton) view.findViewById(R.id.tab3);
		tab1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 18));
		tab2.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 18));
		tab3.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 18));
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		lv_project.setOnItemClickListener(this);
	}

	/**
	 * Must run after findView, since it configures lv_project. getLoadingLayoutProxy(false, true)
	 * selects only the pull-up end, so these labels change the load-more footer and not the
	 * pull-down header.
	 */
	private void initIndicator() {
		// 设置上拉加载文本
		ILoadingLayout loadMoreil = lv_project.getLoadingLayoutProxy(false, true);
		loadMoreil.setPullLabel("上拉加载更多");
		loadMoreil.setRefreshingLabel("正在加载");
		loadMoreil.setReleaseLabel("放开以加载");

		lv_project.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("下拉刷新");
				// A pull-down starts over from page 0 and marks a refresh, so the reply replaces
				// the list.
				page = 0;
				currPage = page;
				refresh = true;
				initView();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("加载更多");
				// A pull-up asks for the next page; loadMore tells the completion code whether to
				// advance currPage or roll page back.
				loadMore = true;
				page = page + 1;
				initView();
			}
		});

		// setRefreshing only shows the spinner; the load starts here as a pull-down does.
		lv_project.setRefreshing(true);
		page = 0;
		currPage = page;
		refresh = true;
		initView();
	}

	/**
	 * Inflates the three popup contents once per view, and every PopupWindow built later wraps
	 * these same views. Search text and grade buttons go to the fragment itself, brand and
	 * category taps to brandListener and gvPopListener.
	 */
	private void findPopView() {
		viewBrank = layout.inflate(R.layout.pop_brand, null);
		et_search = (ClearEditText) viewBrank.findViewById(R.id.et_search);
		lv_brank = (ListView) viewBrank.findViewById(R.id.lv_brank);
		et_search.addTextChangedListener(this);
		lv_brank.setOnItemClickListener(brandListener);
		viewProject = layout.inflate(R.layout.pop_project, null);
		gv_pop = (GridView) viewProject.findViewById(R.id.gv_pop);
		gv_pop.setOnItemClickListener(gvPopListener);
		viewPrice = layout.inflate(R.layout.pop_grade, null);
		rb_up = (RadioButton) viewPrice.findViewById(R.id.rb_up);
		rb_down = (RadioButton) viewPrice.findViewById(R.id.rb_down);
		rb_up.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 18));
		rb_down.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(mContext, 18));
		rb_up.setOnClickListener(this);
		rb_down.setOnClickListener(this);
	}

	/**
	 * Parses the brand reply into brandObj: status "0" shows the server's reason, status "1" posts
	 * BRAND_DATA, and any other status or unparsable body is only logged. A null body is shown as
	 * a timeout.
	 */
	private class BrankHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					brandObj = new JSONObject(new String(bytes));
					if ("0".equals(brandObj.getString("status"))) {
						T.showShort(mContext, brandObj.getString("reason"));
					} else if ("1".equals(brandObj.getString("status"))) {
						mHandler.sendEmptyMessage(BRAND_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	/**
	 * Handles the category reply like BrankHandler, storing categoryObj and posting CATEGARY_DATA.
	 */
	private class CategoryHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					categoryObj = new JSONObject(new String(bytes));
					if ("0".equals(categoryObj.getString("status"))) {
						T.showShort(mContext, categoryObj.getString("reason"));
					} else if ("1".equals(categoryObj.getString("status"))) {
						mHandler.sendEmptyMessage(CATEGARY_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	/**
	 * categary pop adapter
	 */
	private class CategoryAdapter extends BaseAdapter {
		/**
		 * Index of the highlighted cell; it starts at 0, so the first category is highlighted
		 * before any tap, and it keeps its value across openings until onCreateView drops the
		 * adapter.
		 */
		private int position;

		@Override
		public int getCount() {
			return categoryList.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the name; the listeners read categoryList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setPositionSelected(int position) {
			this.position = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the holder stored under tag_holder on a recycled view, sizes each cell from
			// the application's width and height through DensityUtils on every bind, then styles
			// it as selected or not.
			Holer holer;
			if (convertView == null) {
				holer = new Holer();
				convertView = layout.inflate(R.layout.item_gv_pop_project, null);
				holer.rb_project = (MyTextView) convertView.findViewById(R.id.rb_project);
				convertView.setTag(R.id.tag_holder, holer);
			} else {
				holer = (Holer) convertView.getTag(R.id.tag_holder);
			}
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) holer.rb_project.getLayoutParams();
			ll.width = DensityUtils.getImageWeight(app.getWidth(), 90);
			ll.height = DensityUtils.getImageHeight(app.getHeight(), 36);
			holer.rb_project.setLayoutParams(ll);
			holer.rb_project.setText(categoryList[position] + "");
			// 选中项与未选中项使用不同的背景和文字颜色
			if (this.position == position) {
				holer.rb_project.setBackgroundResource(R.drawable.bg_circle_frame_selec);
				holer.rb_project.setTextColor(getResources().getColor(R.color.bg_rb_order_visit));
			} else {
				holer.rb_project.setBackgroundResource(R.drawable.bg_circle_frame_nor);
				holer.rb_project.setTextColor(getResources().getColor(R.color.black));
			}
			return convertView;
		}

		class Holer {
			MyTextView rb_project;
		}
	}

	/**
	 * brand adpter
	 */
	private class BrandAdapter extends BaseAdapter {
		/**
		 * Lists brandList by index; getCount reads the array directly, so the adapter is created
		 * only after initBrandData has filled it.
		 */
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
		public View getView(int position, View convertView, ViewGroup parents) {
			Holer holer;
			if (convertView == null) {
				holer = new Holer();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_lv_brand, null);
				holer.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
				convertView.setTag(R.id.tag_holder, holer);
			} else {
				holer = (Holer) convertView.getTag(R.id.tag_holder);
			}
			holer.tv_content.setText(brandList[position] + "");
			return convertView;
		}

		class Holer {
			MyTextView tv_content;
		}
	}

	/**
	 * Parses each artificer reply into resultObj for initData. Status "0" posts OLD_DATA and shows
	 * the reason; status "1" posts PREPARE_DATA when the rows will change, then NEW_DATA. A null
	 * body, another status or a JSONException posts no message, so refresh and loadMore keep their
	 * values.
	 */
	private class ArtificerHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						T.showShort(mContext, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						// A load-more that returns no rows skips initData, leaving the list as it
						// is.
						if (refresh || resultObj.getJSONArray("data").length() > 0) {
							mHandler.sendEmptyMessage(PREPARE_DATA);
						}
						// NEW_DATA is always queued after PREPARE_DATA, and the main looper
						// handles them in order. So initData still sees refresh set before
						// completedSuccess clears it. An empty "data" array reaches initData only
						// on a refresh, which empties the list.
						mHandler.sendEmptyMessage(NEW_DATA);
						// loadMore is read here, before completedSuccess clears it on the queued
						// NEW_DATA.
						if (loadMore) {
							if (resultObj.getJSONArray("data").length() <= 0) {
								T.showShort(mContext, "没有更多数据了");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
			// Any transport failure goes through completedFailed, whether or not a body came back.
			mHandler.sendEmptyMessage(OLD_DATA);
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}
	}

	/**
	 * Created with the default constructor, it handles messages on the looper of the thread that
	 * constructs the fragment, where all list, brand and category updates run.
	 */
	private Handler mHandler = new Handler() {
		@Override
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
			case DISMISS_DIALOG:
				dismiss();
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
	/**
	 * A brand tap restarts the list from page 0, resetting currPage as well, with sort code BRAND
	 * followed by the brand name, then closes the popup.
	 */
	private OnItemClickListener brandListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			refresh = true;
			page = 0; currPage = 0;
			sort_type = BRAND + brandList[position];
			requestData(sort_type);
			dismisPop();
		}
	};

	/**
	 * Highlights the tapped category first, then restarts the list as a refresh: with currPage 3,
	 * both page and currPage drop to 0 and the request carries PROJECT followed by the category
	 * name.
	 */
	private OnItemClickListener gvPopListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			categoryAdapter.setPositionSelected(position);
			categoryAdapter.notifyDataSetChanged();
			refresh = true;
			page = 0; currPage = 0;
			sort_type = PROJECT + categoryList[position];
			requestData(sort_type);
			dismisPop();
		}
	};
}
