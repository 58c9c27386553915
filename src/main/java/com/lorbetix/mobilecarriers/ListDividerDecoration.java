/*
 * Draws a horizontal divider drawable under each visible row of a RecyclerView, painting over the
 * rows after they are drawn; the drawable is loaded once and re-bounded for each child.
 */
package com.lorbetix.mobilecarriers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbetix.mobilecarrierspro.R;

class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    ListDividerDecoration(Context context) {
        this.divider = ContextCompat.getDrawable(context, R.drawable.xml_line_divider);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The divider spans the parent's width minus its left and right padding, so it lines up
        // with the padded content.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // It starts just below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = this.divider.getIntrinsicHeight() + top;
            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(canvas);
        }
    }
}
