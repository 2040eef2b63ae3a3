/*
 * Shows a tour's site maps one at a time in a pan/zoom map view, with a slide-out footer menu for
 * switching between them. The constructor builds the map list with getMaps, adds one menu item per
 * map tagged with its index, and loads map 0. loadMap pauses the view, swaps in a GPS or plain
 * annotation delegate and configures the annotation layout. It then closes the old analytics event
 * and opens the new one, refreshes the menu items and resumes. onResume and onPause share a paused
 * flag that only the override form changes; they drive the GPS delegate's location updater and
 * register or unregister this view with the trigger manager.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.controller.AnnotationsMapDelegate;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.theme.ThemedTranslucentHeaderLayout;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LookupHandler;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.component.LocationUpdater;
import com.brisalio.util.Debug;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomDelegateWrapper;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers with the LocationPopupManager as its delegate, so visited-state and trigger changes
 * arrive through onVisitedChanged and onTriggerChange.
 */
public class NavMapView extends ThemedTranslucentHeaderLayout implements AnnotationsMapDelegate {
    /**
     * A tourID of this value shows the maps and stops of every tour.
     */
    public static final long NO_TOUR_FILTER = -1;

    private static final int MAX_VISIBLE_MENU_ITEMS = 3;

    /**
     * Index into maps of the map on screen; -1 until the first successful loadMap, and loadMap
     * ignores a request for this same index.
     */
    private int selectedMap = -1;
    private long tourID;
    /**
     * Filtered and sorted maps; its order matches the menu item tags and the child order of
     * map_buttons, which loadMap relies on.
     */
    private List<SiteMap> maps;
    private SiteMap map;
    private MapView mapView;

    /**
     * Replaced on every loadMap, and left null when the map image fails to load.
     */
    private MapUtil.Delegate mapDelegate;
    /**
     * Only set by the TourActivity constructor; null for views built with the other constructor.
     */
    private LocationPopupManager triggerManager;

    /**
     * Largest top content inset seen so far, starting at -1 so the first real inset wins.
     */
    private int buttonsPositionFromTop = -1;
    /**
     * Makes updateButtonsMargin run only on the first inset change.
     */
    private boolean hasInitLayoutSet = false;

    private MapClusterBubbleView bubbleView;

    private ImageView gpsIconView;
    /**
     * Written by GpsMapDelegate each time it positions the user-location annotation.
     */
    public boolean isOffMap = true;


    public ImageView tourBack;
    private boolean isMapActivity;

    public NavMapView(Context context, long tourID, ImageView tourBack, boolean isMapActivity) {

        super(context, "map", "content_background", true, false);
        View.inflate(context, R.layout.nav_map_view, this);
        this.tourID = tourID;
        this.tourBack = tourBack;
        this.isMapActivity = isMapActivity;
        setBackgroundColor(getContext().getResources().getColor(R.color.am_white));

        getThemer().updateTheme();

        // Computed before the menu is built, because one menu item is created per map.
        maps = getMaps(tourID);

        boolean hasSeveralMaps = maps.size() > 1;

        // The map switcher only appears when there is more than one map to choose from.
        ViewUtils.viewop(this, R.id.map_menu).setVisible(hasSeveralMaps);

        final ViewGroup menuItemContainer = (ViewGroup) findViewById(R.id.map_buttons);

        gpsIconView = (ImageView)findViewById(R.id.gps_icon);
        // Hidden by default; only a GpsMapDelegate can make it visible.
        gpsIconView.setVisibility(GONE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the map index set when the item was created, so it can go straight to
                // loadMap.
                Integer i = (Integer) v.getTag();
                loadMap(i);
                toggleMenu();
            }
        };

            // Items are added in maps order, so child j of map_buttons always corresponds to
            // maps.get(j).
            for (int i = 0; i < maps.size(); i++) {
                MenuItem menuItem = new MenuItem(context);
                menuItem.setTag(i);
                menuItem.setOnClickListener(listener);
                menuItemContainer.addView(menuItem);
            }


