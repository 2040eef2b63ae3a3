package com.brisalio.autour.dialogs;

/**
 * A dialog that asks the user for something; shown with AGPromptDialogContentController.
 */
public class AGPromptDialog extends AGDialog
{
}
