/*
 * Drives the app's home screen: a slide-out menu, the home content, a row of navbar shortcut
 * buttons and a floating camera button, all rebuilt from configuration flags, the stored font size
 * and a menu JSON file. onCreate reads the rental flag, then rebuildView applies the font scale,
 * inflates the layout and fills the menu, content and camera button; initialize then sets single
 * app mode, reloads the wayfinding-related managers, asks for permissions and starts foreground
 * NFC. The items list is shared by the card spinner (through the delegate callbacks) and the pager
 * dots, which must stay index-aligned with it. Static helpers route a stop, tour, quiz or nav tag
 * to the matching activity.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Consumer;
import androidx.core.view.ViewCompat;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.controller.AMBackgroundWayfindingManager;
import com.brisalio.acoustiguidemobile.controller.AMVideoSyncManager;
import com.brisalio.acoustiguidemobile.controller.AntiTheftManager;
import com.brisalio.acoustiguidemobile.controller.GroupGuideManager;
import com.brisalio.acoustiguidemobile.controller.PlaybackInstant;
import com.brisalio.acoustiguidemobile.controller.enhancedexperience.EnhancedExperienceManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.ForegroundNFCManager;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMHomeModel;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.acoustiguidemobile.data.TimedStopLauncher;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.receivers.AdminReceiver;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.HomeScrollView;
import com.brisalio.acoustiguidemobile.views.NavMapView;
import com.brisalio.acoustiguidemobile.views.PagerView;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LocalizedModel;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.autour.dialogs.AGChoiceDialog;
import com.brisalio.autour.dialogs.AGDialogController;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Accessibility;
import com.brisalio.util.Animations;
import com.brisalio.util.Preferences;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Home screen activity.
 */
public class HomeActivity extends MainActivity implements InfiniteSpinner.Delegate, InfiniteSpinner.SpinnerAccessibilityDelegate, AGMLoaderMediatorDelegate {

    /**
     * Request code for the wayfinding permission request made in initialize;
     * onRequestPermissionsResult acts only on this code, so replies to other requests do not
     * restart the managers.
     */
    private static final int PERMISSION_REQUEST_CODE = 33882;

