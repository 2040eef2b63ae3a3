/*
 * Content controller for AGPromptDialog that adds nothing to the base configure.
 */
package com.brisalio.autour.dialogs;

public class AGPromptDialogContentController extends AGDialogContentController<AGPromptDialog> {

    public AGPromptDialogContentController(AGPromptDialog dialog, AGDialogController controller) {
        super(dialog, controller);
    }
}
