/*
 * Builds one menu row from the menu_item layout inflated into itself, so its icon, text and
 * divider are found by id after construction. Callers set each part separately: setText takes the
 * text colour from the current theme, and setIconLeft hides the icon when none is given.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;

/**
 * A row of a slide-out menu: an optional icon before its text and a divider under it.
 */
public class MenuItem extends LinearLayout {

	public MenuItem(Context context) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, R.layout.menu_item, this);
	}

	/**
	 * @param drawableRes the icon, 0 for none
	 * @param tintColor the colour the icon is tinted with, 0 for its own colours
	 */
	public void setIconLeft(int drawableRes, int tintColor) {
		ImageView icon = (ImageView) findViewById(R.id.menu_item_icon);
		icon.setImageResource(drawableRes);
		// INVISIBLE rather than GONE, so the icon keeps taking its space in the row when none is
		// set.
		icon.setVisibility(drawableRes != 0 ? VISIBLE : INVISIBLE);
		// Clearing the filter matters when a row that had a tinted icon is set again with 0;
		// otherwise the old tint would stay.
		if (tintColor != 0) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		} else {
			icon.clearColorFilter();
		}
	}

	/**
	 * The text in the colour the theme gives this section's menu items, selected or not.
	 */
	public void setText(CharSequence text, boolean selected, String themeSection) {
		TextView textView = (TextView) findViewById(R.id.menu_item_text);
		textView.setText(text);
		// The same flag picks the theme entry, menu_item_selected or menu_item.
		setSelected(selected);
		Theme.Themable themable = AMTheme.getCurrentTheme().getThemable(themeSection, selected ? "menu_item_selected" : "menu_item");
		// With no colour in the theme entry, the text keeps whatever colour it had before.
		if (themable.color.get() != null) {
			textView.setTextColor(themable.color.get());
		}
	}

	public void setDividerVisible(boolean visible) {
		findViewById(R.id.menu_item_divider).setVisibility(visible ? VISIBLE : GONE);
	}
}
