/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio while using the space it
 * is offered. The constructor reads XML attributes once. They choose which dimension is derived
 * and can cap the available space at a fraction of a named ancestor's size. onMeasure works out
 * the content size from the measure specs minus padding, shrinks it against that ancestor, and
 * then passes exact specs to ImageView.onMeasure. With no drawable, no adjust flag, or a
 * non-positive intrinsic size that the chosen mode needs, the original specs pass through
 * unchanged.
 */
package com.cydevia.lagusetiaband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A non-distorting ImageView that adjusts to the aspect ratio of the image drawable
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means no ancestor limit.
     */
    private final int parentId;
    /**
     * Both ratios default to 1, and when both are 1 the ancestor lookup is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Constructor
     *
     * @param context The context.
     * @param attrs   The XML attributes.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        // Delegates with defStyle 0, so only the XML attributes and the theme supply values.
        this(context, attrs, 0);
    }

    /**
     * Constructor
     *
     * @param context  The context.
     * @param attrs    The XML attributes.
     * @param defStyle The default style in form of a resource id.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        //noinspection ConstantConditions
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute holds bit flags: 1 adjusts width, 2 adjusts height, and 3 adjusts
        // both.
        adjustWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        parentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Called after every attribute read, because a recycled TypedArray must not be used again.
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(final int origWidthMeasureSpec, final int origHeightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(origWidthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(origHeightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(origWidthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(origHeightMeasureSpec);
        final int xpadding = getPaddingLeft() + getPaddingRight();
        final int ypadding = getPaddingTop() + getPaddingBottom();

        // The spec size is used whatever the measure mode, minus padding, to give the content
        // area.
        double width = MeasureSpec.getSize(origWidthMeasureSpec) - xpadding;
        double height;

        height = MeasureSpec.getSize(origHeightMeasureSpec) - ypadding;

        // Limit the available size to a fraction of the given ancestor's size
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the hierarchy until it finds a View whose id equals parentId, or until the
            // parent is no longer a View.
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                final View testParent = (View) p;
                if (testParent != null && testParent.getId() == parentId) {
                    final ViewGroup.LayoutParams parentParams = testParent.getLayoutParams();
                    if (parentParams != null) {
                        // An explicit layout width is preferred; otherwise the ancestor's last
                        // measured width is used. For example, 1000 px with widthRatio 0.5 and 20
                        // px padding caps the width at 480.
                        final double parentWidthPx = parentParams.width > 0 ? parentParams.width : testParent.getMeasuredWidth();
                        final double widthMaxPx = parentWidthPx * widthRatio - xpadding;
                        final double parentHeightPx = parentParams.height > 0 ? parentParams.height : testParent.getMeasuredHeight();
                        final double heightMaxPx = parentHeightPx * heightRatio - ypadding;
                        // A cap only narrows the space, and only when it is positive.
                        if (widthMaxPx > 0 && width > widthMaxPx) width = widthMaxPx;
                        if (heightMaxPx > 0 && height > heightMaxPx) height = heightMaxPx;
                    }
                    // Stops at the first matching ancestor, even if it has no layout params.
                    break;
                }
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidth && adjustHeight) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (w > 0f && h > 0f) {
                    // Scale uniformly so the drawable fits into both dimensions
                    final double scale = Math.min(Math.abs(width / w), Math.abs(height / h));
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because the spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w * scale + 0.5) + xpadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h * scale + 0.5) + ypadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustWidth) {
                final double w = d.getIntrinsicWidth();
                if (w > 0f) {
                    final double h = d.getIntrinsicHeight();
                    // The width stays fixed and the height follows it. A width of 300 with a
                    // 200x100 drawable gives a height of 150 plus vertical padding.
                    final double setWidth = width * h / w;
                    super.onMeasure(origWidthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (setWidth + 0.5) + ypadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustHeight) {
                final double h = d.getIntrinsicHeight();
                if (h > 0f) {
                    final double w = d.getIntrinsicWidth();
                    // The height stays fixed and the width follows it. A height of 150 with a
                    // 200x100 drawable gives a width of 300 plus horizontal padding.
                    final double setHeight = height * w / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (setHeight + 0.5) + xpadding, MeasureSpec.EXACTLY),
                            origHeightMeasureSpec);
                    return;
                }
            }
        }
        // Used when no ratio-based spec was produced above.
        super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
    }
}
