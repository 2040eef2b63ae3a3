/*
 * Handles group.guide.transmitter/launch in HomeActivity. When GroupGuideManager allows it, the
 * radio service is started in transmitter mode on the tag's channel, with fixed path and
 * microphone settings.
 */
package com.brisalio.acoustiguidemobile.controller.foregroundnfc.nfctags;

import android.app.Activity;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.controller.GroupGuideManager;
import com.brisalio.acoustiguidemobile.controller.foregroundnfc.NFCTag;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceConfiguration;
import com.brisalio.mederrtxservice.rtxinterface.RTXServiceInterface;
import com.ixlano.smartguide.rtxserviceapi.RTXPath;

import java.util.Collections;

/**
 * Starts the group guide radio as a transmitter. The tag's uri names the group's channel
 * (?channel=1-40, 1 when it names none).
 */
public class GroupGuideLaunchTransmitterNFCTag extends NFCTag {
    public GroupGuideLaunchTransmitterNFCTag() {
        super("group.guide.transmitter", "launch", Collections.singletonList(HomeActivity.class));
    }

    @Override
    public boolean handleRequest(Uri uri, Activity activity) {
        // Checked before the uri is read, so a device that cannot run the group guide refuses
        // every such tag whatever its channel.
        if (!GroupGuideManager.canRun()) {
            return false;
        }
        // The path and microphone settings are the radio's own defaults: analog, no noise gate,
        // full sensitivity, no boost.
        String channel = uri.getQueryParameter("channel");
        // Example: ?channel=12 gives channel 12, and no channel parameter gives 1; the parsed
        // value is passed on as it is.
        RTXServiceInterface.get().start(new RTXServiceConfiguration(RTXServiceConfiguration.RTXServiceMode.GROUP_GUIDE_TRANSMITTER,
                channel == null ? 1 : Integer.parseInt(channel), RTXPath.ANALOG, false, 7, false), activity);
        return true;
    }
}