        View footerContainer = findViewById(R.id.footer_container);
        footerContainer.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                toggleMenu();
            }
        });

        // With an empty list this returns at once (0 >= size 0), leaving map null. Because paused
        // starts true, the onPause(false) and onResume(false) calls inside loadMap do nothing
        // here.
        loadMap(0);
    }

    /**
     * triggerManager is assigned after this(...) returns, so the loadMap(0) in the main
     * constructor ran while it was still null; registration therefore happens here.
     */
    public NavMapView(TourActivity context, long tourID, LocationPopupManager triggerManager, ImageView tourBack) {
        this(context, tourID, tourBack, false);
        this.triggerManager = triggerManager;
        if (this.triggerManager != null) this.triggerManager.addDelegate(this);
    }

    /**
     * Keeps only maps that have a title in the current language. With a tour filter, a map must
     * also have at least one stop that has a language and belongs to that tour. The result is
     * ordered by TaggedOrdinalComparator.
     */
    public static List<SiteMap> getMaps(long tourID) {
        List<SiteMap> maps = new ArrayList<SiteMap>();
        for (SiteMap map : Datastore.iterate(new TypeReference<SiteMap>() {})) {
            if (Util.byLanguage(map.title) == null)
                continue;

            boolean validMap = true;

            // With NO_TOUR_FILTER every titled map is kept without checking its stops.
            if (tourID != NO_TOUR_FILTER) {
                validMap = false;
                // make sure the map points to a valid stop in the tour
                List<Stop> stops = LookupHandler.fetch_field("map", map.name, Stop.class);
                for (Stop stop : stops) {
                    for (Tour tour : Datastore.toursFromStopId(stop.uid)) {
                        if (stop.hasLanguage() && tour.uid == tourID) {
                            // looks right
                            validMap = true;
                            break;
                        }
                    }
                    // The inner break only leaves the tour loop, so this second break stops
                    // scanning the remaining stops.
                    if (validMap) {
                        // already found.
                        break;
                    }
                }
            }
            if (validMap) {
                maps.add(map);
            }
        }
        // sort by tag
        Collections.sort(maps, new Datastore.TaggedOrdinalComparator());
        return maps;
    }

    @Override
    public void onContentInsetsChanged(TranslucentHeaderLayout layout, Rect oldInsets, Rect newInsets) {
        // Keeps the largest top inset seen. For example, callbacks with tops 0 and then 48 leave
        // 48, and a later 24 does not lower it.
        buttonsPositionFromTop = Math.max(buttonsPositionFromTop, newInsets.top);

        MapView mapView = (MapView) findViewById(R.id.map);
        // The header inset is applied to the map view, with its own bottom padding preserved,
        // while the bottom inset pads this whole layout.
        mapView.setPadding(newInsets.left, newInsets.top, newInsets.right, mapView.getPaddingBottom());
        setPadding(0, 0, 0, newInsets.bottom);

        // The button margin is set once, from the inset value known at the first callback; later
        // callbacks do not move it.
        if (hasInitLayoutSet == false){
            hasInitLayoutSet = true;
            updateButtonsMargin();
        }
    }

    private void updateButtonsMargin(){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gpsIconView.getLayoutParams();
        // The top margin is the recorded inset plus the icon's right margin; for example, an inset
        // of 48 and a right margin of 16 give a top margin of 64.
        params.setMargins(params.leftMargin, buttonsPositionFromTop + params.rightMargin, params.rightMargin, params.bottomMargin);
        gpsIconView.setLayoutParams(params);
    }

    public void loadMap(int i){
        // Ignores reselecting the current map and any index out of range, which covers an empty
        // map list.
        if (i == selectedMap || i < 0 || i >= maps.size())
            return;


        // Acts only while the view is resumed: it pauses the current GPS delegate and unregisters
        // from the trigger manager before the map is switched.
        onPause(false);

        map = maps.get(i);


        // A null result means no usable map widget; the else branch below then clears the map
        // view's delegate.
        PanZoomDelegate currentMapWidget = MapUtil.loadMapImage(getContext(), map);

        // Stops the outgoing GPS delegate's location updater unconditionally, even when the view
        // is paused, before that delegate is dropped.
        if (mapDelegate instanceof GpsMapDelegate){
            ((GpsMapDelegate) mapDelegate).onPause();
        }

        mapDelegate = null;
        mapView = (MapView) findViewById(R.id.map);

        if (currentMapWidget != null){



            // A stop is kept if it has a language and at least one of its tours passes the tour
            // filter and is marked to show on the map. The break adds the stop only once, even
            // when several tours qualify.
            List<Stop> stops = LookupHandler.fetch_field("map", map.name, Stop.class);
            List<Stop> filteredStops = new ArrayList<Stop>();

            //filtering to the tour
            for (int l = 0; l < stops.size(); l++) {
                Stop stop = stops.get(l);
                for (Tour tour : Datastore.toursFromStopId(stop.uid)) {
                    if (stop.hasLanguage() && (tourID == NO_TOUR_FILTER || tourID == tour.uid)) {
                        if (TourData.tourIsShowOnMap(tour)) {
                            System.out.println("Visible stop " + stop.uid + "  " + stop.name);
                            filteredStops.add(stop);
                            break;
                        }
                    }
                }
            }

            List<Pair<AMAdModel, AMAdModel.MapLocation>> imageMarkers = new ArrayList<Pair<AMAdModel, AMAdModel.MapLocation>>();
            // Each ad location is kept only if it targets this map and lists the filtered tour, so
            // with NO_TOUR_FILTER the list stays empty.
            for (AMAdModel model : AMAdModel.findAds(AMAdModel.Place.MAP, map.uid)) {
                for (AMAdModel.MapLocation location : Util.byLanguage(model.i18n).map.locations){
                    if (location.map_id != map.uid){
                        continue;
                    }
                    if (tourID != NO_TOUR_FILTER && location.tour_ids.contains(tourID)) {
                        Pair<AMAdModel, AMAdModel.MapLocation> ad = new Pair<AMAdModel, AMAdModel.MapLocation>(model, location);
                        imageMarkers.add(ad);
                    }
                }
            }

            // GPS maps get a GpsMapDelegate, which starts location tracking right after
            // construction. Other maps get a NavMapDelegate, whose constructor hides the GPS icon.
            if (TourData.isGPSMap(map)) {
                mapDelegate = new GpsMapDelegate(filteredStops, imageMarkers, MapUtil.isVector(currentMapWidget), mapView, map, tourID);
                ((GpsMapDelegate) mapDelegate).initUserLocation();
            }else{
                mapDelegate = new NavMapDelegate(filteredStops, imageMarkers, MapUtil.isVector(currentMapWidget), mapView, map, tourID);
            }
            mapDelegate.setTourBack(tourBack);
            mapDelegate.setIsMapActivity(isMapActivity);
            // The wrapper forwards pan/zoom events and then passes the new zoom scale to the
            // current delegate's clusters. mapDelegate is read when each event arrives, not when
            // the wrapper is created.
            mapView.setDelegate(new PanZoomDelegateWrapper(currentMapWidget){
                @Override
                public void onPanZoom(PanZoomView view) {
                    super.onPanZoom(view);
                    mapDelegate.clustersUpdateZoom(view.zoomScale());
                }
            });
            ((View) currentMapWidget).setOnClickListener((OnClickListener) mapDelegate);
        }else{
            mapView.setDelegate(null);
        }

        // Without a delegate the layout gets an empty configuration with no clusters and zero
        // stops.
        if (mapDelegate != null){
            mapView.getAnnotationLayout().setConfig(new MapUtil.Config(mapDelegate.clusters, mapDelegate.stops.size(), mapDelegate));
        }else{
            mapView.getAnnotationLayout().setConfig(new MapUtil.Config(null, 0));
        }

        // Passing a null delegate here also detaches the previous map's listeners.
        mapView.getAnnotationLayout().setDelegate(mapDelegate);
        mapView.setOnRecalcListener(mapDelegate);

        // flurry logging
        if (selectedMap != -1) {
            // triggered for the old one
            logFlurryEvent(false);
        }
        // Updated between the end event for the old map and the start event, so
        // logFlurryEvent(true) reports the new map.
        selectedMap = i;
        // ...and for the new one.
        logFlurryEvent(true);

        ViewUtils.viewop(this, R.id.current_map_title).setTextOrHide(StringUtils.stringWithDirectionalMark(Util.byLanguage(map.title)));

        ViewGroup buttonsParent = (ViewGroup)findViewById(R.id.map_buttons);
        // Relies on there being exactly one child per map, as built in the constructor.
        for (int j = 0; j < buttonsParent.getChildCount(); j++){
            MenuItem buttonView = (MenuItem) buttonsParent.getChildAt(j);
            SiteMap newMap = maps.get(j);

            int icon = R.drawable.footer_icon_current;

            // The theme can replace the default icon for the selected item.
            Theme.Themable themable = AMTheme.getCurrentTheme().getThemable("map", "menu_item_selected");
            if (themable != null){
                if (themable.image.get() != null) {
                    icon = themable.image.get();
                }
            }

            // Only the selected item gets the icon, and every item except the last keeps its
            // divider.
            buttonView.setIconLeft(j == selectedMap ? icon : 0, 0);
            buttonView.setText(StringUtils.stringWithDirectionalMark(Util.byLanguage(newMap.title)), j == selectedMap, "map");
            buttonView.setDividerVisible(j != (buttonsParent.getChildCount() - 1));
        }

        // Resumes the new GPS delegate only if the view was already resumed before the switch.
        onResume(false);
    }

    /**
     * True while a map-viewed analytics event is open. The start and end calls fire only when this
     * value changes, so repeated calls with the same value do nothing.
     */
    private boolean tracking = false; // prevents double-logging
    public void logFlurryEvent(boolean tracking) {
        // Nothing is logged before a map has been loaded.
        if (selectedMap < 0) return;
        if (tracking != this.tracking) {
            this.tracking = tracking;
            if (tracking) {
                final SiteMap smap = this.maps.get(selectedMap);
                // Sends an empty title when the map has no title in the current language.
                Analytics.mapViewedEventStart(smap.uid, (Util.byLanguage(smap.title) == null ? "" : Util.byLanguage(smap.title)));
            } else {
                Analytics.mapViewedEventEnd();
            }
        }
    }

    @Override
    public void onVisitedChanged() {
        if (this.mapView != null) {
            // Reloads the annotations so visited markers redraw, then lets the delegate refresh
            // its clusters.
            this.mapView.getAnnotationLayout().reloadData();
        }
        if (this.mapDelegate != null) {
            this.mapDelegate.onClusterVisitedChanged();
        }
    }

    private void toggleMenu(){
        final LinearLayout menuItemsContainerLayout = (LinearLayout)findViewById(R.id.footer_menu_item_container);
        SlideoutLayout footerMenu = (SlideoutLayout) findViewById(R.id.map_menu);
        final ViewGroup buttons = (ViewGroup)findViewById(R.id.map_buttons);

        // Visible buttons mean the menu is open, so this branch collapses it back to the current
        // map title.
        if (buttons.getVisibility() == View.VISIBLE){
            SiteMap selectedMap = maps.get(this.selectedMap);
            ((ThemedTextView) findViewById(R.id.current_map_title)).getThemer().setId("menu_item_collapsed");
            ViewUtils.viewop(this, R.id.current_map_title).setTextOrHide(StringUtils.stringWithDirectionalMark(Util.byLanguage(selectedMap.title)));
            ViewUtils.viewop(this, R.id.map_menu_more).setTextOrHide(S.LABEL_MORE());

            ((Checkable) findViewById(R.id.map_menu_more_chevron)).setChecked(false);
            // The container height is zeroed and the buttons hidden only after the retract
            // animation finishes, so they stay visible while it slides.
            footerMenu.triggerRetract(new Runnable() {
                @Override
                public void run() {
                    menuItemsContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                    buttons.setVisibility(GONE);
                }
            });
        }else{
            ((ThemedTextView) findViewById(R.id.current_map_title)).getThemer().setId("menu_title");
            ViewUtils.viewop(this, R.id.current_map_title).setTextOrHide(S.MAP_LABEL_SELECT_MAP().toUpperCase());
            ViewUtils.viewop(this, R.id.map_menu_more).setTextOrHide(S.LABEL_CLOSE());

            ((Checkable) findViewById(R.id.map_menu_more_chevron)).setChecked(true);
            // The space left for menu items is the map height minus one menu item height and one
            // header item height.
            int totalHeight = findViewById(R.id.map).getHeight() - (getResources().getDimensionPixelSize(R.dimen.map_menu_item_height) + getResources().getDimensionPixelSize(R.dimen.header_item_height)); // total height available for the menu items

            int requiredHeight = maps.size();
            // The list gets one item height per map if they all fit, otherwise all the available
            // space. For example, with 500px free and 100px items, 3 maps get 300px and 8 maps are
            // capped at 500px.
            if (requiredHeight <= (totalHeight / getResources().getDimensionPixelSize(R.dimen.map_menu_item_height))) {
                requiredHeight *= getResources().getDimensionPixelSize(R.dimen.map_menu_item_height);
            } else {
                requiredHeight = totalHeight;
            }

            menuItemsContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, requiredHeight));
            buttons.setVisibility(VISIBLE);
            footerMenu.triggerExpand();
        }
    }

    /**
     * Starts true and only changes through the override form of onResume and onPause; the
     * non-override calls from loadMap act only while the view is resumed.
     */
    private boolean paused = true;

    public void onResume(boolean override) {
        // A non-override call while paused is ignored, so loadMap cannot resume a view that its
        // owner has paused.
        if(!override && paused) {
            return;
        }

        if (mapDelegate instanceof GpsMapDelegate) {
            ((GpsMapDelegate) mapDelegate).onResume();
        }

        if (override) {
            paused = false;
        }
        // Registers again on every resume, matching the removeDelegate in onPause.
        if (this.triggerManager != null) this.triggerManager.addDelegate(this);
    }

    public void onPause(boolean override) {
        if(!override && paused) {
            return;
        }

        if (mapDelegate instanceof GpsMapDelegate) {
            ((GpsMapDelegate) mapDelegate).onPause();
        }

        if (override) {
            paused = true;
        }

        if (this.triggerManager != null) this.triggerManager.removeDelegate(this);
    }

    @Override
    public void onTriggerChange(LocationPopupManager.Triggered last, LocationPopupManager.Triggered current) {

    }

    /**
     * Delegate for maps without GPS: selects stops on tap and opens a stop when its bubble is
     * tapped.
     */
    private class NavMapDelegate extends MapUtil.Delegate implements OnClickListener {

        public NavMapDelegate(List<Stop> stops, List<Pair<AMAdModel, AMAdModel.MapLocation>> imageAnnotations, boolean isVector, MapView mapView, SiteMap map, long tourID) {
            super(stops, imageAnnotations, isVector, mapView, map, tourID);
            gpsIconView.setVisibility(GONE);
        }

        @Override
        public void onAnnotationActivated(int type, int index, View view) {
            Debug.print("onActivated");

            // type 0: stop annotation, type 1: opens the selected stop
            if (type == 0) {
                // Zooms to the maximum scale on the stop only when selectStop reports that it made
                // a selection.
                if (selectStop(index)) {
                    mapView.zoomToContentPoint(mapView.maxZoomScale(), getAnnotationPosition(type, index));
                }
            } else if (type == 1){
                // The bounds check guards against no stop being selected (-1). The tour id is
                // passed on only when the view is filtered to one tour, and null otherwise.
                if (selectedStop >= 0 && selectedStop < stops.size()) {
                    Long passTour = null;
                    if (NavMapView.this.tourID != NO_TOUR_FILTER) {
                        passTour = NavMapView.this.tourID;
                    }
                    HomeActivity.goToStop(NavMapView.this.getContext(), stops.get(selectedStop).uid, passTour);
                }
            }
        }

        /**
         * Maps without GPS never show the GPS icon.
         */
        protected int getGPSIconVisibility() {
            return View.GONE;
        }

        public void onClick(View view) {
            Debug.print("onClick");
            this.selectStop(-1);
        }

        /**
         * Tour names appear in bubbles only when the view is not filtered and the datastore holds
         * more than one tour.
         */
        protected boolean showTourInBubble() {
            return (NavMapView.this.tourID == NO_TOUR_FILTER) && Datastore.iterate(new TypeReference<Tour>() {}).size() > 1;
        }
    }

    /**
     * Adds a single user-location annotation (type 3), positioned from the device location or from
     * a fixed coordinate set on the active device.
     */
    private final class GpsMapDelegate extends NavMapDelegate implements LocationUpdater.Delegate {

        private static final int LOCATION_UPDATE_INTERVAL = 5000;

        /**
         * Starts at 0,0 and stays there until the first location update or a fixed coordinate
         * replaces it.
         */
        private GeoUtil.Coordinate userLocation = new GeoUtil.Coordinate(0.0, 0.0);
        private LocationUpdater locationUpdater = null;

        private ImageView userPositionView;

        public GpsMapDelegate(List<Stop> stops, List<Pair<AMAdModel, AMAdModel.MapLocation>> imageAnnotations, boolean isVector, MapView mapView, SiteMap map, long tourID) {
            super(stops, imageAnnotations, isVector, mapView, map, tourID);
        }

        @Override
        protected int getGPSIconVisibility() {
            int result = View.GONE;
            // The icon is shown only when the user's position falls inside the map area.
            if (!isPointOffMapArea(coordinateToPosition(userLocation.latitude, userLocation.longitude))) {
                result = View.VISIBLE;
            }
            return result;
        }

        public void initUserLocation() {
            userPositionView = new ImageView(mapView.getContext());
            userPositionView.setImageResource(R.drawable.map_current_location);

            // Splits at an "x" with two non-empty parts; for example, "12.5x-3.25" gives 12.5 and
            // -3.25. Parts that are not numbers make parseDouble throw NumberFormatException.
            Pattern gpsPattern = Pattern.compile("(.+)x(.+)");

            // The static value is reset on every load, so a coordinate from an earlier device
            // setting does not carry over.
            GeoUtil.DEBUG_LOCATION = null;
            if (Datastore.get_active_device() != null) {
                Matcher gpsLatLong = gpsPattern.matcher(Datastore.get_active_device().custom_gps_center());
                if (gpsLatLong.matches()) {
                    GeoUtil.DEBUG_LOCATION = new GeoUtil.Coordinate(
                        Double.parseDouble(gpsLatLong.group(1)),
                        Double.parseDouble(gpsLatLong.group(2))
                    );
                }
            }
            // A real LocationUpdater is created only when no fixed coordinate was configured;
            // otherwise the user position stays at that coordinate.
            if (GeoUtil.DEBUG_LOCATION == null) {
                locationUpdater = new LocationUpdater(mapView.getContext(), this);
            }
            if (GeoUtil.DEBUG_LOCATION != null) {
                userLocation = GeoUtil.DEBUG_LOCATION;
            }
            // Does nothing when a fixed coordinate left locationUpdater null.
            resumeLocationUpdaterIfAvailable();

            gpsIconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the GPS icon zooms to the maximum scale centred on the user's
                    // current position.
                    mapView.maxZoomToContentPoint(coordinateToPosition(userLocation.latitude, userLocation.longitude));
                }
            });
        }

        @Override
        public Point getAnnotationPosition(int type, int index) {
            Point pos = super.getAnnotationPosition(type, index);
            // type 3: current user location
            if (type == 3) {
                // Positioning the user annotation also refreshes isOffMap and the GPS icon
                // visibility as a side effect.
                Point userPoint = coordinateToPosition(userLocation.latitude, userLocation.longitude);
                NavMapView.this.isOffMap = isPointOffMapArea(userPoint);
                if (NavMapView.this.isOffMap) gpsIconView.setVisibility(GONE);
                else gpsIconView.setVisibility(VISIBLE);
                pos = userPoint;
            }
            return pos;
        }

        @Override
        public int getNumberOfAnnotations(int type) {
            // Reports one user-location annotation only when the base delegate's isGps flag is
            // set.
            if (type == 3) return this.isGps ? 1 : 0;
            return super.getNumberOfAnnotations(type);
        }

        public void onClick(View view) {
            this.selectStop(-1);
        }

        protected boolean showTourInBubble() {
            return (NavMapView.this.tourID == NO_TOUR_FILTER) && Datastore.iterate(new TypeReference<Tour>() {}).size() > 1;
        }

        /**
         * LocationUpdater.Delegate methods
         */

        @Override
        public void onLocationUpdate(Location l) {
            userLocation = new GeoUtil.Coordinate(l.getLatitude(), l.getLongitude());
            // Every reported fix is passed through GeoUtil.debugCoordinate before it is stored.
            userLocation = GeoUtil.debugCoordinate(userLocation);
            this.onLocationUpdate();
        }

        private void onLocationUpdate() {
            gpsIconView.setVisibility(getGPSIconVisibility());
            // Repositions only the user-location annotations instead of reloading every
            // annotation.
            this.mapView.getAnnotationLayout().updateType(3);
        }

        public void onResume() {
            resumeLocationUpdaterIfAvailable();
        }

        public void onPause() {
            // locationUpdater is null when a fixed coordinate is used, so there is nothing to
            // pause.
            if (this.locationUpdater != null) {
                this.locationUpdater.onPause();
            }
        }

        private void resumeLocationUpdaterIfAvailable() {
            if (locationUpdater != null) {
                locationUpdater.onResume(LOCATION_UPDATE_INTERVAL);
            }
        }
    }

}
