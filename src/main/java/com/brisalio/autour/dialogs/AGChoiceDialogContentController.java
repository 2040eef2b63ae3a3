/*
 * Builds the choice dialog's interface during configure, after the base setup. It splits the
 * choice list at the row count, puts the leading choices as full-width Buttons in a vertical
 * LinearLayout used as content, and hands the remainder to dialogInterface.addButton.
 */
package com.brisalio.autour.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Shows the dialog's choices: the first getChoiceRows() of them as a column of rows in the content
 * area, the others as the window's buttons (one per decision). A pressed choice is activated, then
 * the dialog is dismissed.
 */
public class AGChoiceDialogContentController extends AGDialogContentController<AGChoiceDialog> {

    public AGChoiceDialogContentController(AGChoiceDialog dialog, AGDialogController controller) {
        super(dialog, controller);
    }

    @Override
    public void configure(AGDialogController.Interface dialogInterface) {
        super.configure(dialogInterface);
        List<AGChoiceDialog.Choice> choices = getDialog().getChoices();
        // The row count is capped at the number of choices. For example, 5 rows with 3 choices
        // gives 3 rows and no buttons. With 0 rows every choice becomes a button and no content
        // view is set.
        int rows = Math.min(getDialog().getChoiceRows(), choices.size());
        if (rows > 0) {
            LinearLayout column = new LinearLayout(dialogInterface.getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            for (final AGChoiceDialog.Choice choice : choices.subList(0, rows)) {
                Button row = new Button(dialogInterface.getContext());
                row.setText(choice.getTitle());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choice's action runs before the dismiss, while the dialog is still
                        // showing.
                        choice.activate();
                        getDialog().dismiss();
                    }
                });
                column.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            dialogInterface.setContentView(column);
        }
        // With rows equal to the size, this sublist is empty and no buttons are added.
        for (AGChoiceDialog.Choice choice : choices.subList(rows, choices.size())) {
            dialogInterface.addButton(choice);
        }
    }
}
