/*
 * Lists the user's saved entries from the server in a pull-to-refresh list, starting the first
 * load only once the view exists and the fragment is visible. Requests send the stored phone and
 * password with page and page size, and show a dialog until a reply arrives. ArtificerHandler
 * stores the reply in resultObj and posts codes to mHandler, which dismisses the dialog, fills
 * artificerList and closes the pull indicator on the main thread. The refresh flag decides whether
 * rows are replaced or appended. The page/currPage pair tracks the requested and the confirmed
 * page. Tapping a row opens ArtificerProjectListActivity with that row's tagged content.
 */
package com.brivezo.meirongbang.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseFragment;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.ChooseArtificerAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.home.ArtificerProjectListActivity;
import com.brivezo.meirongbang.untils.DateUntil;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserArtificerListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private static final int PREPARE_DATA = 16;
	private static final int NEW_DATA = 17;
	private static final int OLD_DATA = 18;
	/**
	 * The dialog is dismissed through the handler, ahead of any other code posted by the same
	 * response.
	 */
	private static final int DISMISS_DIALOG = 19;
	private KApplication app;
	private Context mContext;
	private View view;
	private PullToRefreshListView lv_project;
	private int page = 0;
	private int total = 20;
	/**
	 * currPage is the last page confirmed loaded; completedFailed copies it back into page after a
	 * failed load-more.
	 */
	private int currPage = page;
	private boolean loadMore = false;
	private boolean refresh = false;
	private JSONObject resultObj;
	private List<JSONObject> artificerList;
	private ChooseArtificerAdapter adapter;
	private boolean isPrepared;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (KApplication) getActivity().getApplication();
		mContext = getActivity();
	}

	@Override
	protected void lazyLoad() {
		// isPrepared becomes true only in onCreateView. The load therefore waits until the list
		// view exists and the inherited isVisible flag is also set.
		if (isPrepared && isVisible) {
			initIndicator();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view must be stored before findView, which looks up the list inside it.
		view = inflater.inflate(R.layout.f_user_artificer_list, null);
		findView();
		isPrepared = true;
		lazyLoad();
		return view;
	}

	private void findView() {
		lv_project = (PullToRefreshListView) view.findViewById(R.id.lv_project);
		lv_project.setMode(PullToRefreshBase.Mode.BOTH);
		lv_project.setOnItemClickListener(this);
	}

	private void initView() {
		if (HttpUtils.hasNetWork(mContext)) {
			requestData();
		} else {
			com.brivezo.meirongbang.untils.T.showShort(mContext, R.string.msg_no_connect);
			mHandler.sendEmptyMessage(OLD_DATA);
		}
	}

	/**
	 * Only a refresh clears the list; a load-more appends to it. The refresh flag is still set
	 * here because PREPARE_DATA is posted before NEW_DATA, whose completedSuccess resets the
	 * flags.
	 */
	private void initData() {
		if (artificerList == null) {
			artificerList = new ArrayList<JSONObject>();
		} else {
			if (refresh) {
				artificerList.clear();
			}
		}
		if (resultObj.has("data")) {
			try {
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
	 * The loading dialog shown here is closed by DISMISS_DIALOG from either response callback.
	 */
	private void requestData() {
		showDialog(mContext);
		Map<String, Object> map = new HashMap<>();
		map.put("phone", getUserSp().getString("user_phone", ""));
		map.put("password", getUserSp().getString("user_pass", ""));
		map.put("page", page);
		map.put("total", total);
		HttpUtils.post(mContext, "http://203.0.113.10:6060/beauty/userArtificerList.html", map,
				new ArtificerHandler());
	}

	/**
	 * refresh is set so that the first reply replaces any rows left from an earlier load.
	 */
	private void initIndicator() {
		ILoadingLayout loadMoreil = lv_project.getLoadingLayoutProxy(false,
				true);
		loadMoreil.setPullLabel("上拉加载更多");
		loadMoreil.setRefreshingLabel("正在加载");
		loadMoreil.setReleaseLabel("放开以加载");
		lv_project
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						L.i("下拉刷新");
						page = 0;
						currPage = 0;
						refresh = true;
						initView();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						L.i("加载更多");
						loadMore = true;
						// The page moves ahead before the request; completedFailed rolls it back
						// to currPage if the load fails.
						page++;
						initView();
					}
				});
		lv_project.setRefreshing(true);
		page = currPage = 0;
		refresh = true;
		initView();
	}

	private void initListView() {
		// Only refresh is reset here; loadMore is reset in completedSuccess or completedFailed.
		refresh = false;
		if (adapter == null) {
			adapter = new ChooseArtificerAdapter(app, artificerList, mContext);
			lv_project.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Requires each row view to carry a tag under R.id.tag_content; its string form is passed on
	 * as the "content" extra.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		L.i("adapter view: " + view.getTag(R.id.tag_content));
		startActivity(new Intent(mContext, ArtificerProjectListActivity.class)
				.putExtra("content", view.getTag(R.id.tag_content).toString()));
	}

	private class ArtificerHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int i, Header[] headers, byte[] bytes) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (bytes == null) {
				com.brivezo.meirongbang.untils.T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Success Date : ", new String(bytes));
				try {
					resultObj = new JSONObject(new String(bytes));
					// Status "0" rolls back a pending load-more and shows the server's reason. A
					// null body or any status other than "0" or "1" only closes the dialog.
					if ("0".equals(resultObj.getString("status"))) {
						mHandler.sendEmptyMessage(OLD_DATA);
						com.brivezo.meirongbang.untils.T.showShort(mContext, resultObj.getString("reason"));
					} else if ("1".equals(resultObj.getString("status"))) {
						// An empty page on a load-more still counts as success. For example, with
						// currPage = 1, page 2 comes back empty, nothing is appended, and currPage
						// becomes 2, with only a toast to show it.
						mHandler.sendEmptyMessage(PREPARE_DATA);
						mHandler.sendEmptyMessage(NEW_DATA);
						if (loadMore
								&& resultObj.getJSONArray("data").length() <= 0) {
							com.brivezo.meirongbang.untils.T.showShort(mContext, "没有更多数据了");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int i, Header[] headers, byte[] bytes,
				Throwable throwable) {
			mHandler.sendEmptyMessage(DISMISS_DIALOG);
			if (bytes == null) {
				com.brivezo.meirongbang.untils.T.showShort(mContext, R.string.msg_conn_timeout);
			} else {
				Log.i("Request Failure Date : ", new String(bytes));
			}
			mHandler.sendEmptyMessage(OLD_DATA);
		}
	}

	/**
	 * Both flags are cleared here in every case, so the next pull starts from a known state.
	 */
	private void completedSuccess() {
		if (loadMore) {
			currPage++;
		}
		loadMore = false;
		refresh = false;
		lv_project.onRefreshComplete();
		lv_project.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}

	/**
	 * For example, with currPage = 1, a failed pull up for page 2 sets page back to 1.
	 */
	private void completedFailed() {
		if (loadMore) {
			page = currPage;
		}
		loadMore = false;
		refresh = false;
		lv_project.onRefreshComplete();
		lv_project.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUntil.getCurrentDateTime());
	}

	/**
	 * Bound to the main thread's looper, so the dialog, the list and the indicator are only
	 * touched on the UI thread, in the order the codes were posted.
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
			}
		}
	};
}
