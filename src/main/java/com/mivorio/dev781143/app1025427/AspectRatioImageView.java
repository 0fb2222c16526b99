/*
 * An ImageView that sizes itself to its drawable's aspect ratio, fitting the drawable to the
 * available width, the available height, or inside both. The constructor reads a fit bit set, an
 * optional ancestor id and two ratios from XML attributes into final fields. onMeasure may walk up
 * the parent chain to that ancestor and cap the content space at a fraction of its size. It then
 * scales the drawable's intrinsic size into that space and hands exact specs to ImageView's own
 * measuring. With no drawable, no fit bit, or a non-positive intrinsic size, it measures normally.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean measureByWidth;
    private final boolean measureByHeight;
    /**
     * Id of an ancestor whose size can cap this view; View.NO_ID turns the cap off.
     */
    private final int parentViewId;
    /**
     * Fractions of the ancestor's width and height, both 1 by default; the ancestor walk runs only
     * when at least one differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read once here, so changing them later needs a new view.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fitMode is a bit set: 1 fits by width, 2 fits by height, and 3 fits inside both
        // bounds.
        measureByWidth = (array.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        measureByHeight = (array.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size less padding, taken whatever the spec mode is.
        double maxWidth = widthSize - hPadding;
        double maxHeight = heightSize - vPadding;
        // -1 marks "no ancestor limit"; only positive limits are applied below.
        double limitWidth = -1;
        double limitHeight = -1;

        double width;
        double height;

        // With both ratios at 1, no limit is computed even when an ancestor id is set.
        if ((parentViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
            View pv = (getParent() instanceof View) ? (View)getParent() : null;

            do {
                if (pv == null) {
                    break;
                }

                if (pv.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = pv.getLayoutParams();

                    if (lp != null) {
                        // A positive layout size is a fixed size and is used directly;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
                        // measured size is used instead.
                        if (lp.width > 0) {
                            width = lp.width;
                        } else {
                            width = pv.getMeasuredWidth();
                        }

                        // Example: ancestor width 1000, widthRatio 0.5 and 20 px of padding give a
                        // limit of 480.
                        limitWidth = width * widthRatio - hPadding;

                        if (lp.height > 0) {
                            height = lp.height;
                        } else {
                            height = pv.getMeasuredHeight();
                        }

                        limitHeight = height * heightRatio - vPadding;
                    }

                    break;
                } else {
                    // The window root's parent is no View, which ends the walk.
                    pv = (pv.getParent() instanceof View) ? (View)pv.getParent() : null;
                }
            } while (true);
        }

        // A limit only ever shrinks the space; a zero or negative limit, such as from an
        // unmeasured ancestor, is ignored.
        if (limitWidth > 0) {
            if (maxWidth > limitWidth) {
                maxWidth = limitWidth;
            }
        }

        if (limitHeight > 0) {
            if (maxHeight > limitHeight) {
                maxHeight = limitHeight;
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            // Fitting both ways takes the smaller scale factor. Example: space 400x300 and
            // drawable 200x100 give factors 2 and 3, so the size is 400x200.
            if (measureByWidth && measureByHeight) {
                width = d.getIntrinsicWidth();
                height = d.getIntrinsicHeight();

                if ((width > 0) && (height > 0)) {
                    // Math.abs keeps the factor non-negative when padding is larger than the spec
                    // size.
                    double ratio = Math.abs(maxWidth / width);
                    // An unspecified height, as in a vertical scroll, sets no bound.
                    double ratio2 = (heightMode == MeasureSpec.UNSPECIFIED) ? ratio : Math.abs(maxHeight / height);
                    ratio = Math.min(ratio, ratio2);

                    width *= ratio;
                    height *= ratio;

                    // Adding 0.5 before the int cast rounds to the nearest pixel; EXACTLY makes
                    // ImageView keep these sizes.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(width + 0.5) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(height + 0.5) + vPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (measureByWidth) {
                width = d.getIntrinsicWidth();

                if (width > 0) {
                    height = d.getIntrinsicHeight();
                    // Height follows the width. Example: width 300 and a 100x50 drawable give
                    // height 150.
                    height = maxWidth * height / width;
                    // A width capped by the ancestor is kept exactly, so that it matches the height.
                    super.onMeasure(
                            (maxWidth < widthSize - hPadding) ? MeasureSpec.makeMeasureSpec((int)(maxWidth + 0.5) + hPadding, MeasureSpec.EXACTLY) : widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(height + 0.5) + vPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (measureByHeight) {
                height = d.getIntrinsicHeight();

                // An unspecified height, as in a vertical scroll, gives no space to fit, so it
                // falls back to normal measuring.
                if ((height > 0) && (heightMode != MeasureSpec.UNSPECIFIED)) {
                    width = d.getIntrinsicWidth();
                    // Width follows the height. Example: height 200 and a 100x50 drawable give
                    // width 400.
                    width = maxHeight * width / height;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(width + 0.5) + hPadding, MeasureSpec.EXACTLY),
                            (maxHeight < heightSize - vPadding) ? MeasureSpec.makeMeasureSpec((int)(maxHeight + 0.5) + vPadding, MeasureSpec.EXACTLY) : heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // fitMode 0 sets neither bit, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
