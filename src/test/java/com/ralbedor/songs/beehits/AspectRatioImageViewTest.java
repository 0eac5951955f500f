/*
 * Measures an AspectRatioImageView that holds a 200x100 drawable inside a 400x100 FrameLayout with
 * id recycler. The width is fixed at 300 and the height may be up to 1000. One case checks the
 * height derived from the drawable's 2:1 ratio. The other checks the size capped by ratios of that
 * container, used as the reference view.
 */
package com.ralbedor.songs.beehits;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static int[] measure(AttributeSet attrs) {
        Application context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        // The id lets the referenceView attribute resolve to this container.
        container.setId(R.id.recycler);
        container.setLayoutParams(new FrameLayout.LayoutParams(400, 100));
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // An intrinsic size of 200x100 gives the 2:1 ratio that the expected sizes follow.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        container.addView(view);
        // EXACTLY pins the width at 300. AT_MOST leaves the height to the view's own rule, up to
        // 1000.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesFromTheDrawableAndTheReferenceView() {
        // height from width: 300 wide gives 150 high
        int[] size = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "1").build());
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);

        // both: capped by half the width (200) and half the height (50) of the reference view
        size = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "3")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5").build());
        // The 50 height cap is the tighter limit, and the 2:1 ratio then gives a width of 100,
        // under the 200 width cap.
        assertEquals(100, size[0]);
        assertEquals(50, size[1]);
    }
}
