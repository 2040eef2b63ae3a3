/*
 * Base for the objects that fill a dialog window from a dialog model. Each holds one dialog and
 * the AGDialogController. configure copies the title, message and footer from that controller, and
 * the cancel and transparency settings from the dialog, onto the window interface. Subclasses
 * override configure, call it first and then add their own content.
 */
package com.brisalio.autour.dialogs;

import javax.annotation.Nullable;

/**
 * Fills a dialog window (AGDialogController.Interface) from a dialog model. configure runs each
 * time the model changes.
 */
public abstract class AGDialogContentController<D extends AGDialog> {

    private final D dialog;
    protected final AGDialogController controller;

    protected AGDialogContentController(D dialog, AGDialogController controller) {
        this.dialog = dialog;
        this.controller = controller;
    }

    public D getDialog() {
        return dialog;
    }

    /**
     * Sets the window's texts (this controller's own, else the dialog's) and the dialog's settings.
     */
    public void configure(AGDialogController.Interface dialogInterface) {
        // The texts are taken from the AGDialogController, not from this class's own text methods
        // below.
        dialogInterface.setTitle(controller.getTitleForDialog());
        dialogInterface.setMessage(controller.getMessageForDialog());
        dialogInterface.setFooter(controller.getFooterForDialog());
        dialogInterface.setCanceledOnTouchOutside(dialog.getCanceledOnTouchOutside());
        dialogInterface.setTransparentBackground(dialog.hasTransparentBackground());
    }

    /**
     * Base defaults: false here and null for the three texts below, for subclasses to override.
     */
    public boolean isDialogBackdropNeeded() {
        return false;
    }

    @Nullable
    public String getTitleForDialog() {
        return null;
    }

    @Nullable
    public String getMessageForDialog() {
        return null;
    }

    @Nullable
    public String getFooterForDialog() {
        return null;
    }
}
