/*
 * Binds a list of comment JSON objects to rows showing an avatar, name, time, text and a
 * horizontal strip of attached images. Rows are recycled with a Holder stored under
 * R.id.tag_holder. Each bind clears the image strip and rebuilds it from "show_image". Each text
 * field is written only when its key is present, so on a recycled row an absent key leaves the
 * earlier row's value in place.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtificerCommentAdapter extends BaseAdapter {

    private Context mContext;
    private List<JSONObject> commentList;
    private KApplication app;
    private LayoutInflater mInflater;
    private static final String TAG = "ArtificerCommentAdapter";

    public ArtificerCommentAdapter(Context mContext, List<JSONObject> commentList, KApplication app) {
        this.mContext = mContext;
        this.commentList = commentList;
        this.app = app;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows; getItem assumes the list is non-null.
        return commentList != null ? commentList.size() : 0;
    }

    @Override
    public JSONObject getItem(int position) {
        return commentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            // Inflated with a null parent, so the item layout's root layout params are not
            // applied.
            convertView = mInflater.inflate(R.layout.item_lv_comment, null);
            holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
            holder.tv_name = (MyTextView) convertView.findViewById(R.id.tv_name);
            holder.tv_time = (MyTextView) convertView.findViewById(R.id.tv_time);
            holder.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
            holder.ll_image = (LinearLayout) convertView.findViewById(R.id.ll_image);
            // The holder is stored under a resource id key rather than the plain tag, leaving the
            // default tag free for other uses.
            convertView.setTag(R.id.tag_holder, holder);
        } else {
            holder = (Holder) convertView.getTag(R.id.tag_holder);
        }
        try {
            // Cleared first because a recycled row still holds the previous item's thumbnails;
            // without this, images from several comments would pile up.
            holder.ll_image.removeAllViews();
            if (getItem(position).has("icon"))
                AppUtils.displayImage(holder.iv_photo, getItem(position).getString("icon"));
            if (getItem(position).has("name"))
                holder.tv_name.setText(getItem(position).getString("name"));
            if (getItem(position).has("time"))
                holder.tv_time.setText(getItem(position).getString("time"));
            if (getItem(position).has("content"))
                holder.tv_content.setText(getItem(position).getString("content"));
            if (getItem(position).has("show_image"))
                initShowImage(holder.ll_image, getItem(position).getJSONArray("show_image"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Adds one ImageView per element of show_image, each read from its "imageUrl". A JSONException
     * on one element is caught inside the loop, so only that image is skipped and the rest are
     * still added. Width and height both come from AppUtils.getImageWeight(app.getWidth(), 120),
     * making each thumbnail square, with a 5 px right margin between images.
     */
    private void initShowImage(LinearLayout ll_image, JSONArray show_image) {
        if (show_image.length() > 0) {
            for (int i = 0; i < show_image.length(); i++) {
                try {
                    String url = show_image.getJSONObject(i).getString("imageUrl");
                    ImageView imageView = new ImageView(mContext);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(AppUtils.getImageWeight(app.getWidth(), 120), AppUtils.getImageWeight(app.getWidth(), 120));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    layoutParams.setMargins(0, 0, 5, 0);
                    imageView.setLayoutParams(layoutParams);
                    AppUtils.displayImage(imageView, url);
                    ll_image.addView(imageView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return;
        }
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    class Holder {
        ImageView iv_photo;
        MyTextView tv_name;
        MyTextView tv_time;
        MyTextView tv_content;
        LinearLayout ll_image;
    }
}
