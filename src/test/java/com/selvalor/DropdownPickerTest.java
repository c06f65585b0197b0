/*
 * Checks DropdownPicker's popup under Robolectric. setUp puts an anchor 500 pixels wide and a
 * value TextView into a plain activity. Each test reads back the latest PopupWindow that the
 * shadow application recorded. The popup's content is a ScrollView around a LinearLayout of rows,
 * which the helpers unwrap. The tests cover selection styling, right-to-left layout, the click
 * callback, capping the height and the empty list.
 */
package com.selvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import player.DrawableIds;

@RunWith(RobolectricTestRunner.class)
public class DropdownPickerTest {

    private Activity activity;
    private View anchor;
    private TextView value;
    private float density;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        anchor = new View(activity);
        value = new TextView(activity);
        root.addView(anchor, new FrameLayout.LayoutParams(500, 40));
        root.addView(value);
        activity.setContentView(root);
        // Runs pending main-looper work, including the first layout, before density is read and
        // any popup is anchored to the views.
        TestSupport.idle(10);
        density = activity.getResources().getDisplayMetrics().density;
    }

    private PopupWindow popup() {
        // This is null when no popup has been shown in the test, which noItemsShowsNothing relies
        // on.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private LinearLayout rows() {
        return (LinearLayout) ((ScrollView) popup().getContentView()).getChildAt(0);
    }

    @Test
    public void showsRowsUnderTheAnchorAndAClickPicksOne() {
        // One-element arrays let the lambda record the callback's index and text for the asserts
        // below.
        int[] picked = new int[]{-1};
        String[] text = new String[1];
        String[] items = {"۴۸۰", "۷۲۰", "۱۰۸۰"};

        DropdownPicker.showDropdownDefaultWidth(activity, anchor, value, items, 1, (i, t) -> {
            picked[0] = i;
            text[0] = t;
        });
        TestSupport.idle(10);

        assertTrue(popup().isShowing());
        assertEquals(3, rows().getChildCount());
        TextView selected = (TextView) rows().getChildAt(1);
        assertEquals("۷۲۰", selected.getText().toString());
        // Only the selected row, index 1, is orange; the others stay white and use the plain row
        // drawable.
        assertEquals(Color.parseColor("#FF9800"), selected.getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) rows().getChildAt(0)).getCurrentTextColor());
        assertEquals(DrawableIds.dropdownItemSelected, shadowOf(selected.getBackground()).getCreatedFromResId());
        assertEquals(DrawableIds.dropdownItem, shadowOf(rows().getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(View.LAYOUT_DIRECTION_RTL, rows().getLayoutDirection());
        assertNotNull(selected.getTypeface());
        // The default width is the larger of the anchor's width and 160 dp; at density 1 that is
        // max(500, 160) = 500.
        assertEquals(Math.max(500, (int) (160 * density)), popup().getWidth());

        // Clicking the third row must copy its text into the value view, dismiss the popup and
        // report index 2 with the same text.
        rows().getChildAt(2).performClick();

        assertEquals("۱۰۸۰", value.getText().toString());
        assertFalse(popup().isShowing());
        assertEquals(2, picked[0]);
        assertEquals("۱۰۸۰", text[0]);
    }

    @Test
    public void longListsAreCappedAndShortOnesWrap() {
        DropdownPicker.showDropdown(activity, anchor, value, new String[]{"a", "b", "c", "d", "e", "f"}, 0, 100, null);
        // Six rows exceed the cap, so the height is fixed at 240 dp; the five rows below fit, so
        // the popup wraps its content.
        assertEquals((int) (240 * density), popup().getHeight());

        DropdownPicker.showDropdown(activity, anchor, value, new String[]{"a", "b", "c", "d", "e"}, 0, 100, null);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, popup().getHeight());
    }

    @Test
    public void noItemsShowsNothing() {
        // An empty item array must not create a popup at all, not even an empty one.
        DropdownPicker.showDropdownDefaultWidth(activity, anchor, value, new String[0], 0, null);
        assertNull(popup());
    }
}
