/*
 * A lazily created singleton that also tracks the power connection. get asks the app delegate for
 * the instance once, and the constructor registers the battery receiver on the application context
 * and seeds it from the sticky broadcast. load reads the content and always ends with
 * contentWasLoaded. chooseLanguage shows a dialog; the choice made there saves the language and
 * brings the launcher back so it loads again.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.format.Formatter;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.util.Platform;
import com.brisalio.util.TristanLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the content for the launcher and reloads it in another language. Created by the app
 * delegate (IAutourApp.createLoaderMediator) on first use.
 */
public class LoaderMediator {

    private static LoaderMediator instance;

    /**
     * Registered with the application for the battery broadcast.
     */
    public final PowerConnectionReceiver powerConnectionReceiver = new PowerConnectionReceiver();

    /**
     * Synchronized so that two threads asking at once get the same instance.
     */
    public static synchronized LoaderMediator get() {
        if (instance == null) {
            instance = AutourApplication.getInstance().getApp().createLoaderMediator();
        }
        return instance;
    }

    public LoaderMediator() {
        Context context = AutourApplication.getInstance().getApplicationContext();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent battery;
        // RECEIVER_EXPORTED exists only from Android 13 (TIRAMISU), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            battery = context.registerReceiver(powerConnectionReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            battery = context.registerReceiver(powerConnectionReceiver, filter);
        }
        // The current state, from the sticky broadcast.
        if (battery != null) {
            powerConnectionReceiver.onReceive(context, battery);
        }
    }

    /**
     * Loads the content, installing the pack the app ships at the first start.
     */
    public void load(Context context) {
        try {
            // A failed load is only logged. contentWasLoaded still runs, and the records stay as
            // they were, which is empty after a failed first start.
            Datastore.load(context);
        } catch (IOException e) {
            TristanLogger.error(e, "content not loaded");
        }
        contentWasLoaded();
    }

    /**
     * Called after each load.
     */
    protected void contentWasLoaded() {
    }

    /**
     * Offers the languages of the content that the app supports (HomeActivity.supportedLanguages);
     * the pick is saved as "ActiveLanguage" (read by Platform.getSavedLanguage) and the launcher
     * loads the content again.
     */
    public void chooseLanguage() {
        List<AGChoiceDialog.Choice> choices = new ArrayList<>();
        for (final String language : HomeActivity.supportedLanguages()) {
            // Each language is named in its own locale with the first letter upper-cased, e.g. fr
            // gives Français and de gives Deutsch.
            Locale locale = new Locale(language);
            String name = locale.getDisplayLanguage(locale);
            name = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
            choices.add(new AGChoiceDialog.Choice(name, decision -> useLanguage(language), AGChoiceDialog.Decision.Neutral));
        }
        // rows counts only the language choices. The cancel choice added after them sits at index
        // rows and becomes the dialog's cancel choice.
        int rows = choices.size();
        choices.add(AGChoiceDialog.Choice.cancelButton());
        AGChoiceDialog dialog = new AGChoiceDialog(Autour.getAndroidApplication().getString(R.string.autour_choose_language), null, null, choices);
        dialog.setChoiceRows(rows);
        dialog.setCancelChoice(choices.get(rows));
        AGDialogController.presentDialog(dialog);
    }

    private void useLanguage(String language) {
        // Picking the content's current language saves nothing and does not reload.
        if (language.equals(Datastore.get_language())) {
            return;
        }
        Platform.getSharedPreferences().edit().putString("ActiveLanguage", language).apply();
        // Back to the launcher, closing the screens above it, so that it loads the content again.
        Activity activity = AutourApplication.getInstance().getForegroundActivity();
        Context context = activity != null ? activity : Autour.getAndroidApplication();
        Intent intent = new Intent(context, Autour.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Without a foreground activity, the intent starts from the application context, which
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * format with the size in readable units as its %s, e.g. "It needs %s." gives "It needs 1.2 MB."
     */
    public static String formatDownloadSize(String format, long bytes) {
        // The size string is the only argument, so format should use a single %s.
        return String.format(format, Formatter.formatShortFileSize(Autour.getAndroidApplication(), bytes));
    }
}
