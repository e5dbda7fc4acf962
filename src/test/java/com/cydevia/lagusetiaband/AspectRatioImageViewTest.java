/*
 * Measures AspectRatioImageView as a layout would create it, from an AttributeSet built by
 * Robolectric. The view helper resolves each attribute name to the app's attr resource id and
 * gives the view a ShapeDrawable of a chosen intrinsic size, so the measured size depends only on
 * the image's shape and the constraints. The cases are a width adjustment under an exact width, a
 * size limited to a ratio of an ancestor found by id and laid out on a screen, and a view with no
 * image compared against a plain ImageView.
 */
package com.cydevia.lagusetiaband;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A plain Activity, set up so its resources and package name can resolve the app's attribute
     * names.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The view as a layout declares it, with the app's attributes given as name and value pairs. */
    private AspectRatioImageView view(int imageWidth, int imageHeight, String... attrs) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // attrs comes in pairs, name at even indexes and value at odd ones; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < attrs.length; i += 2) {
            // getIdentifier gives 0 for a name that is not one of the app's attributes.
            builder.addAttribute(activity.getResources().getIdentifier(attrs[i], "attr", activity.getPackageName()), attrs[i + 1]);
        }
        AttributeSet set = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        // An imageWidth of 0 or less leaves the view with no drawable at all.
        if (imageWidth > 0) {
            ShapeDrawable image = new ShapeDrawable();
            image.setIntrinsicWidth(imageWidth);
            image.setIntrinsicHeight(imageHeight);
            view.setImageDrawable(image);
        }
        return view;
    }

    private static void measure(View view, int width, int height) {
        // The width is fixed and the height is only a bound, so the view is free to choose a
        // height up to it.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void adjustingTheWidthKeepsTheImagesShape() {
        AspectRatioImageView view = view(200, 100, "adjust", "width");
        measure(view, 300, 1000);
        // The image is 2:1, so an exact width of 300 gives a height of 300 / 2 = 150, well under
        // the bound of 1000.
        assertEquals("300x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    /**
     * The README's example as a screen's content: the card 240dp wide, the view within half of it
     * at the first layout, in the image's own shape.
     */
    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void theReadmeExampleKeepsTheImageWithinHalfTheCardAtTheFirstLayout() {
        FrameLayout card = new FrameLayout(activity);
        // action_settings serves only as an existing id resource that the parentId attribute can
        // name.
        card.setId(R.id.action_settings);
        // widthRatio 0.5 of the card's 240 gives 120 wide, and the 2:1 image then gives 60 high.
        AspectRatioImageView view = view(200, 100, "adjust", "width|height", "widthRatio", "0.5", "parentId", "@id/action_settings");
        card.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An ancestor id that no ancestor has sets no limit.
        AspectRatioImageView unlimited = view(200, 100, "adjust", "width|height", "widthRatio", "0.5", "parentId", "@id/refresh");
        card.addView(unlimited, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // At mdpi one dp is one pixel, so the card is 240 px wide on a 320dp screen.
        activity.setContentView(card, new ViewGroup.LayoutParams(240, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Idling the main looper runs the pending layout pass; before it, getWidth and getHeight
        // are still 0.
        shadowOf(Looper.getMainLooper()).idle();
        // With no ancestor limit, the second view takes the card's full 240 and, at 2:1, a height
        // of 120.
        assertEquals("240 120x60 240x120", card.getWidth() + " " + view.getWidth() + "x" + view.getHeight() + " " + unlimited.getWidth() + "x" + unlimited.getHeight());
    }

    @Test
    public void withNoImageItMeasuresAsAPlainImageView() {
        // Width 0 means the view gets no image.
        AspectRatioImageView view = view(0, 0, "adjust", "width|height");
        ImageView plain = new ImageView(activity);
        // The same padding on both, so the comparison also covers how padding adds into the
        // measured size.
        view.setPadding(5, 6, 7, 8);
        plain.setPadding(5, 6, 7, 8);
        measure(view, 300, 400);
        measure(plain, 300, 400);
        assertEquals(plain.getMeasuredWidth() + "x" + plain.getMeasuredHeight(), view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
