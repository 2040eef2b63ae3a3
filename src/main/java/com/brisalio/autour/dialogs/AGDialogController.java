/*
 * Creates and shows a view for an AGDialog model, picking a controller class registered for the
 * dialog's class or nearest superclass and falling back to this base controller. show hops to the
 * main thread, waits for a foreground activity when none exists, and then, while holding the
 * dialog's monitor, either reports an already-dismissed dialog or builds an AlertInterface or
 * SheetInterface from the presentation style. The interface and the model are wired to each other:
 * closing the interface dismisses the model, key events go to the model, model changes re-run
 * configuration, and model dismissal closes the interface and notifies controller listeners. A
 * content controller chosen by dialog type at construction fills whichever interface is in use
 * through configure, called from update.
 */
package com.brisalio.autour.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.R;
import com.brisalio.util.Debug;
import com.brisalio.util.ObjectUtils;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;

import java.lang.reflect.Constructor;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

public class AGDialogController {

    /**
     * Controller-level callbacks: presented comes from the interface's shown event, and dismissed
     * comes either straight away for an already-dismissed dialog or from the model's dismissal.
     */
    public interface Listener {

        public void onDialogWasPresented(AGDialogController controller);
        public void onDialogWasDismissed(AGDialogController controller);

    }

    /**
     * Common surface that content controllers configure, implemented here as an AlertDialog or a
     * bottom sheet; its Listener has empty defaults so callers override only the events they need.
     */
    public static abstract class Interface {

        protected abstract static class Listener {
            public void onDialogInterfacePresented() {};
            public void onDialogInterfaceDismissed() {};
            public void onDialogInterfaceCancelled() {};
            public void onDialogKeyEvent(KeyEvent event){};
        }

        abstract Context getContext();
        abstract void setTitle(CharSequence title);
        abstract void setMessage(CharSequence message);
        abstract void setFooter(CharSequence footer);
        abstract void setContentView(View view);
        abstract void setCanceledOnTouchOutside(boolean touchable);
        abstract void setTransparentBackground(boolean transparent);
        abstract void addButton(AGChoiceDialog.Choice choice);
        abstract void update();
        abstract void dismiss();
        abstract void show();

        /**
         * A CopyOnWriteArraySet lets a listener be added or removed while a notification loop
         * iterates, and it ignores duplicates, so add returns false for a listener already
         * present.
         */
        protected final Set<Listener> listeners = new CopyOnWriteArraySet<>();

        public boolean addListener(Listener listener) {
            return listeners.add(listener);
        }
        public boolean removeListener(Listener listener) {
            return listeners.remove(listener);
        }

    }

    /**
     * Keyed by dialog class, so registering a second controller for the same dialog class replaces
     * the first.
     */
    private final static Map<Class<?>, Class<? extends AGDialogController>> dialogControllersByType = Maps.newHashMap();

    public static void registerDialogController(Class<? extends AGDialogController> controllerClass, Class<? extends AGDialog> dialogClass) {
        dialogControllersByType.put(dialogClass, controllerClass);
    }

    /**
     * Presentation may be deferred to the main thread or to a later foreground activity, so the
     * dialog may not be on screen yet when this returns; listeners added to the returned
     * controller report when it is.
     */
    public static AGDialogController presentDialog(AGDialog dialog) {

        AGDialogController controller = getDialogController(dialog);
        controller.show();

        return controller;

    }

    /**
     * Walks from the dialog's own class up its superclasses and uses the first registered
     * controller class. That class needs a public constructor taking exactly the matched class;
     * otherwise getConstructor throws, the error is logged and the walk goes on to the superclass.
     * For example, an unregistered subclass of AGChoiceDialog finds the AGChoiceDialog entry on
     * the second pass. With no usable match a plain AGDialogController is built.
     */
    private static AGDialogController getDialogController(AGDialog dialog) {

        Class<?> type = dialog.getClass();
        while (type != null) {
            try {
                Class<? extends AGDialogController> controllerClass = dialogControllersByType.get(type);
                if (controllerClass != null) {
                    Constructor<? extends AGDialogController> constructor = controllerClass.getConstructor(type);
                    return constructor.newInstance(dialog);
                }
            } catch (ReflectiveOperationException e) {
                TristanLogger.error(e);
            }

            type = type.getSuperclass();
        }

        return new AGDialogController(dialog);

    }

    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Bound to the main looper so show can be re-posted from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected final AGDialog dialog;
    /**
     * Null when the dialog type has no content controller; every use below checks for that.
     */
    @Nullable
    protected final AGDialogContentController contentController;

