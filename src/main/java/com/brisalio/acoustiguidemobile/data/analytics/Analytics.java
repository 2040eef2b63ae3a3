/*
 * Turns app actions such as opening a tour, viewing a stop, map, page or quiz question, playing
 * media, unlocking or searching into analytics events, each built with BasicEvent and handed to
 * TristanLogger.logEvent. Actions shown on screen for a while come as start/end pairs, where the
 * end call carries only the event name, while one-off actions are logged as instant events with
 * alternating key/value parameters. Every event that carries parameters, except the QR-code one,
 * adds the current language from Datastore, and several add a joined "id_language" value so one
 * key tells the same item apart across languages. Viewing a stop also drives rental-session
 * tracking: on rental devices, a change in the TristanLogger distinct id or language, remembered
 * in the static lastIdentifier, ends the old session and logs a new session start.
 */
package com.brisalio.acoustiguidemobile.data.analytics;

import com.brisalio.acoustiguidemobile.views.StopSectionView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.BasicEvent;
import com.brisalio.util.TristanLogger;

import java.util.Objects;

/**
 * All members are static, and lastIdentifier is the only mutable state; callers are expected to
 * match each xxxEventStart with the xxxEventEnd of the same name, since the end call identifies
 * its event by name alone.
 */
public class Analytics {

    // Event names
    private final static String FLURRY_EVENT_KEYPAD_VIEWED = "Keypad_Viewed";
    /**
     * Start and end calls for one screen must use the same constant, because BasicEvent.end
     * receives nothing but this string to link the two.
     */
    private final static String FLURRY_EVENT_LOCATE_VIEWED = "Locate_Viewed";
    private final static String FLURRY_EVENT_MAP_VIEWED = "Map_Viewed";
    private final static String FLURRY_EVENT_STOP_VIEWED = "Stop_Viewed";
    private final static String FLURRY_EVENT_ZOOM_VIEWED = "Zoom_Viewed";
    private final static String FLURRY_EVENT_PAGE_VIEWED = "Page_Viewed";
    private final static String FLURRY_EVENT_EXTERNAL_PAGE_VIEWED = "External_Page_Viewed";

    private final static String FLURRY_EVENT_QUIZ_VIEWED = "Quiz_Viewed";
    private final static String FLURRY_EVENT_QUESTION_VIEWED = "Question_Viewed";
    private final static String FLURRY_EVENT_QUESTION_RESULT = "Question_Result";

    private final static String FLURRY_EVENT_KEYPAD_STOP_OPENED = "Keypad_Stop_Opened";
    private final static String FLURRY_EVENT_TOUR_OPENED = "Tour_Opened";

    private final static String FLURRY_EVENT_SEARCH = "Search";
    private final static String FLURRY_EVENT_DOWNLOAD_TOUR = "Download_Tour";
    private final static String FLURRY_EVENT_UNLOCK_TOUR = "Unlock_Tour";

    private final static String FLURRY_EVENT_UNLOCK_ALL = "Unlock_All";

    private final static String FLURRY_EVENT_RENTAL_SESSION_START = "Rental_Session_Start";
    private final static String FLURRY_EVENT_RENTAL_SESSION_END = "Rental_Session_End";

    private final static String FLURRY_EVENT_CAMERA_QR = "Camera_QR";
    private final static String FLURRY_EVENT_PLAY_MEDIA_FILE = "Play_Media_File";

    private final static String FLURRY_EVENT_TRANSCRIPT_OPENED = "Transcript_Opened";

    // Parameter keys
    private final static String FLURRY_EVENT_KEYPAD_VIEWED_PARAM_KEYPAD_LANGUAGE = "Keypad_Language";
    /**
     * The tour value here is whatever Long the caller passes, so a null tour id is sent as a null
     * parameter rather than being skipped by this code.
     */
    private final static String FLURRY_EVENT_KEYPAD_VIEWED_PARAM_KEYPAD_TOUR = "Keypad_Tour";

