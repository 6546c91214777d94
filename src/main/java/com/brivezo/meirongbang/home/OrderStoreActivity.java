/*
 * Shows a grid of shops that can be filtered by brand or category, sorted two ways, refreshed by
 * pulling down and paged by pulling up. Each filter or sort choice resets paging, shows the
 * loading view and posts a request through HttpUtils. Each response handler parses the JSON and
 * then posts message codes to mHandler. mHandler runs the UI step, such as rebuilding the shop
 * list or filling a popup's list. The fields page, currPage, loadMore and refresh are shared
 * between the pull listeners, the handlers and completedSuccess or completedFailed, and they keep
 * the paging consistent across failures.
 */
package com.brivezo.meirongbang.home;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.OrderStoreAdapter;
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

public class OrderStoreActivity extends BaseActivity implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener{
	@SuppressWarnings("unused")
	private LayoutInflater layout;
	/**
	 * Popup content views are inflated once in findPopView and reused each time a new PopupWindow
	 * is built; line is the anchor the popups drop below.
	 */
	private View viewBrank,viewPrice,viewProject,line;
	/**
	 * Server sort codes: UP and DOWN are sent alone, while BRAND and PROJECT are prefixed to the
	 * chosen name, so picking brand "X" sends sort_type "3X".
	 */
	private static final String UP = "1", DOWN = "2",BRAND="3",PROJECT="4";
	private static final String TYPE_UP="up",TYPE_DOWN="down";
	private RadioButton tab1,tab2,tab3,rb_up,rb_down;
	private ClearEditText et_search;
	private RadioGroup rg_items;
	@SuppressWarnings("unused")
	private KApplication app;
	@SuppressWarnings("unused")
	private PopupWindow popBrand,popPrice,popProject;
	private ListView lv_brank;	
	private PullToRefreshGridView gv_project;
	private OrderStoreAdapter adapter;
	@SuppressWarnings("unused")
	private JSONObject resultObj,brandObj,categoryObj;
	private List<JSONObject> shopList;
	private GridView gv_pop;
	/**
	 * Page number sent with the next shop request; a pull-up bumps it before the request, and
	 * completedFailed rolls it back to currPage.
	 */
	private int page = 0;
	@SuppressWarnings("unused")
	private int total=20;
	private String sort_type =DOWN;//默认
	/**
	 * Set while a tab's popup is open, so a second tap on the same tab is ignored until the
	 * popup's dismiss listener clears it.
	 */
	private boolean isClickTab1 = false,isClickTab2 = false,isClickTab3 = false;
	private RelativeLayout rl;
	/**
	 * Last page known to have loaded; for example, page 2 with currPage 2, then a pull-up makes
	 * page 3, and a failure sets it back to 2 while a success raises currPage to 3.
	 */
	private int currPage = page; 
	/**
	 * loadMore marks an in-flight pull-up. refresh makes the next initData replace the list
	 * instead of appending to it; initGridView or completedFailed clears it again.
	 */
	private boolean loadMore = false,refresh=false;
	
