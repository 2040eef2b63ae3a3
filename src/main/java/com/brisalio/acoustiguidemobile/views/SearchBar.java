/*
 * Wraps the inflated search_bar EditText and forwards three kinds of events to a single listener:
 * text edits, focus changes and the keyboard's search action. Text the user types reaches
 * onSearchTextChanged. setText raises the settingText flag around its own edit so the watcher
 * stays silent, and one bar's text can then be copied into another without coming back as a
 * change. The search action logs the query to Analytics and drops focus, which in turn reports
 * false to the listener.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;

/**
 * The search field above a tour's stops. Typing reports the text to the listener; text set from
 * outside (to keep several bars alike) is not reported back.
 */
public class SearchBar extends LinearLayout {

	public interface Listener {
		void onSearchTextChanged(SearchBar caller, String text);

		/**
		 * True while the field is being typed in, when whatever would cover it should hide.
		 */
		void onFocusChange(boolean shouldHide);
	}

	private final EditText field;
	private Listener listener;
	/**
	 * True only while setText runs field.setText, which calls afterTextChanged before it returns.
	 */
	private boolean settingText = false;

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.search_bar, this);
		field = (EditText) findViewById(R.id.search_bar_text);

		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With no listener set, typed text is simply not reported.
				if (!settingText && listener != null) {
					listener.onSearchTextChanged(SearchBar.this, s.toString());
				}
			}
		});
		field.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (listener != null) {
					// hasFocus is passed on as shouldHide, so gaining focus asks the listener to
					// hide what covers the bar.
					listener.onFocusChange(hasFocus);
				}
			}
		});
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes the search action; any other action falls through to the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Analytics.searchEvent(v.getText().toString());
					clearQueryFocus();
					return true;
				}
				return false;
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Shows this text without reporting it to the listener.
	 */
	public void setText(String text) {
		// Identical text is not set again, so the cursor stays where it is and no edit takes
		// place.
		if (!field.getText().toString().equals(text)) {
			settingText = true;
			field.setText(text);
			settingText = false;
		}
	}

	/**
	 * Leaves the field and closes the keyboard.
	 */
	public void clearQueryFocus() {
		// Only when focused; clearFocus then fires the focus listener above with false.
		if (field.hasFocus()) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
			field.clearFocus();
		}
	}
}
