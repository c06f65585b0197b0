/*
 * Builds and shows a right-to-left popup list anchored under a view, highlighting the entry at the
 * selected index and reporting taps. showDropdown turns each string into a padded TextView inside
 * a vertical LinearLayout, wraps that in a ScrollView and hosts it in a focusable PopupWindow. On
 * a tap, selectItem updates the optional value view, closes the popup and calls the listener.
 */
package com.selvalor;

import resources.ContextColors;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import player.DrawableIds;
import player.IntegerIds;

public abstract class DropdownPicker {

    /**
     * Receives the tapped position in the items array together with that entry's text.
     */
    public interface ItemSelectedListener {
        void onItemSelected(int itemIndex, String itemText);
    }

    private static void selectItem(TextView valueTextView, String[] items,
                                   int itemIndex, PopupWindow popupWindow,
                                   ItemSelectedListener listener, View view) {
        // The value view is optional; with null, only the popup closes and the listener fires. The
        // popup is dismissed before the listener runs.
        if (valueTextView != null) {
            valueTextView.setText(items[itemIndex]);
        }
        popupWindow.dismiss();

        if (listener != null) {
            listener.onItemSelected(itemIndex, items[itemIndex]);
        }
    }

    public static void showDropdown(Context context, View anchorView, TextView valueTextView,
                                    String[] items, int selectedIndex,
                                    int dropdownWidth, ItemSelectedListener listener) {
        // Null or empty input shows nothing and never calls the listener.
        if (items == null || items.length == 0) return;

        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // Sizes are given in dp and converted with the screen density, truncated to whole pixels:
        // at density 2.75, 6 dp becomes 16 px.
        int vPad = (int) (6 * density);
        contentLayout.setPadding(vPad, vPad, vPad, vPad);

        for (int i = 0; i < items.length; i++) {
            TextView item = new TextView(context);
            item.setText(items[i]);
            item.setTextSize(14);
            item.setTypeface(ContextColors.getFont(context, IntegerIds.dropdownFont));
            item.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            item.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            item.setTextDirection(View.TEXT_DIRECTION_RTL);

            int hPad = (int) (14 * density);
            int itemVPad = (int) (11 * density);
            item.setPadding(hPad, itemVPad, hPad, itemVPad);

            // A selectedIndex outside the array, such as -1, leaves every entry in the normal
            // style.
            boolean isItemActive = (i == selectedIndex);
            item.setTextColor(isItemActive ? Color.parseColor("#FF9800") : 0xFFFFFFFF);
            item.setBackgroundResource(isItemActive
                    ? DrawableIds.dropdownItemSelected : DrawableIds.dropdownItem);

            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            item.setLayoutParams(itemParams);

            contentLayout.addView(item);
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        scrollView.addView(contentLayout);
        scrollView.setBackgroundResource(DrawableIds.dropdownBackground);

        scrollView.setElevation(8 * density);

        PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setContentView(scrollView);

        // The popup is at least as wide as the anchor and at least dropdownWidth dp. An anchor 250
        // px wide with 160 dp at density 2 gives max(250, 320) = 320 px.
        int finalWidth = Math.max(anchorView.getWidth(), (int) (dropdownWidth * density));
        popupWindow.setWidth(finalWidth);

        // Long lists are capped in height and scroll; short ones wrap their content
        int itemHeight = (int) (40 * density);
        int contentHeight = items.length * itemHeight + vPad * 2;
        // With 8 items at density 2, the estimate is 8 × 80 + 2 × 12 = 664 px, capped to 240 dp =
        // 480 px, and the rest scrolls.
        if (items.length > 5) {
            contentHeight = Math.min(contentHeight, (int) (240 * density));
        }
        popupWindow.setHeight(items.length > 5 ? contentHeight : ViewGroup.LayoutParams.WRAP_CONTENT);

        // Being focusable and outside-touchable lets a tap outside the popup or the back key close
        // it. The transparent background leaves only the scroll view's own drawable visible.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setElevation(8 * density);

        // Click handlers are attached in a second pass because each one captures the popup, which
        // does not exist yet while the items are built. The copied index binds each handler to its
        // own position.
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            final int idx = i;
            contentLayout.getChildAt(i).setOnClickListener(v ->
                    selectItem(valueTextView, items, idx, popupWindow, listener, v));
        }

        // The popup appears below the anchor, shifted down by the same vertical padding.
        popupWindow.showAsDropDown(anchorView, 0, vPad);
    }


    /**
     * Same as showDropdown, with a minimum width of 160 dp.
     */
    public static void showDropdownDefaultWidth(Context context, View anchorView,
                                                TextView valueTextView, String[] items,
                                                int selectedIndex, ItemSelectedListener listener) {
        showDropdown(context, anchorView, valueTextView, items, selectedIndex, 160, listener);
    }
}
