// Stand-in for Google Mobile Ads' AdView: no network; shows a plain placeholder banner once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private boolean loaded;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub marks the banner loaded at once, with no network request, and ignores the
     * AdRequest; the real AdView loads asynchronously and reports the outcome through an
     * AdListener.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
        requestLayout();
        invalidate();
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = loaded ? (int) (50 * getResources().getDisplayMetrics().density) : 0;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded) {
            return;
        }
        canvas.drawColor(Color.LTGRAY);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(getHeight() / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.65f, paint);
    }
}
