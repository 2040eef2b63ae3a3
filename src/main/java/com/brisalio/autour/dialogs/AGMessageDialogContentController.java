/*
 * Content controller for AGMessageDialog: after the base setup, it adds one Positive choice titled
 * with the dialog's button title.
 */
package com.brisalio.autour.dialogs;

/**
 * Shows the message dialog's one button; the window dismisses the dialog when it is pressed.
 */
public class AGMessageDialogContentController extends AGDialogContentController<AGMessageDialog> {

    public AGMessageDialogContentController(AGMessageDialog dialog, AGDialogController controller) {
        super(dialog, controller);
    }

    @Override
    public void configure(AGDialogController.Interface dialogInterface) {
        // The base call comes first, so the texts and settings are on the window before the button
        // is added.
        super.configure(dialogInterface);
        dialogInterface.addButton(new AGChoiceDialog.Choice(getDialog().getButtonTitle(), AGChoiceDialog.Decision.Positive));
    }
}
