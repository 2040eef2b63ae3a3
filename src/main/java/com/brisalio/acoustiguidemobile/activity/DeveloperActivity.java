/*
 * Lets a developer override config values at runtime, for now whether trigger radii show on the
 * map. Toggling the box writes an override, and the reset button clears it. Either change redraws
 * the box and sets RESULT_RESTART so the caller knows to restart. updateTriggerRadius detaches the
 * listener while it sets the box from the config, so refreshing the view never writes an override.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.autour.db.Datastore;

/**
 * Developer settings: runtime overrides of config values. Any change returns result code 3, on which
 * the home screen restarts to apply it.
 */
public class DeveloperActivity extends ActivityBase {
    /**
     * Set on every change, so any edit made on this screen is enough for the caller to restart.
     */
    private static final int RESULT_RESTART = 3;

    /**
     * A developer device is one whose device record has the dev flag "developer".
     */
    public static boolean isDeveloperDevice() {
        return "developer".equalsIgnoreCase(Datastore.get_active_device().get_dev_flag());
    }

    private CompoundButton triggerRadius;

    /**
     * Kept in a field so updateTriggerRadius can detach it and attach it again around setChecked.
     */
    private final CompoundButton.OnCheckedChangeListener triggerRadiusListener = (button, checked) -> {
        AMConfig.overrideProperty(AMConfig.SHOW_TRIGGER_RADIUS_ON_MAP, checked);
        updateTriggerRadius();
        setResult(RESULT_RESTART);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_developer);

        triggerRadius = (CompoundButton) findViewById(R.id.developer_trigger_radius);
        updateTriggerRadius();

        findViewById(R.id.developer_reset).setOnClickListener(v -> {
            // Null removes the override, so the config's own value applies again and the label
            // drops its overridden wording.
            AMConfig.overrideProperty(AMConfig.SHOW_TRIGGER_RADIUS_ON_MAP, null);
            updateTriggerRadius();
            setResult(RESULT_RESTART);
        });
    }

    /**
     * Shows the value in force and whether it is the config's own or an override.
     */
    private void updateTriggerRadius() {
        // The listener is off while the box is set, so that showing a value does not override it.
        triggerRadius.setOnCheckedChangeListener(null);
        triggerRadius.setChecked(AMConfig.isShowTriggerRadiusOnMapEnabled());
        triggerRadius.setOnCheckedChangeListener(triggerRadiusListener);
        // The label tells an override apart from the config's own value, since the checked state
        // alone looks the same for both.
        triggerRadius.setText(AMConfig.isPropertyOverridden(AMConfig.SHOW_TRIGGER_RADIUS_ON_MAP)
                ? R.string.developer_trigger_radius_overridden : R.string.developer_trigger_radius);
    }
}
