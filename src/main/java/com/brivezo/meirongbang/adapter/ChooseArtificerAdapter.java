/*
 * Binds a list of technician JSON objects to rows showing a photo, name, completed order count,
 * distance from a saved location, and grade icons from "credit_level". Rows are recycled through a
 * Holder under R.id.tag_holder. Each bind resizes the photo from the application's screen size,
 * clears the grade icons and distance, then refills them. The row's JSONObject is attached to the
 * view under R.id.tag_content.
 */
package com.brivezo.meirongbang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.untils.AppUtils;
import com.brivezo.meirongbang.untils.DensityUtils;
import com.brivezo.meirongbang.untils.SPUtils;
import com.brivezo.meirongbang.views.MyTextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChooseArtificerAdapter extends BaseAdapter {

    private KApplication app;
    private List<JSONObject> artificerList;
    private Context mContext;

    public ChooseArtificerAdapter(KApplication app, List<JSONObject> artificerList, Context mContext) {
        this.app = app;
        this.artificerList = artificerList;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        // Assumes a non-null list; a null list throws here.
        return artificerList.size();
    }

    @Override
    public JSONObject getItem(int i) {
        return artificerList.get(i);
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
            view = LayoutInflater.from(mContext).inflate(R.layout.item_lv_artificer, null);
            holder.iv_image = (ImageView) view.findViewById(R.id.iv_photo);
            holder.tv_name = (MyTextView) view.findViewById(R.id.tv_name);
            holder.tv_complete_num = (MyTextView) view.findViewById(R.id.tv_complete_num);
            holder.ll_grade = (LinearLayout) view.findViewById(R.id.ll_level);
            holder.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
            view.setTag(R.id.tag_holder, holder);
        } else {
            holder = (Holder) view.getTag(R.id.tag_holder);
        }
        // Grade icons are appended by setLevel, so a recycled row is emptied first to avoid
        // stacking icons from the previous item.
        holder.ll_grade.removeAllViews();
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.iv_image.getLayoutParams();
        // The photo size is recomputed on every bind by DensityUtils from the application's stored
        // height and width with 90 as the input.
        rl.height = DensityUtils.getImageHeight(app.getHeight(), 90);
        rl.width = DensityUtils.getImageWeight(app.getWidth(), 90);
        holder.iv_image.setLayoutParams(rl);
        // Cleared so a recycled row shows no distance when the condition below fails.
        holder.tv_distance.setText("");
        try {
            // Distance is shown only when the item has both coordinates and a non-empty
            // "location_service" preference. The item passes location_y, then location_x, into
            // LatLng(latitude, longitude); the saved point passes "location_service", then
            // "locationAction".
            if (getItem(i).has("location_y") && getItem(i).has("location_x")
                    && !TextUtils.isEmpty(SPUtils.getString(mContext, "location_service"))) {
                LatLng p1 = new LatLng(Double.parseDouble(getItem(i).getString("location_y")), Double.parseDouble(getItem(i).getString("location_x")));
                LatLng p2 = new LatLng(Double.parseDouble(SPUtils.getString(mContext, "location_service")),
                        Double.parseDouble(SPUtils.getString(mContext, "locationAction")));
                String result = String.valueOf(DistanceUtil.getDistance(p1, p2));
                // Drops the fractional part of the distance text, e.g. 1234.56 becomes "1234",
                // before AppUtils.getDistance formats it.
                result = result.substring(0, result.indexOf("."));
                holder.tv_distance.setText("距离：" + AppUtils.getDistance(result));
            }
            AppUtils.displayImage(holder.iv_image, getItem(i).getString("icon"));
            holder.tv_name.setText(getItem(i).getString("name"));
            holder.tv_complete_num.setText("完成接单" + getItem(i).getString("order_num") + "次");
            // credit_level arrives as a string and is parsed to an int before being turned into
            // icons.
            setLevel(holder.ll_grade, Integer.valueOf(getItem(i).getString("credit_level")));
            view.setTag(R.id.tag_content, getItem(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Adds one icon for each group of five levels started, because i % 5 == 0 only at i = 0, 5, 10
     * and so on. Level 0 shows none, levels 1–5 show one, 6–10 show two and 12 shows three. Each
     * icon is 32 by 29 px with a 5 px left margin.
     */
    private void setLevel(LinearLayout ll_level, int level) {
        int baseNum = 5;
        for (int i = 0; i < level; i++) {
            if (i % baseNum == 0) {
                ImageView imageView = new ImageView(mContext);
                imageView.setBackgroundResource(R.drawable.grade);
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(32, 29);
                ll.setMargins(5, 0, 0, 0);
                imageView.setLayoutParams(ll);
                ll_level.addView(imageView);
            }
        }
    }

    class Holder {
        ImageView iv_image;
        MyTextView tv_name;
        MyTextView tv_complete_num;
        TextView tv_distance;
        LinearLayout ll_grade;
    }
}
