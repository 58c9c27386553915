// Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting.charts.PieChart), not served: a View
// that draws the slices of its PieData (colours, slice space, hole, centre text, labels, legend)
// and reports a tapped slice to its OnChartValueSelectedListener. Only the members the app calls,
// and what they need.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This chart never draws its Description, while the library draws the description text in a corner
 * when it is enabled.
 */
public class PieChart extends View {
    private static final String NO_DATA_TEXT = "No chart data available.";

    private PieData mData;
    private OnChartValueSelectedListener mSelectionListener;
    private final ChartTouchListener mChartTouchListener = new ChartTouchListener(this);
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private Highlight[] mIndicesToHighlight;

    private boolean mUsePercentValues = false;
    private boolean mDrawHole = true;
    private boolean mDrawCenterText = true;
    private boolean mRotationEnabled = true;
    private boolean mHighlightPerTapEnabled = true;
    private CharSequence mCenterText = "";
    private float mCenterTextOffsetX = 0f;
    private float mCenterTextOffsetY = 0f;
    private int mHoleColor = Color.WHITE;
    private int mTransparentCircleColor = Color.WHITE;
    private int mTransparentCircleAlpha = 100;
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private float mMaxAngle = 360f;
    private float mRotationAngle = 270f;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;

    private float mPhaseY = 1f;
    private ValueAnimator mAnimator;

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat mDefaultFormat = new DecimalFormat("###,###,##0.0");

    // Geometry of the last layout pass: centre and radius of the pie.
    private float mCenterX;
    private float mCenterY;
    private float mRadius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** New data clears any highlight. Null data shows the no-data text. */
    public void setData(PieData data) {
        mData = data;
        mIndicesToHighlight = null;
        mChartTouchListener.setLastHighlighted(null);
        invalidate();
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    /** In percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    /** Kept as a setting only: this chart is never turned by a drag. */
    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighlightPerTapEnabled;
    }

    /** The arc the whole pie takes, 0..360 degrees. */
    public void setMaxAngle(float maxAngle) {
        // This clamps to 0..360. The library's setMaxAngle clamps to 90..360, so a value below 90
        // gives a smaller arc here than there.
        mMaxAngle = Math.max(0f, Math.min(360f, maxAngle));
    }

    /** Where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float angle) {
        mRotationAngle = ((angle % 360f) + 360f) % 360f;
    }

    /** Offset of the centre text, in dp. */
    public void setCenterTextOffset(float x, float y) {
        mCenterTextOffsetX = x;
        mCenterTextOffsetY = y;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    /** Text size in dp. */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
    }

    public ChartTouchListener getOnTouchListener() {
        return mChartTouchListener;
    }

