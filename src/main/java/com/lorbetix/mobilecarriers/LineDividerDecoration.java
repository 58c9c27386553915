/*
 * Draws a horizontal divider drawable under each visible RecyclerView row. The divider spans to
 * the list's right padding and starts at an x offset derived from a layout inside the first row.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbetix.mobilecarrierspro.R;

class LineDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    LineDividerDecoration(Context context, boolean disableNightMode) {
        // disableNightMode picks the light divider drawable; otherwise xml_line_divider is used.
        divider = ContextCompat.getDrawable(context, disableNightMode ? R.drawable.xml_line_divider_light : R.drawable.xml_line_divider);
    }

    /**
     * Adds getLeft up the parent chain, stopping at the view whose parent is the root view, which
     * gives the view's x offset from the root. A null view gives 0. For example, a layout at 16
     * inside a row at 0 inside a list at 8 gives 24.
     */
    private int getLeftOffset(View view) {
        if (view == null)
            return 0;

        return view.getParent() == view.getRootView() ? view.getLeft() : view.getLeft() + getLeftOffset((View) view.getParent());
    }

    // Draws a divider below every child, starting at the left edge of the first row's layout
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int childCount = parent.getChildCount();
        if(childCount > 0) {
            LinearLayout helperLayout = parent.getChildAt(0).findViewById(R.id.layout_callLog_1);
            // left begins as the padding, and the padding plus the layout's root offset are added
            // to it. With padding 8 and offset 24, left becomes 40 for every row.
            left += parent.getPaddingLeft() + getLeftOffset(helperLayout);
        }
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider sits just below the row's bottom margin and is as tall as the drawable's
            // intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
