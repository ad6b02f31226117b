/*
 * Tests custom views and drawables under Robolectric, hosting them in a plain Activity. Views are
 * built from attribute sets whose names are resolved against the app's resources, then measured
 * and laid out at exact sizes so positions can be checked in pixels. XImageView backgrounds are
 * polled for because they arrive later, and Glide is torn down after each test so its state does
 * not carry over.
 */
package com.priribex.wallpaper;

import static com.priribex.wallpaper.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.utils.ShapeDrawables;

import com.bumptech.glide.Glide;
import com.google.android.material.internal.ForegroundLayout;
import com.priribex.support_library.XImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        // Resets Glide's shared instance.
        Glide.tearDown();
    }

    private static void layout(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private XImageView xImageView(String... attributes) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Arguments alternate name and value; an odd count throws, and an unknown name resolves to
        // id 0.
        for (int i = 0; i < attributes.length; i += 2) {
            builder.addAttribute(activity.getResources().getIdentifier(attributes[i], "attr", activity.getPackageName()), attributes[i + 1]);
        }
        return new XImageView(activity, builder.build());
    }

    /** The shape of the background that a backgroundType gives, once Glide has delivered it. */
    private Drawable background(String type) {
        // A grey colour is set so the assertions can check that the shape is painted with it.
        XImageView view = xImageView("backgroundType", type, "backgroundColor", "#ff808080");
        // The background is not set when the view is constructed, so the test polls until it is.
        idleUntil(() -> view.getBackground() != null);
        StateListDrawable states = (StateListDrawable) view.getBackground();
        // getCurrent gives the drawable chosen for the default, unpressed state.
        return states.getCurrent();
    }

    @Test
    public void xImageViewBackgroundTypesPickShapes() {
        // Types 0 and 2 give a plain oval and a rounded rectangle; 1 and 3 give layers whose
        // second drawable has that shape.
        ShapeDrawable oval = (ShapeDrawable) background("0");
        assertTrue(oval.getShape() instanceof OvalShape);
        assertEquals(0xff808080, oval.getPaint().getColor());
        LayerDrawable borderedOval = (LayerDrawable) background("1");
        assertTrue(((ShapeDrawable) borderedOval.getDrawable(1)).getShape() instanceof OvalShape);
        assertTrue(((ShapeDrawable) background("2")).getShape() instanceof RoundRectShape);
        LayerDrawable borderedRect = (LayerDrawable) background("3");
        assertTrue(((ShapeDrawable) borderedRect.getDrawable(1)).getShape() instanceof RoundRectShape);
    }

    @Test
    public void xImageViewColourSquareAndMissingAsset() {
        XImageView tinted = xImageView("colorReplaceWith", "#ff00ff00");
        // PorterDuffColorFilter equality compares colour and mode.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_ATOP), tinted.getColorFilter());

        // With preferWidth false, keepSquare follows the height: in a 100x60 box the width becomes
        // 60.
        XImageView square = xImageView("keepSquare", "true", "preferWidth", "false");
        layout(square, 100, 60);
        assertEquals(60, square.getMeasuredWidth());

        XImageView missing = xImageView("imageAsset", "missing.png");
        layout(missing, 10, 10);
        // A missing asset leaves a solid red background after layout.
        assertEquals(0xffff0000, ((ColorDrawable) missing.getBackground()).getColor());
    }

    @Test
    public void xImageViewPlacesItselfOnCircleOfParentMarkers() {
        // In a 400x300 parent the centre resolves to (200, 300), and the radius to 220, i.e. 200
        // plus the 20px step. At 90 degrees the point lies 220 below the centre at (200, 520), and
        // the 40x40 view is centred on it: x = 200 - 20 = 180, y = 520 - 20 = 500.
        XImageView view = xImageView("circular", "true", "centerX", "@dimen/parentCenter", "centerY", "@dimen/parentEnd",
                "radius", "@dimen/halfParentWidth", "radiusStep", "20px", "angleInDegree", "90");
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view, new FrameLayout.LayoutParams(40, 40));
        layout(parent, 400, 300);
        assertEquals(200, view.getCenterX());
        assertEquals(300, view.getCenterY());
        assertEquals(220, view.getRadius());
        assertEquals(180f, view.getX(), 0.5f);
        assertEquals(500f, view.getY(), 0.5f);
    }

    /**
     * Lays out a 200x100 layout with 10px padding and the icon at bottom|right;
     * foregroundFillsView decides whether that padding is ignored.
     */
    private Rect foregroundBounds(String fillsView) {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/wallpaper")
                .addAttribute(android.R.attr.foregroundGravity, "bottom|right")
                .addAttribute(R.attr.foregroundFillsView, fillsView)
                .build();
        ForegroundLayout layout = new ForegroundLayout(activity, attributes);
        layout.setPadding(10, 10, 10, 10);
        layout.addView(new TextView(activity));
        layout(layout, 200, 100);
        // The bounds are read after draw, so the test relies on the foreground being positioned by
        // the time it is drawn.
        layout.draw(new Canvas());
        return layout.getForeground().getBounds();
    }

    @Test
    public void foregroundLayoutPlacesForegroundByGravity() {
        Drawable icon = activity.getDrawable(R.drawable.wallpaper);
        int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
        // When the foreground fills the view it sits in the corner at (200, 100); otherwise it
        // stops inside the padding at (190, 90).
        assertEquals(new Rect(200 - w, 100 - h, 200, 100), foregroundBounds("true"));
        assertEquals(new Rect(190 - w, 90 - h, 190, 90), foregroundBounds("false"));

        ForegroundLayout layout = new ForegroundLayout(activity, null);
        layout.setForegroundGravity(Gravity.BOTTOM);
        // Setting only a vertical gravity is expected to gain START on the horizontal axis.
        assertEquals(Gravity.BOTTOM | Gravity.START, layout.getForegroundGravity());
    }

    @Test
    public void shapeDrawablesBlendAndDarkenWhenPressed() {
        // At 0.5, each 0x80 channel blended with 0x00 gives 0x40; at ratio 1 the first colour
        // comes back unchanged, alpha 0x11 included.
        assertEquals(0xff404040, ShapeDrawables.blendColors(0xff808080, 0xff000000, 0.5f));
        assertEquals(0x11223344, ShapeDrawables.blendColors(0x11223344, 0xffffffff, 1f));
        // With true the pressed state is drawn darker (0x404040); with false pressing keeps the
        // same colour.
        Drawable pressable = ShapeDrawables.createOvalStateDrawable(0xff808080, true);
        pressable.setState(new int[]{android.R.attr.state_pressed});
        assertEquals(0xff404040, ((ShapeDrawable) pressable.getCurrent()).getPaint().getColor());
        Drawable plain = ShapeDrawables.createOvalStateDrawable(0xff808080, false);
        plain.setState(new int[]{android.R.attr.state_pressed});
        assertEquals(0xff808080, ((ShapeDrawable) plain.getCurrent()).getPaint().getColor());
    }

    @Test
    public void listViewCustomAsksProviderAgainOnRefresh() {
        List<String> rows = new ArrayList<>(Arrays.asList("a", "b"));
        ListViewCustom list = new ListViewCustom(activity, null);
        // The provider reads rows live, so adding to the list changes getCount.
        list.setProvider(new common.ListProvider<String>() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(parent.getContext());
                row.setText(rows.get(position));
                return row;
            }
        });
        assertEquals(2, list.getAdapter().getCount());
        rows.add("c");
        // After refresh and a 300px-tall layout, the list must show three rows, with the new "c"
        // last.
        list.refresh();
        layout(list, 100, 300);
        assertEquals(3, list.getChildCount());
        assertEquals("c", ((TextView) list.getChildAt(2)).getText().toString());
    }
}
