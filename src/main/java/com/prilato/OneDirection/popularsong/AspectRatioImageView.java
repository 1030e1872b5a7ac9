/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads styled
 * attributes that choose which dimensions follow the ratio and may name an ancestor view.
 * onMeasure takes the space left inside the padding, may shrink it to a fraction of that
 * ancestor's size, and then passes exact specs to ImageView's own measurement. The incoming specs
 * pass through unchanged when there is no drawable, no flag is set, or the drawable reports no
 * positive intrinsic size.
 */
package com.prilato.OneDirection.popularsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useHeightRatio;
    private final double heightRatio;
    private final boolean useWidthRatio;
    private final double widthRatio;
    private final int ratioParentId;

    public AspectRatioImageView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // dimensionFlags is a bit set: 1 lets the width drive the height, 2 lets the height drive
        // the width, and 3 sets both so the image is fitted inside both bounds.
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_dimensionFlags, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_dimensionFlags, 0) & 2) == 2;
        // View.NO_ID means no ancestor cap is applied.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        // Space for content is the spec size minus padding, so a 320 px width spec with 10 px
        // padding on each side leaves 300.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
        if (ratioParentId != View.NO_ID) {
            // The ancestor cap is skipped when both ratios are exactly 1.0, even if an id is set.
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                // Walks up the parent chain until a parent is not a View and stops at the first
                // ancestor whose id matches; if no ancestor has that id, the bounds are unchanged.
                for (View v = (View) getParent(); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    if (v.getId() == ratioParentId) {
                        final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                        if (layoutParams != null) {
                            // A positive layout size is used as it is. MATCH_PARENT and
                            // WRAP_CONTENT are negative, so the ancestor's measured size from its
                            // last pass is used instead.
                            final double w = layoutParams.width > 0 ? layoutParams.width : v.getMeasuredWidth();
                            final double parentHeight = layoutParams.height > 0 ? layoutParams.height * heightRatio - paddingV : v.getMeasuredHeight() * heightRatio - paddingV;
                            final double parentWidth = w * widthRatio - paddingH;
                            // The cap only ever shrinks a bound. With a 600 px ancestor,
                            // widthRatio 0.5 and 20 px of horizontal padding, parentWidth is 280,
                            // so a maxWidth of 300 becomes 280 while 250 stays; a result that is
                            // not positive is ignored.
                            if (parentWidth > 0 && maxWidth > parentWidth) {
                                maxWidth = parentWidth;
                            }
                            if (parentHeight > 0 && maxHeight > parentHeight) {
                                maxHeight = parentHeight;
                            }
                        }
                        break;
                    }
                }
            }
        }
        final Drawable d = getDrawable();
        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale keeps the whole drawable inside both bounds. A 100 x 50
                    // drawable in 300 x 400 gives min(3, 8) = 3, so 300 x 150 plus padding; adding
                    // 0.5 before truncating rounds to the nearest pixel.
                    final double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + intrinsicWidth * ratio) + paddingH,
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + intrinsicHeight * ratio) + paddingV,
                                    MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (useWidthRatio) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    final double intrinsicHeight = d.getIntrinsicHeight();
                    // The width spec stays as requested and the height follows it. maxWidth 300
                    // with a 200 x 100 drawable gives 150 plus vertical padding, measured exactly.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + (maxWidth * intrinsicHeight / intrinsicWidth)) + paddingV,
                                    MeasureSpec.EXACTLY));
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (useHeightRatio) {
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    final double intrinsicWidth = d.getIntrinsicWidth();
                    // This mirrors the width case: maxHeight 150 with a 200 x 100 drawable gives a
                    // width of 300 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + (maxHeight * intrinsicWidth / intrinsicHeight)) + paddingH,
                            MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