	/**
	 * The codes are 16, 17, 18, 20 and 21; mHandler only needs them to be distinct.
	 */
	private static final int PREPARE_DATA = 0X10,NEW_DATA = PREPARE_DATA + 1,OLD_DATA = PREPARE_DATA + 2,
			BRAND_DATA = PREPARE_DATA + 4,CATEGARY_DATA = PREPARE_DATA + 5;
	/**
	 * Category taps in the project popup highlight the chosen cell, restart paging from page 0 and
	 * filter the shops by that category name.
	 */
	private GridView.OnItemClickListener gvPopListener = new GridView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			categoryAdapter.setPositionSelected(position);
			categoryAdapter.notifyDataSetChanged();
				refresh = true;
				page = 0; currPage = 0;
				showLoading();
				// The category name comes from the same array the adapter displays, so the
				// position maps straight to the name shown.
				sort_type = PROJECT + categoryList[position];
				requestData(sort_type);
				dismisPop();
		}
	};
	
	/**排序ListView*/
	private AdapterView.OnItemClickListener brandListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Same reset as a category pick: refresh makes initData clear the old list, and page
			// and currPage both go back to 0 so later pull-ups count from the new filter.
			refresh = true;
			page = 0; currPage = 0;
			showLoading();
			sort_type = BRAND + brandList[position];
			requestData(sort_type);
			dismisPop(); 
		}
	};
	/**
	 * app and layout must be set before findView and findPopView, because findView sizes rg_items
	 * from app.getHeight and findPopView inflates through layout; initView then issues the first
	 * request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_store);
		app = (KApplication) getApplication();
		layout = LayoutInflater.from(this);
		findView();
		findPopView();
		initView();
	}

	/**
	 * rl covers the content while a request is pending and the grid is hidden; showOther swaps
	 * them back, and every response handler calls it, even the brand and category ones.
	 */
	@Override
	protected void showLoading() {
		rl.setVisibility(View.VISIBLE);
		gv_project.setVisibility(View.GONE);
	}

	@Override
	protected void showOther() {
		rl.setVisibility(View.GONE);
		gv_project.setVisibility(View.VISIBLE);
	}

	/**
	 * Without a network connection no request is made; the empty grid is shown together with a
	 * short message.
	 */
	private void initView(){
		if(HttpUtils.hasNetWork(this)){
			showLoading();
			requestData(sort_type);
		}else{
			showOther();
			T.showShort(this, R.string.msg_no_connect);
		}
	}
	
	/**
	 * Runs on mHandler after NEW_DATA, so on a refresh the list is cleared only once the new
	 * response has arrived. On a load-more it appends the new page to the existing list.
	 */
	private void initData(){
		if(shopList==null)
			shopList = new ArrayList<JSONObject>();
		else
			if(refresh) shopList.clear();
		
		// A response with no "data" key leaves the list as it is, or empty if refresh was set.
		if(resultObj.has("data"))
			try {
				JSONArray jsonArray = resultObj.getJSONArray("data");
				for(int i = 0 ; i < jsonArray.length() ; i++)
					shopList.add(jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		initGridView();
	}
	
	/**
	 * City comes from the user preferences, falling back to a built-in default, and total fixes
	 * the page size at 20.
	 */
	private void requestData(String sort_type){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("city", getUserSp().getString("city_default", "北京"));
		map.put("sort_type", sort_type);
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/shopList.html", map, new ShopHandler());
	}

	/**
	 * Brand search always asks for the first page; search_keyword is empty when the popup first
	 * opens.
	 */
	private void requestBrankList(String search_keyword){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("search_keyword", search_keyword);
		map.put("page", 0);
		map.put("total", total);
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/brandList.html", map, new BrankHandler());
	}
	/**
	 * The category list is requested without parameters each time the project popup opens.
	 */
	private void requestCategoryList(){
		Map<String, Object> map = new HashMap<String, Object>();
		HttpUtils.post(this, "http://203.0.113.10:6060/beauty/categoryList.html", map, new CategoryHandler());
	}
	
	/**------初始化区域 --------*/
	private void initGridView(){
		// Clearing refresh here means that only the first load after a reset replaces the list;
		// later pull-ups append.
		refresh = false;
		if(adapter == null){
			adapter = new OrderStoreAdapter(app, shopList,this);
			gv_project.setAdapter(adapter);
		}else adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Filled by splitting the server's comma-separated "data" string; it keeps its previous value
	 * when a response lacks that key.
	 */
	private String[] brandList;
	private void initBrandData(){
		if(brandObj.has("data")){
			try {
				// For example, "A,B,C" becomes three entries, and each entry becomes one row and
				// one possible filter value.
				brandList = brandObj.getString("data").split(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(brandList!=null&& brandList.length>0) initBrandListView();
	}
	/**排序lv*/
	private BrandAdapter brandAdapter;
	/**
	 * The adapter reads brandList directly, so after a new search only a notify is needed to show
	 * the new array.
	 */
	private void initBrandListView(){
		if(brandAdapter == null){
			brandAdapter = new BrandAdapter();
			lv_brank.setAdapter(brandAdapter);
		}else brandAdapter.notifyDataSetChanged();
	}
	
	/**品牌适配器*/
	private class BrandAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return brandList.length;
		}
		@Override
		public Object getItem(int position) {
			// Items are identified by position alone; click listeners read brandList or
			// categoryList by that same index.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holer holer;
			// The holder is stored under the tag_holder key, so recycled rows skip findViewById.
			if(convertView == null){
				holer = new Holer();
				convertView = LayoutInflater.from(OrderStoreActivity.this).inflate(R.layout.item_lv_brand, null);
				holer.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
				convertView.setTag(R.id.tag_holder,holer);
			}else holer = (Holer) convertView.getTag(R.id.tag_holder);
			holer.tv_content.setText(brandList[position]+"");
			return convertView;
		}
		
		class Holer{
			MyTextView tv_content; 
		}
	}
	
	private String[] categoryList;
	private void initCategoryData(){
		if(categoryObj.has("data")){
			try {
				categoryList = categoryObj.getString("data").split(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(categoryList!=null&&categoryList.length>0) initCategoryGridView();
	}
	
	/**类别适配器*/
	private CategoryAdapter categoryAdapter;
	private void initCategoryGridView(){
		if(categoryAdapter==null){
			categoryAdapter = new CategoryAdapter();
			gv_pop.setAdapter(categoryAdapter);
		}else categoryAdapter.notifyDataSetChanged();
	}
	
	private class CategoryAdapter extends BaseAdapter{
		/**
		 * Index of the highlighted category. It starts at 0, so the first cell is highlighted
		 * until the user picks one.
		 */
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
			this.position = position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holer holer;
			if(convertView == null){
				holer = new Holer();
				convertView = layout.inflate(R.layout.item_gv_pop_project, null);
				holer.rb_project = (MyTextView) convertView.findViewById(R.id.rb_project);
				convertView.setTag(R.id.tag_holder,holer);
			}else holer = (Holer) convertView.getTag(R.id.tag_holder);
			LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) holer.rb_project.getLayoutParams();
			// Cell size is scaled from the screen dimensions held by app and set again on every
			// bind, including recycled views.
			ll.width = DensityUtils.getImageWeight(app.getWidth(), 90);
			ll.height = DensityUtils.getImageHeight(app.getHeight(), 36);
			holer.rb_project.setLayoutParams(ll);
			holer.rb_project.setText(categoryList[position]+"");
			
			// Both branches set the background and the text colour, so a recycled cell never keeps
			// the highlight of a cell that was bound to it before.
			if(this.position == position){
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
	
	/**项目GridView*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Reads the tag stored under tag_content on the tapped view and passes its string form to
		// ShopDetailsActivity as the "content" extra.
		L.i("adapter view: "+view.getTag(R.id.tag_content));
		startActivity(new Intent(OrderStoreActivity.this, ShopDetailsActivity.class).putExtra("content", view.getTag(R.id.tag_content).toString()));
	}

	/**
	 * Each tab highlights itself, resets the other two and opens its popup. The price popup's
	 * rb_up and rb_down then reload the shops with that sort order from page 0.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tab3:
			if(!isClickTab3){
				setSortArrow(tab3,TYPE_UP);
				setSortArrow(tab1,TYPE_DOWN);
				setSortArrow(tab2,TYPE_DOWN);
				isClickTab3 = true;
				isClickTab2 = false;
				isClickTab1 = false;
				showPricePop();
			}
			break;
		case R.id.tab1:
			if(!isClickTab1){
				setSortArrow(tab1,TYPE_UP);
				setSortArrow(tab2,TYPE_DOWN);
				setSortArrow(tab3,TYPE_DOWN);
				isClickTab1 = true;
				isClickTab2 = false;
				isClickTab3 = false;
				showBranPop();
			}
			break;
		case R.id.tab2:
			if(!isClickTab2){
				setSortArrow(tab2,TYPE_UP);
				setSortArrow(tab1,TYPE_DOWN);
				setSortArrow(tab3,TYPE_DOWN);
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
		default:
			break;
		}
	}
	
	/**展示价格popwindow*/
	private void showPricePop() {
		// Toggles the popup: if it is already showing, it is closed; otherwise a new PopupWindow
		// is built around viewPrice each time.
		if(popPrice != null && popPrice.isShowing()){
			popPrice.dismiss();
		}else{
			popPrice = new PopupWindow(viewPrice, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,false);
			ColorDrawable dw = new ColorDrawable(0);
			popPrice.setBackgroundDrawable(dw);
			// Focusable and touchable are set after showing, and update() at the end applies them
			// to the window that is already displayed.
			popPrice.showAsDropDown(line);
			popPrice.setFocusable(true);
			popPrice.setOutsideTouchable(false); 
			popPrice.setTouchable(true);
			// Dismissing by any path restores tab3's arrow and clears its flag, so the next tap on
			// the tab opens the popup again.
			popPrice.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					setSortArrow(tab3,TYPE_DOWN);
					isClickTab3 = false;
				}
			});
			popPrice.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popPrice.update();
		}
	}
	
	/**展示分类popwindow*/
	private void showProjectPop() {
		if(popProject != null && popProject.isShowing()){
			popProject.dismiss();
		}else{
			popProject = new PopupWindow(viewProject, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,false);
			ColorDrawable dw = new ColorDrawable(0);
			popProject.setBackgroundDrawable(dw);
			popProject.showAsDropDown(line);
			popProject.setFocusable(true);
			popProject.setOutsideTouchable(false); 
			popProject.setTouchable(true);
			popProject.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					setSortArrow(tab2,TYPE_DOWN);
					isClickTab2 = false;
				}
			});
			popProject.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popProject.update();
			// The categories are fetched again on every open, and CategoryHandler then fills
			// gv_pop through CATEGARY_DATA.
			requestCategoryList();
		}
	}

	/**展示品牌popwindow*/
	private void showBranPop() {
		if(popBrand != null && popBrand.isShowing()){
			popBrand.dismiss();
		}else{
			popBrand = new PopupWindow(viewBrank, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,false);
			ColorDrawable dw = new ColorDrawable(0);
			popBrand.setBackgroundDrawable(dw);
			popBrand.showAsDropDown(line);
			popBrand.setFocusable(true);
			// Unlike the price and project popups, this one is outside-touchable.
			popBrand.setOutsideTouchable(true); 
			popBrand.setTouchable(true);
			popBrand.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					setSortArrow(tab1,TYPE_DOWN);
					isClickTab1 = false;
				}
			});
			//解决输入法遮挡问题
			popBrand.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			popBrand.update();
			// An empty keyword loads the initial brand list; typing in et_search then re-queries
			// through afterTextChanged.
			requestBrankList("");
		}
	}
	
	/**设置标签对应排序方式图表*/
	private void setSortArrow(RadioButton rb,String type){
		// Both drawables need their bounds set because setCompoundDrawables draws with the
		// drawable's bounds. TYPE_UP highlights the tab and checks it, and TYPE_DOWN turns it
		// black and unchecks it.
		Drawable up = getResources().getDrawable(R.drawable.nav_up);
		Drawable down = getResources().getDrawable(R.drawable.order_nav_down);
		if(type.equals(TYPE_UP)){
			rb.setTextColor(getResources().getColor(R.color.bg_rb_order_visit));
			up.setBounds(0, 0, up.getMinimumWidth(),up.getMinimumHeight());
			rb.setCompoundDrawables(null,null,up,null);
			rb.setChecked(true);
		}if(type.equals(TYPE_DOWN)){
			rb.setTextColor(getResources().getColor(R.color.black));
			down.setBounds(0, 0, down.getMinimumWidth(),down.getMinimumHeight());
			rb.setCompoundDrawables(null,null,down,null);
			rb.setChecked(false);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	@Override
	public void afterTextChanged(Editable s) {
		// Every edit, including clearing the field, sends a new brand request with the trimmed
		// text.
		String key = et_search.getText().toString().trim();
		requestBrankList(key);
	}
	
/***********************网络回调处理区**********************************/
	private class ShopHandler extends AsyncHttpResponseHandler{
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			showOther();
			if(responseBody == null){
				T.showShort(OrderStoreActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					resultObj = new JSONObject(new String(responseBody)); 
					// Status "0" shows the server's reason and sends OLD_DATA, so a pull-up's page
					// number is rolled back and the spinner stops.
					if("0".equals(resultObj.getString("status"))){
						T.showShort(OrderStoreActivity.this, resultObj.getString("reason"));
						mHandler.sendEmptyMessage(OLD_DATA);
					}else if("1".equals(resultObj.getString("status"))){
						// Messages are queued in the order sent, so completedSuccess advances
						// currPage and clears loadMore before initData rebuilds or extends the
						// list.
						mHandler.sendEmptyMessage(NEW_DATA);
						mHandler.sendEmptyMessage(PREPARE_DATA);
						// An empty "data" array on a pull-up means there are no more pages, so a
						// short notice is shown.
						if(loadMore){
							JSONArray array = resultObj.getJSONArray("data");
							if(array.length() <= 0) T.showShort(OrderStoreActivity.this, "没有更多数据了");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
			showOther();
			// Failure goes through completedFailed, which restores page and clears refresh so the
			// current list is kept.
			mHandler.sendEmptyMessage(OLD_DATA);
			if(responseBody == null){
				T.showShort(OrderStoreActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
	}
	
	/**
	 * Same pattern as ShopHandler, but success posts BRAND_DATA so the brand list is built on
	 * mHandler.
	 */
	private class BrankHandler extends AsyncHttpResponseHandler{
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			showOther();
			if(responseBody == null){
				T.showShort(OrderStoreActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					brandObj = new JSONObject(new String(responseBody)); 
					if("0".equals(brandObj.getString("status"))){
						T.showShort(OrderStoreActivity.this, brandObj.getString("reason"));
					}else if("1".equals(brandObj.getString("status"))){
						// Only status "1" rebuilds the brand list; status "0" just shows the
						// reason and leaves the previous list in place.
						mHandler.sendEmptyMessage(BRAND_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
			showOther();
			if(responseBody == null){
				T.showShort(OrderStoreActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
	}

	private class CategoryHandler extends AsyncHttpResponseHandler{
		@Override
		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
			showOther();
			if(responseBody == null){
				T.showShort(OrderStoreActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Success Date : ", new String(responseBody));
				try {
					categoryObj = new JSONObject(new String(responseBody)); 
					if("0".equals(categoryObj.getString("status"))){
						T.showShort(OrderStoreActivity.this, categoryObj.getString("reason"));
					}else if("1".equals(categoryObj.getString("status"))){
						// The category grid is filled on mHandler through initCategoryData, which
						// splits the comma-separated "data" string as the brand path does.
						mHandler.sendEmptyMessage(CATEGARY_DATA);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
			showOther();
			if(responseBody == null){
				T.showShort(OrderStoreActivity.this, R.string.msg_conn_timeout);
			}else{
				Log.i("Request Failure Date : ", new String(responseBody));
			}
		}
	}

	/***********************用于异常提示用ui处理线程**********************************/
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void  handleMessage(Message msg) {
			// Network callbacks post only codes, and the list and adapter work happens here;
			// unknown codes are ignored.
			switch (msg.what) {
			case NEW_DATA:
				completedSuccess();
				break;
			case OLD_DATA:
				completedFailed();
				break;
			case PREPARE_DATA:
				initData();
				break;
			case BRAND_DATA:
				initBrandData();
				break;
			case CATEGARY_DATA:
				initCategoryData();
				break;
			}
		};
	};
	
	/**--------其他区域---------*/
	private void completedSuccess(){
		// Advancing currPage only on success keeps it equal to the last page that actually loaded.
		if(loadMore) {
			currPage++;
			loadMore = false;
		}
		gv_project.onRefreshComplete();
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	private void completedFailed(){
		// A failed pull-up puts page back to the last loaded page, so the next pull-up asks for
		// the same page again.
		if(loadMore){
			page = currPage;
			loadMore = false;
		}
		// Clearing refresh stops a later successful page from wiping the list that is still shown.
		refresh = false;
		gv_project.onRefreshComplete();
		gv_project.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}
	
	private void dismisPop(){
		L.i("dismisPop");
		// Each dismiss fires that popup's listener, which resets its tab arrow and click flag.
		if(popBrand!=null && popBrand.isShowing()) popBrand.dismiss();
		if(popPrice!=null && popPrice.isShowing()) popPrice.dismiss();
		if(popProject!=null && popProject.isShowing()) popProject.dismiss();
	}
	/**设置RadioButton角标*/
	private void setRadioButtonDrawable(RadioButton rb){
		// The icon's bounds are set to its minimum size because setCompoundDrawables does not size
		// the drawable.
		Drawable drawable = getResources().getDrawable(R.drawable.ic_select);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		rb.setCompoundDrawables(null, null, drawable, null);
	}
	
	@SuppressLint("RtlHardcoded")
	private void findView(){
		// rl is the loading view toggled by showLoading and showOther.
		rl = (RelativeLayout) findViewById(R.id.rl);
		
		/**--------find view ---------*/
		((TextView)findViewById(R.id.tv_title)).setText("预约到店");
		rg_items = (RadioGroup) findViewById(R.id.rg_items);
		gv_project = (PullToRefreshGridView) findViewById(R.id.gv_project);
		// BOTH enables pull-down refresh and pull-up load-more, which are handled by the listener
		// set below.
		gv_project.setMode(PullToRefreshBase.Mode.BOTH);
		line = findViewById(R.id.line_project);
		// The tab row height is scaled from the screen height that app holds, so app must already
		// be assigned.
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) rg_items.getLayoutParams();
		ll.height = DensityUtils.getImageHeight(app.getHeight(), 60);
		rg_items.setLayoutParams(ll);
		
		/**--------tabs ---------*/
		tab1 = (RadioButton) findViewById(R.id.tab1);
		tab2 = (RadioButton) findViewById(R.id.tab2);
		tab3 = (RadioButton) findViewById(R.id.tab3);

		tab1.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this,18));
		tab2.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this,18));
		tab3.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this,18));

		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		findViewById(R.id.rl_back).setOnClickListener(this);
		initIndicator();
		gv_project.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				L.i("下拉刷新");
				// Pull-down resets paging without calling showLoading, so the pull-to-refresh
				// header stays as the only progress indicator.
				page = 0; currPage = 0;
				refresh = true;
				requestData(sort_type);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				L.i("加载更多");
				// page is incremented here before the request; completedSuccess or completedFailed
				// later settles it against currPage.
				loadMore=true;
				page++;
				requestData(sort_type);
			}
		});
		gv_project.setOnItemClickListener(this);
	}
	
	private void initIndicator() {
		// The arguments select only the bottom (pull-up) loading layout, so these labels leave the
		// pull-down header unchanged; the local name shadows the loadMore field.
		ILoadingLayout loadMore = gv_project.getLoadingLayoutProxy(false, true);
		loadMore.setPullLabel("上拉加载更多");
		loadMore.setRefreshingLabel("正在加载");
		loadMore.setReleaseLabel("放开以加载");
	}

	private void findPopView(){
		/**--------品牌---------*/
		viewBrank = layout.inflate(R.layout.pop_brand, null);
		// et_search lives inside the brand popup; this activity is registered as its TextWatcher,
		// so every edit runs a brand search.
		et_search = (ClearEditText) viewBrank.findViewById(R.id.et_search);
		lv_brank = (ListView) viewBrank.findViewById(R.id.lv_brank);
		et_search.addTextChangedListener(this);
		lv_brank.setOnItemClickListener(brandListener);
		
		/**--------项目分类---------*/

		viewProject = layout.inflate(R.layout.pop_project, null);
		// Category cells are handled by gvPopListener, separate from this activity's own item
		// listener, which serves the shop grid.
		gv_pop = (GridView) viewProject.findViewById(R.id.gv_pop);
		gv_pop.setOnItemClickListener(gvPopListener);
		
		/**--------优惠价格---------*/
		viewPrice = layout.inflate(R.layout.pop_people, null);
		rb_up = (RadioButton) viewPrice.findViewById(R.id.rb_up);
		rb_down = (RadioButton) viewPrice.findViewById(R.id.rb_down);
		
		rb_up.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this,18));
		rb_down.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUntils.getFontSize(this,18));
		
		// Both price options route through onClick, which sets sort_type to UP or DOWN and reloads
		// from page 0.
		rb_up.setOnClickListener(this);
		rb_down.setOnClickListener(this);
	}
}