    private final static String FLURRY_EVENT_KEYPAD_STOP_OPENED_PARAM_STOP_ID = "Keypad_Stop_ID";
    private final static String FLURRY_EVENT_KEYPAD_STOP_OPENED_PARAM_STOP_LANGUAGE = "Keypad_Stop_Language";
    /**
     * Joined as stopId + "_" + language, so stop 42 viewed with language fr gives "42_fr".
     */
    private final static String FLURRY_EVENT_KEYPAD_STOP_OPENED_PARAM_STOP_ID_AND_LANGUAGE = "Keypad_Stop_ID_and_Language";

    private final static String FLURRY_EVENT_TOUR_PARAM_ID = "Tour_ID";
    private final static String FLURRY_EVENT_TOUR_PARAM_LANGUAGE = "Tour_Language";
    private final static String FLURRY_EVENT_TOUR_PARAM_ID_AND_LANGUAGE = "Tour_ID_and_Language";

    private final static String FLURRY_EVENT_TOUR_PARAM_NAME = "Tour_Name";
    private final static String FLURRY_EVENT_TOUR_PARAM_STOP_LAYOUT = "Stop_Layout";

    /**
     * Several keys across events share the same string values, e.g. "Stop_ID" under stop, locate,
     * zoom and transcript events, and "Quiz_ID" and "Question_Index" under both question events,
     * so reports can group these events by one key.
     */
    private final static String FLURRY_EVENT_STOP_VIEWED_PARAM_ID = "Stop_ID";
    private final static String FLURRY_EVENT_STOP_VIEWED_PARAM_NAME = "Stop_Name";
    private final static String FLURRY_EVENT_STOP_VIEWED_PARAM_LANGUAGE = "Stop_Language";

    private final static String FLURRY_EVENT_STOP_VIEWED_PARAM_ID_AND_LANGUAGE = "Stop_ID_and_Language";
    private final static String FLURRY_EVENT_STOP_VIEWED_PARAM_ID_AND_TOUR_ID = "Stop_ID_and_Tour_ID";

    private final static String FLURRY_EVENT_PAGE_VIEWED_PARAM_TITLE = "Page_Title";
    private final static String FLURRY_EVENT_PAGE_VIEWED_PARAM_LANGUAGE = "Page_Language";
    private final static String FLURRY_EVENT_EXTERNAL_PAGE_PARAM_TITLE = "External_Page_Title";
    private final static String FLURRY_EVENT_EXTERNAL_PAGE_PARAM_URL = "External_Page_Url";
    private final static String FLURRY_EVENT_EXTERNAL_PAGE_PARAM_LANGUAGE = "External_Page_Language";


    private final static String FLURRY_EVENT_RENTAL_SESSION_PARAM_FIRST_STOP_ID = "Session_First_Stop_ID";
    private final static String FLURRY_EVENT_RENTAL_SESSION_PARAM_FIRST_TOUR_ID = "Session_First_Tour_ID";
    private final static String FLURRY_EVENT_RENTAL_SESSION_PARAM_LANGUAGE = "Session_Language";

    private final static String FLURRY_EVENT_LOCATE_VIEWED_PARAM_ID = "Stop_ID";
    private final static String FLURRY_EVENT_LOCATE_VIEWED_PARAM_NAME = "Stop_Name";
    private final static String FLURRY_EVENT_LOCATE_VIEWED_PARAM_LANGUAGE = "Stop_Language";

    private final static String FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_ID = "Map_ID";
    private final static String FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_NAME = "Map_Name";
    private final static String FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_LANGUAGE = "Map_Language";
    private final static String FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_ID_AND_LANGUAGE = "Map_ID_and_Language";

    private final static String FLURRY_EVENT_ZOOM_VIEWED_PARAM_NAME = "Stop_Name";
    private final static String FLURRY_EVENT_ZOOM_VIEWED_PARAM_IMAGE_INDEX = "Image_Index";
    private final static String FLURRY_EVENT_ZOOM_VIEWED_PARAM_SECTION_INDEX = "Section_Index";
    private final static String FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_ID = "Stop_ID";
    private final static String FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_LANGUAGE = "Stop_Language";

