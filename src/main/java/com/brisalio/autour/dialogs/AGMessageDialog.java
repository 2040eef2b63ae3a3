/*
 * Dialog model that holds one button title, which AGMessageDialogContentController turns into the
 * window's only button.
 */
package com.brisalio.autour.dialogs;

import javax.annotation.Nullable;

/**
 * A message with one button, which dismisses it.
 */
public class AGMessageDialog extends AGDialog
{
	/**
	 * May be null, and is passed on unchanged to the button's Choice.
	 */
	@Nullable
	private final String buttonTitle;

	public AGMessageDialog(@Nullable String title, @Nullable String message, @Nullable String buttonTitle) {
		super(title, message);
		this.buttonTitle = buttonTitle;
	}

	@Nullable
	public String getButtonTitle() {
		return buttonTitle;
	}
}
