package com.dalbelio.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

    public static class ScreenInfo {
        public int mScreenWidth;
        public int mScreenHeight;
    }

    /**
     * False for null or empty.
     */
    public static boolean valid(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * The whole display, system bars included.
     */
    public static ScreenInfo getRealDeviceSizeInPixels(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        ScreenInfo info = new ScreenInfo();
        info.mScreenWidth = metrics.widthPixels;
        info.mScreenHeight = metrics.heightPixels;
        return info;
    }

    /**
     * Runs on the thread pool, so a long-running task does not hold up other AsyncTasks.
     */
    public static void executeAsyncTask(AsyncTask<Object, ?, ?> task, Object param) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    /**
     * Null when the asset is missing.
     */
    static Bitmap loadAssetBitmap(Context context, String path) {
        try (InputStream stream = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A progress bar drawn with the load_bar and devider images of an assets folder.
     */
    static ClippingImageView newProgressBar(Context context, String folder) {
        ClippingImageView bar = new ClippingImageView(context);
        bar.setImage(loadAssetBitmap(context, folder + "load_bar.png"), loadAssetBitmap(context, folder + "devider.png"));
        return bar;
    }
}