    /**
     * Header button whose themer id is switched between the menu, info and close icons by
     * rebuildMenu, showMenu and hideMenu.
     */
    ThemedImageView imageMenuButton;
    /**
     * The four navbar slots built by configureNavigationButtons; a slot's tag ("keypad", "map",
     * "camera", "scrapbook" or null) decides both its visibility and the activity that onNavigate
     * starts.
     */
    ImageView[] navigationButtons;
    String navigationTitle;
    /**
     * Parsed menu JSON set by initMenuItems during rebuildView; onCreate passes it to
     * launchAutoplay, so the view must be built before autoplay runs.
     */
    private Menu menu;
    /**
     * Home items plus inserted ads in the order the spinner shows them; position i here matches
     * pager dot i. Only refilled when a card type other than NO_CARD is configured.
     */
    protected List<Object> items;
    /**
     * True once any menu entry is made visible; when false the header button shows the info icon
     * and onMenu opens About instead of the menu.
     */
    protected boolean menuHasItems;
    private PagerView pager;
    /**
     * Static preference-backed flag shared by every instance, recording whether the startup
     * autoplay item has already run; clearAutoplay resets it.
     */
    private static Autoplay autoplay = Preferences.create(Autoplay.class, Autour.getAndroidApplication());
    /**
     * Rental flag cached from the active device; onResume compares it with the current value and
     * rebuilds everything when it differs.
     */
    private boolean isRentalDevice = false;
    /**
     * True from the start of hideMenu until the retract callback runs; onPause uses it to force
     * the menu views gone when the activity pauses mid-animation.
     */
    private boolean startHideMenu = false;


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // NFC intents that reach the already-running activity are handed to the foreground NFC
        // manager the same way as the launch intent in onCreate.
        ForegroundNFCManager.get().processNFCIntent(intent, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the NFC manager returns true for the launch intent, setup stops here: no layout,
        // menu, managers or autoplay are built by this instance.
        if (ForegroundNFCManager.get().processNFCIntent(getIntent(), this)) {
            return;
        }

        isRentalDevice = Datastore.get_active_device().is_rental();
        rebuildView();
        // initialize runs after rebuildView so permission requests and NFC start only once the
        // layout exists.
        initialize();

        // Autoplay is tried only on a fresh creation, not when the activity is recreated from
        // saved state, and only while the seen flag is false.
        if (null == savedInstanceState && !autoplay.hasSeenHomeAutoplayItem()) {
            launchAutoplay(menu);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The group guide manager is stopped with the activity so it does not outlive the home
        // screen.
        GroupGuideManager.get().stop(this);
    }

    /**
     * Applies device policy and restarts background features; called from onCreate and again from
     * onResume when the rental flag changes.
     */
    private void initialize() {
        // single app mode
        if (isRentalDevice
                && AMConfig.enterSingleAppModeOnStartup()) {
            // Single app mode is entered only on rental devices with the startup option set; any
            // other device has it switched off below.
            if (!AdminReceiver.enableSingleAppMode()) {
                Toast.makeText(this, "Could not enable Single App mode!", Toast.LENGTH_LONG).show();
            }
        }
        else {
            AdminReceiver.disableSingleAppMode(this);
        }

        // every manager is reloaded, whatever the others report
        boolean videoSyncEnabled = AMVideoSyncManager.forceReload().isEnabled();
        boolean backgroundWayfindingEnabled = AMBackgroundWayfindingManager.forceReload().isEnabled();
        boolean enhancedExperienceEnabled = EnhancedExperienceManager.forceReload().isEnabled();
        boolean antiTheftCanRun = AntiTheftManager.canRun();
        // A single enabled feature is enough to ask for the whole wayfinding permission set. When
        // none is enabled no request is made, and the managers are not started from here, since
        // onRequestPermissionsResult is what starts them.
        if (videoSyncEnabled ||
                backgroundWayfindingEnabled ||
                enhancedExperienceEnabled ||
                antiTheftCanRun) {
            ActivityCompat.requestPermissions(
                    this,
                    PermissionUtil.ensurePermissionType(PermissionUtil.PermissionType.Wayfinding).getPermissions(),
                    PERMISSION_REQUEST_CODE
            );
        }

        // Foreground NFC is started after the permission request, whether or not any request was
        // made.
        ForegroundNFCManager.get().start();
    }


    /**
     * Depth-first search through the menu and its submenus for the first item that has a label in
     * the current language and startup_autoplay set. The search stops at that item and returns
     * true even when it has no action or the network is missing, so later items are never tried.
     * Example: items [A without autoplay whose submenu holds B with autoplay, C with autoplay]
     * runs B and never looks at C. The seen flag is set only when the action really runs.
     */
    protected boolean launchAutoplay(Menu items) {
        if (null != items && null != items.items) {
            for (MenuItem item : items.items) {
                if (Util.byLanguage(item.i18n) != null && item.startup_autoplay) {
                    MenuAction action = getMenuAction(item);
                    if (null != action) {
                        // only run the action if there is no network required
                        // or if we have a network connection
                        if (!action.requiresNetwork() || WebConnectionManager.hasNetworkConnection()) {
                            action.runAction();
                            autoplay.setHasSeenHomeAutoplayItem(true);
                        }
                    }

                    return true;
                } else if (launchAutoplay(item.submenu)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resets the shared flag so the next fresh onCreate runs the startup autoplay item again.
     */
    public static void clearAutoplay() {
        autoplay.setHasSeenHomeAutoplayItem(false);
    }

    /**
     * Builds the whole screen from scratch; called from onCreate, from onResume after a rental
     * change and after a text size change. The font scale is written into the resource
     * configuration before setContentView so inflated text picks up the stored size.
     */
    private void rebuildView() {
        // the resources may have been invalidated, scale the default font appropriately
        Configuration config = getResources().getConfiguration();
        if (null != config) {
            config.fontScale = getFontSize().getScale();
            Resources res = getResources();
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        // Inflating the layout replaces every view, so menu, content and camera button must be set
        // up again after this call.
        setContentView(R.layout.layout_home);

        rebuildMenu();
        rebuildContent();
        rebuildCameraButton(this);

        // On rental devices a long press on the menu button offers a yes/no reset; only a positive
        // answer resets the rental app.
        if (isRentalDevice) {
            findViewById(R.id.menuBtn).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AGDialogController.presentDialog(new AGChoiceDialog(S.RENTAL_RESET_DIALOG_TITLE(), S.RENTAL_RESET_DIALOG(), null, AGChoiceDialog.Preset.YesNo, new Consumer<AGChoiceDialog.Decision>() {
                        @Override
                        public void accept(AGChoiceDialog.Decision decision) {
                            if (decision == AGChoiceDialog.Decision.Positive) {
                                AutourApp.resetRentalApp();
                            }
                        }
                    }));
                    return true;
                }
            });
        }
    }
    /**
     * Shows each fixed menu entry whose condition holds and sets menuHasItems. lastMenuDivider
     * tracks the divider under the most recently shown entry: it is left hidden until a later
     * entry appears, then made visible, so the lowest shown entry in each chain is not followed by
     * a divider.
     */
    private void rebuildMenu() {
        TextView menuTitle = (TextView) findViewById(R.id.navbar_text);
        menuTitle.setText(S.LABEL_MENU().toUpperCase());
        imageMenuButton = (ThemedImageView) findViewById(R.id.menuBtn);
        // Reset here because the method runs on every rebuild, and entries from an earlier build
        // may no longer apply.
        menuHasItems = false;

        if (DeveloperActivity.isDeveloperDevice()) {
            menuHasItems = true;

            TristanTextView developerButton = (TristanTextView) findViewById(R.id.Developer);
            developerButton.setVisibility(View.VISIBLE);
            developerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent developerIntent = new Intent(HomeActivity.this, DeveloperActivity.class);
                    // Request code 90 is matched in onActivityResult, where result code 3 from the
                    // developer screen restarts this activity.
                    startActivityForResult(developerIntent, 90);
                }
            });

            if (StringUtils.isLocaleRightToLeft())
                developerButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            findViewById(R.id.developerDivider).setVisibility(View.VISIBLE);
        }

        // The app info entry appears only when the device's dev flag equals "dev", ignoring case.
        if (Datastore.get_active_device().get_dev_flag().equalsIgnoreCase("dev")) {
            TristanTextView infoButton = (TristanTextView) findViewById(R.id.appInfo);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.this.startActivity(new Intent(HomeActivity.this, AppInfoActivity.class));
                }
            });

            if (StringUtils.isLocaleRightToLeft())
                infoButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            findViewById(R.id.appInfoDivider).setVisibility(View.VISIBLE);

            menuHasItems = true;
        }

        // if there are downloadable tours, make this menu item visible
        if (TourData.getDownloadableTours().size() > 0) {
            menuHasItems = true;

            ThemedTextView manageTextView = (ThemedTextView) findViewById(R.id.manageDownloads);
            manageTextView.setVisibility(View.VISIBLE);
            manageTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.this.startActivity(new Intent(HomeActivity.this, ManageToursActivity.class));
                }
            });

            if (StringUtils.isLocaleRightToLeft())
                manageTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            findViewById(R.id.manageDownloadsDivider).setVisibility(View.VISIBLE);
        }

        // initMenuItems must fill menu_list before the child count below is read.
        initMenuItems();

        // work out whether we have any menu items in the extra list (i.e. defined by the menu.json file)
        ViewGroup menuList = (ViewGroup) findViewById(R.id.menu_list);
        menuHasItems |= menuList.getChildCount() > 0;
        // Takes the second child of the last inflated JSON row as its divider and hides it; it is
        // shown again only if a fixed entry is added after it.
        View lastMenuDivider = menuList.getChildCount() > 0 ? ((ViewGroup)menuList.getChildAt(menuList.getChildCount() - 1)).getChildAt(1) : null;
        if (null != lastMenuDivider) lastMenuDivider.setVisibility(View.GONE);

        // Favourites are offered here only when the scrapbook is disabled.
        if (AMConfig.areFavouritesEnabled() && !AMConfig.isScrapbookEnabled()) {
            menuHasItems = true;

            TristanTextView favouritesButton = (TristanTextView) findViewById(R.id.Favourites);
            favouritesButton.setVisibility(View.VISIBLE);
            favouritesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.this.onFavourites(v);
                }
            });

            if (StringUtils.isLocaleRightToLeft())
                favouritesButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            if (null != lastMenuDivider) lastMenuDivider.setVisibility(View.VISIBLE);
            lastMenuDivider = findViewById(R.id.favouritesDivider);
        }

        // Wayfinding, timed stop launcher and admin entries close the menu before starting their
        // screen or dialog.
        if (WayfindingActivity.configFileExists()) {
            menuHasItems = true;

            TristanTextView wayfindingButton = (TristanTextView) findViewById(R.id.wayfinding);
            wayfindingButton.setVisibility(View.VISIBLE);
            wayfindingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();
                    HomeActivity.this.startActivity(new Intent(HomeActivity.this, WayfindingActivity.class));
                }
            });

            if (StringUtils.isLocaleRightToLeft())
                wayfindingButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            if (null != lastMenuDivider) lastMenuDivider.setVisibility(View.VISIBLE);
            lastMenuDivider = findViewById(R.id.wayfindingDivider);
        }

        if (TimedStopLauncher.get().enabled) {
            menuHasItems = true;

            TristanTextView timedStopLauncherButton = (TristanTextView) findViewById(R.id.timedStopLauncher);
            timedStopLauncherButton.setVisibility(View.VISIBLE);
            // The button title comes from the launcher itself rather than from the layout.
            timedStopLauncherButton.setText(TimedStopLauncher.get().getMenuButtonTitle());
            timedStopLauncherButton.setOnClickListener(v -> {
                hideMenu();
                TimedStopLauncher.get().showLaunchTimeDialog();
            });

            if (StringUtils.isLocaleRightToLeft())
                timedStopLauncherButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            if (null != lastMenuDivider) lastMenuDivider.setVisibility(View.VISIBLE);
            lastMenuDivider = findViewById(R.id.timedStopLauncherDivider);
        }

        if (AMConfig.isRegisterEnabled()) {
            menuHasItems = true;

            TristanTextView registerButton = (TristanTextView) findViewById(R.id.Register);
            registerButton.setVisibility(View.VISIBLE);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.this.onRegister(v);
                }
            });

            if (StringUtils.isLocaleRightToLeft())
                registerButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            if (null != lastMenuDivider) lastMenuDivider.setVisibility(View.VISIBLE);
            lastMenuDivider = findViewById(R.id.registerDivider);
        }

        if (AMConfig.isAboutEnabled()) {
            menuHasItems = true;

            TristanTextView aboutButton = (TristanTextView) findViewById(R.id.About);
            aboutButton.setVisibility(View.VISIBLE);
            aboutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.this.onAbout(v);
                }
            });

            if (StringUtils.isLocaleRightToLeft())
                aboutButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            if (null != lastMenuDivider) lastMenuDivider.setVisibility(View.VISIBLE);
            lastMenuDivider = findViewById(R.id.aboutDivider);
        }

        // When any entry exists above, the major divider becomes the pending divider, so it is
        // shown only if the language, admin or text-size section below also adds an entry;
        // otherwise lastMenuDivider is null here and no divider is revealed.
        if (menuHasItems) {
            lastMenuDivider = findViewById(R.id.majorDivider);
        }

        // Shown only when more than one language is both supported by the config and available in
        // the active pack.
        if (supportedLanguages().size() > 1) {
            menuHasItems = true;

            TristanTextView languageButton = (TristanTextView) findViewById(R.id.changeLanguage);
            languageButton.setVisibility(View.VISIBLE);
            languageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.this.changeLanguage(v);
                }
            });

            if (StringUtils.isLocaleRightToLeft())
                languageButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            if (null != lastMenuDivider) lastMenuDivider.setVisibility(View.VISIBLE);
            lastMenuDivider = findViewById(R.id.languageDivider);
        }

        // Both rental status and the admin option flag are required; the entry asks for a passcode
        // rather than opening options directly.
        if (isRentalDevice
                && AMConfig.adminOptionsEnabled()) {
            menuHasItems = true;

            TristanTextView adminButton = (TristanTextView) findViewById(R.id.adminOptions);
            // the admin label always uses the US English resources, whatever the current language
            adminButton.setText(Util.getLocalizedResources(this, Locale.US).getString(R.string.MENU_ADMIN_OPTIONS));

            adminButton.setVisibility(View.VISIBLE);
            adminButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();
                    AdminOptionsActivity.promptForPasscode(HomeActivity.this);
                }
            });

            if (StringUtils.isLocaleRightToLeft())
                adminButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            if (null != lastMenuDivider) lastMenuDivider.setVisibility(View.VISIBLE);
            lastMenuDivider = findViewById(R.id.adminOptionsDivider);
        }

        // The text-size row shows only the size buttons enabled in config; setTextSizeLabelColors
        // highlights the size currently stored.
        if (AMConfig.allowTextSizeChange()) {
            menuHasItems = true;

            LinearLayout textSizeLayout = (LinearLayout) findViewById(R.id.textSize);
            textSizeLayout.setVisibility(View.VISIBLE);

            if (!AMConfig.isSmallTextEnabled()) {
                findViewById(R.id.small_text_size_button).setVisibility(View.GONE);
            }
            if (!AMConfig.isMedTextEnabled()) {
                findViewById(R.id.medium_text_size_button).setVisibility(View.GONE);
            }
            if (!AMConfig.isLargeTextEnabled()) {
                findViewById(R.id.large_text_size_button).setVisibility(View.GONE);
            }

            setTextSizeLabelColors();

            TristanTextView textSizeLabel = (TristanTextView) findViewById(R.id.textSizeLabel);
            // START gravity follows the layout direction by itself, unlike the other entries,
            // which get RIGHT explicitly for right-to-left locales.
            textSizeLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            if (null != lastMenuDivider) lastMenuDivider.setVisibility(View.VISIBLE);
            lastMenuDivider = findViewById(R.id.textSizeDivider);
        }

        // With no menu entries the header shows the info icon, matching onMenu, which then opens
        // About.
        if(menuHasItems)
            imageMenuButton.getThemer().setId("header_button_menu");
        else
            imageMenuButton.getThemer().setId("header_button_info");

        // set up the navbar buttons
        navigationButtons = configureNavigationButtons(this, getResources(), findViewById(R.id.navigationBtn0), findViewById(R.id.navigationBtn1), findViewById(R.id.navigationBtn2), findViewById(R.id.navigationBtn3));
        // Applies visibility from the tags just assigned, hiding map slots when no maps exist.
        showNavigationButtons();
    }

    /**
     * Overload for layouts without a tour footer, so no bottom margin is added.
     */
    public static void rebuildCameraButton(Activity activity) {
        rebuildCameraButton(activity, false);
    }

    /**
     * Shows the floating camera button only when the scrapbook is enabled and the device has any
     * camera, otherwise hides its wrapper. With a footer, the wrapper's bottom margin is set to
     * the footer height so the button sits above it. Theme colors, when present, override the
     * background fill, the shadow gradient and the icon tint.
     */
    public static void rebuildCameraButton(final Activity context, boolean layoutHasFooter) {
        FrameLayout cameraFABWrapper = (FrameLayout) context.findViewById(R.id.cameraButtonWrapper);
        if (isEnhancedCameraEnabled(context)) {
            if (layoutHasFooter) {
                int bottomSpacing = (int) context.getResources().getDimension(R.dimen.tour_footer_height);
                FrameLayout.MarginLayoutParams lp = (FrameLayout.LayoutParams) cameraFABWrapper.getLayoutParams();
                lp.setMargins(0, 0, 0, bottomSpacing);
                cameraFABWrapper.setLayoutParams(lp);
            }

            ThemedImageView cameraButton = (ThemedImageView) context.findViewById(R.id.cameraButton);
            if(null != cameraButton.getThemeBackgroundColor()) {
                // The background resource is set before the cast because the color is applied
                // through GradientDrawable, so camera_button_background must be a shape drawable.
                cameraButton.setBackgroundResource(R.drawable.camera_button_background);
                GradientDrawable background = (GradientDrawable) cameraButton.getBackground();
                background.setColor(cameraButton.getThemeBackgroundColor());
            }

            FrameLayout shadowFAB = (FrameLayout) context.findViewById(R.id.cameraButtonShadow);
            if(null != cameraButton.getThemeShadowColor()) {
                int shadowColor = cameraButton.getThemeShadowColor();
                // The drop color keeps the shadow's RGB with alpha 1 out of 255, so the gradient
                // fades from the theme shadow color to almost transparent; for example 0xFF336699
                // gives 0x01336699.
                int dropColor = Color.argb(1, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
                GradientDrawable shadowBackground = (GradientDrawable) shadowFAB.getBackground();
                shadowBackground.setColors(new int[] {
                        shadowColor,
                        dropColor
                });
            }

            if(null != cameraButton.getThemeTintColor()) {
                // MULTIPLY blends the tint with the icon pixels rather than replacing them.
                cameraButton.setColorFilter(cameraButton.getThemeTintColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
            }

            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click uses the activity passed in, so the method works for any screen
                    // that has these view ids.
                    CameraActivity.start(context);
                }
            });

            cameraFABWrapper.setVisibility(View.VISIBLE);
        }
        else {
            cameraFABWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the home content for the configured card type. NO_CARD hides the spinner and pager
     * and lets the scroll view load its own items; any other type builds the items list, one pager
     * dot per item, and the spinner config and delegates.
     */
    private void rebuildContent() {
        final AMConfig.TourCardTypes tourCardTypes = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());

        final InfiniteSpinner spinner = (InfiniteSpinner) findViewById(R.id.spinner);
        final HomeScrollView scroller = (HomeScrollView) findViewById(R.id.scroller);
        pager = (PagerView) findViewById(R.id.pager);

        // NO_CARD shows the scrolling list instead of the tour card spinner
        if (tourCardTypes.equals(AMConfig.TourCardTypes.NO_CARD)) {
            spinner.setVisibility(View.GONE);
            // Clearing the delegate keeps the hidden spinner from querying items, which is not
            // filled in this mode.
            spinner.setDelegate(null);
            pager.setVisibility(View.GONE);
            scroller.setVisibility(View.VISIBLE);
            scroller.loadItems();
        } else {
            spinner.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
            scroller.setVisibility(View.GONE);

            // use a copy here so we don't add to collection in result from datastore
            items = new ArrayList<>(AMHomeModel.get().allItems());

            // add in any ads batches that are available
            List<AMAdModel> ads = AMAdModel.findAds(AMAdModel.Place.HOME, 0);
            for (AMAdModel ad : ads) {
                AMAdModel.HomeItem adHomeItem = (AMAdModel.HomeItem) ad.getItem(AMAdModel.Place.HOME);
                items.add(adHomeItem.index, ad);
            }

            // Stays 0 for any card type not listed in the switch.
            int bottomMargin = 0;

            switch (tourCardTypes) {
                case FULL_SCREEN:
                case FULL_SCREEN_WITH_BANNER:
                    bottomMargin = (int) getResources().getDimension(R.dimen.tour_card_full_screen_pager_bottom_margin);
                    break;

                case POSTER_WITHOUT_BANNER:
                    bottomMargin = (int) getResources().getDimension(R.dimen.tour_card_poster_without_banner_pager_bottom_margin);
                    break;

                case POSTER_WITH_BANNER:
                    bottomMargin = (int) getResources().getDimension(R.dimen.tour_card_poster_with_banner_pager_bottom_margin);
                    break;
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pager.getLayoutParams();
            // The margin is set on the existing params object, which the pager already holds.
            params.bottomMargin = bottomMargin;

            if (tourCardTypes == AMConfig.TourCardTypes.FULL_SCREEN || tourCardTypes == AMConfig.TourCardTypes.FULL_SCREEN_WITH_BANNER) {
                pager.setBackgroundResource(R.drawable.tour_full_screen_pagination_bg);
            }

            // Old dots are cleared first so a rebuild does not leave extra dots that no longer
            // match items.
            pager.removeAllViews();
            // one paging dot per item, with double padding at both ends
            final int pagingPadding = getResources().getDimensionPixelSize(R.dimen.pagination_padding);
            for (int i = 0; i < items.size(); i++) {
                ThemedImageView img = new ThemedImageView(this, "tour_list", "paging_dot", false);

                LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paramsLinear.gravity = Gravity.CENTER_VERTICAL;
                img.setLayoutParams(paramsLinear);

                int resourceId = (tourCardTypes == AMConfig.TourCardTypes.FULL_SCREEN || tourCardTypes == AMConfig.TourCardTypes.FULL_SCREEN_WITH_BANNER) ?
                                R.drawable.selector_tour_card_full_screen_pagination : R.drawable.selector_pagination;
                img.setImageResource(resourceId);
                img.setScaleType(ImageView.ScaleType.CENTER);

                // Outer dots get double padding at the far edge. Example with 4 px padding and
                // three items: first dot 8 start and 4 end, middle 4 and 4, last 4 and 8; a single
                // dot gets 8 on both sides.
                img.setPaddingRelative(
                            (i == 0) ? pagingPadding * 2 : pagingPadding
                        , 0
                        , (i == items.size() - 1) ? pagingPadding * 2 : pagingPadding
                        , 0
                );

                // The paging_dot theme is applied only for poster card types; full-screen types
                // keep their own pagination selector unthemed.
                if (tourCardTypes != AMConfig.TourCardTypes.FULL_SCREEN && tourCardTypes != AMConfig.TourCardTypes.FULL_SCREEN_WITH_BANNER) {
                    img.getThemer().updateTheme();
                }
                pager.addView(img);
            }

            // With zero or one item the spinner neither scrolls nor repeats, so a lone card stays
            // fixed.
            spinner.setConfig(new InfiniteSpinner.Config() {
                                  @Override
                                  public boolean shouldScroll(InfiniteSpinner spinnerView) {
                                      return items.size() > 1;
                                  }
                                  @Override
                                  public boolean shouldRepeatItems(InfiniteSpinner spinnerView) {
                                      return items.size() > 1;
                                  }

                                  // Multiplies the value passed as the parent width spec by the
                                  // card-type ratio and uses it as an AT_MOST bound for each card;
                                  // full-screen types use ratio 1.
                                  @Override
                              public int getViewWidthMeasureSpec(InfiniteSpinner spinnerView, int parentWidthMeasureSpec, int parentHeightMeasureSpec, View view) {
                                  return
                                  View.MeasureSpec.makeMeasureSpec((int)(parentWidthMeasureSpec * getRatioByCoverType(tourCardTypes)),
                                           View.MeasureSpec.AT_MOST);
                              }

                                  // One view beyond the visible ones is built ahead of time.
                                  @Override public int extraViewsToPreload(InfiniteSpinner spinnerView) {
                                      return 1;
                                  }

                                  // Reads the captured card type; only the two poster types have a
                                  // fraction resource, any other type keeps ratio 1. getFraction
                                  // with base 1 returns the fraction itself.
                                  private float getRatioByCoverType(AMConfig.TourCardTypes coverType) {
                                      float ratio = 1;
                                      switch (tourCardTypes) {
                                          case POSTER_WITH_BANNER:
                                              ratio = getResources().getFraction(R.fraction.poster_with_banner_cover_scale_ratio, 1, 1);
                                              break;
                                          case POSTER_WITHOUT_BANNER:
                                              ratio = getResources().getFraction(R.fraction.poster_without_banner_cover_scale_ratio, 1, 1);
                                              break;
                                      }
                                      return ratio;
                                  }
                              }
            );



            // The delegates are set last so the spinner queries items only after the list and its
            // pager dots exist.
            spinner.setDelegate(this);
            spinner.setSpinnerAccessibilityDelegate(this);
        }
    }



    @Override
    protected void onPause() {
        // When the activity pauses during the hide animation, the menu and dimmer are forced gone
        // so the retract callback is not relied on to finish.
        if (startHideMenu) {
            findViewById(R.id.menu_layout).setVisibility(View.GONE);
            findViewById(R.id.menu_dismiss).setVisibility(View.GONE);
        }

        // NFC is paused before the framework pause runs.
        ForegroundNFCManager.get().pause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A change of rental status since the last check rebuilds the whole view and reruns
        // initialize, so menu, single app mode and managers follow the new status.
        if (isRentalDevice != Datastore.get_active_device().is_rental()) {
            isRentalDevice = Datastore.get_active_device().is_rental();
            rebuildView();

            initialize();
        }

        // When tag reading is limited to the open menu, NFC is resumed only if the menu is
        // visible, matching the toggling in onMenu.
        if (!AMConfig.getNFCReadTagsOnlyWhenHomeMenuIsOpen()) {
            ForegroundNFCManager.get().resume(this);
        } else {
            if (menuIsOpen()) {
                ForegroundNFCManager.get().resume(this);
            } else {
                ForegroundNFCManager.get().pause(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // rental, single app mode and pinned devices must not leave the app via the back button
        if (isRentalDevice){
            TristanLogger.log("Device is rental, onBackPressed() cancelled");
            return;
        }

        if (AdminReceiver.isSingleAppModeEnabled(this)) {
            TristanLogger.log("Single App mode enabled, onBackPressed() cancelled");
            return;
        }

        if (Util.isAppPinned(this)) {
            TristanLogger.log("Android App pinning enabled, onBackPressed() cancelled");
            return;
        }

        // Reached only when none of the three lock conditions holds.
        super.onBackPressed();
    }

    /**
     * Returns null when the file is absent or cannot be parsed (the error is logged), letting
     * initMenuItems try the next source.
     */
    protected Menu loadMenu(String assetPath) {
        File menuFile = Datastore.getFile(assetPath);
        if(menuFile != null) {
            try {
                return Model.objectmapper.readValue(menuFile, Menu.class);
            }
            catch(Exception e) {
                TristanLogger.error(e);
            }
        }
        return null;
    }

    /**
     * Chooses the menu source in order: the rental menu on rental devices, then menu.json, then an
     * empty Menu, so menu is never null afterwards. One row is inflated per top-level item that
     * has a label in the current language; submenus are not shown.
     */
    protected void initMenuItems() {
        menu = null;

        if (isRentalDevice) {
            menu = loadMenu("assets/json/menu_rental.json");
        }

        if (menu == null) {
            menu = loadMenu("assets/json/menu.json");
        }

        if (menu == null) {
            menu = new Menu();
        }

        ViewGroup menuList = (ViewGroup) findViewById(R.id.menu_list);
        menuList.removeAllViews();

        if (menu.items != null) {
            for (MenuItem item : menu.items) {
                final MenuByLanguage i18n = Util.byLanguage(item.i18n);
                if (i18n == null) {
                    // item doesn't have any menu items in the current language, skip
                    continue;
                }

                String label = i18n.label;
                String iconPath = item.icon;

                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the row's root layout params from XML are not
                // applied; addView gives it default ones.
                final View view = layoutInflater.inflate(R.layout.home_menu_item, null);
                final ThemedTextView titleView = (ThemedTextView)view.findViewById(R.id.home_menu_title);

                final FileImageView iconView = (FileImageView)view.findViewById(R.id.home_menu_icon);

                titleView.setText(label);

                if (StringUtils.isLocaleRightToLeft())
                    titleView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                if (!TextUtils.isEmpty(iconPath)) {
                    File iconFile = Datastore.getFile(iconPath);
                    if (null != iconFile) {
                        iconView.setFile(iconFile);
                        // The icon is tinted with the title's theme color, or its current text
                        // color when the theme has none, so icon and label match.
                        iconView.setColorFilter(titleView.getThemeColor() != null ? titleView.getThemeColor() : titleView.getCurrentTextColor(), PorterDuff.Mode.MULTIPLY);
                        iconView.setVisibility(View.VISIBLE);
                    }
                }

                MenuAction action = getMenuAction(item);
                // Rows whose action cannot be resolved are still added but do nothing when tapped.
                if (null != action) {
                    view.setOnClickListener(action);
                }

                menuList.addView(view);
            }
        }
    }

    /**
     * menu_layout stays VISIBLE during the hide animation until the retract callback hides it, so
     * the menu still counts as open then.
     */
    private boolean menuIsOpen() {
        return findViewById(R.id.menu_layout).getVisibility() == View.VISIBLE;
    }

    /**
     * Header button handler: toggles the menu when it has entries and keeps NFC in step with it
     * when tag reading is limited to the open menu.
     */
    public void onMenu(View v) {
        if (menuHasItems) {
            if (menuIsOpen()) {
                hideMenu();

                if (AMConfig.getNFCReadTagsOnlyWhenHomeMenuIsOpen()) {
                    // if the tag reading is disabled when the menu is not open,
                    // disable it when the menu is closed
                    ForegroundNFCManager.get().pause(this);
                }
            } else {
                showMenu(true);

                if (AMConfig.getNFCReadTagsOnlyWhenHomeMenuIsOpen()) {
                    // if the tag reading is disabled when the menu is not open,
                    // re-enable it when the menu is open
                    ForegroundNFCManager.get().resume(this);
                }
            }
        } else {
            // With no menu entries the header button opens About directly.
            this.startActivity(new Intent(this, AboutActivity.class));
        }
    }
    /**
     * announce true is the user opening the menu: spoken announcement, animated expand and dimmer
     * fade-in. false is used after a text size rebuild to snap the menu open without animation or
     * announcement.
     */
    protected void showMenu(boolean announce) {
        if (announce)
            Accessibility.makeAnnouncement(imageMenuButton, S.LABEL_MENU());

        imageMenuButton.getThemer().setId("header_button_close");
        imageMenuButton.setContentDescription(S.LABEL_CLOSE());

        View menuTitle = findViewById(R.id.navbar_text);
        menuTitle.setVisibility(View.VISIBLE);
        // The title and dimmer are excluded from accessibility so screen readers reach the menu
        // entries directly.
        ViewCompat.setImportantForAccessibility(menuTitle, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        hideNavigationButtons();

        View dimmer = findViewById(R.id.menu_dismiss);
        dimmer.setVisibility(View.VISIBLE);
        dimmer.setContentDescription(S.LABEL_CLOSE());
        ViewCompat.setImportantForAccessibility(dimmer, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        SlideoutLayout menu = (SlideoutLayout)findViewById(R.id.menu);
        findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
        if (announce) {
            menu.triggerExpand();
        } else {
            menu.setRetractSize();
        }

        // Without an announcement the dimmer is already visible from the line above, with no fade.
        if (announce) {
            Animations.fadeIn().durationMillis(menu.getDuration()).start(dimmer);
        }

        // The spinner (the list in NO_CARD mode) is kept out of accessibility while the menu is
        // open. hideMenu restores both to AUTO.
        ViewCompat.setImportantForAccessibility(findViewById(
                AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType())
                        .equals(AMConfig.TourCardTypes.NO_CARD) ?
                        R.id.scroller
                        : R.id.spinner
        ), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * View-argument overload for click handlers set from layout XML.
     */
    public void hideMenu(View v) {
        hideMenu();
    }

    /**
     * Restores the header and navbar immediately, then animates the dimmer and menu away;
     * menu_layout is hidden and startHideMenu cleared only in the retract callback.
     */
    protected void hideMenu() {

        imageMenuButton.getThemer().setId("header_button_menu");
        imageMenuButton.setContentDescription(S.LABEL_MENU());

        findViewById(R.id.navbar_text).setVisibility(View.GONE);

        showNavigationButtons();

        SlideoutLayout menu = (SlideoutLayout)findViewById(R.id.menu);
        View dimmer = findViewById(R.id.menu_dismiss);
        startHideMenu = true;
        Animations.fadeOut(View.GONE).durationMillis(menu.getDuration()).start(dimmer);
        menu.triggerRetract(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.menu_layout).setVisibility(View.GONE);
                startHideMenu = false;
            }
        });

        // Both the spinner and the scroller go back to AUTO, whichever one showMenu turned off.
        InfiniteSpinner spinner = (InfiniteSpinner)findViewById(R.id.spinner);
        ViewCompat.setImportantForAccessibility(spinner, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        ViewCompat.setImportantForAccessibility(findViewById(R.id.scroller), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        // Announces the activity title so screen reader users know the menu has closed.
        Accessibility.makeAnnouncement(findViewById(android.R.id.content), getTitle());
    }

    /**
     * Fills the four slots in the fixed order keypad, map, camera, scrapbook, packing enabled
     * options from slot 0. Example: keypad off, map on with tour map off, QR on with a camera,
     * scrapbook off gives slot 0 map, slot 1 camera, slots 2 and 3 hidden. The passed views must
     * be ImageViews; the array is also used by other screens through this static method.
     */
    public static ImageView[] configureNavigationButtons(Context context, Resources resources, View button0, View button1, View button2, View button3) {
        int buttonIndex = 0;

        ImageView navigationButtons[] = new ImageView[4];
        navigationButtons[0] = (ImageView)button0;
        navigationButtons[1] = (ImageView)button1;
        navigationButtons[2] = (ImageView)button2;
        navigationButtons[3] = (ImageView)button3;

        if (AMConfig.isKeypadEnabled()) {
            setupNavButton(resources, navigationButtons[buttonIndex++], "keypad");
        }

        // The home map button is offered only when the per-tour map is disabled.
        if (AMConfig.isMapEnabled() && !AMConfig.isTourMapEnabled()) {
            setupNavButton(resources, navigationButtons[buttonIndex++], "map");
        }

        if (AMConfig.isQREnabled() && HomeActivity.isCameraAvailable(context)) {
            setupNavButton(resources, navigationButtons[buttonIndex++], "camera");
        }

        if (AMConfig.isScrapbookEnabled()) {
            setupNavButton(resources, navigationButtons[buttonIndex++], "scrapbook");
        }

        // Leftover slots lose their tag as well as visibility, so showNavigationButtons keeps them
        // hidden.
        for (int index = buttonIndex; index < 4; index++) {
            navigationButtons[index].setVisibility(View.GONE);
            navigationButtons[index].setTag(null);
        }

        return navigationButtons;
    }

    /**
     * Returns true if the scrapbook is enabled and a camera is available.
     */
    public static boolean isEnhancedCameraEnabled(Context context) {
        return AMConfig.isScrapbookEnabled() && isCameraAvailable(context);
    }

    public static boolean isCameraAvailable(Context context) {
        // FEATURE_CAMERA_ANY is true for a front, back or external camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Icon for non-themed buttons; camera and unknown tags get 0.
     */
    public static int iconForNavOption(String tag) {
        if("keypad".equals(tag))
            return R.drawable.selector_keypad_button;
        else if("map".equals(tag))
            return R.drawable.selector_map_button;
        else if("scrapbook".equals(tag))
            return R.drawable.selector_scrapbook_button;
        return 0;
    }
    /**
     * Themer id for themed buttons; unknown tags get null.
     */
    public static String themableIdForNavOption(String tag) {
        if("keypad".equals(tag)) {
            return "header_button_keypad";
        }
        else if("map".equals(tag)) {
            return "header_button_map";
        }
        else if("camera".equals(tag)) {
            return "header_button_qr";
        }
        else if("scrapbook".equals(tag)) {
            return "header_button_scrapbook";
        }
        return null;
    }
    /**
     * Unknown tags get an empty description.
     */
    public static String contentDescriptionForNavOption(Resources resources, String tag) {
        if("keypad".equals(tag))
            return resources.getString(R.string.KEYPAD_TITLE);
        else if("map".equals(tag))
            return resources.getString(R.string.MAP_TITLE);
        else if("camera".equals(tag))
            return resources.getString(R.string.CAMERA_TITLE);
        else if("scrapbook".equals(tag))
            return resources.getString(R.string.SCRAPBOOK_TITLE);
        return "";
    }
    /**
     * Themed buttons take their image from the theme id, others from the selector drawable; every
     * button gets its tag and content description.
     */
    private static void setupNavButton(Resources resources, ImageView image, String tag) {
        image.setTag(tag);

        if (image instanceof ThemedImageView) {
            ThemedImageView themedImage = (ThemedImageView)image;
            themedImage.getThemer().setId(themableIdForNavOption(tag));
        } else {
            image.setImageResource(iconForNavOption(tag));
        }

        image.setContentDescription(contentDescriptionForNavOption(resources, tag));
    }

    /**
     * A slot is shown only when it has a tag, and a map slot is also hidden while
     * NavMapView.getMaps(-1L) returns no maps.
     */
    protected void showNavigationButtons() {
        for (int i = 0 ; i < navigationButtons.length ; i++) {
            String tag = (String) navigationButtons[i].getTag();
            boolean skipThisNav = tag != null && "map".equals(tag) && NavMapView.getMaps(-1L).size() == 0;
            navigationButtons[i].setVisibility(tag == null || skipThisNav ? View.GONE : View.VISIBLE);
        }
    }

    protected void hideNavigationButtons() {
        for (int i = 0 ; i < navigationButtons.length ; i++) {
            navigationButtons[i].setVisibility(View.GONE);
        }
    }

    /**
     * Shared click handler for all navbar slots; the clicked view's tag selects the target.
     */
    public void onNavigate(View v) {
        startActivityWithTag(this, (String)v.getTag(), null);
    }

    /**
     * Maps a nav tag to its activity. Keypad starts for result with code 2 and scrapbook with code
     * 10; map (online or offline by config) and camera start plainly; an unknown or null tag
     * starts nothing. Extras, when given, are copied onto the intent.
     */
    public static void startActivityWithTag(Activity activity, String tag, Bundle extras) {
        int startActivityCode = -1;
        Intent intent = null;

        if("keypad".equals(tag)) {
            intent = new Intent(activity, KeypadActivity.class);
            startActivityCode = 2;
        }
        if("map".equals(tag)) {
            if(AMConfig.isOnlineMapEnabled())
                intent = new Intent(activity, OnlineMapActivity.class);
            else
                intent = new Intent(activity, MapActivity.class);
        }
        if("camera".equals(tag)) {
            intent = new Intent(activity, MLKitQRCodeActivity.class);
        }
        if("scrapbook".equals(tag)) {
            intent = new Intent(activity, ScrapbookActivity.class);
            startActivityCode = 10;
        }
        if(null != intent) {
            if(null != extras) {
                intent.putExtras(extras);
            }
            if (startActivityCode == -1 ) {
                activity.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, startActivityCode);
            }
        }
    }

    public MenuAction getMenuAction(MenuItem item) {
        try {
            final Uri uri = Uri.parse(item.getAction());

            // Drops the leading slash from the path; an empty or null path is kept as it is.
            final String actionName = (null != uri.getPath()) && (uri.getPath().length() > 0)
                                            ? uri.getPath().substring(1)
                                            : uri.getPath();
            // Throws when the item has no label in the current language; the catch below turns
            // that into a null result.
            final String actionTitle = Util.byLanguage(item.i18n).label;

            final Map<String, HtmlActivity.Style> uriActions = HtmlActivity.getUriActions();

            if ("stop".equals(uri.getHost())) {
                // A non-numeric id throws in Long.valueOf and a missing stop throws on stop_type;
                // both end in the catch.
                final Stop stop = Datastore.getStopById(Long.valueOf(actionName));
                if (!TextUtils.isEmpty(stop.stop_type) &&
                        (stop.stop_type.equals("html")
                                || stop.stop_type.equals("link"))
                ) {
                    return new MenuAction() {
                        @Override
                        public boolean requiresNetwork() {
                            // Link stops open a web page and need the network; html stops do not.
                            return stop.stop_type.equals("link");
                        }

                        @Override
                        protected void doAction() {
                            goToStop(HomeActivity.this, stop.uid, null);
                        }
                    };
                }
            } else if (null != uri.getScheme() && uri.getScheme().startsWith("http")) {
                return new MenuAction() {
                    @Override
                    protected void doAction() {
                        InAppBrowser.start(HomeActivity.this, uri.toString());
                    }

                    @Override
                    public boolean requiresNetwork() {
                        return true;
                    }
                };
            } else if (uriActions.containsKey(uri.getHost())) {
                return new MenuAction() {
                    @Override
                    protected void doAction() {
                        HtmlActivity.start(HomeActivity.this, actionTitle, actionName, uriActions.get(uri.getHost()), null, null);
                    }

                    @Override
                    public boolean requiresNetwork() {
                        return false;
                    }
                };
            } else if ("video".equals(uri.getHost())) {
                // The video file is looked up by name; when no URI can be built for it the item
                // gets no action.
                final VersionedModel video = Datastore.get_file(actionName);
                final Uri videoUri = StopActivity.getVideoUri(video);
                if (videoUri != null) {
                    return new MenuAction() {
                        @Override
                        public boolean requiresNetwork() {
                            // Remote video needs the network; any other URI scheme is treated as
                            // local.
                            return videoUri.getScheme().startsWith("http");
                        }

                        @Override
                        protected void doAction() {
                            onVideo(
                                    videoUri,
                                    item.startup_autoplay && !autoplay.hasSeenHomeAutoplayItem()
                            );
                        }
                    };
                }
            }
        } catch (Exception e) {
            TristanLogger.error(e);
        }

        return null;
    }

    /**
     * Inner class so actions can start screens from this activity. A click runs the same path as
     * autoplay; requiresNetwork is consulted only by launchAutoplay, so taps run even offline.
     */
    public abstract class MenuAction implements View.OnClickListener {
        public abstract boolean requiresNetwork();
        protected abstract void doAction() throws Exception;

        /**
         * Exceptions from the action are logged and swallowed, so a failing menu entry does not
         * crash the screen.
         */
        public void runAction() {
            try {
                doAction();
            }
            catch(Exception e) {
                TristanLogger.error(e);
            }
        }

        @Override
        public void onClick(View view) {
            runAction();
        }
    }

    public void onVideo(Uri uri, boolean isAutoplay) {
        AMExoPlayerActivity.start(this, uri, isAutoplay);
    }

    public void onRegister(View v) {
        this.startActivity(new Intent(this, RegisterActivity.class));
    }

    public void onFavourites(View v) {
        this.startActivity(new Intent(this, FavouritesActivity.class));
    }

    public void onQuiz(View v) {
        this.startActivity(new Intent(this, QuizActivity.class));
    }

    /**
     * Returns the active pack's languages that the config also supports, in pack order; empty when
     * there is no active pack. Example: config [en, fr, de] with pack [fr, es, en] gives [fr, en].
     */
    public static List<String> supportedLanguages() {
        List<String> supported = Arrays.asList(AutourActivityBase.getConfig().getSupportedLanguages());
        List<String> result = new ArrayList<String>();
        Pack activePack = Pack.activePack();
        if(null != activePack) {
            for (String language : activePack.availableLanguages()) {
                if(supported.contains(language)) {
                    result.add(language);
                }
            }
        }
        return result;
    }

    public void changeLanguage(View v) {
        // Anti-theft is stopped before the language chooser starts.
        AntiTheftManager.get().stop();
        LoaderMediator.get().chooseLanguage();
    }


    /**
     * Cycles the stored text size, then rebuilds the whole screen. SMALL moves to MEDIUM, or LARGE
     * when medium is off; MEDIUM moves to LARGE, or SMALL when large is off; any other size moves
     * to SMALL, or MEDIUM when small is off. Example with only small and large enabled: SMALL to
     * LARGE to SMALL.
     */
    public void onChangeTextSizePressed(View v) {

        if (!AMConfig.allowTextSizeChange())
            return;

        AMConfig.FontSizes fontSize = getFontSize();
        AMConfig.FontSizes newFontSize;
        if (AMConfig.FontSizes.SMALL.equals(fontSize)) {
           newFontSize = AMConfig.isMedTextEnabled() ? AMConfig.FontSizes.MEDIUM : AMConfig.FontSizes.LARGE;
        } else if (AMConfig.FontSizes.MEDIUM.equals(fontSize)) {
            newFontSize = AMConfig.isLargeTextEnabled() ? AMConfig.FontSizes.LARGE : AMConfig.FontSizes.SMALL;
        } else {
            newFontSize = AMConfig.isSmallTextEnabled() ? AMConfig.FontSizes.SMALL : AMConfig.FontSizes.MEDIUM;
        }

        setFontSize(newFontSize);

        // NO_CARD shows the scrolling list instead of the tour card spinner
        boolean isListEnabled = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType()).equals(AMConfig.TourCardTypes.NO_CARD);
        // The spinner position is read before rebuildView replaces the spinner, then restored on
        // the new one; list mode has no position to keep.
        int selectedIndex = isListEnabled ? 0 : ((InfiniteSpinner) findViewById(R.id.spinner)).getSelectedIndex();
        // rebuildView closes the menu by inflating a fresh layout, hence it is reopened without
        // animation afterwards.
        rebuildView();
        if (!isListEnabled && items.size() > 0)
            ((InfiniteSpinner) findViewById(R.id.spinner)).selectIndex(selectedIndex);

        // reopen the menu
        showMenu(false);
    }

    /**
     * Each size button uses its theme color, falling back to grey resources; the button for the
     * stored size gets its "on" color, the others the normal one.
     */
    private void setTextSizeLabelColors() {
        ThemedTextView smallText = (ThemedTextView)findViewById(R.id.small_text_size_button);
        ThemedTextView mediumText = (ThemedTextView)findViewById(R.id.medium_text_size_button);
        ThemedTextView largeText = (ThemedTextView)findViewById(R.id.large_text_size_button);

        int smallColor = smallText.getThemeColor() != null ? smallText.getThemeColor() : getResources().getColor(R.color.am_grey_66_transparent);
        int smallOnColor = smallText.getThemeOnColor() != null ? smallText.getThemeOnColor() : getResources().getColor(R.color.am_grey);
        int mediumColor = mediumText.getThemeColor() != null ? mediumText.getThemeColor() : getResources().getColor(R.color.am_grey_66_transparent);
        int mediumOnColor = mediumText.getThemeOnColor() != null ? mediumText.getThemeOnColor() : getResources().getColor(R.color.am_grey);
        int largeColor = largeText.getThemeColor() != null ? largeText.getThemeColor() : getResources().getColor(R.color.am_grey_66_transparent);
        int largeOnColor = largeText.getThemeOnColor() != null ? largeText.getThemeOnColor() : getResources().getColor(R.color.am_grey);

        AMConfig.FontSizes fontSize = getFontSize();
        smallText.setTextColor(AMConfig.FontSizes.SMALL.equals(fontSize) ? smallOnColor : smallColor);
        mediumText.setTextColor(AMConfig.FontSizes.MEDIUM.equals(fontSize) ? mediumOnColor : mediumColor);
        largeText.setTextColor(AMConfig.FontSizes.LARGE.equals(fontSize) ? largeOnColor : largeColor);
    }

    private void setFontSize(AMConfig.FontSizes fontSize) {
        setFontSize(this, fontSize);
    }

    /**
     * Stores the size name under "font_size" in the "app" preferences, where getFontSize reads it;
     * commit writes before returning.
     */
    public static void setFontSize(Context context, AMConfig.FontSizes fontSize) {
        context.getSharedPreferences("app", MODE_PRIVATE)
                .edit()
                .putString("font_size", fontSize.getName())
                .commit();
    }

    /**
     * Falls back to the configured default size when no size has been stored.
     */
    public AMConfig.FontSizes getFontSize() {
        return AMConfig.FontSizes.fromString(
                getSharedPreferences("app", MODE_PRIVATE).getString("font_size", AMConfig.getDefaultTextSize())
        );
    }

    /**
     * Relaunches this activity with its original intent; smoothTransition turns off the switch
     * animation.
     */
    public void restart(boolean smoothTransition) {
        finish();

        startActivity(getIntent());

        if (smoothTransition) {
            overridePendingTransition(0, 0);
        }
    }

    public void onAbout(View v) {
        this.startActivity(new Intent(this, AboutActivity.class));
    }


    @Override
    public int getSpinnerItemCount(InfiniteSpinner spinner) {
        // In NO_CARD mode items is not filled, but no spinner delegate is set then.
        return this.items.size();
    }

    /**
     * Ads become ad cards; any other entry is treated as a home item.
     */
    @Override
    public View getSpinnerItemView(final InfiniteSpinner spinner, int position) {

        Object item = this.items.get(position);
        if(item instanceof AMAdModel) {
            AMAdModel adModel = (AMAdModel)item;
            return new TourCardCoverView(this, adModel);
        }
        else {
            AMHomeModel.AMHomeItem amHomeItem = (AMHomeModel.AMHomeItem)item;
            return new TourCardCoverView(this, amHomeItem);
        }
    }

    @Override
    public void onSpinnerItemDeselected(InfiniteSpinner spinner, int position, View deselectedView) {
        // Pager dots are index-aligned with items, so the dot at the same position follows the
        // spinner's selection.
        pager.getChildAt(position).setSelected(false);
    }

    @Override
    public void onSpinnerItemSelected(InfiniteSpinner spinner, int position, View selectedView) {
        pager.getChildAt(position).setSelected(true);
    }

    /**
     * Spoken label for a card: the tour title when the item has a tour with the current language,
     * otherwise the item's own title; ads get null.
     */
    @Override
    public CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int position) {

        Object item = this.items.get(position);

        if(item instanceof AMHomeModel.AMHomeItem) {
            AMHomeModel.AMHomeItem amHomeItem = (AMHomeModel.AMHomeItem)item;

            LocalizedModel tour = amHomeItem.getTour();
            if (tour != null && tour.hasLanguage()) {
                return ((Tour.TourByLanguage) tour.byLanguage()).title;
            } else {
                return amHomeItem.byLanguage().getTitle();
            }
        } else {
            return null;
        }
    }

    @Override
    public String getSpinnerLabelXOfYString(InfiniteSpinner spinner) {
        return S.LABEL_X_OF_Y();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 with RESULT_OK opens the downloaded tour, but only when DOWNLOAD_RESULT
        // is 1 and a tour id is present.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (data.getIntExtra("DOWNLOAD_RESULT", 0) == 1) {
                long tourId = data.getLongExtra("tourid", -1);
                if (tourId != -1) {
                    goToTourActivity(this, tourId);
                }
            }
        } else if (requestCode == 90 && resultCode == 3) {
            restart(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs once the permission dialog has been answered, granted or not. When anti-theft can
        // run, the managers start after its restart completes; otherwise anti-theft is stopped and
        // the managers start at once.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (AntiTheftManager.canRun()) {
                AntiTheftManager.get().restart(this::initializeWayfindingRelatedManagers);
            } else {
                AntiTheftManager.get().stop();
                initializeWayfindingRelatedManagers();
            }
        }
    }

    /**
     * Each manager is reloaded before start so it picks up the current configuration.
     */
    private void initializeWayfindingRelatedManagers() {
        AMVideoSyncManager.forceReload().start(this);
        AMBackgroundWayfindingManager.forceReload().start(this);
        EnhancedExperienceManager.forceReload().start(this);
    }

    /**
     * All goToStop overloads forward to the ten-argument form, filling false or null for the
     * options they omit.
     */
    public static void goToStop(Context context, long stopID, Long tourID) {
        goToStop(context, stopID, tourID, false, null, false, false, null, false, false);
    }

    /**
     * Despite its name, clearTask is forwarded as the clearHistory argument.
     */
    public static void goToStopWithoutHistory(Context context, long stopID, Long tourID, boolean clearTask){
        goToStop(context, stopID, tourID, false, null, clearTask, false, null, false, false);
    }

    public static void goToStop(Context context, long stopID, Long tourID, boolean autoPlaySeenStops) {
        goToStop(context, stopID, tourID, autoPlaySeenStops, null, false, false, null, false, false);
    }

    public static void goToStop(Context context, long stopID, Long tourID, boolean autoPlaySeenStops, Long interruptedAudioID) {
        goToStop(context, stopID, tourID, autoPlaySeenStops, interruptedAudioID, false, false, null, false, false);
    }

    public static void goToStop(Context context, long stopID, Long tourID, boolean autoPlaySeenStops, Long interruptedAudioID, boolean clearHistory) {
        goToStop(context, stopID, tourID, autoPlaySeenStops, interruptedAudioID, clearHistory, false, null, false, false);
    }

    public static void goToStop(Context context, long stopID, Long tourID, boolean autoPlaySeenStops, Long interruptedAudioID, boolean clearHistory, boolean autoClose) {
        goToStop(context, stopID, tourID, autoPlaySeenStops, interruptedAudioID, clearHistory, autoClose, null, false, false);
    }

    public static void goToStop(Context context, long stopID, Long tourID, boolean autoPlaySeenStops, Long interruptedAudioID, boolean clearHistory, boolean autoClose, PlaybackInstant returnInstant) {
        goToStop(context, stopID, tourID, autoPlaySeenStops, interruptedAudioID, clearHistory, autoClose, returnInstant, false, false);
    }

    public static void goToStop(Context context, long stopID, Long tourID, boolean autoPlaySeenStops, Long interruptedAudioID, boolean clearHistory, boolean autoClose, PlaybackInstant returnInstant, boolean disableControls) {
        goToStop(context, stopID, tourID, autoPlaySeenStops, interruptedAudioID, clearHistory, autoClose, returnInstant, disableControls, false);
    }

    /**
     * Opens a stop by its type: link stops in the in-app browser, html stops in HtmlActivity,
     * question and quiz stops in their quiz screens, and every other stop in StopActivity or
     * LandscapeStopActivity, with the options as intent extras. Each branch except the last marks
     * the stop visited itself. An unknown stop id opens StopActivity with a StopId of 0.
     */
    public static void goToStop(Context context, long stopID, Long tourID, boolean autoPlaySeenStops, Long interruptedAudioID, boolean clearHistory, boolean autoClose, PlaybackInstant returnInstant, boolean disableControls, boolean launchZoom) {
        Stop stop = Datastore.getStopById(stopID);
        if (null != stop) {
            Stop.StopByLanguage stopByLanguage = stop.byLanguage();
            if (!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("link")) {
                // visiting
                TourData.setStopVisitState(stopID, tourID);
                // this is a link stop
                InAppBrowser.start(context, stopByLanguage.url, tourID, stopID);
            } else if (!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("html")) {
                VersionedModel htmlFile = null;
                // An html stop without a positive html_id or a found file starts nothing and is
                // not marked visited.
                if (stopByLanguage.html_id > 0) {
                    htmlFile = Datastore.get_file(stopByLanguage.html_id);
                }
                if (htmlFile != null) {
                    TourData.setStopVisitState(stopID, tourID);
                    Map<String, HtmlActivity.Style> uriActions = HtmlActivity.getUriActions();
                    // The stop's html_style picks the page style when it matches a known URI
                    // action, otherwise InfoPage is used.
                    HtmlActivity.Style htmlStyle = uriActions.containsKey(stop.html_style) ? uriActions.get(stop.html_style) : HtmlActivity.Style.InfoPage;
                    // The title is passed through Html.fromHtml so markup in it is not shown as
                    // text.
                    HtmlActivity.start(context, Html.fromHtml(stopByLanguage.title).toString(), htmlFile.name, htmlStyle, tourID, stopID);
                }
            } else if (TourData.isQuestionStop(stop)) {
                TourData.setStopVisitState(stopID, tourID);
                // A single question is not part of a quiz, so the current quiz is set to 0.
                TourData.setCurrentQuiz(0L);
                Intent intent = new Intent(context, QuizQuestionDetailsActivity.class);
                intent.putExtra("questionId", stop.quiz_question_id);
                intent.putExtra("StopId", stopID);
                if (null != tourID) {
                    intent.putExtra("tourid", tourID);
                }
                if (clearHistory) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                context.startActivity(intent);
            } else if (TourData.isQuizStop(stop)) {
                TourData.setStopVisitState(stopID, tourID);
                TourData.setCurrentQuiz(stop.quiz_id);
                Intent intent = new Intent(context, QuizActivity.class);
                if (null != tourID) {
                    intent.putExtra("tourid", tourID);
                }
                intent.putExtra("StopId", stopID);
                intent.putExtra("quiz_id", stop.quiz_id);
                if (clearHistory) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                context.startActivity(intent);
            } else {
                Intent goToStopIntent = new Intent();
                goToStopIntent.setClass(context, StopActivity.class);

                Tour tour = null;
                // The tour is looked up only when an id is given; without one the stop always
                // opens in StopActivity.
                if (null != tourID) {
                    tour = Datastore.getTour(tourID);
                }

                if (null != tour) {
                    // Both landscape quick-navigation types use the landscape stop screen; every
                    // other type keeps StopActivity.
                    switch (TourData.getQuickNavigationType(tour)) {
                        case LANDSCAPE_WITH_TITLES:
                        case LANDSCAPE: {
                            goToStopIntent.setClass(context, LandscapeStopActivity.class);
                            break;
                        }
                        default:
                            // StopActivity is the default
                            break;
                    }
                }

                goToStopIntent.putExtra("StopId", stop.uid);
                if (null != tourID) {
                    goToStopIntent.putExtra("TourId", tourID);
                }
                if (autoPlaySeenStops) {
                    goToStopIntent.putExtra("ForceAutoPlay", true);
                }
                if (autoClose) {
                    goToStopIntent.putExtra("AutoClose", true);
                }

                if (disableControls) {
                    goToStopIntent.putExtra("DisableControls", true);
                }

                if (launchZoom) {
                    goToStopIntent.putExtra("LaunchZoom", true);
                }

                if (null != returnInstant) {
                    goToStopIntent.putExtra("AutoSeekTo", returnInstant);
                }
                // give the stop the audio that was interrupted so
                // it can switch back to it
                if (null != interruptedAudioID) {
                    goToStopIntent.putExtra("PlayingAudioID", interruptedAudioID);
                }
                // CLEAR_TOP removes activities above an existing instance of the target instead of
                // stacking another one.
                if (clearHistory) {
                    goToStopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                context.startActivity(goToStopIntent);
            }
        } else {
            Intent intent = new Intent();
            intent.setClass(context, StopActivity.class);
            intent.putExtra("StopId", 0);
            if (clearHistory) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            context.startActivity(intent);
        }
    }

    public static void goToQuizActivity(Context context, long tourID, long quizId){
        Intent goToQuizIntent = new Intent(context, QuizActivity.class);
        goToQuizIntent.putExtra("tourid", tourID );
        goToQuizIntent.putExtra("quiz_id", quizId);

        context.startActivity(goToQuizIntent);
    }

    public static void goToTourActivity(Context context, long tourID) {
        goToTourActivity(context, tourID, false);
    }

    /**
     * With quick navigation set to continue from the last stop, the tour opens straight at the
     * last visited stop, or at the first stop when none was visited yet. When neither exists, or
     * that mode is off, the tour screen opens. An unknown tour id starts nothing.
     */
    public static void goToTourActivity(Context context, long tourID, boolean clearHistory) {
        Tour tour = Datastore.getTour(tourID);
        if (null != tour) {
            // if the quick navigation is enabled, then check whether the last active stop should be opened
            if (TourData.quickNavigationBehaviourIsContinueFromLastStop(tour) &&
                    TourData.getQuickNavigationType(tour) != TourData.NavigationType.NONE) {
                Long activeStopId = TourData.getLastVisitedStopPerTour(tour);
                // if the last active stop is not set yet, then open the first stop
                if (null == activeStopId) {
                    VersionedModel firstStop = TourData.getFirstStopOf(tour);
                    if (null != firstStop) {
                        activeStopId = firstStop.uid;
                    }
                }

                if (null != activeStopId) {
                    goToStop(context, activeStopId, tourID);
                    return;
                }
            }

            Intent goToTourIntent = new Intent(context, TourActivity.class);
            goToTourIntent.putExtra("tourid", tourID);
            if (clearHistory) {
                goToTourIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            context.startActivity(goToTourIntent);
        }
    }

    public static void goToTourIntroActivity(Context context, long tourId) {
        goToTourIntroActivity(context, tourId, false, null);
    }

    public static void goToTourIntroActivity(Context context, long tourId, boolean clearHistory) {
        goToTourIntroActivity(context, tourId, clearHistory, null);
    }

    public static void goToTourIntroActivity(Context context, long tourId, Integer requestCode) {
        goToTourIntroActivity(context, tourId, false, requestCode);
    }

    /**
     * With a request code the context must be an Activity; any exception from the cast or the
     * start is swallowed and nothing opens.
     */
    public static void goToTourIntroActivity(Context context, long tourId, boolean clearHistory, Integer requestCode) {
        Intent goToTourIntroActivity = new Intent(context, TourIntroActivity.class);
        goToTourIntroActivity.putExtra("tourid", tourId);

        if (clearHistory) {
            goToTourIntroActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if (requestCode != null) {
            try {
                ((Activity)context).startActivityForResult(goToTourIntroActivity, requestCode);
            } catch (Exception ex) {
                // ignored
            }
        } else {
            context.startActivity(goToTourIntroActivity);
        }
    }


    /**
     * Only the navbar slots and camera button follow a changed application record; the menu and
     * content are left as built.
     */
    @Override
    public void applicationRecordWasUpdated() {
        navigationButtons = configureNavigationButtons(this, getResources(), findViewById(R.id.navigationBtn0), findViewById(R.id.navigationBtn1), findViewById(R.id.navigationBtn2), findViewById(R.id.navigationBtn3));
        showNavigationButtons();

        rebuildCameraButton(this);
    }

    /**
     * Menu JSON model read by Model.objectmapper; i18n is keyed by language.
     */
    protected static class Menu {
        public List<MenuItem> items;
        public Map<String, MenuByLanguage> i18n;
    }

    /**
     * One menu entry; submenu is searched only by launchAutoplay and is not shown in the menu
     * list.
     */
    protected static class MenuItem {
        public String type;
        public Menu submenu;
        public Map<String, MenuByLanguage> i18n;
        public String icon;
        public String action;
        public boolean startup_autoplay;

        /**
         * The current language's action, when set, wins over the item-level action; null when
         * neither is set.
         */
        public String getAction() {
            String action = null;
            MenuByLanguage i18n = Util.byLanguage(this.i18n);
            if (null != i18n) {
                action = i18n.action;
            }
            if (null == action) {
                action = this.action;
            }
            return action;
        }
    }

    /**
     * Per-language label and optional action override for a menu item.
     */
    protected static class MenuByLanguage {
        public String label;
        public String action;
    }

    /**
     * Preference-backed flag created through Preferences.create for the static autoplay field.
     */
    interface Autoplay {
        boolean hasSeenHomeAutoplayItem();
        void setHasSeenHomeAutoplayItem(boolean value);
    }
}