    /** Grows the slices from nothing to their full angles. */
    public void animateY(int durationMillis, final Easing.EasingOption easing) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(durationMillis);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = ease(easing, animation.getAnimatedFraction());
                invalidate();
            }
        });
        mPhaseY = 0f;
        mAnimator.start();
    }

    private static float ease(Easing.EasingOption easing, float t) {
        switch (easing) {
            case EaseInQuad:
                return t * t;
            case EaseOutQuad:
                return 1f - (1f - t) * (1f - t);
            case EaseInOutQuad:
                return t < 0.5f ? 2f * t * t : 1f - (-2f * t + 2f) * (-2f * t + 2f) / 2f;
            default:
                return t;
        }
    }

    /** Highlights without telling the listener; null clears. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs == null || highs.length == 0 || highs[0] == null ? null : highs;
        mChartTouchListener.setLastHighlighted(mIndicesToHighlight == null ? null : mIndicesToHighlight[0]);
        invalidate();
    }

    /** Highlights slice x of data set dataSetIndex; an index out of range clears the highlight. */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        PieDataSet set = mData == null ? null : mData.getDataSet();
        if (set == null || dataSetIndex != 0 || x < 0 || x >= set.getEntryCount()) {
            highlightValue(null, callListener);
        } else {
            highlightValue(new Highlight(x, set.getEntryForIndex((int) x).getY(), dataSetIndex), callListener);
        }
    }

    public void highlightValue(Highlight high, boolean callListener) {
        highlightValues(high == null ? null : new Highlight[]{high});
        if (callListener && mSelectionListener != null) {
            if (mIndicesToHighlight == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(mData.getDataSet().getEntryForIndex((int) high.getX()), high);
            }
        }
    }

    /** The slice under the point, or null outside the slices (beyond the rim, in the hole or past maxAngle). */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet set = mData == null ? null : mData.getDataSet();
        if (set == null || set.getEntryCount() == 0 || set.getYValueSum() <= 0f || !computeGeometry(set)) {
            return null;
        }
        float dx = x - mCenterX;
        float dy = y - mCenterY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance > mRadius || (mDrawHole && distance < mRadius * mHoleRadiusPercent / 100f)) {
            return null;
        }
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        float relative = (float) (((angle - mRotationAngle) % 360 + 360) % 360);
        float total = set.getYValueSum();
        float sum = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            sum += Math.abs(set.getEntryForIndex(i).getY()) / total * mMaxAngle;
            if (relative < sum) {
                return new Highlight(i, set.getEntryForIndex(i).getY(), 0);
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        return mChartTouchListener.onTouch(this, event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private boolean isHighlighted(int index) {
        if (mIndicesToHighlight == null) {
            return false;
        }
        for (Highlight h : mIndicesToHighlight) {
            if ((int) h.getX() == index && h.getDataSetIndex() == 0) {
                return true;
            }
        }
        return false;
    }

    /** Places the pie in the view, below or above an outside legend; false when there is no room. */
    private boolean computeGeometry(PieDataSet set) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Here an outside legend takes room only from the top or bottom. A vertical legend at the
        // left or right takes no width and can overlap the pie, while the library moves the pie
        // aside for it.
        if (mLegend.isEnabled() && !mLegend.isDrawInsideEnabled()) {
            float legendHeight = drawLegend(null, set, left, right, top, bottom);
            if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
                bottom -= legendHeight;
            } else if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
                top += legendHeight;
            }
        }
        mCenterX = (left + right) / 2f;
        mCenterY = (top + bottom) / 2f;
        mRadius = Math.max(0f, Math.min(right - left, bottom - top) / 2f - dp(set.getSelectionShift()));
        return mRadius > 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        PieDataSet set = mData == null ? null : mData.getDataSet();
        if (set == null || set.getEntryCount() == 0) {
            // The no-data text is gray here, while the library paints it orange by default.
            mTextPaint.setColor(Color.GRAY);
            mTextPaint.setTextSize(dp(12f));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, (left + right) / 2f, (top + bottom) / 2f, mTextPaint);
            return;
        }
        if (mLegend.isEnabled()) {
            drawLegend(canvas, set, left, right, top, bottom);
        }
        if (!computeGeometry(set)) {
            return;
        }
        drawSlices(canvas, set, dp(set.getSelectionShift()));
        if (mDrawHole) {
            drawHole(canvas);
        }
        drawLabels(canvas, set);
        // Here the centre text is drawn only inside a hole. The library also draws it without a
        // hole, fitted to the whole radius.
        if (mDrawHole && mDrawCenterText && !TextUtils.isEmpty(mCenterText)) {
            drawCenterText(canvas);
        }
    }

    private void drawSlices(Canvas canvas, PieDataSet set, float shift) {
        float total = set.getYValueSum();
        if (total <= 0f) {
            return;
        }
        float spaceDegrees = set.getEntryCount() > 1 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / mRadius) : 0f;
        RectF box = new RectF();
        float angle = mRotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getY()) / total * mMaxAngle * mPhaseY;
            if (sweep > spaceDegrees) {
                float r = isHighlighted(i) ? mRadius + shift : mRadius;
                box.set(mCenterX - r, mCenterY - r, mCenterX + r, mCenterY + r);
                mSlicePaint.setColor(set.getColor(i));
                mSlicePaint.setStyle(Paint.Style.FILL);
                canvas.drawArc(box, angle + spaceDegrees / 2f, sweep - spaceDegrees, true, mSlicePaint);
            }
            angle += sweep;
        }
    }

    private void drawHole(Canvas canvas) {
        if (mTransparentCircleRadiusPercent > mHoleRadiusPercent) {
            mHolePaint.setColor(mTransparentCircleColor);
            mHolePaint.setAlpha(mTransparentCircleAlpha);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * mTransparentCircleRadiusPercent / 100f, mHolePaint);
        }
        mHolePaint.setColor(mHoleColor);
        canvas.drawCircle(mCenterX, mCenterY, mRadius * mHoleRadiusPercent / 100f, mHolePaint);
    }

    /** Each slice's label and value, midway across its ring. */
    private void drawLabels(Canvas canvas, PieDataSet set) {
        float total = set.getYValueSum();
        if (total <= 0f) {
            return;
        }
        float inner = mDrawHole ? mRadius * mHoleRadiusPercent / 100f : 0f;
        float labelRadius = mDrawHole ? (mRadius + inner) / 2f : mRadius * 0.65f;
        float angle = mRotationAngle;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = Math.abs(entry.getY()) / total * mMaxAngle * mPhaseY;
            double middle = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            if (sweep <= 0f) {
                continue;
            }
            float x = mCenterX + labelRadius * (float) Math.cos(middle);
            float y = mCenterY + labelRadius * (float) Math.sin(middle);
            float value = mUsePercentValues ? Math.abs(entry.getY()) / total * 100f : entry.getY();
            String valueText = mData.getValueFormatter() != null
                    ? mData.getValueFormatter().getFormattedValue(value, entry, 0) : mDefaultFormat.format(value);
            boolean hasLabel = !TextUtils.isEmpty(entry.getLabel());
            if (hasLabel) {
                mTextPaint.setColor(mEntryLabelColor);
                mTextPaint.setTextSize(dp(mEntryLabelTextSize));
                canvas.drawText(entry.getLabel(), x, y, mTextPaint);
            }
            mTextPaint.setColor(mData.getValueTextColor());
            mTextPaint.setTextSize(dp(mData.getValueTextSize()));
            canvas.drawText(valueText, x, hasLabel ? y + mTextPaint.getTextSize() * 1.2f : y, mTextPaint);
        }
    }

    private void drawCenterText(Canvas canvas) {
        float holeRadius = mRadius * mHoleRadiusPercent / 100f;
        int width = (int) Math.max(1f, holeRadius * 2f * 0.9f);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(dp(12f));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        StaticLayout layout = StaticLayout.Builder.obtain(mCenterText, 0, mCenterText.length(), mTextPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        canvas.save();
        canvas.translate(mCenterX + dp(mCenterTextOffsetX) - width / 2f,
                mCenterY + dp(mCenterTextOffsetY) - layout.getHeight() / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws one square and label a slice, in lines (wrapped to the width when horizontal, one entry a
     * line when vertical), and returns the height it takes; with a null canvas it only measures.
     */
    private float drawLegend(Canvas canvas, PieDataSet set, float left, float right, float top, float bottom) {
        float formSize = dp(8f);
        float formToText = dp(5f);
        float xSpace = dp(mLegend.getXEntrySpace());
        float ySpace = dp(mLegend.getYEntrySpace());
        mTextPaint.setTextSize(dp(10f));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float lineHeight = Math.max(formSize, mTextPaint.getFontSpacing());
        float maxWidth = right - left;

        List<List<Integer>> lines = new ArrayList<>();
        List<Float> lineWidths = new ArrayList<>();
        List<Integer> line = null;
        float lineWidth = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = set.getEntryForIndex(i).getLabel();
            float entryWidth = formSize + formToText + mTextPaint.measureText(label == null ? "" : label);
            // A horizontal legend always wraps at the content width here. The library wraps only
            // when word wrap is enabled, which is off by default, and otherwise keeps all entries
            // on one line.
            boolean newLine = line == null || mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL
                    || lineWidth + xSpace + entryWidth > maxWidth;
            if (newLine) {
                if (line != null) {
                    lines.add(line);
                    lineWidths.add(lineWidth);
                }
                line = new ArrayList<>();
                lineWidth = entryWidth;
            } else {
                lineWidth += xSpace + entryWidth;
            }
            line.add(i);
        }
        if (line != null) {
            lines.add(line);
            lineWidths.add(lineWidth);
        }

        float yOffset = dp(mLegend.getYOffset());
        float height = lines.size() * lineHeight + Math.max(0, lines.size() - 1) * ySpace + yOffset;
        float y;
        switch (mLegend.getVerticalAlignment()) {
            case TOP:
                y = top + yOffset;
                break;
            case BOTTOM:
                y = bottom - height;
                break;
            default:
                y = (top + bottom) / 2f - height / 2f;
        }
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        for (int l = 0; l < lines.size(); l++) {
            float x;
            switch (mLegend.getHorizontalAlignment()) {
                case CENTER:
                    x = left + (maxWidth - lineWidths.get(l)) / 2f;
                    break;
                case RIGHT:
                    x = right - lineWidths.get(l);
                    break;
                default:
                    x = left;
            }
            for (int i : canvas == null ? new ArrayList<Integer>() : lines.get(l)) {
                String label = set.getEntryForIndex(i).getLabel();
                mSlicePaint.setColor(set.getColor(i));
                canvas.drawRect(x, y + (lineHeight - formSize) / 2f, x + formSize, y + (lineHeight + formSize) / 2f, mSlicePaint);
                x += formSize + formToText;
                mTextPaint.setColor(mLegend.getTextColor());
                canvas.drawText(label == null ? "" : label, x, y + lineHeight / 2f - (metrics.ascent + metrics.descent) / 2f, mTextPaint);
                x += mTextPaint.measureText(label == null ? "" : label) + xSpace;
            }
            y += lineHeight + ySpace;
        }
        return height;
    }
}