    private final static String FLURRY_EVENT_QUIZ_VIEWED_PARAM_ID = "Quiz_ID";
    private final static String FLURRY_EVENT_QUIZ_VIEWED_PARAM_NAME = "Quiz_Name";
    private final static String FLURRY_EVENT_QUIZ_VIEWED_PARAM_LANGUAGE = "Quiz_Language";

    private final static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_INDEX = "Question_Index";
    private final static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_QUESTION = "Question_Text";
    private final static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_VISIT_TYPE = "Question_Visit_Type";
    /**
     * Question events report their language under the quiz's key "Quiz_Language", not a
     * question-specific key.
     */
    private final static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_LANGUAGE = "Quiz_Language";
    private final static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_QUIZ_ID = "Quiz_ID";
    private final static String FLURRY_EVENT_QUESTION_VIEWED_PARAM_QUESTION_ID = "Question_ID";

    private final static String FLURRY_EVENT_QUESTION_RESULT_PARAM_TIME = "Question_TimeElapsed";
    private final static String FLURRY_EVENT_QUESTION_RESULT_PARAM_INDEX = "Question_Index";
    private final static String FLURRY_EVENT_QUESTION_RESULT_PARAM_LANGUAGE = "Quiz_Language";
    private final static String FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER = "Question_Answer";
    private final static String FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER_INDEX = "Question_AnswerIndex";
    private final static String FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER_RESULT = "Question_Answer_Result";
    private final static String FLURRY_EVENT_QUESTION_RESULT_PARAM_QUIZ_ID = "Quiz_ID";
    private final static String FLURRY_EVENT_QUESTION_RESULT_PARAM_QUESTION_ID = "Question_ID";

    private final static String FLURRY_EVENT_MEDIA_FILE_PARAM_ID = "Media_File_ID";
    private final static String FLURRY_EVENT_MEDIA_FILE_PARAM_NAME = "Media_File_Name";
    private final static String FLURRY_EVENT_MEDIA_FILE_PARAM_LANGUAGE = "Media_File_Language";
    private final static String FLURRY_EVENT_MEDIA_FILE_PARAM_TYPE = "Media_File_Type";
    private final static String FLURRY_EVENT_MEDIA_FILE_PARAM_PLAY_TIME = "Media_File_Play_Time";
    private final static String FLURRY_EVENT_MEDIA_FILE_PARAM_DURATION = "Media_File_Duration";
    private final static String FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_INCREMENT = "Media_File_Reached_Increment";
    private final static String FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_PERCENTAGE = "Media_File_Reached_Percentage";
    /**
     * Filled as mediaFileId + "_" + the second formatted percentage string built in
     * playMediaFileEvent.
     */
    private final static String FLURRY_EVENT_MEDIA_FILE_PARAM_ID_AND_REACHED_PERCENTAGE = "Media_File_ID_and_Reached_Percentage";

    private final static String FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_ID = "Tour_ID";
    private final static String FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_NAME = "Tour_Name";
    private final static String FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_LANGUAGE = "Tour_Language";

    private final static String FLURRY_EVENT_UNLOCK_PARAM_TOUR_ID = "Tour_ID";
    private final static String FLURRY_EVENT_UNLOCK_PARAM_TOUR_NAME = "Tour_Name";
    private final static String FLURRY_EVENT_UNLOCK_PARAM_TOUR_LANGUAGE = "Tour_Language";
    /**
     * Used by both unlock events; the price is passed through as the caller's string without
     * parsing.
     */
    private final static String FLURRY_EVENT_UNLOCK_PARAM_PRODUCT_PRICE = "Product_Price";

    private final static String FLURRY_EVENT_SEARCH_PARAM_QUERY = "Search_Query";
    private final static String FLURRY_EVENT_SEARCH_PARAM_LANGUAGE = "Search_Language";

