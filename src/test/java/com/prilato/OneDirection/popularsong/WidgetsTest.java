/*
 * Exercises custom widgets under Robolectric: how AspectRatioImageView sizes itself from its
 * dimension flags, ratio parent and ratios, whether DetachingRecyclerView lets go of its adapter
 * when removed, and which decode format Glide is configured with. Every image view comes from an
 * attribute set and holds a 200 x 100 bitmap, so its content keeps a 2:1 ratio in all the expected
 * sizes.
 */
package com.prilato.OneDirection.popularsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView imageView(String flags, String parentId, String widthRatio, String heightRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionFlags, flags)
                .addAttribute(R.attr.ratioParentId, parentId)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewDerivesHeightFromWidth() {
        AspectRatioImageView view = imageView("width", "@android:id/text1", "1.0", "1.0");
        view.setPadding(10, 5, 10, 5);
        // Only width is flagged, so the exact height of 50 is replaced by the derived one. This
        // view has no parent, so no ratio parent caps it.
        view.measure(exactly(320), exactly(50));
        // 300 wide content keeps the 2:1 drawable at 150 high, plus padding
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsBothBoundsCappedByItsRatioParent() {
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(android.R.id.text1);
        // Outer itself is never measured, so these layout params are the only 400 x 400 the cap
        // can be computed from.
        outer.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(activity);
        // The view sits two levels below outer, so finding the ratio parent means walking past the
        // direct parent.
        outer.addView(inner);
        AspectRatioImageView view = imageView("width|height", "@android:id/text1", "0.5", "0.25");
        inner.addView(view);
        // Both exact bounds of 300 exceed the cap, so the cap decides the size.
        view.measure(exactly(300), exactly(300));
        // the cap is 200 x 100 (400 * 0.5, 400 * 0.25); the 200 x 100 drawable fits it exactly
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // in a window without that ancestor, the search ends at the top view and nothing caps it
        outer.setId(android.R.id.text2);
        // Attaching outer gives the view an ancestor chain up to the window's top view, and none
        // of those ancestors has the id text1 any more.
        activity.setContentView(outer);
        view.measure(exactly(300), exactly(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        RecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(activity)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // Attaching first matters, because removing an attached view is what detaches it from the
        // window.
        activity.setContentView(recycler);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesItsDecodeFormatFromTheManifestModule() throws Exception {
        // Glide keeps the format in a private field, so reflection reads it from the singleton
        // that Glide.get builds for this context.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(activity)));
    }
}
