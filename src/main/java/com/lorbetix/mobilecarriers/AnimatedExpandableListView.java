package com.lorbetix.mobilecarriers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

/**
 * An ExpandableListView that expands and collapses a group with an animation. While a group
 * animates, it shows a single row that holds all its children and whose height grows from 0 to
 * their full height, or shrinks back to 0 before the group collapses. The adapter must extend
 * AnimatedExpandableListAdapter and give its children through getRealChildView and
 * getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final int ANIMATION_DURATION = 300;

    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        if (adapter != null) {
            adapter.startAnimation(this, groupPosition, true);
        }
        return expandGroup(groupPosition);
    }

    /**
     * The group stays expanded until its children have shrunk to nothing.
     */
    public boolean collapseGroupWithAnimation(int groupPosition) {
        if (adapter == null || !adapter.startAnimation(this, groupPosition, false)) {
            return collapseGroup(groupPosition);
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    public abstract static class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        private static final int REAL_CHILD_TYPE = 0;
        private static final int ANIMATION_ROW_TYPE = 1;

        /**
         * Groups that are animating right now, by group position.
         */
        private final SparseArray<GroupAnimation> animations = new SparseArray<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public int getChildrenCount(int groupPosition) {
            return animations.get(groupPosition) != null ? 1 : getRealChildrenCount(groupPosition);
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return animations.get(groupPosition) != null ? ANIMATION_ROW_TYPE : REAL_CHILD_TYPE;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            GroupAnimation animation = animations.get(groupPosition);
            if (animation == null) {
                return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            }
            AnimationRow row = new AnimationRow(parent.getContext());
            int count = getRealChildrenCount(groupPosition);
            for (int i = 0; i < count; i++) {
                row.addView(getRealChildView(groupPosition, i, i == count - 1, null, parent));
            }
            row.height = animation.height;
            animation.row = row;
            return row;
        }

        /**
         * Measures the group's children and starts animating their height. Returns false, and
         * starts nothing, for a group without children or one that is animating already.
         */
        boolean startAnimation(final ExpandableListView listView, final int groupPosition, final boolean expanding) {
            int count = getRealChildrenCount(groupPosition);
            if (count == 0 || animations.get(groupPosition) != null) {
                return false;
            }
            int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int fullHeight = 0;
            for (int i = 0; i < count; i++) {
                View child = getRealChildView(groupPosition, i, i == count - 1, null, listView);
                child.measure(widthSpec, heightSpec);
                fullHeight += child.getMeasuredHeight();
            }
            final GroupAnimation animation = new GroupAnimation();
            animation.height = expanding ? 0 : fullHeight;
            animations.put(groupPosition, animation);

            ValueAnimator animator = ValueAnimator.ofInt(animation.height, expanding ? fullHeight : 0);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    animation.height = (Integer) valueAnimator.getAnimatedValue();
                    if (animation.row != null) {
                        animation.row.height = animation.height;
                        animation.row.requestLayout();
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    animations.remove(groupPosition);
                    if (!expanding) {
                        listView.collapseGroup(groupPosition);
                    }
                    notifyDataSetChanged();
                }
            });
            animator.start();
            return true;
        }
    }

    private static class GroupAnimation {
        int height;
        AnimationRow row;
    }

    /**
     * Lays its children out one under another at their own heights, but is only as tall as the
     * animation has got to, so the children below that are cut off.
     */
    private static class AnimationRow extends LinearLayout {
        int height;

        AnimationRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }
}
