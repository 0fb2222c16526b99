/*
 * Robolectric tests that put the app's custom views and layout helpers through real measure,
 * layout, animation and state-saving passes on a live activity, then check the sizes, spans,
 * offsets and state that come out. Attribute sets built with Robolectric take the place of XML
 * inflation. Most tests set their views as the content view and idle the main looper so the
 * pending layout pass runs before anything is read back.
 */
package com.mivorio.dev781143.app1025427;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewLibraryTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own activity,
     * already taken through its lifecycle so that setContentView attaches views to a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every view built here points parentViewId at android.R.id.custom and gets a 200 x 100
     * drawable, and each measure assertion below works from that 2:1 aspect ratio.
     */
    private AspectRatioImageView imageView(String fitMode, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentViewId, "@android:id/custom")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesToItsDrawableAndAncestorCap() {
        AspectRatioImageView byWidth = imageView("width", "1");
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // An exact width of 300 with a 2:1 drawable gives a height of 300 * 100 / 200 = 150.
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView both = imageView("width|height", "1");
        both.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(400, both.getMeasuredWidth());
        // With both dimensions fitted under AT_MOST 400, the width takes the full 400 and the
        // height follows as 400 / 2 = 200, which stays inside the 400 limit.
        assertEquals(200, both.getMeasuredHeight());

        // An ancestor 400 px wide with a width ratio of 0.5 caps the width at 200.
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the parentViewId attribute, so the matching ancestor is two levels up
        // rather than the direct parent.
        ancestor.setId(android.R.id.custom);
        // The ancestor is never measured or laid out, so its 400 px width exists only in these
        // layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView capped = imageView("width", "0.5");
        middle.addView(capped);
        // The 800 px exact spec is cut to 400 * 0.5 = 200, and the height then follows as 200 / 2
        // = 100.
        capped.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(100, capped.getMeasuredHeight());
        assertEquals(200, capped.getMeasuredWidth());

        // An id that names no ancestor ends the walk at the window root.
        AspectRatioImageView unmatched = imageView("width", "0.5");
        activity.setContentView(unmatched);
        unmatched.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With no matching ancestor the 0.5 ratio caps nothing, so the result matches the uncapped
        // case: 300 / 2 = 150.
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    @Test
    public void slidingPanelFadesOutThenHidesAndRestoresItsVisibility() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "120").build());
        // saveHierarchyState stores state only for views that have an id, and the restored panel
        // is given the same id so that it finds this entry.
        panel.setId(android.R.id.custom);
        activity.setContentView(panel);
        panel.hide();
        assertEquals(120, panel.getAnimation().getDuration());
        // Calling hide() only starts the fade, so the panel stays visible until the animation
        // finishes.
        assertEquals(View.VISIBLE, panel.getVisibility());
        Transformation frame = new Transformation();
        // The animation is stepped by hand: the call at time 0 starts it, and the call at 120,
        // equal to the duration, ends it, which is when the panel is expected to become GONE.
        panel.getAnimation().getTransformation(0, frame);
        panel.getAnimation().getTransformation(120, frame);
        assertEquals(View.GONE, panel.getVisibility());

        android.util.SparseArray<Parcelable> saved = new android.util.SparseArray<>();
        panel.saveHierarchyState(saved);
        // Built with no attributes, this panel can become GONE only through restoreHierarchyState.
        SlidingPanel restored = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        restored.setId(android.R.id.custom);
        restored.restoreHierarchyState(saved);
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void columnGridLayoutManagerPicksSpanCountFromWidthOnLargeScreen() {
        FrameLayout root = new FrameLayout(activity);
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        root.addView(list, new FrameLayout.LayoutParams(1800, 100));
        activity.setContentView(root);
        // Idling runs the pending layout, so the manager sees the 1800 px list width.
        shadowOf(Looper.getMainLooper()).idle();
        // The ideal column is 1200 / 2 = 600 px: three columns of a 1800 px list come closest.
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void columnGridLayoutManagerKeepsSpanCountOnSmallScreen() {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, manager.getSpanCount());
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Dividable {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerShown() {
            // Only adapter position 2 declines a divider.
            return getAdapterPosition() != 2;
        }
    }

    /** Rows 0..3: rows 1 and 3 are Dividable and ask for a divider, row 2 declines; row 4 is a plain holder. */
    private RecyclerView dividedList(int orientation, SelectiveDividerItemDecoration decoration) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Five 50 px rows need only 250 px of the 1000 px list, so all of them are laid
                // out, and child index equals adapter position.
                row.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                // View type 1 gets a plain holder that does not implement Dividable.
                return viewType == 0 ? new Holder(row) : new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                return position == 4 ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        list.addItemDecoration(decoration);
        // The 1000 x 1000 size matches the canvas and the full-width or full-height divider
        // rectangles checked below.
        activity.setContentView(list, new ViewGroup.LayoutParams(1000, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void selectiveDividerOffsetsAndDrawsOnlyForDividableRows() {
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            RecyclerView list = dividedList(orientation, decoration);
            // A divider is expected to be 2 px thick in a vertical list and 1 px thick in a
            // horizontal one.
            int divider = orientation == LinearLayoutManager.VERTICAL ? 2 : 1;
            // For example, in a vertical list row 1's top offset is 2 plus twice the padding, row
            // 3's is 2 plus one padding, and only the last row gets padding after it.
            int[] expectedBefore = {0, padding + divider + padding, 0, padding + divider, 0};
            int[] expectedAfter = {0, 0, 0, 0, padding};
            for (int i = 0; i < 5; i++) {
                Rect out = new Rect();
                // getItemOffsets is called directly with a null state, and the offset is read as
                // top/bottom for a vertical list or left/right for a horizontal one.
                decoration.getItemOffsets(out, list.getChildAt(i), list, null);
                boolean vertical = orientation == LinearLayoutManager.VERTICAL;
                assertEquals(expectedBefore[i], vertical ? out.top : out.left);
                assertEquals(expectedAfter[i], vertical ? out.bottom : out.right);
            }

            final List<RectF> drawn = new ArrayList<>();
            // The canvas records each drawRect(RectF, Paint) call instead of drawing it. Each rect
            // is copied, so the recorded values stay as they were at the time of the call.
            Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawRect(RectF rect, Paint paint) {
                    drawn.add(new RectF(rect));
                }
            };
            decoration.onDraw(canvas, list, null);
            // Only two dividers are expected to be drawn.
            assertEquals(2, drawn.size());
            RectF first = drawn.get(0);
            View row1 = list.getChildAt(1);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The first divider spans the full 1000 px width and ends at row 1's top, with a
                // height equal to the divider thickness.
                assertEquals(new RectF(0, row1.getTop() - divider, 1000, row1.getTop()), first);
            } else {
                assertEquals(new RectF(row1.getLeft() - divider, 0, row1.getLeft(), 1000), first);
            }
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        activity.setContentView(root);
        // Idling attaches and lays out the list before it is removed.
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the list detaches it from the window, and that detach is where the adapter is
        // expected to be dropped.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glidePicksUpGlideConfigurationFromTheManifest() {
        // ManifestParser builds the modules listed as meta-data in the app manifest, and exactly
        // one is expected: GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(activity).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