    private final static String FLURRY_EVENT_TRANSCRIPT_OPENED_LANGUAGE = "Transcript_Language";
    private final static String FLURRY_EVENT_TRANSCRIPT_OPENED_PARAM_TOUR_ID = "Tour_ID";
    private final static String FLURRY_EVENT_TRANSCRIPT_OPENED_PARAM_STOP_ID = "Stop_ID";

    private final static String FLURRY_EVENT_QR_CODE_PARAM_STRING = "Camera_QR_Query";

    /**
     * The event name comes from the SimpleEvent, so simple events take no parameters and no
     * language.
     */
    public static void startSimpleEvent(SimpleEvent simpleEvent) {
        TristanLogger.logEvent(BasicEvent.start(simpleEvent.getEventName()));
    }

    /**
     * Ends by name only, so it pairs with startSimpleEvent for the same SimpleEvent name.
     */
    public static void endSimpleEvent(SimpleEvent simpleEvent) {
        TristanLogger.logEvent(BasicEvent.end(simpleEvent.getEventName()));
    }

    /**
     * The language is read from Datastore at the moment of the call, not passed in, so the event
     * reflects whatever language is active when the keypad opens.
     */
    public static void keypadViewedEventStart(Long langTourId) {
        TristanLogger.logEvent(BasicEvent.start(FLURRY_EVENT_KEYPAD_VIEWED,
                FLURRY_EVENT_KEYPAD_VIEWED_PARAM_KEYPAD_LANGUAGE, Datastore.get_language(),
                FLURRY_EVENT_KEYPAD_VIEWED_PARAM_KEYPAD_TOUR, langTourId));
    }

    public static void keypadViewedEventEnd() {
        TristanLogger.logEvent(BasicEvent.end(FLURRY_EVENT_KEYPAD_VIEWED));
    }

