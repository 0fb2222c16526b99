/*
 * Insets and draws list dividers in a RecyclerView laid out along one axis, and lets each row
 * decide whether a divider comes before it. The constructor reads the theme's list divider
 * drawable and a padding size. getItemOffsets reserves room for the divider plus padding before
 * each chosen item, with extra edge padding at the list ends. onDraw then paints the drawable into
 * that gap. Both paths call shouldDivide, which prefers the view holder's Dividable answer over a
 * default flag.
 */
package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int padding;
    private int orientation;
    private boolean showDividerByDefault;
    private boolean skipFirstItem;
    private int edgePadding;

    /**
     * Implemented by view holders that decide for themselves whether a divider goes before their
     * item; holders without it get the decoration's default.
     */
    public interface Dividable {

        boolean isDividerShown();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

        // initialize list divider Drawable from the theme
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager orientations are accepted, since offsets and drawing
        // each pick between exactly these two axes.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With the first item skipped, the leading edge padding goes to position 1 instead of
        // position 0.
        skipFirstItem = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int pos = parent.getChildLayoutPosition(view);
        final int count = parent.getAdapter().getItemCount();
        int padBefore = 0;
        int padAfter = 0;
        // Leading edge padding goes to one position only, and trailing edge padding to the last
        // adapter position. Because of the else, an item that is both of these gets only the
        // leading amount.
        if (pos == (skipFirstItem ? 1 : 0)) {
            padBefore = edgePadding;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            padAfter = edgePadding;
        }

        // Position 0 never gets a divider. For a middle item with a 2px divider and padding 16,
        // the top inset is 2 + 0 + 16 = 18.
        if (pos > 0 && shouldDivide(view, parent)) {
            padBefore += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + padBefore, 0, padAfter);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + padBefore, 0, padAfter, 0);
            }
        } else {
            // Undivided items get only edge padding, which is zero for middle positions.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, padBefore, 0, padAfter);
            } else {
                outRect.set(padBefore, 0, padAfter, 0);
            }
        }
    }

    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Dividable) {
            return ((Dividable)holder).isDividerShown();
        }
        return this.showDividerByDefault;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int dividerHeight = divider.getIntrinsicHeight();
        // Indices count attached children, not adapter positions, so the first attached view never
        // gets a line drawn here.
        for (int i=1; i<childCount;i++) {
            final View child = parent.getChildAt(i);

            if (shouldDivide(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // include the child's translation, rounded to the nearest pixel
                final int childTranslationY = (int) (child.getTranslationY() + 0.5f);
                // The divider ends at the top of the child's margin, in the gap reserved above it,
                // and spans the parent's width inside its padding.
                final int top = child.getTop() - params.topMargin + childTranslationY;
                // The drawable's bottom sits on the child's top margin edge, so it fills the slice
                // of the reserved inset nearest the child, and the padding lies above it.
                divider.setBounds(left, top - dividerHeight, right, top);
                divider.draw(c);
            }
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int dividerWidth = divider.getIntrinsicWidth();
        for (int i=1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDivide(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // include the child's translation, rounded to the nearest pixel
                final int childTranslationX = (int) (child.getTranslationX() + 0.5f);
                // Mirrors the vertical case on the x axis: the divider's right edge touches the
                // child's left margin edge.
                final int left = child.getLeft() - params.leftMargin + childTranslationX;
                divider.setBounds(left - dividerWidth, top, left, bottom);
                divider.draw(c);
            }
        }
    }
}
