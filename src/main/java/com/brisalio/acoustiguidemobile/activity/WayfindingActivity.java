/*
 * Runs a guided walk through areas defined by a JSON wayfinding config in the datastore, and
 * finishes at once if that file is missing or cannot be parsed. Sensors run in a WayfindingManager
 * that is created when the screen resumes with permission, or when permission is granted, and
 * stopped on pause. The manager's listener callbacks drive a two-page ViewAnimator. Child 0 holds
 * the "looking for first area" text. Child 1 shows the current area: a compass arrow with
 * instructions for a WayfindingArea, or a button or launching indicator for an ActionArea. Actions
 * open a tour, a stop or web pages, and may close this screen.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.pm.PackageManager;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.autour.AutourApplication;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.dialogs.AGDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.autour.dialogs.AGMessageDialog;
import com.brisalio.pointme.wayfinding.WayfindingManager;
import com.brisalio.pointme.wayfinding.model.Area;
import com.brisalio.pointme.wayfinding.model.WayfindingConfig;
import com.brisalio.pointme.wayfinding.model.action.Action;
import com.brisalio.pointme.wayfinding.model.action.LaunchAdvertAction;
import com.brisalio.pointme.wayfinding.model.action.LaunchStopAction;
import com.brisalio.pointme.wayfinding.model.action.LaunchTourAction;
import com.brisalio.pointme.wayfinding.model.action.LaunchWebAction;
import com.brisalio.pointme.wayfinding.model.area.ActionArea;
import com.brisalio.pointme.wayfinding.model.area.WayfindingArea;
import com.brisalio.pointme.wayfinding.model.satisfactionresult.SatisfactionResult;
import com.brisalio.util.TristanLogger;
import com.brisalio.widget.AutourFileImageView;
import com.brisalio.widget.TristanImageView;

import java.io.File;

public class WayfindingActivity extends ActivityBase implements WayfindingManager.Listener {

    /**
     * The path is relative to the datastore. Both configFileExists and onCreate resolve it through
     * Datastore.getFile, so callers can check for the file before starting this screen.
     */
    public static final String JSON_FILE = "assets/json/wayfinding-config.json";
    /**
     * Returns false when the datastore yields null or a path with no file behind it. It does not
     * check that the JSON parses, and a parse failure still makes onCreate finish.
     */
    public static boolean configFileExists() {
        File file = Datastore.getFile(JSON_FILE);
        return file != null && file.exists();
    }


    // UI
    ViewAnimator container;
    ThemedImageView headerBackButton;
    ThemedTextView headerTitle;
    ThemedImageView headerAccessibilityButton;

    ThemedTextView startTitle;

    AutourFileImageView inAreaImage;
    TristanImageView inAreaCompass;
    Button inAreaButton;
    ProgressBar inAreaLaunchingIndicator;
    ThemedTextView inAreaInstructionText;

    // DATA
    WayfindingConfig wayfindingConfig;
    /**
     * Null until sensors first start and replaced by a new instance on each startSensors call,
     * which is why the listeners, key handling and update all check it for null.
     */
    private WayfindingManager wayfindingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("WFACT","onCreate ");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_wayfinding);

        // ----LOAD UI

        container = findViewById(R.id.wayfinding_container);
        headerTitle = findViewById(R.id.wayfinding_header_title);
        headerBackButton = findViewById(R.id.wayfinding_header_button_back);
        headerAccessibilityButton = findViewById(R.id.wayfinding_header_button_accessibility);
        startTitle = findViewById(R.id.wayfinding_start_title);

        inAreaImage = findViewById(R.id.wayfinding_in_area_image);
        inAreaCompass = findViewById(R.id.wayfinding_in_area_arrow);
        inAreaButton = findViewById(R.id.wayfinding_in_area_button);
        inAreaLaunchingIndicator = findViewById(R.id.wayfinding_in_area_launching_indicator);
        inAreaInstructionText = findViewById(R.id.wayfinding_in_area_instruction);

        // --- load data

        File file = Datastore.getFile(JSON_FILE);
        // Both failure branches return before any listener or UI setup, because that code
        // dereferences wayfindingConfig.
        if (file != null && file.exists()) {
            try {
                wayfindingConfig = WayfindingConfig.load(getApplicationContext(), file, "am-wayfinding-activity");
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d("WFACT","Could not parse Wayfinding config file at: "+JSON_FILE);
                finish();
                return;
            }
        }
        else {
            Log.d("WFACT","Could not find Wayfinding config file at: "+JSON_FILE);
            finish();
            return;
        }

        // ---ANIMATIONS

        Animation fadeInAnimation = new AlphaAnimation(0.f, 1.f);
        fadeInAnimation.setDuration(250);
        Animation fadeOutAnimation = new AlphaAnimation(1.f, 0.f);
        fadeOutAnimation.setDuration(250);

        container.setInAnimation(fadeInAnimation);
        container.setOutAnimation(fadeOutAnimation);

        // ---ACTION
        headerBackButton.setOnClickListener(v -> {
            finish();
        });
        // Redraws with false, so an action area shows its button rather than the launching
        // indicator. update also swaps the header icon to match the new mode.
        headerAccessibilityButton.setOnClickListener(v -> {
            wayfindingConfig.toggleAccessibility();
            update(false);
        });

        // The button acts only while the current area is an ActionArea. It uses the same launch
        // path that onAreaReached uses for automatic launches.
        inAreaButton.setOnClickListener(v -> {
            if ( wayfindingManager != null ) {
                Area currentArea = wayfindingManager.getCurrentArea();
                if (currentArea instanceof  ActionArea) {
                    ActionArea actionArea = (ActionArea) currentArea;
                    launchAction(actionArea.getAction(),actionArea.isLaunchingThisActionEndsWayfinding());
                }
            }
        });

        // ---SET UI
        startTitle.setText(wayfindingConfig.getLookingForFirstAreaText());
        headerAccessibilityButton.setImageResource(wayfindingConfig.isAccessibility() ?R.drawable.header_icon_accessibility_on :R.drawable.header_icon_accessibility_off);


        PermissionUtil.PermissionType wayfindingPermission = PermissionUtil.PermissionType.Wayfinding;
        // Only requests permission here. Sensors start in onResume if permission is already held,
        // or in onRequestPermissionsResult once it is granted.
        if (!PermissionUtil.checkSelfPermissions(this,wayfindingPermission)) {
            PermissionUtil.requestPermissions(this,wayfindingPermission,false);
        }

        buttonThemingFix();
    }

    /**
     * Replaces the button background with a state list built from the current theme's dialog
     * button colours. Each shape has a corner radius of 16 pixels.
     */
    private void buttonThemingFix() {
        final Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("", "dialog_new_button");

        int color = themable.color.get("button_background");
        int pressedColor = themable.color.get("button_background_pressed");

        PaintDrawable shape = new PaintDrawable(color);
        shape.setCornerRadius(16);

        PaintDrawable shapePressed = new PaintDrawable(pressedColor);
        shapePressed.setCornerRadius(16);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // A StateListDrawable picks the first entry whose states match, so the pressed entry must
        // be added before the empty set. The empty set matches every state and would otherwise
        // hide the pressed colour.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, shapePressed);
        stateListDrawable.addState(new int[]{}, shape);

        inAreaButton.setBackground(stateListDrawable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed only when the config enables area triggering and the sensors
        // have started; otherwise they fall through to normal volume handling.
        if (wayfindingConfig.isTriggerAreasWithVolumeButtons() && wayfindingManager != null) {
            if (keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
                wayfindingManager.triggerNextArea();
                return true;
            }
            else if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
                wayfindingManager.triggerPreviousArea();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("WFACT","onResume ");
        // Without permission nothing starts here, and the manager then starts from the permission
        // result instead.
        if (PermissionUtil.checkSelfPermissions(this,PermissionUtil.PermissionType.Wayfinding))
            startSensors();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("WFACT","onPause ");
        if (PermissionUtil.checkSelfPermissions(this,PermissionUtil.PermissionType.Wayfinding)) {
            stopSensors();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("WFACT","onRequestPermissionsResult ");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are left to the superclass only.
        if (requestCode== PermissionUtil.PermissionType.Wayfinding.getCode()) {

            // Every result must be granted; an empty grantResults array (a cancelled request) is
            // not a grant.
            boolean granted = grantResults.length > 0;
            for (int i : grantResults) {
                // For example, results {GRANTED, DENIED} give true, then true & false, so the
                // final value is false.
                granted &= i== PackageManager.PERMISSION_GRANTED;
            }

            if (granted) {
                startSensors();
            }
            else {
                AGDialog dialog = new AGMessageDialog(
                        getString(R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE_TITLE),
                        getString(R.string.CRITICAL_PERMISSIONS_ARE_MISSING_MESSAGE),
                        getString(R.string.button_ok)
                );
                // Dismissing the dialog closes the screen, since wayfinding never starts without
                // the permission.
                dialog.addListener(new AGDialog.Listener() {
                    @Override
                    public void onDialogChanged(AGDialog agDialog) {

                    }
                    @Override
                    public void onDialogDismissed(AGDialog agDialog) {
                        finish();
                    }
                });
                AGDialogController.presentDialog(dialog);
            }
        }

    }

    /**
     * Stops a running manager before replacing it, so the old instance does not keep delivering
     * callbacks to this listener. The API key comes from the application config.
     */
    private void startSensors() {
        if (wayfindingManager != null && wayfindingManager.isRunning()) {
            wayfindingManager.stop();
        }

        wayfindingManager = new WayfindingManager();
        wayfindingManager.addListener(this);
        wayfindingManager.start(this.getApplicationContext(), AutourApplication.getInstance().getApp().getConfig().getVideoSyncPointMeAPIKey(), wayfindingConfig);
    }

    private void stopSensors () {
        if (this.wayfindingManager != null)
            this.wayfindingManager.stop();
    }


    /**
     * Hides the compass, button and launching indicator first, then shows only what the current
     * area type needs. With no manager or no current area, all three stay hidden and the text and
     * image keep their previous values. The argument chooses the launching indicator over the
     * button for an ActionArea.
     */
    private void update(boolean isTypeActionAndShouldLaunch) {
        boolean isAccessibility = wayfindingConfig.isAccessibility();
        headerAccessibilityButton.setImageResource(isAccessibility?R.drawable.header_icon_accessibility_on: R.drawable.header_icon_accessibility_off);

        inAreaCompass.setVisibility(View.INVISIBLE);
        inAreaButton.setVisibility(View.INVISIBLE);
        inAreaButton.setVisibility(View.INVISIBLE);

        inAreaLaunchingIndicator.setVisibility(View.INVISIBLE);

        Area currentArea = wayfindingManager != null ? wayfindingManager.getCurrentArea() : null;
        if (currentArea != null) {
            if (currentArea instanceof ActionArea) {
                ActionArea actionArea = (ActionArea) currentArea;

                if (isTypeActionAndShouldLaunch) {
                    inAreaLaunchingIndicator.setVisibility(View.VISIBLE);
                } else {
                    inAreaButton.setVisibility(View.VISIBLE);
                }
                inAreaInstructionText.setText(actionArea.getActionDescription());
                // The area's image path is resolved through Datastore.get_file, the same way as
                // the map images below.
                inAreaImage.setFile(Datastore.get_file(actionArea.getActionImageFilePath()));
            }

            else if (currentArea instanceof WayfindingArea) {
                WayfindingArea wayfindingArea = (WayfindingArea) currentArea;

                inAreaCompass.setVisibility(View.VISIBLE);

                // In accessibility mode the area's accessibility instruction text and map image
                // replace the standard ones.
                if (isAccessibility) {
                    inAreaInstructionText.setText(wayfindingArea.getInstructionTextAccessibility());
                    inAreaImage.setFile(Datastore.get_file(wayfindingArea.getMapImageFilePathAccessibility()));
                } else {
                    inAreaInstructionText.setText(wayfindingArea.getInstructionText());
                    inAreaImage.setFile(Datastore.get_file(wayfindingArea.getMapImageFilePath()));
                }
            }
        }

    }

    /**
     * Dispatches on the concrete Action subclass. A web action opens one HtmlActivity per URL, in
     * list order. An action of any other type launches nothing but still finishes the screen when
     * asked. Because finish sits inside the try, an exception from any launch is logged and the
     * screen stays open.
     */
    private void launchAction(Action action, boolean shouldEndWayfinding) {
        try {
           if (action instanceof LaunchTourAction) {
                HomeActivity.goToTourActivity(this,((LaunchTourAction) action).getTourId());
            } else if (action instanceof LaunchStopAction) {
                LaunchStopAction launchStopAction = (LaunchStopAction) action;
                HomeActivity.goToStop(this, launchStopAction.getStopId(), null, launchStopAction.isAutoplay());
            } else if (action instanceof LaunchWebAction) {
               for (String url : ((LaunchWebAction) action).getUrls()) {
                   HtmlActivity.start(this, "", url, HtmlActivity.Style.FullControls,null, null);
               }
            } else if (action instanceof LaunchAdvertAction) {
                HtmlActivity.start(this,"", ((LaunchAdvertAction) action).getCurrentAdvert().getUrl(), HtmlActivity.Style.FullControls,null, null);

            }

           // Finishing happens after the target screen has been started, so the user lands on the
           // launched content.
           if (shouldEndWayfinding) {
               finish();
           }

        } catch (Exception ex) {
            TristanLogger.error(ex,"Error parsing 'action' string from Area. '"+action+"'");
        }
    }


     // WAYFINDING MANAGER LISTENER

    @Override
    public void onNewCompassAzimuth(float azimuth) {
        // Only a WayfindingArea rotates the arrow, to the goal minus the device azimuth. For
        // example, a heading of 30 and a goal of 90 rotate it by 60 degrees. A missing goal
        // direction for the active mode counts as 0.
        Area area = wayfindingManager.getCurrentArea();
        if (area instanceof  WayfindingArea) {
            WayfindingArea wayfindingArea = (WayfindingArea) area;
            boolean isAccessibility = wayfindingConfig.isAccessibility();
            Integer goalAzimuth = 0;
            if (isAccessibility) {
                if (wayfindingArea.getGoalCompassDirectionAccessibility() != null) {
                    goalAzimuth = wayfindingArea.getGoalCompassDirectionAccessibility();
                }
            }
            else {
                if (wayfindingArea.getGoalCompassDirection() != null) {
                    goalAzimuth = wayfindingArea.getGoalCompassDirection();
                }
            }
            inAreaCompass.setRotation( - azimuth + goalAzimuth);
        }
    }

    @Override
    public void onCompassAccuracyChanged(int accuracy) {
        Log.d("WFACT","onAccuracyChanged "+accuracy);
    }

    @Override
    public void onDeviceOrientationChanged(boolean isLandscape) {
        Log.d("WFACT","onDeviceOrientationChanged "+isLandscape);
    }

    @Override
    public void onAreaLeft(Area area) {
        Log.d("WFACT","onOutsideAllAreas ");
        // Leaving any area shows the start page again. The area argument is not used.
        if (container.getDisplayedChild()!=0)
            container.setDisplayedChild(0);

    }

    @Override
    public void onAreaReached(Area area, boolean isTypeActionAndShouldLaunch, Area userCanAdvanceTo) {
        Log.d("WFACT","onAreaReached "+area.getId() +" isTypeActionAndShouldLaunch?"+isTypeActionAndShouldLaunch );
        // The content is updated before the switch to child 1, so the page fades in already
        // showing the new area.
        update(isTypeActionAndShouldLaunch);
        container.setDisplayedChild(1);

        if (area instanceof ActionArea) {
            final ActionArea actionArea = (ActionArea) area;

            // The Handler binds to the looper of the thread delivering this callback, and the
            // launch runs 100 ms later, after the update and page switch above have been applied.
            // The flag is captured from this call, so a non-launching reach only shows the button.
            new Handler().postDelayed(() -> {
                if (isTypeActionAndShouldLaunch) {
                    launchAction(actionArea.getAction(),actionArea.isLaunchingThisActionEndsWayfinding());
                }
            },100);
        }
    }

    @Override
    public void checkingWhetherPotentialAreaReached(Area area, SatisfactionResult satisfactionResult) {

    }

}
