/*
 * A custom progress-bar view. draw stretches the left part of a bar bitmap over the filled
 * fraction of the width. At the fill edge it draws a rotating, fading marker bitmap, and next to
 * it a percentage label rendered through an offscreen TextView held in a LinearLayout. The
 * fraction comes from setPercent, called either by the owner or by a background AsyncTask that
 * playInfinity starts. That task cycles the value from 0 to 1 and feeds it to setPercent on the UI
 * thread. changeStateProgress switches between the looping mode, where the label is hidden, and
 * owner-driven mode, where the label is shown and the loop stopped.
 */
package com.dalbelio.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ClippingImageView extends View {



    /**
     * NONE is the starting state. INFINITY is set by playInfinity. CONTROLL means the owner drives
     * the value through setPercent.
     */
    public enum ProgressState {
        NONE,
        INFINITY,
        CONTROLL
    }
    ProgressState progressState = ProgressState.NONE;

    private Bitmap loadBar;
    private Bitmap devider;
    /**
     * Used as a fraction from 0 to 1: it scales both the view width and the bitmap width in draw.
     */
    private float percent;

    LinearLayout layout;
    TextView textView;
    /**
     * Extra line shown under the percentage. It persists across setPercent calls that pass null.
     */
    private String  status;


    public ClippingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ClippingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClippingImageView(Context context) {
        super(context);
        init();
    }

    private void init() {


        textView = new TextView(getContext());
        ViewGroup.LayoutParams layout_params = new ViewGroup.LayoutParams( 200 , 200 );
        textView.setLayoutParams(layout_params); //set the text views size
        textView.setTextColor(0xff000000);
        textView.setVisibility(TextView.VISIBLE);
        textView.setTextSize(14);
        textView.setText("");


        layout = new LinearLayout(getContext());
        layout.addView(textView);
        // The layout is never attached to a window, so it is measured and laid out once here, with
        // a fixed 4000x4000 bound. draw then renders it by hand.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        layout.layout(0, 0, 4000, 4000);

        status = null;
    }

    public void Destroy() {
        // The loop is stopped only in INFINITY state. In every case the offscreen layout is
        // released, which makes draw skip the label from then on.
        if(ProgressState.INFINITY == progressState) {
            stop();
        }

        if (layout != null) {
            layout.removeAllViews();
            layout = null;

            textView = null;
        }
    }

    public void setImage(Bitmap _load_bar, Bitmap _devider) {
        // Views skip draw by default unless this is cleared, so the bitmaps would otherwise never
        // be painted.
        setWillNotDraw(false);

        devider = _devider;
        loadBar = _load_bar;
    }


    @Override
    public void draw(Canvas canvas)
    {
        // draw reads both bitmaps without a null check, so setImage must have been called before
        // the first draw.
        int width = (int)(getWidth() * percent);
        int height = getHeight();


        // The same fraction of the bitmap is cropped, not squeezed. Example: percent 0.5 with a
        // 400 px bitmap and an 800 px view copies source 0..200 into view 0..400.
        Rect imageRect = new Rect(0,0,(int) (loadBar.getWidth()*percent) ,loadBar.getHeight() );
        Rect sizeRect = new Rect(0,0,width,height );

        canvas.drawBitmap(loadBar, imageRect, sizeRect, null);


        // Centres the marker horizontally on the fill edge and vertically in the view.
        int positionX = width-(int)(devider.getWidth()*0.5f);
        int positionY = (int)(height*0.5f)-(int)(devider.getHeight()*0.5f);


        Paint paint = new Paint();
        // The marker fades in over the first 20% and out over the last 20%. Example: 0.1 gives
        // min(0.1, 0.2)/0.2 = 0.5, so alpha 127. At 0.5 it is 255. At 0.9, 1 - 0.9 = 0.1, so alpha
        // 127 again.
        float alpha = 0.2f;
        float point_alpha = percent;
        if(percent >=0.8f)
            point_alpha = 1.0f - percent;

        point_alpha = Math.min(point_alpha, alpha);
        point_alpha = point_alpha/alpha;

        paint.setAlpha((int)(255* point_alpha));


        Matrix transform = new Matrix();
        // The marker rotates about its own centre before it is moved into place, making two full
        // turns from 0 to 1. Example: 0.25 gives 180 degrees.
        transform.preRotate(percent*360.0f*2,devider.getWidth()*0.5f,devider.getHeight()*0.5f);
        transform.postTranslate(positionX, positionY);
        canvas.drawBitmap(devider, transform, paint);

        if(null != layout) {

            // The canvas is not restored afterwards. This is harmless only because nothing else is
            // drawn after the label.
            canvas.translate(positionX + devider.getWidth(), positionY );

            // The value is truncated, not rounded: 0.456 shows "45%".
            String l_st = String.valueOf( (int)(percent*100.0f) )+"%";
            if(null != status) {
                l_st+="\n"+status;
            }
            textView.setText(l_st);

            layout.draw(canvas);

        }
    }


    public ProgressState getStateProgress() {
        return progressState;
    }

    public void changeStateProgress(ProgressState state) {
        if(state != progressState) {

            synchronized (progressState) {
                progressState = state;
            }

            // NONE leaves the label's visibility unchanged.
            switch (progressState) {
                case INFINITY: textView.setVisibility(GONE);
                    break;
                case CONTROLL:
                    textView.setVisibility(VISIBLE);
                    stop();
                    break;
            }
        }
    }

    public void setPercent(float _pr, String adv_text) {
        percent = _pr;

        // null keeps the previous status, so the loop's updates, which always pass null, do not
        // erase it.
        if(adv_text != null) {
            status = adv_text;
        }

        invalidate();
    }

    /**
     * Set by stop and cleared by playInfinity. The background loop reads it once per tick.
     */
    Boolean isEnd = false;
    private volatile AsyncTask<Object,Float,Object> progressTask = null;
    /**
     * The background loop sees the flag, or that it is no longer progressTask, on its next tick,
     * about 30 ms later, publishes 0 and exits.
     */
    public void stop() {
        synchronized (isEnd) {
            isEnd = true;
        }
        progressTask = null;
    }
    public void playInfinity() {
        changeStateProgress(ProgressState.INFINITY);

        synchronized (isEnd) {
            isEnd = false;
        }

        // A new task is built and started only when there is none yet or the previous one has
        // finished; a running one goes on.
        AsyncTask.Status l_status = AsyncTask.Status.FINISHED;
        if(null != progressTask) {
            l_status = progressTask.getStatus();
        }

        if (AsyncTask.Status.FINISHED == l_status) {
            progressTask = new AsyncTask<Object, Float, Object>() {

                float _percent;

                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    // Each new task starts its own counter from 0.
                    _percent = 0.0f;
                }

                @Override
                protected Object doInBackground(Object... params) {
                    while(true) {
                        long start = SystemClock.uptimeMillis();
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        long end = SystemClock.uptimeMillis();
                        // Advances by 0.03 per 100 ms elapsed, measured rather than assumed. A 30
                        // ms sleep adds 0.009, so one 0-to-1 sweep takes about 111 ticks, or about
                        // 3.3 s, before wrapping to 0.
                        _percent += (end-start)/100.0f*0.03f;
                        if(_percent>1.0f) {
                            _percent = 0.0f;
                        }

                        // Delivered to onProgressUpdate on the UI thread, which passes the value
                        // to setPercent and so redraws the view.
                        publishProgress(_percent);

                        synchronized (isEnd) {
                            if (isEnd || progressTask != this) {
                                publishProgress(0.0f);
                                break;
                            }
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object result)
                {
                    super.onPostExecute(result);
                }

                @Override
                protected void onProgressUpdate(Float... progress)
                {
                    super.onProgressUpdate(progress);
                    setPercent(progress[0], null);
                }
            };
            Utils.executeAsyncTask(progressTask, new Object());
        }
    }
}
