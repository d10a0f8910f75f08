/*
 * Draws a chevron to the right of each item in a horizontal path list and reserves room for it.
 * getItemOffsets gives the first item a left inset of ten dp plus a trailing gap of 0.7 chevron
 * width, middle items the same trailing gap, and the last item only three dp. onDraw then paints
 * the chevron after each visible child except the last, over the list's height inside its vertical
 * padding.
 */
package com.norvevan.fileselector;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChevronItemDecoration extends RecyclerView.ItemDecoration {
    private static final int CHEVRON_RES = R.drawable.ic_chevron_right_black_36dp;
    private static final float density = Resources.getSystem().getDisplayMetrics().density;

    private Drawable chevron;

    public ChevronItemDecoration(Context context) {
        chevron = ContextCompat.getDrawable(context, CHEVRON_RES);
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        // Stopping one short of childCount leaves no chevron after the last visible child, in line
        // with the small gap the last item gets.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            int left = child.getRight();
            int right = (int) (left + chevron.getIntrinsicHeight() * 0.7);

            chevron.setBounds(left, top, right, bottom);
            chevron.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
        if (position == 0) {
            // At density 2 the first item gets a 20 px left inset.
            outRect.set((int) (density * 10), 0, (int) (chevron.getIntrinsicWidth() * 0.7), 0);
        } else if (state.getItemCount() - 1 == position) {
            outRect.set(0, 0, (int) (density * 3), 0);
        } else {
            outRect.set(0, 0, (int) (chevron.getIntrinsicWidth() * 0.7), 0);
        }
    }
}
