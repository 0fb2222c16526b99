package com.mivorio.dev781143.app1025427;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager is a subclass of {@link GridLayoutManager} which acts like a
 * {@link GridLayoutManager} except that it recalculates its span count from the
 * {@link android.support.v7.widget.RecyclerView}'s width once it is attached and laid out.
 * The new span count is chosen to result in columns that are as close as possible to
 * the preferred column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Mirrors the last value passed to setSpanCount. It is used as the minimum for the next
	 * recalculation, so on large screens the span count can only grow.
	 */
	protected int spanCount;

	protected WeakReference<RecyclerView> recyclerViewRef =
		   new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	/**
	 * Example: screen width 1200 and min 2 give an ideal of 600. A width of 1800 gives 900 for 2
	 * (delta 300), 600 for 3 (delta 0), then 450 for 4 (delta 150, growing), so the result is 3.
	 * minSpanCount must be at least 1 or the division fails.
	 */
	protected final int calculateSpanCount(int minSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return minSpanCount;
		}

		// A listener is added on every call made while the width is 0. Each one removes itself
		// after the first layout.
		if (recyclerView.getWidth() == 0) {
			// The view width hasn't been set yet because the view hasn't been laid
			// out yet.  Wait until it has been laid out and try again.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
				   new GlobalLayoutListener(recyclerView));
			return minSpanCount;
		}
		int calculatedSpanCount = minSpanCount;

		Context context = recyclerView.getContext();
		if (DisplayUtils.isLargeScreen(context)) {
			int recyclerViewWidth = recyclerView.getWidth();
			int idealColumnWidth =
					DisplayUtils.getScreenWidth(context) / minSpanCount;

			int closestDelta = Integer.MAX_VALUE;
			int previousDelta = Integer.MAX_VALUE;
			// Experiment with various span counts, starting with minSpanCount and going up
			// by one at a time.
			for (int i = 0; i < 9; i++) {
				int possibleSpanCount = minSpanCount + i;
				int columnWidth = recyclerViewWidth / possibleSpanCount;
				int delta = Math.abs(columnWidth - idealColumnWidth);
				// On a tie the smaller span count already chosen is kept.
				if (delta < closestDelta) {
					closestDelta = delta;
					calculatedSpanCount = possibleSpanCount;
				} else if (delta > previousDelta) {
					// As we start to get farther away from the ideal column width, the
					// delta will just keep getting bigger.  This keeps us from
					// going too far away.
					break;
				}
				previousDelta = delta;
			}
		} else {
			calculatedSpanCount = minSpanCount;
		}
		return calculatedSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		// When we're attached to a RecyclerView, save a reference to
		// that RecyclerView so we can look up its width later.
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(calculateSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView,
			RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// While detached, calculateSpanCount returns its argument unchanged.
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * GlobalLayoutListener is a utility class which only implements
	 * {@link android.view.ViewTreeObserver.OnGlobalLayoutListener} and keeps a
	 * reference to the {@link RecyclerView}.  When the RecyclerView is laid out,
	 * this will cause the attached {@link ColumnGridLayoutManager} to get its
	 * span count updated.
	 */
	protected final class GlobalLayoutListener
			implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			RecyclerView view = recyclerView;
			// The listener is removed before updating, because setSpanCount triggers another
			// layout that would otherwise call it again.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager layoutManager =
				 (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.setSpanCount(calculateSpanCount(spanCount));
		}
	}

}
