/*
 * Shows an AGProgressDialog's progress as either a determinate bar with a text label or an
 * indeterminate spinner, inflated as the dialog interface's content view. configure inflates the
 * layout, subscribes to the dialog's Progress and turns interface cancellation into
 * Progress.cancel. Every progress callback for the dialog's own Progress object posts a view
 * refresh onto the UI thread. Totals above Integer.MAX_VALUE are scaled down so they fit the int
 * range of ProgressBar.
 */
package com.brisalio.autour.dialogs;

import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisalio.autour.R;
import com.brisalio.autour.S;
import com.brisalio.util.ViewUtils;

public class AGProgressDialogContentController extends AGDialogContentController<AGProgressDialog>
                                               implements AGProgressDialog.Progress.Listener
{

    @SuppressWarnings("unused")
    protected AGProgressDialogContentController(AGProgressDialog dialog, AGDialogController controller)
    {
        super(dialog, controller);
    }

    /**
     * Subclasses can swap the layout; the refresh below reads all four view ids, so a replacement
     * layout needs them too.
     */
    protected int getProgressLayout()
    {
        return R.layout.layout_progress_dialog;
    }

    protected ProgressBar determinateProgressBar;
    protected TextView determinateProgressBarText;
    protected ProgressBar indeterminateProgressBar;
    protected FrameLayout progressBars;

    protected ProgressBar getDeterminateProgressBar()
    {
        return determinateProgressBar;
    }

    public TextView getDeterminateProgressBarText()
    {
        return determinateProgressBarText;
    }

    protected ProgressBar getIndeterminateProgressBar()
    {
        return indeterminateProgressBar;
    }

    @Override
    public void configure(AGDialogController.Interface dialogInterface)
    {
        // Each call inflates a fresh layout and sets it as the content view, so the view fields
        // always point at the latest inflation.
        super.configure(dialogInterface);
        // listen to the prog obj
        this.getDialog().getProgress().addListener(this);


        // view setup
        View contentView = View.inflate(dialogInterface.getContext(), this.getProgressLayout(), null);

        progressBars = ViewUtils.viewop(contentView, R.id.progressBars).get();

        determinateProgressBar = ViewUtils.viewop(contentView, R.id.determinateProgressBar).get();
        determinateProgressBarText = ViewUtils.viewop(contentView, R.id.determinateProgressBarText).get();

        indeterminateProgressBar = ViewUtils.viewop(contentView, R.id.indeterminateProgressBar).get();

        // Configure dialog interface with our contentView
        dialogInterface.setContentView(contentView);

        // Cancelling the dialog also cancels the Progress it shows.
        dialogInterface.addListener(new AGDialogController.Interface.Listener()
        {
            @Override
            public void onDialogInterfaceCancelled()
            {
                getDialog().getProgress().cancel();
            }
        });

        this.updateProgress();

    }

    // region Progress Binding
    protected void updateProgress()
    {
        // Does nothing until configure has set progressBars; posting to that view runs the refresh
        // on the UI thread whichever thread reports progress.
        if (progressBars != null) {
            progressBars.post(new Runnable() {
                @Override
                public void run()
                {
                    boolean showDeterminate = !getDialog().getProgress().isIndeterminate();
                    determinateProgressBar.setVisibility(showDeterminate ? View.VISIBLE : View.GONE);
                    determinateProgressBarText.setVisibility(showDeterminate ? View.VISIBLE : View.GONE);
                    indeterminateProgressBar.setVisibility(showDeterminate ? View.GONE : View.VISIBLE);

                    if (showDeterminate) {
                        double scale = calculateScale(getDialog().getProgress().getTotal());
                        determinateProgressBar.setMax(calculateMax(getDialog().getProgress().getTotal()));
                        // The setProgress overload with an animate flag exists from API 24; false
                        // sets the value without animating.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            determinateProgressBar.setProgress(calculateProgress(scale, getDialog().getProgress().getCompleted()), false);
                        } else {
                            determinateProgressBar.setProgress(calculateProgress(scale, getDialog().getProgress().getCompleted()));
                        }

                        determinateProgressBarText.setText(S.DOWNLOADING_DOTS());
                    }
                }
            });
        }
    }

    @Override
    public void progressChanged(AGProgressDialog.Progress progress)
    {
        // Compared by identity, so callbacks from a Progress that is no longer the dialog's are
        // ignored.
        if (this.getDialog().getProgress() == progress) {
            this.updateProgress();
        }
    }

    @Override
    public void progressPaused(AGProgressDialog.Progress progress)
    {
        if (this.getDialog().getProgress() == progress) {
            this.updateProgress();
        }
    }

    @Override
    public void progressCancelled(AGProgressDialog.Progress progress)
    {
        if (this.getDialog().getProgress() == progress) {
            this.updateProgress();
        }
    }
    // endregion

    // region Progress Bar Helpers
    protected int calculateMax(long originalMax) {
        // Totals that fit in an int pass through unchanged; larger ones get the capped max,
        // matched by calculateScale so scaled progress lands in range.
        if (originalMax > Integer.MAX_VALUE) {
            // If we're larger than Int MAX, cap max at a tenth of Int MAX (214748364)
            return Integer.MAX_VALUE / 10;
        } else {
            return (int)originalMax;
        }
    }

    /**
     * Clamps at Integer.MAX_VALUE so completed beyond the total cannot overflow the int cast.
     * Example: total 4294967296 gives scale 214748364.7 / 4294967296, about 0.05, so completed
     * 2147483648 becomes 107374182, half the capped max.
     */
    protected int calculateProgress(double maxScale, long originalProgress) {
        double progress = maxScale * originalProgress;
        if (progress > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int)progress;
        }
    }

    // Scale progress bar progress to total bytes.
    protected double calculateScale(long originalMax) {
        // A scale of 1 keeps progress in bytes when the total already fits in an int.
        if (originalMax > Integer.MAX_VALUE) {
            // Scale so that the total maps onto the capped max (a tenth of MAX_INT).
            return (Integer.MAX_VALUE * 0.1) / originalMax;
        } else {
            return 1;
        }
    }
    // endregion
}
