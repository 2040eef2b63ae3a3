/*
 * Drives analytics events through TristanLogger and checks what each sink records: Mixpanel's
 * tracked events, the Google Analytics hits logged under the "Tracker" tag, Flurry's logged events
 * and the device log under "TristanLogger". Some tests start the home screen through Host and
 * click through to a tour or page, so the events come from the app's own activities. Others call
 * Analytics and TristanLogger directly. The enabled sinks are process-wide state, so a test that
 * enables a sink with its own key relies on the @After method to restore the shipped sinks and the
 * system clock. ShadowLog is cleared before any step whose log output is counted.
 */
package com.brisalio.acoustiguidemobile.jobs.wayfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.autour.Project;
import com.brisalio.host.Host;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.TristanLogger.Target;
import com.flurry.android.FlurryAgent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics events through TristanLogger to its sinks. The shipped Project enables every sink, each
 * with its stand-in's key; a test that follows one sink's rules enables it again with a key of its
 * own (TristanLogger.enableLoggerTarget), and the shipped ones are enabled again afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, so a sink enabled with a test key, or the fixed Joda clock of the
     * Flurry test, never carries into the next test.
     */
    @After
    public void backToTheShippedSinks() {
        DateTimeUtils.setCurrentMillisSystem();
        TristanLogger.enableLoggerTargets(context);
    }

    /**
     * Searches depth-first from view for the first shown TextView whose text equals text, and
     * returns null when none matches. A view that is not shown cuts off its whole subtree.
     * contentEquals compares styled text by its characters alone.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void openingATourFromHomeReportsItsVisitToMixpanelWhenItCloses() {
        TristanLogger.enableLoggerTarget(Target.Mixpanel, context, "test-token");
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "test-token", false);
        Activity home = Host.start();
        View card = find(home.getWindow().getDecorView(), "Old Town Walk");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        // The click only records the intent, because Robolectric does not run started activities;
        // the tour is then built from that intent by hand.
        card.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        ActivityController<TourActivity> tour = Robolectric.buildActivity(TourActivity.class, started).setup();
        // Nothing reaches Mixpanel while the tour is open, because the visit is a timed event that
        // is sent only when the tour closes.
        assertEquals(0, mixpanel.getTrackedEvents().size());

        tour.pause().stop().destroy();
        String visit = null;
        // Keeps the last Tour_Opened entry, whatever else was tracked on the way there.
        for (String tracked : mixpanel.getTrackedEvents()) {
            if (tracked.startsWith("Tour_Opened ")) visit = tracked;
        }
        // The tour id 100 and its language are joined as 100_en, and the $duration field shows the
        // event was timed from open to close.
        assertTrue(mixpanel.getTrackedEvents().toString(), visit != null
                && visit.contains("\"Tour_ID_and_Language\":\"100_en\"") && visit.contains("$duration="));
    }

    @Test
    public void openingAPageReportsItToMixpanelAndGoogleAnalyticsWhenItCloses() {
        // No sink is re-enabled here, so this reads the instance for the shipped Project key and
        // relies on the shipped Google Analytics tracker as well.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, Project.MIXPANEL_API_KEY, false);
        Activity home = Host.start();
        View card = find(home.getWindow().getDecorView(), "About this guide");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        // Host.follow runs the activity that the click started and returns it.
        Activity page = Host.follow(home);
        // Clears the log so that the Tracker check below sees only what the pause sends.
        ShadowLog.clear();
        // Pausing alone, with no stop or destroy, ends the page's timed event and sends it to both
        // sinks.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);

        List<String> tracked = mixpanel.getTrackedEvents();
        String viewed = tracked.get(tracked.size() - 1);
        assertTrue(viewed, viewed.startsWith("Page_Viewed ") && viewed.contains("\"Page_Language\":\"en\""));
        assertTrue(ShadowLog.getLogsForTag("Tracker").toString().contains("&utc=Page_Viewed"));
    }

    @Test
    public void theShippedProjectLogsToItsSinksAndErrorsDoNotThrow() {
        // With the shipped sinks, the event is marked as logged by the device log, Mixpanel and
        // Google Analytics. The device-log line adds -Started to the name and shows the start
        // parameters.
        BasicEvent event = TristanLogger.logEvent(BasicEvent.start("Keypad_Viewed", "Keypad_Tour", 100));
        assertTrue(event.isLogged(Target.DeviceLog) && event.isLogged(Target.Mixpanel) && event.isLogged(Target.GoogleAnalytics));
        assertTrue(ShadowLog.getLogsForTag("TristanLogger").toString().contains("Event Keypad_Viewed-Started {Keypad_Tour=100}"));

        // An error with an exception and a message must not throw. Its device-log line must be the
        // last TristanLogger entry, at ERROR level.
        TristanLogger.error(new IllegalStateException("broken"), "while testing");
        assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("TristanLogger").get(ShadowLog.getLogsForTag("TristanLogger").size() - 1).type);
    }

    @Test
    public void mixpanelSendsATimedEventWithItsStartParametersAndForgetsTheUserAtTheSessionEnd() {
        TristanLogger.enableLoggerTarget(Target.Mixpanel, context, "rules-token");
        // Reads back the instance for the test's own token, so the shipped instance's events are
        // not counted.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "rules-token", false);

        // Trace: the search is tracked (1). The end with no prior start sends nothing. The start
        // sends nothing yet, so the count is still 1. The end then sends Map_Viewed (2). The error
        // event is not sent to Mixpanel, so the total stays at 2.
        Analytics.searchEvent("fountain");
        Analytics.mapViewedEventEnd();
        Analytics.mapViewedEventStart(10, "Old Town");
        assertEquals(1, mixpanel.getTrackedEvents().size());
        Analytics.mapViewedEventEnd();
        TristanLogger.logEvent(BasicEvent.error("failed"));
        List<String> tracked = mixpanel.getTrackedEvents();
        assertEquals(tracked.toString(), 2, tracked.size());
        assertTrue(tracked.get(0), tracked.get(0).startsWith("Search {") && tracked.get(0).contains("\"Search_Query\":\"fountain\""));
        // The timed Map_Viewed event carries the Map_Name given at its start, not parameters from
        // the end.
        assertTrue(tracked.get(1), tracked.get(1).startsWith("Map_Viewed {") && tracked.get(1).contains("\"Map_Name\":\"Old Town\""));

        // Ending the session must replace Mixpanel's distinct id, so later events are not tied to
        // the earlier user.
        String user = TristanLogger.getMixpanelDistinctId();
        TristanLogger.endSession();
        assertNotEquals(user, TristanLogger.getMixpanelDistinctId());
    }

    @Test
    public void googleAnalyticsSendsEventTimingAndExceptionHitsWithTheirDimensions() {
        TristanLogger.enableLoggerTarget(Target.GoogleAnalytics, context, "UA-1");
        // Clears the log after enabling, so only the hits from the steps below are counted.
        ShadowLog.clear();
        // A session value set here is attached to every later hit; Tour goes into &cd6.
        TristanLogger.set("Tour", "oldtown");
        Analytics.searchEvent("fountain");
        // The start sends no hit; the end sends a single timing hit named after the event.
        Analytics.pageViewedEventStart("About");
        Analytics.pageViewedEventEnd();
        // An error goes as a non-fatal exception hit; a warning is not sent.
        TristanLogger.warn(new IllegalStateException("odd"));
        TristanLogger.error(new IllegalStateException("broken"));

        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) hits.add(item.msg);
        // Exactly three hits are expected: the search event, the page timing and the error's
        // exception. The page start and the warning send nothing.
        assertEquals(hits.toString(), 3, hits.size());
        // Session values fill &cd1 on; event parameters, by key, fill &cd11 on after the three reserved.
        assertTrue(hits.get(0), hits.get(0).contains("&t=event") && hits.get(0).contains("&ec=Search")
                && hits.get(0).contains("&cd6=oldtown") && hits.get(0).contains("&cd15=fountain"));
        assertTrue(hits.get(1), hits.get(1).contains("&t=timing") && hits.get(1).contains("&utc=Page_Viewed")
                && hits.get(1).contains("Page_Title=About"));
        assertTrue(hits.get(2), hits.get(2).contains("&t=exception") && hits.get(2).contains("&exf=0"));
    }

    @Test
    public void googleAnalyticsTimesAnEventWhoseEndRepeatsAStartParameter() {
        TristanLogger.enableLoggerTarget(Target.GoogleAnalytics, context, "UA-1");
        ShadowLog.clear();
        // The end repeats the start's 0.Track parameter with a new value.
        TristanLogger.logEvent(BasicEvent.start("Audio_Played", "0.Track", "intro"));
        TristanLogger.logEvent(BasicEvent.end("Audio_Played", "0.Track", "outro"));

        String hits = ShadowLog.getLogsForTag("Tracker").toString();
        // The timing hit is still sent, and its label takes the end's value, outro, not the
        // start's intro.
        assertTrue(hits, hits.contains("&utc=Audio_Played") && hits.contains("&utv=outro"));
    }

    @Test
    public void flurryGetsEventsOnlyBeforeItsServersClosed() {
        // FlurryAgent's list is shared by every test, so only entries after this baseline are
        // checked.
        int before = FlurryAgent.getLoggedEvents().size();
        // With the real clock, enabling Flurry records nothing, not even init, and the search is
        // not logged.
        TristanLogger.enableLoggerTarget(Target.Flurry, context, "flurry-key");
        Analytics.searchEvent("fountain");
        assertEquals(before, FlurryAgent.getLoggedEvents().size());

        // Fixes the Joda clock to a set instant, which the @After method resets; enabling Flurry
        // again now takes effect.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 1, 10, 12, 0, DateTimeZone.UTC).getMillis());
        TristanLogger.enableLoggerTarget(Target.Flurry, context, "flurry-key");
        Analytics.mapViewedEventStart(10, "Old Town");
        Analytics.mapViewedEventEnd();
        TristanLogger.logEvent(BasicEvent.instant("Rental_Session_Start"));
        List<String> kept = FlurryAgent.getLoggedEvents();
        kept = kept.subList(before, kept.size());
        // The first new entry is the init with the key; the last three come from the three calls
        // below.
        assertEquals(kept.toString(), "init flurry-key", kept.get(0));
        assertTrue(kept.toString(), kept.get(kept.size() - 3).startsWith("timed Map_Viewed {Map_ID=10"));
        assertEquals("end Map_Viewed {}", kept.get(kept.size() - 2));
        // The instant Rental_Session_Start event is expected in Flurry under the name
        // Real_Session, with no parameters.
        assertEquals("event Real_Session {}", kept.get(kept.size() - 1));
    }
}
