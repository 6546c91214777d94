/*
 * Shows a paged, searchable question list where pulling down reloads from page 0 and pulling up
 * asks for the next page. Each request posts the page number, a page size of 20 and the search
 * text, and QuestionHandler turns the reply into mHandler messages. Those messages merge the data
 * into the list, end the refresh indicator and hide the loading view. page is the page being
 * requested and currPage is the confirmed one, so a failed load-more rolls page back. Editing the
 * search text restarts at page 0, and tapping a row opens the reply screen with that row's tagged
 * content.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseFragment;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.QuestionListAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.DateUntil;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.views.ClearEditText;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFragment extends BaseFragment {

	private PullToRefreshListView lv_topic;
	private JSONObject resultObj;
	private QuestionListAdapter adapter;

	private static final String tag = "QuestionFragment";
	/**
	 * page is sent with the next request; currPage is the restore point that completedFailed
	 * copies back into page.
	 */
	private int page = 0;// 页
	private int total = 20;// 每页多少行

	private int currPage = page;// 请求后page值
	private KApplication app;
	private List<JSONObject> qeuestionList;
	private Context mContext;
	private RelativeLayout rl;
	private View view;
	private LinearLayout ll_content;
	/**
	 * Set once the views are found, so lazyLoad fetches only after both the views exist and the
	 * fragment is visible.
	 */
	private boolean isPrepared;

	/**
	 * Mark the kind of request in flight: loadMore makes initData append, while refresh or neither
	 * makes it replace the list. Both flags are reset when a result is handled.
	 */
	private boolean loadMore = false;
	private boolean refresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (KApplication) getActivity().getApplication();
		mContext = getActivity();
	}
	@Override
	protected void lazyLoad(){
		if (!isPrepared || !isVisible) {
			return;
		}
		showLoading();
		lv_topic.setRefreshing(true);
		RefreshData();
		
	}
	private void requestData(String keyWorkds) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("page", page);
		map.put("total", total);
		map.put("title", keyWorkds);
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/questionList.html", map, new QuestionHandler());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.f_question, container, false);
		findView();

		isPrepared = true;
		lazyLoad();
		return view;
	}

	/**
	 * Messages run in the order they were posted. A successful reply with data runs
	 * DISMISS_DIALOG, PREPARE_DATA and then NEW_DATA.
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
				showOther();
				break;
			default:
				break;
			}
		};
	};
	private ClearEditText et_search;

	/**
	 * Reads the last parsed reply in resultObj. It replaces the list for a refresh or plain
	 * request and appends for a load-more; for example, page 0 with 20 rows gives 20, then page 1
	 * with 20 more gives 40. A reply without "data" leaves the list as cleared.
	 */
	private void initData() {
		if (qeuestionList == null) {
			qeuestionList = new ArrayList<JSONObject>();

		} else
			if (refresh || !loadMore) {
				qeuestionList.clear();

			}
		if (resultObj.has("data")) {
			try {
				JSONArray array = resultObj.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					qeuestionList.add(array.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		initListView();
	}

	/**
	 * Confirms the requested page by copying page into currPage. The adapter is created once with
	 * the same list object and is only notified afterwards, so the list must never be replaced.
	 */
	private void initListView() {
		refresh = false;
		loadMore = false;
		currPage = page;
		if (adapter == null) {
			adapter = new QuestionListAdapter(qeuestionList, mContext, app);
			lv_topic.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private void findView() {
		rl = (RelativeLayout) view.findViewById(R.id.rl);
		ll_content = (LinearLayout)view.findViewById(R.id.ll_content);
		et_search = (ClearEditText) view.findViewById(R.id.et_search);
		lv_topic = (PullToRefreshListView) view.findViewById(R.id.lv_topic);
		lv_topic.setMode(PullToRefreshBase.Mode.BOTH);

		et_search.addTextChangedListener(watcher);

		initIndicator();

		lv_topic.setOnItemClickListener(itemListener);

	}

	private void initIndicator() {
		lv_topic.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		// Label 文字描述 LastUpdatedLabel 最后一次更新的时间
		ILoadingLayout loadMoreil = lv_topic.getLoadingLayoutProxy(false, true);
		loadMoreil.setPullLabel("上拉加载更多");
		loadMoreil.setRefreshingLabel("正在加载");
		loadMoreil.setReleaseLabel("放开以加载");

		// Pulling down resets to page 0 and sets refresh so the result replaces the list. Pulling
		// up advances page and sets loadMore so the result is appended.
		lv_topic.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("下拉刷新");
				page = 0;
				currPage = 0;
				refresh = true;
				requestData(et_search.getText().toString().trim());
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				L.i("加载更多");
				loadMore = true;
				page++;
				requestData(et_search.getText().toString().trim());
			}
		});
	}

	private void completedSuccess() {
		if (loadMore) {
			currPage++;
			loadMore = false;
		}
		loadMore = false;
		refresh = false;
		lv_topic.onRefreshComplete();
		lv_topic.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	/**
	 * On a failed load-more, page returns to the last confirmed page. For example, a request for
	 * page 2 with currPage 1 sets page back to 1, so the next pull asks for page 2 again.
	 */
	private void completedFailed() {
		if (loadMore) {
			page = currPage;
			loadMore = false;
		}
		loadMore = false;
		refresh = false;
		lv_topic.onRefreshComplete();
		lv_topic.getLoadingLayoutProxy().setLastUpdatedLabel(DateUntil.getCurrentDateTime());
	}

	AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			startActivity(new Intent(mContext, QuestionReplyActivity.class).putExtra("content", view.getTag(R.id.tag_content).toString()));
		}
	};

	private class QuestionHandler extends AsyncHttpResponseHandler {

		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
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

						// Data is merged when rows came back, or when the request was not a
						// load-more, so an empty refresh still clears the list. An empty load-more
						// instead shows a no-more-data toast and also posts OLD_DATA.
						if (resultObj.getJSONArray("data").length() > 0 || !loadMore) {
							mHandler.sendEmptyMessage(PREPARE_DATA);
						}
						mHandler.sendEmptyMessage(NEW_DATA);
						if (loadMore && resultObj.getJSONArray("data").length() <= 0) {
							T.showShort(mContext, "没有更多数据了");
							mHandler.sendEmptyMessage(OLD_DATA);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
			// OLD_DATA stops the indicator and rolls back a pending load-more page.
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			mHandler.sendEmptyMessage(OLD_DATA);
			if (bytes == null) {
				T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
		}

	}

	/**
	 * Every change to the search text sends a request from page 0 with refresh set, so the results
	 * replace the list.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String keyWorkds = et_search.getText().toString().trim();
			// 新的搜索从第一页开始
			page = 0;
			currPage = 0;
			refresh = true;
			requestData(keyWorkds);

		}
	};
	/**
	 * Message codes for mHandler; they only need to be distinct within it.
	 */
	private static final int PREPARE_DATA = 16;
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;
	private static final int DISMISS_DIALOG = 19;

	/**
	 * rl is the loading view and ll_content the list container; showLoading and showOther swap
	 * which one is visible.
	 */
	@Override
	protected void showLoading() {
		rl.setVisibility(View.VISIBLE);
		ll_content.setVisibility(View.GONE);
		
	}

	@Override
	protected void showOther() {
		rl.setVisibility(View.GONE);
		ll_content.setVisibility(View.VISIBLE);
	}

	/**
	 * Restarts at page 0 with the current search text. refresh is not set, but initData still
	 * replaces the list because loadMore is false.
	 */
	public void RefreshData() {
		page = 0;
		currPage = 0;
		requestData(et_search.getText().toString().trim());
	}

}
