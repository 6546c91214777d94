/*
 * Runs the app the way a launcher would, against the stub server, and saves a PNG of each screen
 * it reaches. It starts at the launcher activity. For each screen it builds the activity from the
 * intent, starts any services the screen asked for, and waits until pagers have pages and images
 * have loaded. On the guide screen it also pages to the end and presses the visible button. Then
 * it advances the clock past the splash delay and follows the next activity the screen started,
 * stopping when none was started.
 */
package com.brivezo.meirongbang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * The start (README): runs the app from its launcher as Android does, against the stub server, and saves a PNG
 * of each screen it reaches under target/start/. Run on its own: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Set once in start() and read by settle() to drain the services the screens started.
     */
    private Application app;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stub server listens at the app's own server_url resource, so the app's requests
        // reach it without any change.
        StubServer.start(app.getString(R.string.server_url));
        PackageManager pm = app.getPackageManager();
        // Grants every permission the manifest requests up front, so permission checks pass
        // without a prompt.
        shadowOf(app).grantPermissions(
                pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that matches the launcher intent becomes the start screen; if none
        // matches, get(0) throws.
        intent.setClassName(app, pm.queryIntentActivities(intent, 0).get(0).activityInfo.name);
        File dir = new File("target/start");
        dir.mkdirs();
        // Each pass builds the activity that the previous one started, and n numbers the files in
        // order, for example 1-SplashActivity.png, then 2-GuideActivity.png.
        for (int n = 1; intent != null; n++) {
            // setup() runs the activity through create, start and resume before the screen is
            // drawn.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            settle(activity);
            save(activity, new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"));
            if (activity instanceof GuideActivity) { // the user pages to the end and presses the button there
                ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_guide);
                // Jumps straight to the last page without scrolling; the idle below lets the pager
                // lay that page out.
                pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
                shadowOf(Looper.getMainLooper()).idle();
                save(activity, new File(dir, n + "-GuideActivity-last.png"));
                // The pager keeps neighbouring pages as children, so only the button that is
                // actually shown gets clicked.
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View button = pager.getChildAt(i).findViewById(R.id.btn_start);
                    if (button.isShown()) {
                        button.performClick();
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the splash time
            // Returns null once no further activity was started, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        StubServer.stop();
    }

    /** Starts the services the screen asked for, then runs the main looper until replies and images are in. */
    private void settle(Activity activity) throws Exception {
        Intent service;
        // Each queued service start is taken off the queue once and run through create and
        // startCommand, with flags 0 and start id 1.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(Service.class), service).create().startCommand(0, 1);
        }
        // After 10 s of real time it gives up waiting and lets the screen be saved as it is.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !(quiet(activity.getWindow().getDecorView()))) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The looper clock moves only under idleFor, while the sleep gives background threads
            // real time to deliver replies and images.
            Thread.sleep(20);
        }
    }

    /** Every pager on screen has pages and no image is still loading. */
    private static boolean quiet(View view) {
        // && binds tighter than ||, so the view is busy when it is a shown pager with no pages
        // yet, or an image view the loader is still filling.
        if (view instanceof ViewPager && view.isShown() && ((ViewPager) view).getChildCount() == 0
                || view instanceof ImageView && ImageLoader.getInstance().getLoadingUriForView((ImageView) view) != null) {
            return false;
        }
        // The check walks the tree depth first and stops at the first busy view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!quiet(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("start: " + file.getAbsolutePath());
    }
}
