/*
 * Lets the user pick local photos. onCreate builds the grid and an LRU thumbnail cache, then a
 * background thread walks the public DCIM and Pictures folders plus the directory from
 * P.getAlbumDir(). It collects image files, sorts them newest first and posts the list to the
 * main-thread handler. Each tap toggles an entry in checkedList, capped so that checkedList plus
 * CheckImgBean.mCount never goes above MAX_COUNT. The finish button appends the new paths to the
 * shared CheckImgBean list and returns RESULT_OK.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.model.CheckImgBean;
import com.brivezo.meirongbang.untils.P;
import com.brivezo.meirongbang.untils.Utils;
import com.brivezo.meirongbang.untils.T;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 从本地相册选择图片：扫描 DCIM、Pictures 和拍照目录下的 jpg/jpeg/png，
 * 连同已选的图片最多 5 张，点击完成后加入 CheckImgBean 的图片列表并返回 RESULT_OK
 */
public class CheckImgActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/** 最多可选图片数 */
	private static final int MAX_COUNT = 5;
	/**
	 * Message code posted by the scanning thread when the path list is ready.
	 */
	private static final int LOAD_FINISH = 1;

	private Context mContext;
	private GridView gv_img;
	private TextView tv_empty, tv_finish;
	/**
	 * Paths of every image found, newest first; the list is only replaced on the main thread, by
	 * the handler.
	 */
	private List<String> imgList = new ArrayList<String>();
	/**
	 * Paths picked during this visit only; images chosen earlier are counted through
	 * CheckImgBean.mCount instead.
	 */
	private List<String> checkedList = new ArrayList<String>();
	private ImgAdapter adapter;
	/**
	 * Side length in px of a grid cell, one third of the screen width, for example 1080 / 3 = 360.
	 * It is used both as the cell height and as the thumbnail decode target.
	 */
	private int itemSize;
	private LruCache<String, Bitmap> cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_img);
		mContext = this;
		itemSize = getResources().getDisplayMetrics().widthPixels / 3;
		// The budget is one eighth of the VM's maximum heap, measured in bytes because sizeOf
		// returns each bitmap's byte count. For example, a 256 MB heap allows about 32 MB of
		// thumbnails.
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Row bytes times height is the bitmap's pixel memory. For example, a 360x360
				// ARGB_8888 bitmap takes 1440 * 360 = 518400 bytes.
				return value.getRowBytes() * value.getHeight();
			}
		};
		// findView must run first, because the handler later uses tv_empty and adapter, and both
		// are created there.
		findView();
		loadImages();
	}

	private void findView() {
		((RelativeLayout) findViewById(R.id.rl_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("选择图片");
		tv_finish = (TextView) findViewById(R.id.tv_finish);
		tv_finish.setOnClickListener(this);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		gv_img = (GridView) findViewById(R.id.gv_img);
		gv_img.setEmptyView(tv_empty);
		gv_img.setOnItemClickListener(this);
		adapter = new ImgAdapter();
		gv_img.setAdapter(adapter);
		// Shows the starting count, which already includes CheckImgBean.mCount; with two images
		// chosen earlier it reads 2/5.
		showCount();
	}

	/** 在子线程中扫描图片，完成后通过 Handler 刷新列表 */
	private void loadImages() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<File> dirs = new ArrayList<File>();
				dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
				dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
				// If P.getAlbumDir() throws, the stack trace is printed and the scan continues
				// with the two public folders.
				try {
					dirs.add(P.getAlbumDir());
				} catch (Exception e) {
					e.printStackTrace();
				}
				List<File> files = new ArrayList<File>();
				// Absolute paths seen so far, so a file reached twice, for example when one
				// scanned folder lies inside another, is added only once.
				Set<String> paths = new HashSet<String>();
				for (File dir : dirs) {
					scanDir(dir, files, paths);
				}
				// Sorts newest first by last-modified time, returning -1, 1 or 0 from direct
				// comparisons rather than casting l - r to int, which could overflow.
				Collections.sort(files, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						long l = lhs.lastModified();
						long r = rhs.lastModified();
						return l > r ? -1 : (l < r ? 1 : 0);
					}
				});
				List<String> result = new ArrayList<String>();
				for (File f : files) {
					result.add(f.getAbsolutePath());
				}
				// The list is passed as the message object, so imgList is only changed on the main
				// thread, where the adapter reads it.
				mHandler.sendMessage(mHandler.obtainMessage(LOAD_FINISH, result));
			}
		}).start();
	}

	private void scanDir(File dir, List<File> files, Set<String> paths) {
		// Missing or non-directory paths are skipped silently; listFiles can also return null on
		// I/O or permission errors, which is handled just below.
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File f : children) {
			// Names starting with a dot are skipped, and for a folder this skips its whole
			// subtree.
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				scanDir(f, files, paths);
			} else if (isImage(f.getName()) && paths.add(f.getAbsolutePath())) {
				files.add(f);
			}
		}
	}

	private boolean isImage(String name) {
		String lower = name.toLowerCase();
		// Matching is by extension only and ignores case, so "IMG.JPG" counts, while a ".gif" or
		// ".webp" file does not.
		return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
	}

	/**
	 * This field is initialised during construction on the main thread, so the Handler binds to
	 * the main looper and handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_FINISH:
				imgList.clear();
				imgList.addAll((List<String>) msg.obj);
				// The empty-view text is set only after the scan, so an empty grid shows this
				// message only once scanning has finished.
				tv_empty.setText("没有找到图片");
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/** 已选数量（包含之前已选的图片） */
	private int getSelectedCount() {
		// mCount comes from the shared CheckImgBean and is set outside this screen. For example, 3
		// chosen earlier plus 2 picked here gives 5, the maximum.
		return CheckImgBean.getImgBean().mCount + checkedList.size();
	}

	private void showCount() {
		tv_finish.setText("完成(" + getSelectedCount() + "/" + MAX_COUNT + ")");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = imgList.get(position);
		// Tapping an already checked image always unchecks it, even at the limit; only adding a
		// new image is blocked once the count reaches MAX_COUNT.
		if (checkedList.contains(path)) {
			checkedList.remove(path);
		} else if (getSelectedCount() >= MAX_COUNT) {
			T.showShort(mContext, "最多只能选择" + MAX_COUNT + "张图片");
			return;
		} else {
			checkedList.add(path);
		}
		((CheckBox) view.findViewById(R.id.cb_check)).setChecked(checkedList.contains(path));
		showCount();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.tv_finish:
			// The shared list is changed in place, and paths already in it are skipped, so
			// repeated visits do not add duplicates.
			List<String> listImg = CheckImgBean.getImgBean().getListImg();
			for (String path : checkedList) {
				if (!listImg.contains(path)) {
					listImg.add(path);
				}
			}
			// No data goes back in the result; the chosen paths are in CheckImgBean's list.
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/** 缩略图：缩小到格子大小以内，解码过的留在缓存里 */
	private Bitmap getThumbnail(String path) {
		// A cache hit avoids decoding the file again while scrolling. A failed decode returns null
		// and is not cached, so it is tried again on the next bind.
		Bitmap bitmap = cache.get(path);
		if (bitmap == null) {
			bitmap = Utils.decodeFile(path, itemSize, itemSize);
			if (bitmap != null) {
				cache.put(path, bitmap);
			}
		}
		return bitmap;
	}

	private class ImgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imgList.size();
		}

		@Override
		public String getItem(int position) {
			return imgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_check_img, parent, false);
				holder = new ViewHolder();
				holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
				holder.cb_check = (CheckBox) convertView.findViewById(R.id.cb_check);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.iv_image.getLayoutParams();
				// Cell height is fixed to itemSize, so rows keep an even height before their
				// thumbnails appear.
				lp.height = itemSize;
				holder.iv_image.setLayoutParams(lp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String path = getItem(position);
			// On a cache miss, the file is decoded here synchronously, before the row is returned.
			holder.iv_image.setImageBitmap(getThumbnail(path));
			// Recycled cells take their check state from checkedList on every bind, or a reused
			// view would show the previous image's state.
			holder.cb_check.setChecked(checkedList.contains(path));
			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView iv_image;
		CheckBox cb_check;
	}
}