    /**
     * Logged as an instant event; Datastore.get_language() is read twice here, once for the
     * language key and once for the joined "id_language" value.
     */
    public static void keypadStopOpenedEvent(long langStopId) {
        TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_KEYPAD_STOP_OPENED,
                FLURRY_EVENT_KEYPAD_STOP_OPENED_PARAM_STOP_ID, langStopId,
                FLURRY_EVENT_KEYPAD_STOP_OPENED_PARAM_STOP_LANGUAGE, Datastore.get_language(),
                FLURRY_EVENT_KEYPAD_STOP_OPENED_PARAM_STOP_ID_AND_LANGUAGE, langStopId + "_" + Datastore.get_language()));
    }

    /**
     * Uses the same "Stop_ID", "Stop_Name" and "Stop_Language" key strings as the stop-viewed
     * event, distinguished only by the event name.
     */
    public static void locateViewedEventStart(long stopId, String stopName) {
        TristanLogger.logEvent(BasicEvent.start(FLURRY_EVENT_LOCATE_VIEWED,
                FLURRY_EVENT_LOCATE_VIEWED_PARAM_ID, stopId,
                FLURRY_EVENT_LOCATE_VIEWED_PARAM_NAME, stopName,
                FLURRY_EVENT_LOCATE_VIEWED_PARAM_LANGUAGE, Datastore.get_language()));
    }

    public static void locateViewedEventEnd() {
        TristanLogger.logEvent(BasicEvent.end(FLURRY_EVENT_LOCATE_VIEWED));
    }

    /**
     * Besides the separate id and language keys, sends mapId + "_" + language, e.g. map 7 in en
     * gives "7_en".
     */
    public static void mapViewedEventStart(long mapId, String mapName) {
        TristanLogger.logEvent(BasicEvent.start(FLURRY_EVENT_MAP_VIEWED,
                FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_ID, mapId,
                FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_NAME, mapName,
                FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_LANGUAGE, Datastore.get_language(),
                FLURRY_EVENT_MAP_VIEWED_PARAM_MAP_ID_AND_LANGUAGE, mapId + "_" + Datastore.get_language()));
    }

    public static void mapViewedEventEnd() {
        TristanLogger.logEvent(BasicEvent.end(FLURRY_EVENT_MAP_VIEWED));
    }

    /**
     * Only the title and current language identify the page; two pages with the same title cannot
     * be told apart in this event.
     */
    public static void pageViewedEventStart(String pageTitle) {
        TristanLogger.logEvent(BasicEvent.start(FLURRY_EVENT_PAGE_VIEWED,
                FLURRY_EVENT_PAGE_VIEWED_PARAM_TITLE, pageTitle,
                FLURRY_EVENT_PAGE_VIEWED_PARAM_LANGUAGE, Datastore.get_language()));
    }

    public static void pageViewedEventEnd() {
        TristanLogger.logEvent(BasicEvent.end(FLURRY_EVENT_PAGE_VIEWED));
    }

    /**
     * The URL is sent as given by the caller, alongside its title and the current language.
     */
    public static void externalPageViewedEventStart(String pageTitle, String pageUrl) {
        TristanLogger.logEvent(BasicEvent.start(FLURRY_EVENT_EXTERNAL_PAGE_VIEWED,
                FLURRY_EVENT_EXTERNAL_PAGE_PARAM_TITLE, pageTitle,
                FLURRY_EVENT_EXTERNAL_PAGE_PARAM_URL, pageUrl,
                FLURRY_EVENT_EXTERNAL_PAGE_PARAM_LANGUAGE, Datastore.get_language()));
    }

    public static void externalPageViewedEventEnd() {
        TristanLogger.logEvent(BasicEvent.end(FLURRY_EVENT_EXTERNAL_PAGE_VIEWED));
    }

    /**
     * If langTourId is null, Java string concatenation makes the joined tour value end in "_null",
     * e.g. "42_null" for stop 42.
     */
    public static void stopViewedEventStart(long stopId, String stopName, Long langTourId) {
        TristanLogger.logEvent(BasicEvent.start(FLURRY_EVENT_STOP_VIEWED,
                FLURRY_EVENT_STOP_VIEWED_PARAM_ID, stopId,
                FLURRY_EVENT_STOP_VIEWED_PARAM_NAME, stopName,
                FLURRY_EVENT_STOP_VIEWED_PARAM_LANGUAGE, Datastore.get_language(),
                FLURRY_EVENT_STOP_VIEWED_PARAM_ID_AND_LANGUAGE, stopId + "_" + Datastore.get_language(),
                FLURRY_EVENT_STOP_VIEWED_PARAM_ID_AND_TOUR_ID, stopId + "_" + langTourId));
        // Must run after the stop event is logged: every stop view on a rental device is the
        // trigger that may open a new rental session, with this stop and tour recorded as its
        // first.
        rentalSessionStart(stopId, langTourId);
    }

    /**
     * Ending a stop view never ends the rental session; that happens only through
     * rentalSessionEnd, called here indirectly via sessionChanged or directly by callers.
     */
    public static void stopViewedEventEnd() {
        TristanLogger.logEvent(BasicEvent.end(FLURRY_EVENT_STOP_VIEWED));
    }

    /**
     * Returns at once on non-rental devices, so sessionChanged is not called and lastIdentifier is
     * left untouched there.
     */
    private static void rentalSessionStart(long firstStopId, Long firstTourId) {
        if (!Datastore.get_active_device().is_rental()) return;
        // sessionChanged both tests and records the identifier, so only the first stop view after
        // a change logs a start; later views with the same identifier log nothing.
        if (sessionChanged()) {
            TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_RENTAL_SESSION_START,
                    FLURRY_EVENT_RENTAL_SESSION_PARAM_LANGUAGE, Datastore.get_language(),
                    FLURRY_EVENT_RENTAL_SESSION_PARAM_FIRST_STOP_ID, firstStopId,
                    FLURRY_EVENT_RENTAL_SESSION_PARAM_FIRST_TOUR_ID, firstTourId));
        }
    }

    /**
     * Holds the last "distinctId-language" pair seen by sessionChanged; null until the first
     * successful call, after which this class never resets it to null.
     */
    private static String lastIdentifier;

    // A session is identified by the Mixpanel distinct id combined with the current language
    public static boolean sessionChanged() {
        // A null distinct id means no session can be keyed yet, so the method reports no change
        // and leaves lastIdentifier as it was.
        String mixpanelId = TristanLogger.getMixpanelDistinctId();
        if (mixpanelId == null) {
            return false;
        }

        // E.g. distinct id D with language en gives "D-en"; switching to fr gives "D-fr", which
        // counts as a new session.
        String identifier = mixpanelId + "-" + Datastore.get_language();
        // Objects.equals handles the null lastIdentifier of the very first call, which differs
        // from any built identifier.
        if (!Objects.equals(lastIdentifier, identifier)) {
            // On the first call there is no earlier session to close, so nothing is ended and the
            // first identifier is simply stored.
            if (lastIdentifier != null) {
                rentalSessionEnd();
                // Ending the session gave Mixpanel a new distinct id: the new session is keyed by it.
                identifier = TristanLogger.getMixpanelDistinctId() + "-" + Datastore.get_language();
            }

            // Storing the identifier before returning true ensures the same pair will not be
            // reported as changed again on the next stop view.
            lastIdentifier = identifier;
            return true;
        }

        return false;
    }

    /**
     * Public so callers can end a rental session outside the stop-view path; it does nothing on
     * non-rental devices or before any session has been recorded.
     */
    public static void rentalSessionEnd() {
        if (!Datastore.get_active_device().is_rental()) return;
        // Only a session already recorded by sessionChanged is ended; lastIdentifier is kept, so a
        // later change is still compared against it.
        if (lastIdentifier != null) {
            TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_RENTAL_SESSION_END));
            // Called after the end event is logged so that event is attributed to the session
            // being closed, not the next one.
            TristanLogger.endSession();
        }
    }

    /**
     * stopLayout must not be null, since getLayout() is called on it to fill the "Stop_Layout"
     * parameter.
     */
    public static void tourOpenedEventStart(BaseStopLayout stopLayout, long langTourId, String tourName) {
        TristanLogger.logEvent(BasicEvent.start(FLURRY_EVENT_TOUR_OPENED,
                FLURRY_EVENT_TOUR_PARAM_ID, langTourId,
                FLURRY_EVENT_TOUR_PARAM_NAME, tourName,
                FLURRY_EVENT_TOUR_PARAM_LANGUAGE, Datastore.get_language(),
                FLURRY_EVENT_TOUR_PARAM_STOP_LAYOUT, stopLayout.getLayout(),
                FLURRY_EVENT_TOUR_PARAM_ID_AND_LANGUAGE, langTourId + "_" + Datastore.get_language()));
    }

    /**
     * Pairs with tourOpenedEventStart by the "Tour_Opened" name only.
     */
    public static void tourOpenedEventEnd() {
        TristanLogger.logEvent(BasicEvent.end(FLURRY_EVENT_TOUR_OPENED));
    }

    /**
     * Image and section indexes are sent as the caller's ints without validation, together with
     * the stop id, name and current language.
     */
    public static void zoomViewedEventStart(int imageIndex, int sectionIndex, long stopId, String stopName) {
        TristanLogger.logEvent(BasicEvent.start(FLURRY_EVENT_ZOOM_VIEWED,
                FLURRY_EVENT_ZOOM_VIEWED_PARAM_IMAGE_INDEX, imageIndex,
                FLURRY_EVENT_ZOOM_VIEWED_PARAM_SECTION_INDEX, sectionIndex,
                FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_ID, stopId,
                FLURRY_EVENT_ZOOM_VIEWED_PARAM_NAME, stopName,
                FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_LANGUAGE, Datastore.get_language()));
    }

    /**
     * Pairs with zoomViewedEventStart by the "Zoom_Viewed" name only.
     */
    public static void zoomViewedEventEnd() {
        TristanLogger.logEvent(BasicEvent.end(FLURRY_EVENT_ZOOM_VIEWED));
    }

    /**
     * reviewing is a boxed Boolean, so a null value throws NullPointerException when unboxed for
     * the visit type; true sends "review", false sends "answer".
     */
    public static void questionViewedEventStart(long quizId, long questionId, Boolean reviewing, int index, String questionText) {
        TristanLogger.logEvent(BasicEvent.start(FLURRY_EVENT_QUESTION_VIEWED,
                FLURRY_EVENT_QUESTION_VIEWED_PARAM_QUIZ_ID, quizId,
                FLURRY_EVENT_QUESTION_VIEWED_PARAM_QUESTION_ID, questionId,
                FLURRY_EVENT_QUESTION_VIEWED_PARAM_VISIT_TYPE, reviewing ? "review" : "answer",
                FLURRY_EVENT_QUESTION_VIEWED_PARAM_INDEX, index,
                FLURRY_EVENT_QUESTION_VIEWED_PARAM_QUESTION, questionText,
                FLURRY_EVENT_QUESTION_VIEWED_PARAM_LANGUAGE, Datastore.get_language()));
    }

    /**
     * Pairs with questionViewedEventStart by the "Question_Viewed" name only.
     */
    public static void questionViewedEventEnd() {
        TristanLogger.logEvent(BasicEvent.end(FLURRY_EVENT_QUESTION_VIEWED));
    }

    /**
     * Time, answer index and answer result arrive already formatted as strings, so this method
     * sends them unchanged.
     */
    public static void questionResultEvent(long quizId, long questionId, int index, String answerResult, String time, String answerIndex, String answer) {
        TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_QUESTION_RESULT,
                FLURRY_EVENT_QUESTION_RESULT_PARAM_QUIZ_ID, quizId,
                FLURRY_EVENT_QUESTION_RESULT_PARAM_QUESTION_ID, questionId,
                FLURRY_EVENT_QUESTION_RESULT_PARAM_INDEX, index,
                FLURRY_EVENT_QUESTION_RESULT_PARAM_LANGUAGE, Datastore.get_language(),
                FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER_RESULT, answerResult,
                FLURRY_EVENT_QUESTION_RESULT_PARAM_TIME, time,
                FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER_INDEX, answerIndex,
                FLURRY_EVENT_QUESTION_RESULT_PARAM_ANSWER, answer));
    }

    /**
     * Pairs with quizViewedEventEnd; the quiz id and name are sent with the current language.
     */
    public static void quizViewedEventStart(long quizId, String quizName) {
        TristanLogger.logEvent(BasicEvent.start(FLURRY_EVENT_QUIZ_VIEWED,
                FLURRY_EVENT_QUIZ_VIEWED_PARAM_ID, quizId,
                FLURRY_EVENT_QUIZ_VIEWED_PARAM_NAME, quizName,
                FLURRY_EVENT_QUIZ_VIEWED_PARAM_LANGUAGE, Datastore.get_language()));
    }

    /**
     * Pairs with quizViewedEventStart by the "Quiz_Viewed" name only.
     */
    public static void quizViewedEventEnd() {
        TristanLogger.logEvent(BasicEvent.end(FLURRY_EVENT_QUIZ_VIEWED));
    }

    public static void playMediaFileEvent(long mediaFileId, String mediaFileName, MediaType mediaFileType, int playTime, int duration) {
        // Integer arithmetic truncates: playTime 45 with duration 180 gives 4500 / 180 = 25, and
        // 59 gives 5900 / 180 = 32. duration must not be 0, or the division throws
        // ArithmeticException.
        int percentage = ((playTime * 100) / duration);

        // The same integer percentage feeds two StopSectionView.formatReachedString calls; this
        // one fills the plain reached-percentage key.
        String reachedPercentageString = StopSectionView.formatReachedString(percentage, true);
        // This variant, called with the extra argument 25, provides the string joined after the
        // media id in the "id_percentage" key.
        String roundedPercentageString = StopSectionView.formatReachedString(percentage, true, 25);

        // Play time and duration are sent as StopSectionView.timeString text, and the reached
        // increment is formatted from the raw playTime rather than the percentage; mediaFileType
        // must not be null because toString() is called on it.
        TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_PLAY_MEDIA_FILE,
                FLURRY_EVENT_MEDIA_FILE_PARAM_ID, mediaFileId,
                FLURRY_EVENT_MEDIA_FILE_PARAM_NAME, mediaFileName,
                FLURRY_EVENT_MEDIA_FILE_PARAM_LANGUAGE, Datastore.get_language(),
                FLURRY_EVENT_MEDIA_FILE_PARAM_TYPE, mediaFileType.toString(),
                FLURRY_EVENT_MEDIA_FILE_PARAM_PLAY_TIME, StopSectionView.timeString(playTime),
                FLURRY_EVENT_MEDIA_FILE_PARAM_DURATION, StopSectionView.timeString(duration),
                FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_INCREMENT, StopSectionView.formatReachedString(playTime, false),
                FLURRY_EVENT_MEDIA_FILE_PARAM_REACHED_PERCENTAGE, reachedPercentageString,
                FLURRY_EVENT_MEDIA_FILE_PARAM_ID_AND_REACHED_PERCENTAGE, mediaFileId + "_" + roundedPercentageString));
    }

    /**
     * Instant event: the download is recorded once with tour id, name and current language,
     * without a matching end call.
     */
    public static void downloadTourEvent(long langTourId, String tourName) {
        TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_DOWNLOAD_TOUR,
                FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_ID, langTourId,
                FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_NAME, tourName,
                FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_LANGUAGE, Datastore.get_language()));
    }

    /**
     * The language goes under the download-tour key constant, whose value is "Tour_Language", the
     * same string the unlock-tour event uses, and no tour id is attached.
     */
    public static void unlockAllEvent(String price) {
        TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_UNLOCK_ALL,
                FLURRY_EVENT_DOWNLOAD_TOUR_PARAM_LANGUAGE, Datastore.get_language(),
                FLURRY_EVENT_UNLOCK_PARAM_PRODUCT_PRICE, price));
    }

    /**
     * The price string is passed through unchanged under "Product_Price" with the tour id, name
     * and language.
     */
    public static void unlockTourEvent(long langTourId, String tourName, String price) {
        TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_UNLOCK_TOUR,
                FLURRY_EVENT_UNLOCK_PARAM_TOUR_ID, langTourId,
                FLURRY_EVENT_UNLOCK_PARAM_TOUR_NAME, tourName,
                FLURRY_EVENT_UNLOCK_PARAM_TOUR_LANGUAGE, Datastore.get_language(),
                FLURRY_EVENT_UNLOCK_PARAM_PRODUCT_PRICE, price));
    }

    /**
     * The query text is sent exactly as the caller provides it, together with the current
     * language.
     */
    public static void searchEvent(String query) {
        TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_SEARCH,
                FLURRY_EVENT_SEARCH_PARAM_QUERY, query,
                FLURRY_EVENT_SEARCH_PARAM_LANGUAGE, Datastore.get_language()));
    }

    /**
     * The only parameterised event here without a language value; the scanned code string is sent
     * as given.
     */
    public static void cameraQREvent(String code) {
        TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_CAMERA_QR,
                FLURRY_EVENT_QR_CODE_PARAM_STRING, code));
    }

    /**
     * langTourId is a boxed Long and is passed as is, so a null tour id reaches the event as a
     * null parameter value.
     */
    public static void transcriptOpenedEvent(long stopId, Long langTourId) {
        TristanLogger.logEvent(BasicEvent.instant(FLURRY_EVENT_TRANSCRIPT_OPENED,
                FLURRY_EVENT_TRANSCRIPT_OPENED_PARAM_STOP_ID, stopId,
                FLURRY_EVENT_TRANSCRIPT_OPENED_PARAM_TOUR_ID, langTourId,
                FLURRY_EVENT_TRANSCRIPT_OPENED_LANGUAGE, Datastore.get_language()));
    }
}