    /**
     * dialog is assigned before newContentControllerForDialog runs, so an override may read
     * dialog, but it runs before any subclass fields are initialised.
     */
    protected AGDialogController(AGDialog dialog) {

        this.dialog = dialog;
        this.contentController = newContentControllerForDialog();

    }

    public boolean addListener(Listener listener) {
        return this.listeners.add(listener);
    }

    public boolean removeListener(Listener listener) {
        return this.listeners.remove(listener);
    }


    public AGDialog getDialog() {
        return dialog;
    }

    public void dismiss() {
        this.dialog.dismiss();
    }

    protected void show() {

        // Off the main thread, show re-posts itself and returns; the real work always runs on the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        } else {
            show(AutourApplication.getInstance().getForegroundActivity());
        }
    }

    private void show(final Context context) {

        // With no foreground activity, a one-time listener retries show with the first activity
        // that becomes available.
        if (context == null) {
            AutourApplication.getInstance().registerOneTimeForegroundActivityListener(new AutourApplication.ForegroundActivityListener() {
                @Override
                public void foregroundActivityIsAvailable(Context context) {
                    AGDialogController.this.show(context);
                }
            });
        } else {

            // Holds the dialog's monitor across the dismissed check and the listener wiring so
            // both see the same dialog state.
            synchronized (this.dialog) {

                // An already-dismissed dialog is never shown; controller listeners get only the
                // dismissed callback.
                if (dialog.isDismissed()) {
                    for (Listener listener : listeners) {
                        listener.onDialogWasDismissed(this);
                    }
                } else {
                    final Interface dialogInterface = this.createInterface(context);

                    // However the interface closes, the model is dismissed in response, so the
                    // model follows the view.
                    dialogInterface.addListener(new Interface.Listener() {
                        @Override
                        public void onDialogInterfacePresented() {
                            for (Listener listener : listeners) {
                                listener.onDialogWasPresented(AGDialogController.this);
                            }
                        }

                        @Override
                        public void onDialogInterfaceDismissed() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onDialogKeyEvent(KeyEvent event) {
                            dialog.onKeyEvent(event);
                        }
                    });

                    // Model changes re-run configure through update; model dismissal closes the
                    // interface and then tells controller listeners.
                    dialog.addListener(new AGDialog.Listener() {
                        @Override
                        public void onDialogChanged(AGDialog dialog) {
                            dialogInterface.update();
                        }

                        @Override
                        public void onDialogDismissed(AGDialog dialog) {
                            Debug.print("AGDIALOG - Dismissing interface for dialog: " + dialog);
                            dialogInterface.dismiss();
                            for (Listener listener : listeners) {
                                listener.onDialogWasDismissed(AGDialogController.this);
                            }
                        }
                    });

                    // Shown only after both listener pairs are in place, so no show or dismiss
                    // callback is missed.
                    dialogInterface.show();
                }
            }
        }

    }

    /**
     * SHEET needs an AppCompatActivity for its support fragment manager and throws otherwise;
     * ALERT accepts any Context; any other style throws.
     */
    protected Interface createInterface(Context context) {

        AGDialog.PresentationStyle style = this.dialog.getPresentationStyle();
        switch (style) {
            case SHEET:
                if (!(context instanceof AppCompatActivity)) {
                    throw new UnsupportedOperationException("Sheet presentation style requires an AppCompatActivity");
                }
                return this.new SheetInterface((AppCompatActivity) context);
            case ALERT:
                return this.new AlertInterface(context);
            default:
                throw new UnsupportedOperationException("Unsupported presentation style: " + style);
        }

    }

    /**
     * True when the content controller asks for a backdrop or the dialog's own title, message or
     * footer is non-empty; only the raw dialog text is checked here, not the values from the
     * get...ForDialog methods.
     */
    protected boolean showsDialogBackdrop() {
        return (this.contentController != null && this.contentController.isDialogBackdropNeeded()) ||
               !Strings.isNullOrEmpty(this.dialog.getTitle()) ||
               !Strings.isNullOrEmpty(this.dialog.getMessage()) ||
               !Strings.isNullOrEmpty(this.dialog.getFooter());
    }

    @Nullable
    protected String getTitleForDialog() {
        // Asks the content controller first, when there is one, and passes its result with the
        // dialog's own title to ObjectUtils to pick the shown value; the message and footer
        // getters below follow the same pattern.
        @Nullable String title = (this.contentController == null) ? null : this.contentController.getTitleForDialog();
        return ObjectUtils.ifNotNullElseNullable(title, this.dialog.getTitle());
    }

    @Nullable
    protected String getMessageForDialog() {
        @Nullable String message = (this.contentController == null) ? null : this.contentController.getMessageForDialog();
        return ObjectUtils.ifNotNullElseNullable(message, this.dialog.getMessage());
    }

    @Nullable
    protected String getFooterForDialog() {
        @Nullable String footer = (this.contentController == null) ? null : this.contentController.getFooterForDialog();
        return ObjectUtils.ifNotNullElseNullable(footer, this.dialog.getFooter());
    }

    @Nullable
    protected AGDialogContentController newContentControllerForDialog() {

        // The first matching instanceof branch wins, so the order matters if one of these dialog
        // classes extends another; any other type logs an error and yields null.
        if (this.dialog instanceof AGMessageDialog) {
            return new AGMessageDialogContentController((AGMessageDialog)this.dialog, this);
        } else if (this.dialog instanceof AGChoiceDialog) {
            return new AGChoiceDialogContentController((AGChoiceDialog)this.dialog, this);
        } else if (this.dialog instanceof AGPromptDialog) {
            return new AGPromptDialogContentController((AGPromptDialog)this.dialog, this);
        } else if (this.dialog instanceof AGProgressDialog) {
            return new AGProgressDialogContentController((AGProgressDialog)this.dialog, this);
        } else {
            TristanLogger.error(new Exception(String.format(Locale.getDefault(), "Dialog of type %s has no associated ContentController!", this.dialog.getClass().getSimpleName())));
            return null;
        }
    }

    /**
     * Draws the dialog as a framework AlertDialog around a custom inflated layout, forwarding
     * show, dismiss, cancel and key events to Interface listeners.
     */
    @SuppressWarnings("WeakerAccess")
    public class AlertInterface extends Interface implements AlertDialog.OnDismissListener, AlertDialog.OnCancelListener,
            AlertDialog.OnShowListener, AlertDialog.OnKeyListener {

        private final AlertDialog alert;
        protected LinearLayout container;
        protected TextView titleTextView;
        protected TextView messageTextView;
        protected TextView footerTextView;
        protected Button positiveButton;
        protected Button negativeButton;
        protected Button neutralButton;
        protected FrameLayout contentViewContainer;

        protected AlertInterface(Context context) {

            AlertDialog alert = new AlertDialog.Builder(context, getDialogTheme()).create();
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            // With a transparent window background, the inflated layout's container draws the
            // visible panel, which is why setTransparentBackground acts on that container.
            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            this.alert = alert;
            this.alert.setOnShowListener(this);
            // Touch-outside cancel starts on; the content controller can turn it off through
            // setCanceledOnTouchOutside.
            this.alert.setCanceledOnTouchOutside(true);
            this.alert.setOnDismissListener(this);
            this.alert.setOnCancelListener(this);
            this.alert.setOnKeyListener(this);

            // Inflate our layout. We inflate the view, pass it to the `setView` method,
            // then get our views afterwards.
            View contentView = View.inflate(this.getContext(), R.layout.layout_alert_dialog, null);
            this.alert.setView(contentView);

            this.container = (LinearLayout)contentView.findViewById(R.id.alert_dialog_container);
            this.titleTextView = (TextView)contentView.findViewById(R.id.alert_dialog_title);
            this.messageTextView = (TextView)contentView.findViewById(R.id.alert_dialog_message);
            this.footerTextView = (TextView)contentView.findViewById(R.id.alert_dialog_footer);
            this.positiveButton = (Button)contentView.findViewById(R.id.alert_dialog_button_positive);
            this.negativeButton = (Button)contentView.findViewById(R.id.alert_dialog_button_negative);
            this.neutralButton = (Button)contentView.findViewById(R.id.alert_dialog_button_neutral);
            this.contentViewContainer = (FrameLayout)contentView.findViewById(R.id.alert_dialog_content_view_container);

            // Buttons and the content area start hidden; addButton and setContentView reveal only
            // what the content controller supplies.
            this.positiveButton.setVisibility(View.GONE);
            this.negativeButton.setVisibility(View.GONE);
            this.neutralButton.setVisibility(View.GONE);

            this.contentViewContainer.setVisibility(View.GONE);

            // Runs configure once every view field is set, so the content controller fills the
            // alert before show.
            this.update();

        }

        public int getDialogTheme() {
            return androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert;
        }

        @Override
        public Context getContext() {
            return this.alert.getContext();
        }

        @Override
        public void setTitle(CharSequence title) {
            ViewUtils.viewop(this.titleTextView).setTextOrHide(title);
            // Padding is recomputed on each change because it depends on whether title and message
            // are visible.
            this.updateContentViewPadding();
        }

        @Override
        public void setMessage(CharSequence message) {
            ViewUtils.viewop(this.messageTextView).setTextOrHide(message);
            this.updateContentViewPadding();
        }

        @Override
        void setFooter(CharSequence footer) {
            ViewUtils.viewop(this.footerTextView).setTextOrHide(footer);
        }

        @Override
        public void setContentView(View contentView) {
            this.contentViewContainer.removeAllViews();
            this.contentViewContainer.addView(contentView);
            this.contentViewContainer.setVisibility(View.VISIBLE);
            this.updateContentViewPadding();
        }

        /**
         * The content view sits flush at the top when both title and message are GONE; otherwise
         * it gets 16dp of top padding converted to pixels. The footer plays no part.
         */
        private void updateContentViewPadding() {
            if ((this.titleTextView.getVisibility() == View.GONE) &&
                (this.messageTextView.getVisibility() == View.GONE)) {
                this.contentViewContainer.setPadding(0, 0, 0, 0);
            } else {
                this.contentViewContainer.setPadding(0, Platform.pxFromDp(16.0F, this.getContext()), 0, 0);
            }
        }

        @Override
        void setCanceledOnTouchOutside(boolean touchable) {
            this.alert.setCanceledOnTouchOutside(touchable);
        }

        @Override
        void setTransparentBackground(boolean transparent) {
            // Only true has an effect; false leaves the container's current background as it is.
            if (transparent) {
                this.container.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        @Override
        public void addButton(@Nullable final AGChoiceDialog.Choice choice) {

            // Null choices are ignored. Each decision owns one button and any other decision falls
            // back to the neutral one, so a later choice with the same decision overwrites the
            // earlier title and click handler. A click activates the choice, then dismisses the
            // model.
            if (choice == null) {
                return;
            }

            Button button;
            switch(choice.getDecision()) {
                case Positive:
                    button = this.positiveButton;
                    break;
                case Negative:
                    button = this.negativeButton;
                    break;
                case Neutral:
                    button = this.neutralButton;
                    break;
                default:
                    button = this.neutralButton;
                    break;
            }

            button.setVisibility(View.VISIBLE);
            button.setText(choice.getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choice.activate();
                    dialog.dismiss();
                }
            });

        }

        @Override
        void update() {
            if (contentController != null) {
                // configure is re-run on each model change, refreshing the existing views in
                // place.
                contentController.configure(this);
            }
        }

        @Override
        public void dismiss() {
            this.alert.dismiss();
        }

        @Override
        public void show() {
            // Throws when the activity window is already gone. The dialog then never shows, and
            // onShow never fires, so the model is dismissed.
            try {
                this.alert.show();
            } catch (WindowManager.BadTokenException e) {
                // The window token is no longer valid.
                dialog.dismiss();
            }
        }

        /**
         * Fires once the AlertDialog is on screen; this is what drives the controller's
         * onDialogWasPresented.
         */
        @Override
        public void onShow(DialogInterface dialog) {
            for (Listener listener : listeners) {
                listener.onDialogInterfacePresented();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            for (Listener listener : listeners) {
                listener.onDialogInterfaceDismissed();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {

            // Back or touch-outside cancels are reported first, then the model is dismissed;
            // without a content controller only the listeners hear of it. Android follows a cancel
            // with a dismiss, so onDismiss runs afterwards as well.
            for (Listener listener : listeners) {
                listener.onDialogInterfaceCancelled();
            }

            // Cancel == dismiss.
            if (contentController != null) {
                contentController.getDialog().dismiss();
            }

        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            for (Listener listener : listeners) {
                listener.onDialogKeyEvent(event);
            }
            // Returning false leaves the key to normal handling, so back still cancels; listeners
            // only observe the event.
            return false;
        }

    }

    /**
     * Draws the dialog as an AGBottomSheetDialogFragment shown through the activity's support
     * fragment manager.
     */
    @SuppressWarnings("WeakerAccess")
    public class SheetInterface extends Interface implements DialogInterface.OnDismissListener,
            DialogInterface.OnCancelListener {

        private final AppCompatActivity context;
        protected final AGBottomSheetDialogFragment bottomSheet;

        public SheetInterface(AppCompatActivity context) {

            this.context = context;
            this.bottomSheet = this.createBottomSheet();
            // update runs when the sheet reports its view created rather than here, so configure
            // fills the sheet only once it has views.
            this.bottomSheet.addListener(new AGBottomSheetDialogFragment.Listener() {
                @Override
                public void onViewCreated() {
                    update();
                }

                @Override
                public void onSheetPresented() {
                    for (Interface.Listener listener : SheetInterface.this.listeners) {
                        listener.onDialogInterfacePresented();
                    }
                }

                @Override
                public void onSheetCanceled() {
                    // A cancel first activates the choice dialog's cancel choice, when it has one,
                    // so cancelling acts like pressing that button, and then dismisses the model.
                    if (contentController != null) {

                        // Look to see if there's a Cancel button on the dialog.
                        if (contentController.getDialog() instanceof AGChoiceDialog) {
                            AGChoiceDialog.Choice choice = ((AGChoiceDialog)contentController.getDialog()).getCancelChoice();
                            if (choice != null) {
                                choice.activate();
                            }
                        }

                        // Cancel equals dismiss.
                        contentController.getDialog().dismiss();

                    }
                }
            });

        }

        /**
         * Hook for subclasses that need a customised sheet.
         */
        protected AGBottomSheetDialogFragment createBottomSheet() {
            return new AGBottomSheetDialogFragment();
        }

        @Override
        public Context getContext() {
            return this.context;
        }

        @Override
        public void setTitle(CharSequence title) {
            this.bottomSheet.setTitle(title);
        }

        @Override
        public void setMessage(CharSequence message) {
            this.bottomSheet.setMessage(message);
        }

        @Override
        void setFooter(CharSequence footer) {
            this.bottomSheet.setFooter(footer);
        }

        @Override
        public void setContentView(View contentView) {
            this.bottomSheet.setContentView(contentView);
        }

        @Override
        void setCanceledOnTouchOutside(boolean touchable) {
            this.bottomSheet.setCanceledOnTouchOutside(touchable);
        }

        @Override
        void setTransparentBackground(boolean transparent) {
            this.bottomSheet.setTransparentBackground(transparent);
        }

        @Override
        public void addButton(final AGChoiceDialog.Choice choice) {

            // Unlike the alert, a choice whose decision is none of Positive, Negative or Neutral
            // is dropped rather than put on the neutral button.
            if (choice == null) {
                return;
            }

            int buttonType;
            switch(choice.getDecision()) {
                case Positive:
                    buttonType = AlertDialog.BUTTON_POSITIVE;
                    break;
                case Negative:
                    buttonType = AlertDialog.BUTTON_NEGATIVE;
                    break;
                case Neutral:
                    buttonType = AlertDialog.BUTTON_NEUTRAL;
                    break;
                default:
                    return;
            }

            this.bottomSheet.setButton(buttonType, choice.getTitle(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choice.activate();
                    dialog.dismiss();
                }
            });

        }

        @Override
        protected void update() {
            if (contentController != null) {
                contentController.configure(this);
            }
        }

        @Override
        public void dismiss() {
            // Only dismiss while the fragment's state has not been saved and it is attached.
            if ((!this.bottomSheet.isStateSaved()) && (this.bottomSheet.getFragmentManager() != null)) {
                this.bottomSheet.dismiss();
            }
        }

        @Override
        public void show() {
            // Only show while the fragment manager's state has not been saved.
            if (!this.context.getSupportFragmentManager().isStateSaved()) {
                this.bottomSheet.show(this.context.getSupportFragmentManager(), "bottom_sheet_dialog");
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            for (Listener listener : listeners) {
                listener.onDialogInterfaceDismissed();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            for (Listener listener : listeners) {
                listener.onDialogInterfaceCancelled();
            }
        }

    }

}
