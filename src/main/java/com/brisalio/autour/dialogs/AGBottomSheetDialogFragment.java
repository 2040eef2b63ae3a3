/*
 * Keeps everything the sheet shows in fields and pushes it to the inflated layout_alert_dialog
 * view. Each setter stores its value and applies it at once if the view exists, and onViewCreated
 * replays all stored values. onCreateDialog and the setter carry the outside-touch flag to the
 * dialog whenever it exists. onStart stretches the window to full width at the bottom edge.
 * Listeners hear three events: when the view is filled, when the dialog is shown and when it is
 * canceled.
 */
package com.brisalio.autour.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.brisalio.autour.R;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * A dialog that rises from the bottom of the screen, laid out as the alert (layout_alert_dialog):
 * title, message, content view, footer and up to three buttons. What is set before its view
 * exists is kept and shown once the view is made; then the listeners hear onViewCreated.
 */
public class AGBottomSheetDialogFragment extends DialogFragment {

    /**
     * onSheetPresented comes from the dialog's show listener. onSheetCanceled comes only from
     * onCancel, so a plain dismiss does not call it.
     */
    public interface Listener {
        void onViewCreated();
        void onSheetPresented();
        void onSheetCanceled();
    }

    /**
     * The order matches the indexes of buttonTitles and buttonListeners that setButton computes:
     * positive, negative, neutral.
     */
    private static final int[] BUTTON_IDS = {
            R.id.alert_dialog_button_positive, R.id.alert_dialog_button_negative, R.id.alert_dialog_button_neutral};

    /**
     * Iteration works on a snapshot, so a listener may add listeners while being notified without
     * an exception. Adding the same listener twice keeps one copy.
     */
    private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    @Nullable
    private CharSequence title;
    @Nullable
    private CharSequence message;
    @Nullable
    private CharSequence footer;
    @Nullable
    private View contentView;
    /**
     * Kept in a field because the dialog may not exist yet. onCreateDialog applies it when the
     * dialog is made.
     */
    private boolean canceledOnTouchOutside = true;
    private boolean transparentBackground;
    /**
     * By AlertDialog.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL (-1, -2, -3) as index 0, 1, 2.
     */
    private final String[] buttonTitles = new String[3];
    private final View.OnClickListener[] buttonListeners = new View.OnClickListener[3];

    public AGBottomSheetDialogFragment() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the window's own title, since the layout has its own title view.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                for (Listener listener : listeners) {
                    listener.onSheetPresented();
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.layout_alert_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setters called before the view existed only stored their values, so everything is
        // applied here.
        showText(R.id.alert_dialog_title, title);
        showText(R.id.alert_dialog_message, message);
        showText(R.id.alert_dialog_footer, footer);
        showContentView();
        showBackground();
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            showButton(i);
        }
        // Listeners are told last, so they see a fully filled layout.
        for (Listener listener : listeners) {
            listener.onViewCreated();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog window exists by then. Full width, wrapped height and
        // bottom gravity pin the sheet to the bottom edge.
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The framework calls this for a back press or an outside touch, not for dismiss().
        super.onCancel(dialog);
        for (Listener listener : listeners) {
            listener.onSheetCanceled();
        }
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        showText(R.id.alert_dialog_title, title);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        showText(R.id.alert_dialog_message, message);
    }

    public void setFooter(CharSequence footer) {
        this.footer = footer;
        showText(R.id.alert_dialog_footer, footer);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        showContentView();
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        // getDialog is null before onCreateDialog. The stored value is applied there instead.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
    }

    public void setTransparentBackground(boolean transparentBackground) {
        this.transparentBackground = transparentBackground;
        // showBackground acts only when the flag is true. Setting false leaves whatever background
        // the view already has.
        showBackground();
    }

    /**
     * @param which AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
     */
    public void setButton(int which, String title, View.OnClickListener listener) {
        // Maps -1, -2, -3 to 0, 1, 2. For example, BUTTON_NEGATIVE (-2) gives index 1. Any other
        // value, such as 0 giving -1, throws ArrayIndexOutOfBoundsException.
        int index = -which - 1;
        buttonTitles[index] = title;
        buttonListeners[index] = listener;
        showButton(index);
    }

    private void showText(int id, @Nullable CharSequence text) {
        if (getView() != null) {
            TextView view = getView().findViewById(id);
            view.setText(text);
            // Null or empty text hides the view with GONE, so unset parts take no space.
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    private void showContentView() {
        if (getView() != null) {
            FrameLayout container = getView().findViewById(R.id.alert_dialog_content_view_container);
            // Clearing first makes a repeated call replace the content instead of stacking it.
            container.removeAllViews();
            if (contentView != null) {
                // A View can have only one parent, so it is detached from any earlier container,
                // such as the one in a previous view, before being added here.
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                container.addView(contentView);
            }
            container.setVisibility(contentView == null ? View.GONE : View.VISIBLE);
        }
    }

    private void showBackground() {
        if (getView() != null && transparentBackground) {
            getView().findViewById(R.id.alert_dialog_container).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void showButton(int index) {
        if (getView() != null) {
            Button button = getView().findViewById(BUTTON_IDS[index]);
            button.setText(buttonTitles[index]);
            button.setOnClickListener(buttonListeners[index]);
            // Visibility follows the listener, not the title. A titled button with no listener
            // stays hidden, and one with a listener but no title shows blank.
            button.setVisibility(buttonListeners[index] == null ? View.GONE : View.VISIBLE);
        }
    }
}
