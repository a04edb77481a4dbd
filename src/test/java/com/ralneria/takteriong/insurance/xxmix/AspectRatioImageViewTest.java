/*
 * Measures AspectRatioImageView under Robolectric with a 600x400 drawable, so every expected size
 * follows from its 3:2 ratio. The view helper builds the view from the aspectScale, parentId and
 * widthRatio attributes, and each test measures it under chosen specs and checks the measured
 * size.
 */
package com.ralneria.takteriong.insurance.xxmix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The activity is built but not taken through its lifecycle; it only serves as the views'
     * context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view built from XML attributes, showing a 600x400 image. */
    private AspectRatioImageView view(String scale, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Each attribute is added only when given, so null leaves it unset and the view's default
        // applies.
        if (scale != null) builder.addAttribute(R.attr.aspectScale, scale);
        if (parentId != null) builder.addAttribute(R.attr.parentId, parentId);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The drawable's intrinsic size is the 600x400 image that every expected size below is
        // derived from.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // The width is exact and the height only a ceiling, so the view is free to choose its
        // height from the width.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsWidthKeepingTheAspectRatio() {
        AspectRatioImageView view = view("fitWidth", null, null);
        // A 300 width gives 300 * 400 / 600 = 200 high, which is under the 1000 ceiling.
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fitsHeightKeepingTheAspectRatio() {
        AspectRatioImageView view = view("fitHeight", null, null);
        // Here the height is exact at 200, so the width follows as 200 * 600 / 400 = 300, within
        // the 1000 limit.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fitsBothByTheSmallerRatio() {
        AspectRatioImageView view = view("fitWidth|fitHeight", null, null);
        // With both limits at 300, width scales by 300/600 = 0.5 and height by 300/400 = 0.75; the
        // smaller 0.5 gives 300x200, while 0.75 would give 450 wide, past the limit.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void namedAncestorLimitsTheWidthToItsFraction() {
        // The view must find the ancestor whose id is android.R.id.content and limit its width to
        // 0.75 of that ancestor's width.
        AspectRatioImageView view = view("fitWidth", "@android:id/content", "0.75");
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor's 400 width is set through layout params, and the view sits one level below
        // it inside parent, so the lookup must walk past its direct parent.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view);
        ancestor.addView(parent);
        measure(view, 1000, 1000);
        // 0.75 of 400 leaves 300 wide, so the 600x400 image is 200 high
        assertEquals(200, view.getMeasuredHeight());

        // An id of no ancestor, in a shown window: the walk ends at the window's root.
        AspectRatioImageView shown = view("fitWidth", "@android:id/empty", "0.75");
        // setup() brings the activity to resumed, so setContentView places the view inside the
        // window's real hierarchy.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        measure(shown, 300, 1000);
        // The 200 height is the plain fitWidth result for a 300 width, so the failed lookup does
        // not shrink the view.
        assertEquals(200, shown.getMeasuredHeight());
    }

    @Test
    public void withoutScaleAttributesMeasuresAsAnImageView() {
        AspectRatioImageView view = view(null, null, null);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        // Without aspectScale the view keeps the exact 100 height rather than the 200 that fitting
        // a 300 width would give.
        assertEquals(100, view.getMeasuredHeight());
    }
}
