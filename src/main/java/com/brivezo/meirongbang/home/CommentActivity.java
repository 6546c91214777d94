/*
 * A screen where a logged-in user reviews an order: they pick a rating from a radio group, write
 * content, attach images and submit. The selected image paths live in the shared CheckImgBean
 * singleton, so the picker, camera and preview screens change that list. onActivityResult then
 * calls setData, which removes paths queued for deletion (HandleData) and rebuilds the thumbnail
 * grid. On submit, sendMes encodes each path as "type,base64", joins them with semicolons,
 * validates the form and posts it, and CommentHandler closes the screen when the status is "1".
 * Leaving through onDestroy or the back key clears the shared image state so the next screen
 * starts empty.
 */
package com.brivezo.meirongbang.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.brivezo.meirongbang.BaseActivity;
import com.brivezo.meirongbang.LoginActivity;
import com.brivezo.meirongbang.R;
import com.brivezo.meirongbang.adapter.PublishImageGridViewAdapter;
import com.brivezo.meirongbang.application.KApplication;
import com.brivezo.meirongbang.model.CheckImgBean;
import com.brivezo.meirongbang.untils.HttpUtils;
import com.brivezo.meirongbang.untils.L;
import com.brivezo.meirongbang.untils.P;
import com.brivezo.meirongbang.untils.T;
import com.brivezo.meirongbang.untils.Utils;
import com.brivezo.meirongbang.views.MyGridView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final String tag = CommentActivity.class.getSimpleName();
    /**
     * Request codes that onActivityResult uses to tell which launched screen returned; picker and
     * preview results are handled the same way.
     */
    private static final int RESPONSE_NUM = 1;
    private static final int PREVIEW_IMG_NUM = 2;

    private EditText et_title, et_content;

    private MyGridView gv_image;
    private ImageButton ib_addImage;
    private TextView tv_publish;

    private Context mContext;
    private KApplication app;
    private RadioGroup rg_comment;

    private Intent mIntent, intent;
    private PublishImageGridViewAdapter imageAdapter;
    /**
     * Thumbnails in the same order as CheckImgBean's path list; the adapter holds this same list
     * object, so it is cleared and refilled in place, never replaced.
     */
    private List<Bitmap> bmpList = null;
    private Bitmap addBmp = null;
    /**
     * Target file handed to the camera; after the camera returns, its existence decides whether
     * the path is added.
     */
    private File file;
    private String iconPath;

    private LayoutInflater inflater;
    private View viewImage;
    private PopupWindow popImage;
    private TextView tv_image_cancle;
    private TextView tv_choice, tv_photo;
    /**
     * Camera request code, distinct from RESPONSE_NUM and PREVIEW_IMG_NUM so onActivityResult can
     * tell the three apart.
     */
    private final int CAMERA_INTENT_REQUEST = 0xff02;
    /**
     * Temporary copy used only inside HandleData and reset to null at its end.
     */
    private List<String> list = null;
    private String order_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_publish_topic);
        mContext = this;
        app = (KApplication) getApplication();
        inflater = LayoutInflater.from(mContext);
        // getStringExtra returns null when the extra is absent, and that null goes into the
        // request map unchanged.
        order_id = getIntent().getStringExtra("order_id");
        findView();
        // The popup content view is inflated once here and reused by every PopupWindow that
        // showOption builds.
        findPopView();
    }

    private void findPopView() {
        viewImage = inflater.inflate(R.layout.pop_choice_image, null);
        tv_image_cancle = (TextView) viewImage.findViewById(R.id.tv_image_cancle);
        tv_choice = (TextView) viewImage.findViewById(R.id.tv_choice);
        tv_photo = (TextView) viewImage.findViewById(R.id.tv_photo);

        tv_choice.setOnClickListener(this);
        tv_photo.setOnClickListener(this);
        tv_image_cancle.setOnClickListener(this);
    }

    private void findView() {
        ((TextView) findViewById(R.id.tv_title)).setText("评价");

        tv_publish = (TextView) findViewById(R.id.tv_publish);
        tv_publish.setVisibility(View.VISIBLE);
        tv_publish.setText("提交");

        et_title = (EditText) findViewById(R.id.et_title);
        et_content = (EditText) findViewById(R.id.et_content);

        ib_addImage = (ImageButton) findViewById(R.id.ib_addImage);
        gv_image = (MyGridView) findViewById(R.id.gv_image);

        rg_comment = (RadioGroup) findViewById(R.id.rg_comment);
        rg_comment.setVisibility(View.VISIBLE);
        rg_comment.setOnCheckedChangeListener(this);

        findViewById(R.id.rl_back).setOnClickListener(this);
        tv_publish.setOnClickListener(this);
        ib_addImage.setOnClickListener(this);

        // The title field is locked with preset text, so the title checks in onClick and sendMes
        // pass using that text.
        et_title.setEnabled(false);
        et_title.setText("请输入评论内容");

        // Radio button ids become their index, so the checked id maps to the comment type
        for (int i = 0; i < rg_comment.getChildCount(); i++) {
            ((RadioButton) rg_comment.getChildAt(i)).setId(i);
        }

        gv_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the number of selected images opens the chooser; any smaller
                // position previews that image. With 2 images, positions 0 and 1 open the preview
                // and position 2 opens the popup.
                if (position == CheckImgBean.getImgBean().getListImg().size()) {
                    showOption();
                } else {
                    intent = new Intent(mContext, PreviewImgActivity.class);
                    // The preview screen receives the index of the tapped image as "sid".
                    intent.putExtra("sid", position);
                    startActivityForResult(intent, PREVIEW_IMG_NUM);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ib_addImage:
            showOption();
            break;
        case R.id.rl_back:
            finish();
            break;
        case R.id.tv_publish:

            // A user who is not logged in is sent to the login screen and nothing is submitted.
            if (app.isLogin()) {
                // This check does not trim, so text of only spaces passes here and is rejected by
                // the trimmed check in sendMes.
                if (TextUtils.isEmpty(et_title.getText().toString())) {
                    T.showShort(mContext, "请输入标题");
                } else if (TextUtils.isEmpty(et_content.getText().toString())) {
                    T.showShort(mContext, "请输入内容");
                } else {
                    sendMes();
                }
            } else {
                startActivity(new Intent(mContext, LoginActivity.class));
            }
            break;
        case R.id.tv_choice:
            mIntent = new Intent(mContext, CheckImgActivity.class);
            startActivityForResult(mIntent, RESPONSE_NUM);
            // Dismissing the popup fires its dismiss listener, which restores the window alpha to
            // 1.
            popImage.dismiss();
            break;
        case R.id.tv_photo:
            takePhoto();
            popImage.dismiss();
            break;
        case R.id.tv_image_cancle:
            if (popImage != null && popImage.isShowing()) {
                popImage.dismiss();
            }
            break;
        default:
            break;
        }
    }

    private void takePhoto() {
        // The camera is only launched when external storage is mounted; otherwise a toast is
        // shown.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            T.showShort(mContext, "sdcard无效或没有插入!");
        } else {
            try {
                file = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the full image to this file's Uri instead of returning it in the
            // result intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(cameraIntent, CAMERA_INTENT_REQUEST);
        }
    }

    private File createImageFile() throws IOException {
        // The name has second resolution, so two captures within the same second get the same file
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + ".jpg";
        File image = new File(P.getAlbumDir(), imageFileName);
        iconPath = image.getAbsolutePath();
        return image;
    }

    private void sendMes() {
        String comment_image = "";
        // The first image sets the string and each later one is appended after ";". Paths a.jpg
        // and b.png give "jpg,<base64>;png,<base64>".
        for (int i = 0; i < CheckImgBean.getImgBean().getListImg().size(); i++) {
            if (TextUtils.isEmpty(comment_image)) {
                comment_image = getBase64Icon(CheckImgBean.getImgBean().getListImg().get(i));
            } else {
                comment_image += ";" + getBase64Icon(CheckImgBean.getImgBean().getListImg().get(i));
            }
        }

        L.i("reply_image: " + comment_image);
        // Validation runs after every image has been encoded, so encoding happens even when the
        // form is then rejected.
        if (TextUtils.isEmpty(et_title.getText().toString().trim())) {
            T.showShort(mContext, "请输入标题");
            return;
        } else if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
            T.showShort(mContext, "请输入内容");
            return;
        } else if (comment_type == 0) {
            T.showShort(mContext, "请选择评价");
            return;
        } else {
            showLoading();
        }

        Map<String, Object> map = new HashMap<String, Object>();
        // Credentials come from the user preferences, defaulting to empty strings.
        map.put("phone", getUserSp().getString("user_phone", ""));
        map.put("password", getUserSp().getString("user_pass", ""));
        map.put("title", et_title.getText().toString().trim());
        map.put("comment_content", et_content.getText().toString().trim());
        map.put("comment_image", comment_image);
        map.put("order_id", order_id);
        map.put("comment_type", comment_type);
        // Each CommentHandler callback calls showOther first, so both outcomes end the loading
        // state started above.
        HttpUtils.post(mContext, "http://203.0.113.1:6060/beauty/submitOrderComment.html", map, new CommentHandler());
    }

    /**
     * 获取之前选择的图片
     * */
    public void setData() {
        // HandleData must run first so paths queued for removal are gone before thumbnails are
        // built from the list.
        HandleData();
        if (bmpList == null) {
            bmpList = new ArrayList<Bitmap>();
        } else {
            bmpList.clear();
        }
        // The grid is shown and the add button hidden only when at least one image exists; with an
        // empty list, visibility is left as it was.
        if (CheckImgBean.getImgBean().getListImg().size() > 0) {
            for (String img_url : CheckImgBean.getImgBean().getListImg()) {
                bmpList.add(Utils.AbbreviationsIcon(img_url));
            }
            gv_image.setVisibility(View.VISIBLE);
            ib_addImage.setVisibility(View.GONE);
        }
        // The adapter is created on the first call only; later calls just notify it, which works
        // because bmpList was mutated in place above.
        if (imageAdapter == null) {
            imageAdapter = new PublishImageGridViewAdapter(this, app, bmpList);
            gv_image.setAdapter(imageAdapter);
        } else {
            imageAdapter.notifyDataSetChanged();
        }
    }

    private String getBase64Icon(String path) {
        // A null or empty path, or a read error, returns null.
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            FileInputStream fis;
            try {
                fis = new FileInputStream(f);
                byte[] b = new byte[(int) f.length()];
                fis.read(b);
                fis.close();
                // The type is the text after the last dot, so "/a/b.png" gives "png"; a path with
                // no dot yields the whole path, since lastIndexOf returns -1 and substring starts
                // at 0.
                String imageType = path.substring(path.lastIndexOf(".") + 1);
                Log.i("", " 图片： " + imageType + "," + path);
                String image_base64 = P.bitmapToString(path, 480, 800);
                return imageType + "," + image_base64;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and the image list stays as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case RESPONSE_NUM:
            case PREVIEW_IMG_NUM:
                try {
                    // Gives file and iconPath a fresh timestamped name before the grid is rebuilt.
                    file = createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setData();
                break;
            case CAMERA_INTENT_REQUEST:
                // The path is added only if the camera actually wrote the file.
                if (file != null && file.exists()) {
                    CheckImgBean.getImgBean().getListImg().add(file.getPath());
                    setData();
                }
                break;
            default:
                break;
            }

        }
    }

    private void HandleData() {
        // The remove list holds indexes into the path list. Marked entries are blanked in a copy
        // and the list is rebuilt without blanks, so later indexes do not shift during removal.
        // [a,b,c] with removals {0,2} becomes ["",b,""] and then [b]. Any path that was already an
        // empty string is dropped too.
        if (CheckImgBean.getImgBean().getReMoveList().size() > 0) {
            list = new ArrayList<String>();
            for (String str : CheckImgBean.getImgBean().getListImg()) {
                list.add(str);
            }
            Iterator<Integer> ite = CheckImgBean.getImgBean().getReMoveList().iterator();
            while (ite.hasNext()) {
                int i = ite.next();
                list.set(i, "");
                // Each consumed index is removed, so the remove list is empty once the loop ends.
                ite.remove();
            }

            CheckImgBean.getImgBean().getListImg().clear();
            for (String str : list) {
                if (!"".equals(str)) {
                    CheckImgBean.getImgBean().getListImg().add(str);
                }
            }
        }
        // mCount is synced to the list size on every call, whether or not anything was removed.
        CheckImgBean.getImgBean().mCount = CheckImgBean.getImgBean().getListImg().size();
        list = null;
    }

    /**
     * 显示pop_up_window选项
     */
    private void showOption() {
        // A second tap while the popup is showing closes it instead of opening another.
        if (popImage != null && popImage.isShowing()) {
            popImage.dismiss();
        } else {
            popImage = new PopupWindow(viewImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

            // Transparent popup background; the window is dimmed to 0.5 after showing and restored
            // to 1 by the dismiss listener.
            ColorDrawable dw = new ColorDrawable(0x00000000);
            popImage.setBackgroundDrawable(dw);
            popImage.setAnimationStyle(R.style.anim_popup_dir);
            popImage.setFocusable(true);
            popImage.setOutsideTouchable(false);
            popImage.setTouchable(true);
            popImage.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    setBgAlpha((float) 1);
                }
            });
            popImage.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The popup is anchored to the bottom centre of the view with id publish.
            popImage.showAtLocation((View) findViewById(R.id.publish), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            popImage.update();
            setBgAlpha((float) 0.5);
        }

    }

    private class CommentHandler extends AsyncHttpResponseHandler {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            showOther();
            if (responseBody == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            } else {
                Log.i("Request Date : ", new String(responseBody));

                try {
                    JSONObject resultObj = new JSONObject(new String(responseBody));

                    // Status "0" shows the server's reason and "1" closes the screen. Any other
                    // status does nothing, and a JSON error is only printed.
                    if ("0".equals(resultObj.getString("status"))) {
                        T.showShort(mContext, resultObj.getString("reason"));
                    } else if ("1".equals(resultObj.getString("status"))) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            showOther();
            // A failure with no body is reported as a connection timeout; otherwise the body is
            // only logged.
            if (responseBody == null) {
                T.showShort(mContext, R.string.msg_conn_timeout);
            } else {
                Log.i("Request Date : ", new String(responseBody));
            }
        }
    }

    private int comment_type = 0;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Button ids were set to their index, so adding 1 maps them to 1..n and keeps 0 for none.
        // The second button gives 2, and a cleared group (-1) gives 0 again.
        comment_type = checkedId + 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared singleton so later screens do not inherit this screen's images.
        destory();
    }

    private void destory() {
        addBmp = null;
        bmpList = null;
        // The back-key path also calls this before finish, so it can run twice; the second run
        // only clears lists that are already empty.
        CheckImgBean.getImgBean().getListImg().clear();
        CheckImgBean.getImgBean().getReMoveList().clear();
        CheckImgBean.getImgBean().mCount = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the first back-key event (repeat count 0) is consumed here; every other key, and
        // repeated back events, go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            destory();
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
