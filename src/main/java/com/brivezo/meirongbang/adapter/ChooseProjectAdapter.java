/*
 * Binds a list of service-item JSON objects to grid cells showing a cover image, name, current
 * price, struck-through original price and sales count. Cells are recycled through a Holder under
 * R.id.tag_holder. Each bind resizes the cover from the application's screen size. The item's id,
 * service_type and cover URL are attached to the cell under R.id.tag_id, R.id.tag_type and
 * R.id.tag_content.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseProjectAdapter extends BaseAdapter {

    private KApplication app;
    private List<JSONObject> projectList;
    private Context mContext;

    public ChooseProjectAdapter(KApplication app, List<JSONObject> projectList, Context mContext) {
        this.app = app;
        this.projectList = projectList;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        // Assumes a non-null list; a null list throws here.
        return projectList.size();
    }

    @Override
    public JSONObject getItem(int i) {
        return projectList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_gv_selected_items, null);
            holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
            holder.tv_desc = (MyTextView) view.findViewById(R.id.tv_desc);
            holder.tv_present_price = (MyTextView) view.findViewById(R.id.tv_present_price);
            holder.tv_sale_num = (MyTextView) view.findViewById(R.id.tv_sale_num);
            holder.tv_original_price = (MyTextView) view.findViewById(R.id.tv_original_price);
            view.setTag(R.id.tag_holder, holder);
        } else {
            holder = (Holder) view.getTag(R.id.tag_holder);
        }
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.iv_image.getLayoutParams();
        // Both dimensions are recomputed per bind by DensityUtils from the application's stored
        // height and width with 225 as the input.
        rl.height = DensityUtils.getImageHeight(app.getHeight(), 225);
        rl.width = DensityUtils.getImageWeight(app.getWidth(), 225);
        holder.iv_image.setLayoutParams(rl);
        // setFlags replaces the paint's whole flag set with strike-through plus anti-aliasing
        // rather than adding to it, and repeating it on every bind keeps recycled cells
        // consistent.
        holder.tv_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        try {
            // A missing "cover_image" or field throws, and everything after it in this block is
            // skipped, including the tags, so the recycled cell keeps its earlier values.
            AppUtils.displayImage(holder.iv_image, getItem(i).getJSONObject("cover_image").getString("imageUrl"));
            holder.tv_desc.setText(getItem(i).getString("name"));
            holder.tv_present_price.setText("￥" + getItem(i).getString("present_price"));
            holder.tv_original_price.setText("￥" + getItem(i).getString("original_price"));
            holder.tv_sale_num.setText("已售 " + getItem(i).getString("order_num"));
            // Stored as separate tags so code holding only the cell view can read the item's id,
            // type and cover URL.
            view.setTag(R.id.tag_id, getItem(i).getString("id"));
            view.setTag(R.id.tag_type, getItem(i).getString("service_type"));
            view.setTag(R.id.tag_content, getItem(i).getJSONObject("cover_image").getString("imageUrl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    class Holder {
        ImageView iv_image;
        MyTextView tv_desc;
        MyTextView tv_present_price;
        MyTextView tv_original_price;
        MyTextView tv_sale_num;
    }
}
