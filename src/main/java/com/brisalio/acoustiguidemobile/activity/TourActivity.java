/*
 * Runs the screen for one tour. It turns the tour's stops into StopDetails rows, builds up to four
 * tab views (near-me, grid, list and map) inside a ViewAnimator with a matching footer of buttons,
 * and keeps those views sorted and filtered. Distances come either from GPS fixes delivered
 * through ILocationUpdater or from beacon readings stored in beaconDistances.
 * createOrUpdateStopDetails refreshes those distances before notifySortListeners or updateLists
 * push rows to every registered SortListener. Lifecycle order matters: onStart binds Bluetooth and
 * reloads the saved sort and tab, onResume re-sorts and starts the timed beacon refresh, onPause
 * cancels it, and onStop saves the preferences and unbinds ranging.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.location.LocationListener;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.controller.AGMLoaderMediatorDelegate;
import com.brisalio.acoustiguidemobile.controller.AMActivityDelegate;
import com.brisalio.acoustiguidemobile.controller.AnnotationsMapDelegate;
import com.brisalio.acoustiguidemobile.controller.GoogleLocationUpdater;
import com.brisalio.acoustiguidemobile.controller.ILocationUpdater;
import com.brisalio.acoustiguidemobile.controller.enhancedexperience.EnhancedExperienceManager;
import com.brisalio.acoustiguidemobile.data.AMAdModel;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMSearchDb;
import com.brisalio.acoustiguidemobile.data.LocationPopupManager;
import com.brisalio.acoustiguidemobile.data.PermissionUtil;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.analytics.Analytics;
import com.brisalio.acoustiguidemobile.data.analytics.BaseStopLayout;
import com.brisalio.acoustiguidemobile.theme.IThemedView;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedButton;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.acoustiguidemobile.theme.ThemedTextView;
import com.brisalio.acoustiguidemobile.views.BaseOnlineMapView;
import com.brisalio.acoustiguidemobile.views.GoogleMapView;
import com.brisalio.acoustiguidemobile.views.LocationAlertsView;
import com.brisalio.acoustiguidemobile.views.NavMapView;
import com.brisalio.acoustiguidemobile.views.SearchBar;
import com.brisalio.acoustiguidemobile.views.StopBaseView;
import com.brisalio.acoustiguidemobile.views.StopListView;
import com.brisalio.acoustiguidemobile.views.StopNearMeListView;
import com.brisalio.acoustiguidemobile.views.StopNearMeSalonView;
import com.brisalio.acoustiguidemobile.views.StopSalonView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.AutourBeacon;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.db.VersionedModel;
import com.brisalio.component.GeoUtil;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.TristanLogger;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.IContentInsetListener;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements the search, beacon ranging, location, stop-visited and loader callbacks, so each of
 * these sources feeds back into the same stop rows and tab views.
 */
public class TourActivity extends AudioActivityBase implements SearchBar.Listener, BeaconConsumer, RangeNotifier,
                                                       AMActivityDelegate, LocationListener, TourData.VisitedListener, AGMLoaderMediatorDelegate
{
	/**
	 * Chooses the title, the text and whether the settings button shows in showNearMeErrorOverlay.
	 * On a rental device that method replaces any value with NearMeErrorUnavailable.
	 */
	public enum NearMeErrorType {
		NearMeErrorBluetoothDisabled,
		NearMeErrorBluetoothOrBLEUnsupported,
		NearMeErrorUnavailable
	}

	/**
	 * One row shown by the tab views. ordinal is the stop's position among the tour stops that
	 * have a language, and ByStop uses it. distance is in kilometres for GPS tours; for beacon
	 * tours updateDistanceToStop sets it to 0.0 or INVALID_DISTANCE.
	 */
	public static class StopDetails
	{
		public int ordinal;
		public long stopId;
		public double distance;
		public String code;
		public String name;
		public Collection<AutourBeacon> beacons;
		public AMAdModel ad;
		public String location;
		public boolean isGPSTour;

		public StopDetails(int ordinal, long stopId, double distance, String code, String name, boolean isGPSTour, String location, Collection<AutourBeacon> beacons)
		{
			this.ordinal = ordinal;
			this.stopId = stopId;
			this.distance = distance;
			this.code = code;
			this.name = name;
			this.beacons = beacons;
			this.location = location;
			this.isGPSTour = isGPSTour;
		}

		/**
		 * Row that wraps an ad instead of a stop. beacons is set to an empty immutable list, so
		 * iterating it is safe, while code, name and location stay null.
		 */
		public StopDetails(int ordinal, AMAdModel ad)
		{
			this.ordinal = ordinal;
			this.ad = ad;
			this.beacons = ImmutableList.of();
		}
	}

	/**
	 * Each constant is both a comparator and a Guava predicate: compare orders the rows and apply
	 * decides which rows a tab keeps. Only ByDistance rejects any row; the others accept all.
	 * fromString reads back the names stored in preferences and in the sort buttons' tags.
	 */
	public static enum Order implements Comparator<StopDetails>, Predicate<StopDetails>
	{
		ByStop {
			public int compare(StopDetails d1, StopDetails d2)
			{
				// Stop ordinals are counters starting at 0, so the subtraction gives the sign of
				// the difference.
				return d1.ordinal - d2.ordinal;
			}

			public boolean apply(@Nullable StopDetails input)
			{
				return true;
			}
		},
		ByDistance {
			public int compare(StopDetails d1, StopDetails d2)
			{
				// Ties are common in beacon tours, where every stop in range is 0.0 and every
				// other stop is INVALID_DISTANCE. There, ties fall back to stop order. GPS rows
				// break ties by numeric code, then by name. Only d1 decides which rule applies.
				if(d1.distance == d2.distance)
				{
					if(d1.isGPSTour)
					{
						int order = ByCode.compare(d1, d2);
						return order == 0 ? ByName.compare(d1, d2) : order;
					}
					else
					{
						return ByStop.compare(d1, d2);
					}
				}
				else
				{
					// Uses > rather than subtraction because distances are doubles. For example,
					// 0.4 against 1.2 returns -1, and INVALID_DISTANCE sorts after every real
					// distance.
					return d1.distance > d2.distance ? 1 : -1;
				}
			}

			public boolean apply(@Nullable StopDetails input)
			{
				// Keeps every GPS row. Other rows are dropped while their distance is
				// INVALID_DISTANCE; for beacon tours that means none of the stop's beacons
				// currently passes the freshness and distance checks.
				return input.isGPSTour || input.distance != TourActivity.INVALID_DISTANCE;
			}
		},
		ByName {
			@Override
			public int compare(StopDetails d1, StopDetails d2)
			{
				return d1.name.compareTo(d2.name);
			}

			@Override
			public boolean apply(@Nullable StopDetails input)
			{
				return true;
			}
		},
		ByCode {
			@Override
			public int compare(StopDetails d1, StopDetails d2)
			{
				// A code that is null or not an integer parses to Integer.MAX_VALUE, so such stops
				// sort after numbered ones. For example, "12" against "A" gives 12 minus
				// MAX_VALUE, which is negative.
				int code1 = Integer.MAX_VALUE;
				int code2 = Integer.MAX_VALUE;
				try
				{
					code1 = Integer.valueOf(d1.code);
				}
				catch(NumberFormatException e) {}
				try
				{
					code2 = Integer.valueOf(d2.code);
				}
				catch(NumberFormatException e) {}
				return code1 - code2;
			}

			public boolean apply(@Nullable StopDetails input)
			{
				return true;
			}
		};

		/**
		 * Matches constant names without regard to case and returns null for a null or unknown
		 * name. No default is substituted.
		 */
		public static Order fromString(String name)
		{
			if(name != null)
			{
				for(Order order : values())
				{
					if(name.equalsIgnoreCase(order.toString()))
					{
						return order;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Implemented by the tab views. The activity pushes rows through sortList. isSearchable and
	 * isNearMe decide which list a view receives in notifySortListeners, and getTab together with
	 * filterAds fills the empties map in updateLists.
	 */
	public interface SortListener
	{
		void sortList(List<StopDetails> details, List<AMAdModel> ads, Order order);

		List<StopDetails> filterAds(List<StopDetails> details, List<AMAdModel> ads);

		List<StopDetails> getAds();

		boolean isNearMe();

		boolean isSearchable();

		boolean isShowAll();

		AMConfig.TourDefaultViews getTab();
	}

	/**
	 * Latest ranging result for one beacon key. It holds the distance reported by the beacon
	 * library and the wall-clock time in milliseconds when the beacon was heard; timestampValid
	 * checks that time.
	 */
	public class BeaconDistance
	{
		public double distance;
		public long timestamp;
	}

	private static final String TAG = "TourActivityTAG";

	public static final String EXTRA_TOURID = "tourid";
	private static final String KEY_SORT_TYPE = "SortType";
	private static final String KEY_SELECTED_TAB = "SelectedTab";
	/**
	 * Marker for "no distance". Double.MAX_VALUE makes such rows sort last under ByDistance, and
	 * ByDistance.apply filters them out.
	 */
	public static final double INVALID_DISTANCE = Double.MAX_VALUE;
    /**
     * Converts configured seconds to milliseconds, truncated by the int cast; for example, 3.5
     * becomes 3500. timestampValid treats a reading older than this as stale.
     */
    private static final int BEACON_CLEANUP_TIMEOUT = (int) (AMConfig.getBLECleanupTime() * 1000);
	/**
	 * Period, in milliseconds, of the timed beacon refresh started by scheduleSortRefresh.
	 */
	private final int BEACON_UI_REFRESH_TIME = (int) (AMConfig.getBLEUIRefreshTime() * 1000);
	/**
	 * Upper bound on the beacon distance that distanceValid accepts. Zero or a negative value
	 * disables the bound.
	 */
	private static final double DISTANCE_THRESHOLD = AMConfig.getBLEBeaconAccuracyThreshold();

	/**
	 * Rows for the searchable views. It is null until the first createOrUpdateStopDetails call,
	 * and updateLists later replaces it with a filtered and sorted list.
	 */
	private List<StopDetails> stopDetailsList;
	/**
	 * Copy of the stop rows in load order. notifySortListeners hands it to the non-searchable
	 * views and uses it for the near-me empty check.
	 */
	private List<StopDetails> stopDetailsGrid;
	private Tour tour;
	private NavMapView navMapView = null;
	private boolean sortContainerExpand = false;
	/**
	 * The updateLists background job in progress. A new updateLists call cancels it, and so does
	 * onPause.
	 */
	private AsyncTask<Void, Void, Void> task;
	private ILocationUpdater locationUpdater = null;
	private Animation rotateAnimation;
	private BeaconManager beaconManager = null;
	private LocationPopupManager popupManager = null;

	/**
	 * Starts at (0,0), but onCreate overwrites it with the debug location, which may be null.
	 * onLocationChanged treats null as "no fix yet".
	 */
	private GeoUtil.Coordinate userLocation = new GeoUtil.Coordinate(0,0);
	ViewAnimator animatorContainer;
	/**
	 * Filled once in onCreate with one entry per stop view that was built. searchBars gets an
	 * entry only when search is enabled.
	 */
	private final List<SortListener> sortListeners = new ArrayList<>();
	private final List<SearchBar> searchBars = new ArrayList<>();
	private Order currentOrderType = Order.ByStop;
	private int tourColor;
	private int tourTitleColor;
	private View searchOverlay;
    private View nearMeOverlay;
	private View nearMeErrorOverlay;
	private boolean isBeaconTour;
	private boolean isGPSTour;
	/**
	 * Set when the user accepts the enable-Bluetooth dialog. The STATE_ON broadcast then switches
	 * to distance order and clears the flag.
	 */
	private boolean sortByNearOnBTEnablement = false;
	private AMConfig.TourDefaultViews currentSelectedTab;
	private AMConfig.TourDefaultViews tourDefaultView;
	/**
	 * Installed on EnhancedExperienceManager in onResume and cleared in onPause. It lets that
	 * manager close this screen and read the tour id.
	 */
	private EnhancedExperienceManager.TourActivityDelegate tourActivityDelegate;

	/**
	 * A single thread for every tour screen, so refresh ticks never overlap and no screen leaves a
	 * thread behind. The work itself is posted to the UI thread.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Accessed only inside synchronized(this) blocks, so at most one refresh task is scheduled per
	 * activity.
	 */
	private ScheduledFuture<?> refreshTask;
	private Tour.TourByLanguage localeTour;
	/**
	 * Search text shared by every search bar. An empty string means no filtering.
	 */
	private String filter="";
	/**
	 * Set by onNavigate for the keypad and camera tags and cleared in onResume.
	 * shouldContinuePlayingOnStop reads it.
	 */
	private boolean keyPadAndQRButtonClicked = false;
	/**
	 * Records, per tab, whether its filtered content was empty after the last updateLists. The tab
	 * handlers use it to decide whether the search overlay shows.
	 */
	EnumMap<AMConfig.TourDefaultViews, Boolean> empties = new EnumMap<>(AMConfig.TourDefaultViews.class);
	/**
	 * Loaded once by loadStopsToBeaconMap and then reused by row building and by the popup
	 * manager.
	 */
	private Map<VersionedModel, Collection<AutourBeacon>> stopsToBeaconMap = null;
	/**
	 * Ids of the quiz-question stops found while rows are built. It is null until
	 * createOrUpdateStopDetails runs; onCreate makes that call before the views receive the list.
	 */
	private List<Long> questionIDs = null;

    /**
     * Lets the tab views read the current order and the live beacon readings from the activity
     * instead of holding copies.
     */
    private StopBaseView.StopBaseDataCallbacks stopBaseCallbacks = new StopBaseView.StopBaseDataCallbacks() {
        @Override
        public Order getCurrentOrderType() {
            return currentOrderType;
        }

        @Override
        public Map<String, BeaconDistance> getBeaconDistances() {
            return beaconDistances;
        }
    };

    /**
     * Follows Bluetooth being switched on or off while the screen is registered, from onCreate
     * until onDestroy.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				// Integer.MIN_VALUE is a default that matches neither state, so an intent without
				// the extra is ignored.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
				if(state == BluetoothAdapter.STATE_OFF)
				{
					// Ranging stops and the manager is released before the error shows, so
					// setupBluetooth can bind again when Bluetooth returns.
					teardownBluetooth();
					showNearMeErrorOverlay(NearMeErrorType.NearMeErrorBluetoothDisabled);
				}
				else if(state == BluetoothAdapter.STATE_ON)
				{
					setupBluetooth();
					// Completes a distance sort requested from the enable dialog: it recomputes
					// distances, re-sorts the views and restarts the timed refresh.
					if(sortByNearOnBTEnablement)
					{
						sortByNearOnBTEnablement = false;
						currentOrderType = Order.ByDistance;
						createOrUpdateStopDetails();
						sortStopDetailsListAndUpdateView(getViewByOrderType(currentOrderType), currentOrderType);
						scheduleSortRefresh();
					}
					Log.i(TAG, "Bluetooth enabled");
				}
			}
		}
	};
	/**
	 * Keyed by beaconIdentifier. didRangeBeaconsInRegion writes it, while updateDistanceToStop
	 * reads it and removes stale or distant entries; the synchronized wrapper guards each single
	 * call.
	 */
	private Map<String, BeaconDistance> beaconDistances = Collections.synchronizedMap(new HashMap<String, BeaconDistance>());
	/**
	 * A region with null identifiers, so every beacon of the registered layout is ranged.
	 */
	private Region beaconRegion = new Region("autour", null, null, null);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tour);

        // The overload with flags exists from API 26 on; older releases use the two-argument form.
        IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             registerReceiver(bluetoothReceiver, bluetoothStateFilter, Context.RECEIVER_EXPORTED);
        } else {
             registerReceiver(bluetoothReceiver, bluetoothStateFilter);
        }
		// A missing extra falls back to tour id 0.
		tour = Datastore.getTour(getIntent().getLongExtra(EXTRA_TOURID, 0));
		tourColor = TourData.tourColorByTour(tour);
		tourTitleColor = TourData.tourTitleColorByTour(tour);
		localeTour = tour.byLanguage();
		setTitle(AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(localeTour.title).toString()));
		isBeaconTour = TourData.isBeaconifiedTour(tour);
		// A beacon tour is never treated as a GPS tour, so at most one of the two modes is active.
		isGPSTour = !isBeaconTour && TourData.isGPSTour(tour);
		// The order saved by onStop; ByStop when nothing has been saved.
		currentOrderType = Order.fromString(getSavedSortPreferences());
		tourDefaultView = getTourDefaultView();
		currentSelectedTab = tourDefaultView;

		// Requests the permissions this kind of tour needs. Once all are granted,
		// onRequestPermissionsResult restarts the activity, so isBeaconTour and isGPSTour are
		// computed again.
		if(TourData.isBeaconifiedTourRegardlessOfPermissions(tour))
		{
			if(!PermissionUtil.checkSelfPermissions(this, PermissionUtil.PermissionType.NearMe))
			{
				PermissionUtil.requestPermissions(this, PermissionUtil.PermissionType.NearMe, true);
			}
		}
		else if(TourData.isGPSTourRegardlessOfPermissions(tour))
		{
			if(!PermissionUtil.checkSelfPermissions(this, PermissionUtil.PermissionType.OnlineMapOrGPS))
			{
				PermissionUtil.requestPermissions(this, PermissionUtil.PermissionType.OnlineMapOrGPS, true);
			}
		}

		// Must run before the views are built, because it creates stopDetailsList and questionIDs,
		// which the view constructors below receive.
		createOrUpdateStopDetails();

		HomeActivity.rebuildCameraButton(this, shouldShowFooter());
		createNearMeOverlays();
		// Runs after createNearMeOverlays because setupBluetooth may show the error overlay, and
		// the overlay helpers do nothing until those views exist.
		setupBluetooth();
		
		GeoUtil.DEBUG_LOCATION = null;
        this.showUpdateIcon(true);
        
        // A device's custom GPS centre written as two numbers joined by "x" becomes the debug
        // location. For example, "45.5x-73.6" gives latitude 45.5 and longitude -73.6. Any other
        // value clears it.
        Pattern p = Pattern.compile("(.+)x(.+)");
		if (Datastore.get_active_device() != null)
		{
			Matcher m = p.matcher(Datastore.get_active_device().custom_gps_center());
			GeoUtil.DEBUG_LOCATION = (m.matches()) ? new GeoUtil.Coordinate(Double.parseDouble(m.group(1)), 
					Double.parseDouble(m.group(2))) : null;
		}
		locationUpdater = null;
        // Only GPS tours get a location updater. The switch sends every provider value to the
        // Google updater.
        if(isGPSTour)
        {
            switch(AMConfig.getOnlineMapProvider())
            {
            case GOOGLE:
            default:
                locationUpdater = new GoogleLocationUpdater(this);
                break;
            }
        }
		if(locationUpdater != null)
		{
			locationUpdater.addDelegate(this);
		}
		// This may be null when no debug centre is configured. onLocationChanged then reloads the
		// distances on the first fix.
		userLocation = GeoUtil.DEBUG_LOCATION;
        
		ThemedTextView title = (ThemedTextView)findViewById(R.id.tour_title);
		title.setHtml(localeTour != null ? StringUtils.stringWithDirectionalMark(localeTour.title).toString() : null);
		title.setContentDescription(localeTour != null ? localeTour.title : null);
		title.setTextColor(tourTitleColor);
		findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
		View chevron = findViewById(R.id.sort_button_close).findViewWithTag("close_chevron");
		chevron.setSelected(true);
		LinearLayout titleLayout = (LinearLayout)findViewById(R.id.tour_title_layout);
		titleLayout.setBackgroundColor(tourColor);
		
		LinearLayout footerContainer = (LinearLayout)findViewById(R.id.tour_footer_container);
		footerContainer.removeAllViews();
		if(shouldShowFooter())
		{
			List<String> content = new ArrayList<>();
			// The map tab appears when tour maps are enabled and one of these holds: online maps
			// with a GPS tour that has no offline map, online maps with an offline map, or online
			// maps disabled while the tour has at least one nav map.
			boolean showMapView = AMConfig.isTourMapEnabled() && ((AMConfig.isOnlineMapEnabled() && isGPSTour && !TourData.isOfflineMapEnabled(tour))
					|| (AMConfig.isOnlineMapEnabled() && TourData.isOfflineMapEnabled(tour))
					|| !AMConfig.isOnlineMapEnabled() && NavMapView.getMaps(tour.uid).size() > 0);
			boolean showListView = AMConfig.isTourListEnabled();
			boolean showNearMeView = false;
			boolean showGridView = false;
			if(AMConfig.isTourGridEnabled())
			{
				// The near-me tab exists only for beacon tours. Beacon tours also get the plain
				// grid only when the near-me grid option is on.
				showNearMeView = isBeaconTour;
				showGridView = !isBeaconTour || isBeaconTour && AMConfig.isTourNearMeGridEnabled();
			}

			// List goes first here only when GRID is not the default. With a GRID default it is
			// inserted later, after the grid buttons.
			if(tourDefaultView != AMConfig.TourDefaultViews.GRID)
			{
				if(showListView)
				{
					content.add("tour_button_list");
				}
			}
			if(showMapView)
			{
				// A MAP default moves the map button to the front of the footer.
				if(tourDefaultView == AMConfig.TourDefaultViews.MAP)
				{
					content.add(0, "tour_button_map");
				}
				else
				{
					content.add("tour_button_map");
				}
			}
			if(showGridView || showNearMeView)
			{
				// Puts the grid buttons first. For example, a beacon tour with a GRID default and
				// every tab enabled: map gives [map], grid at 0 gives [grid, map], near me at 0
				// gives [near_me, grid, map], and list at index 2 gives [near_me, grid, list,
				// map].
				if(tourDefaultView == AMConfig.TourDefaultViews.GRID)
				{
					if(showGridView)
					{
						content.add(0, "tour_button_grid");
					}
					if(showNearMeView)
					{
						content.add(0, "tour_button_near_me");
					}
					if(showListView)
					{
						if(content.size() >= 3)
						{
							content.add(2, "tour_button_list");
						}
						else
						{
							content.add("tour_button_list");
						}
					}
				}
				else
				{
					if(showGridView)
					{
						content.add("tour_button_grid");
					}
					if(showNearMeView)
					{
						content.add("tour_button_near_me");
					}
				}
			}

			for(String name : content)
			{
				LayoutInflater inflater = getLayoutInflater();
				LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layout_tour_footer_button, null);
				ThemedImageView icon = (ThemedImageView)layout.findViewById(R.id.tour_footer_button_icon);
				ThemedTextView text = (ThemedTextView)layout.findViewById(R.id.tour_footer_button_text);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.weight = 1.0f;
				// With four or more buttons on a phone, each button puts its icon above its label,
				// which is centred, and the label gets a 5dp bottom margin.
				if(content.size() >= 4 && !Platform.isTabletDevice(Autour.getAndroidApplication()))
				{
					int margin = Platform.pxFromDp(5.0f, this);
					layout.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					childParams.weight = 1.0f;
					icon.setLayoutParams(childParams);
					icon.setScaleType(ImageView.ScaleType.CENTER);

					LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)text.getLayoutParams();
					textParams.setMarginStart(0);
					textParams.bottomMargin = margin;
					text.setLayoutParams(textParams);
				}
				layout.setLayoutParams(params);
				if(name.equals("tour_button_near_me"))
				{
					int labelResId = R.string.LABEL_NEAR_ME;
					layout.setContentDescription(getString(labelResId));
					// The tag holds the tab's TourDefaultViews value. The tab restore below finds
					// buttons by it with findViewWithTag.
					layout.setTag(AMConfig.TourDefaultViews.NEAR_ME);
					text.setText(labelResId);
					layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							onNearMe(v);
						}
					});
				}
				else if(name.equals("tour_button_grid"))
				{
					int labelResId = R.string.LABEL_SALON;
					layout.setContentDescription(getString(labelResId));
					layout.setTag(AMConfig.TourDefaultViews.GRID);
					text.setText(labelResId);
					layout.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							onSalon(v);
						}
					});
				}
				else if(name.equals("tour_button_list"))
				{
					int labelResId = R.string.LABEL_LIST;
					layout.setContentDescription(getString(labelResId));
					layout.setTag(AMConfig.TourDefaultViews.LIST);
					text.setText(labelResId);
					layout.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							onList(v);
						}
					});
				}
				else if(name.equals("tour_button_map"))
				{
					layout.setContentDescription(getString(R.string.MAP_LABEL_SELECT_MAP));
					layout.setTag(AMConfig.TourDefaultViews.MAP);
					text.setText(R.string.LABEL_MAP);
					layout.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							onMap(v);
						}
					});
				}
				// Themes the icon and label by button name, so each tab button can be styled
				// separately.
				icon.getThemer().setId(name);
				text.getThemer().setId(name);
				footerContainer.addView(layout);
			}
		}
		// Gives every new button the unselected colours before one tab is selected.
		clearFooterButtonsColor(tourColor);
		animatorContainer = (ViewAnimator)findViewById(R.id.tour_content);
		animatorContainer.removeAllViews();

		// For beacon tours in distance order the views start with a null list; their rows arrive
		// later through sortList.
		boolean grouped = isBeaconTour && currentOrderType == Order.ByDistance;
		
		if(AMConfig.isTourGridEnabled())
		{
			if(isBeaconTour)
			{
                StopBaseView stopBaseView = null;
                String nearMeDefaultView = AMConfig.getTourNearMeDefaultView();
                // The config value "grid" selects the near-me grid; any other value gives the
                // near-me list.
                if ("grid".equals(nearMeDefaultView)) {
				    stopBaseView = new StopNearMeSalonView(TourActivity.this, grouped ? null : stopDetailsList, tour, isBeaconTour, stopBaseCallbacks);
                } else {
                    stopBaseView = new StopNearMeListView(TourActivity.this, grouped ? null : stopDetailsList, tour, isBeaconTour, stopBaseCallbacks);
                }
				// Each view is registered as a sort listener and, when search is enabled, through
				// its search bar too, so onSearchTextChanged reaches it.
				sortListeners.add(stopBaseView);
				if(AMConfig.isSearchEnabled())
				{
					searchBars.add(stopBaseView.getSearchBar());
					stopBaseView.getSearchBar().setListener(TourActivity.this);
				}
                // The id lets setAnimatorDisplayChild find this view among the animator's
                // children.
                stopBaseView.setId(R.id.stop_near_me_view);
                // When the enhanced camera button is enabled, the grid gets its larger bottom
                // padding instead of the half padding.
                if (HomeActivity.isEnhancedCameraEnabled(TourActivity.this))
                    stopBaseView.setGridPaddingRelative(stopBaseView.getPaddingStart(), stopBaseView.getPaddingTop(), stopBaseView.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
                else
                    stopBaseView.setGridPaddingRelative(stopBaseView.getPaddingStart(), stopBaseView.getPaddingTop(), stopBaseView.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.tour_salon_half_padding));
                animatorContainer.addView(stopBaseView);
			}
			if(!isBeaconTour || isBeaconTour && AMConfig.isTourNearMeGridEnabled())
			{
				StopSalonView salonView = new StopSalonView(TourActivity.this, grouped ? null : stopDetailsList, tour, isBeaconTour, questionIDs, stopBaseCallbacks);
				sortListeners.add(salonView);
				if(AMConfig.isSearchEnabled())
				{
					searchBars.add(salonView.getSearchBar());
					salonView.getSearchBar().setListener(TourActivity.this);
				}
				salonView.setId(R.id.stop_salon_view);
				if (HomeActivity.isEnhancedCameraEnabled(TourActivity.this))
					salonView.setGridPaddingRelative(salonView.getPaddingStart(), salonView.getPaddingTop(), salonView.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
				else
					salonView.setGridPaddingRelative(salonView.getPaddingStart(), salonView.getPaddingTop(), salonView.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.tour_salon_half_padding));
				animatorContainer.addView(salonView);
			}
		}
		if(AMConfig.isTourListEnabled() || (AMConfig.isOnlineMapEnabled() && !AMConfig.isTourGridEnabled()))
		{
			StopListView listView = new StopListView(TourActivity.this, grouped ? null : stopDetailsList, tour, isBeaconTour, questionIDs, stopBaseCallbacks);
			sortListeners.add(listView);
			if(AMConfig.isSearchEnabled())
			{
				searchBars.add(listView.getSearchBar());
				listView.getSearchBar().setListener(TourActivity.this);
			}
			listView.setId(R.id.stop_list_view);
			if (HomeActivity.isEnhancedCameraEnabled(TourActivity.this))
				listView.setGridPaddingRelative(listView.getPaddingStart(), listView.getPaddingTop(), listView.getPaddingEnd(), getResources().getDimensionPixelSize(R.dimen.enhanced_camera_button_bottom_padding));
			else
			{
				int value = (int) getResources().getDimension(R.dimen.tour_salon_half_padding);
				// Phones double the half padding at the bottom and tablets keep it. For example, a
				// half padding of 8px gives 16px on a phone.
				listView.setGridPaddingRelative(listView.getPaddingStart(), listView.getPaddingTop(), listView.getPaddingEnd(), Platform.isTabletDevice(TourActivity.this) ? value : 2*value);
			}
			animatorContainer.addView(listView);
		}
		LocationAlertsView locationAlertsView = (LocationAlertsView) findViewById(R.id.location_alerts_container);

        View tourFooter = findViewById(R.id.footer_slideout);
		final View container = findViewById(R.id.views_container_wrapper);
		// Leaves room at the bottom for the footer unless the footer slideout is gone.
		container.setPaddingRelative(0, 0, 0, tourFooter.getVisibility() == View.GONE ? 0 : getResources().getDimensionPixelSize(R.dimen.tour_footer_height));

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)locationAlertsView.getLayoutParams();
		int tourEdgeMargin = getResources().getDimensionPixelSize(R.dimen.location_popup_view_edge_TD_margin);
		// A negative right margin equal to the popup's maximum width lets the alerts view's layout
		// area reach past the container's right edge.
		params.setMargins(tourEdgeMargin, tourEdgeMargin, -getResources().getDimensionPixelOffset(R.dimen.location_popup_view_max_width), tourEdgeMargin);
		locationAlertsView.setLayoutParams(params);
		// popupManager is created only for auto-trigger tours of the matching kind and stays null
		// otherwise; every use of it checks for null.
		if (TourData.isAutoTriggerTour(tour) && isGPSTour || TourData.isBeaconAutoTriggerTour(tour) && isBeaconTour)
			popupManager = new LocationPopupManager(locationAlertsView, tour, loadStopsToBeaconMap());

        if(AMConfig.isTourMapEnabled())
		{
            FrameLayout view = null;
			ImageView backButton = (ImageView)findViewById(R.id.tour_back);
			// GPS tours without an offline map get the Google online map. An offline map, or
			// disabled online maps, gives NavMapView. Other combinations, such as an online
			// non-GPS tour without an offline map, add no map view.
			if(AMConfig.isOnlineMapEnabled() && isGPSTour && !TourData.isOfflineMapEnabled(tour))
            {
				if(AMConfig.getOnlineMapProvider() == AMConfig.OnlineMapProvider.GOOGLE)
                {
                    view = new GoogleMapView(this, tour.uid, backButton, popupManager, locationUpdater);
                }
            }
			else if(AMConfig.isOnlineMapEnabled() && TourData.isOfflineMapEnabled(tour) || !AMConfig.isOnlineMapEnabled())
            {
                // Only GPS tours give the nav map the popup manager.
                navMapView = new NavMapView(this, tour.uid, isGPSTour ? popupManager : null, backButton);
                view = navMapView;
            }
            if(view != null)
            {
				view.setId(R.id.stop_map_view);
				animatorContainer.addView(view);
			}
		}

		if(shouldShowFooter())
		{
			findViewById(R.id.tour_footer).setVisibility(View.VISIBLE);
			initContainer();
			// Restores the saved tab. If its button was not built, for example a saved MAP on a
			// tour without a map, the first footer button is used instead and saved.
			AMConfig.TourDefaultViews selectedTab = getSavedSelectedTab();
			View selectedView = footerContainer.findViewWithTag(selectedTab);
			if(selectedView == null)
			{
				selectedView = footerContainer.getChildAt(0);
				selectedTab = (AMConfig.TourDefaultViews)selectedView.getTag();
				savePreferences(KEY_SELECTED_TAB, selectedTab.toString());
			}
			switch(selectedTab)
			{
			case LIST:
				onList(selectedView);
				break;
			case GRID:
				onSalon(selectedView);
				break;
			case NEAR_ME:
				onNearMe(selectedView);
				break;
			case MAP:
				onMap(selectedView);
				break;
			}
		}
		else
		{
			// Without a footer no tab handler runs, so the analytics event for the default tab is
			// started here.
			BaseStopLayout tabButton = getEventFromTab(currentSelectedTab);
			Analytics.tourOpenedEventStart(tabButton, tour.uid, localeTour == null ? "" : localeTour.title);
		}

		final TranslucentHeaderLayout header = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
		header.setUpdateInsets(false, false, false, true);
		// Height of the footer shadow drawable. fixInsets takes it off the bottom inset: a bottom
		// of 120 with a pattern of 8 becomes 112, while a bottom of 8 or less stays unchanged.
		int patternHeight = getResources().getDrawable(R.drawable.footer_shadow_light).getMinimumHeight();
		final IContentInsetListener contentInsetListener = TranslucentHeaderLayout.updateChildrenListener(animatorContainer);
		header.setContentInsetListener(new IContentInsetListener()
		{
			private Rect fixInsets(Rect modelIn)
			{
				Rect fixedIn = modelIn;
				if(modelIn.bottom > patternHeight)
				{
					fixedIn = new Rect(modelIn.left, modelIn.top, modelIn.right, modelIn.bottom - patternHeight);
				}
				return fixedIn;
			}

			@Override
			public void onContentInsetsChanged(TranslucentHeaderLayout view, Rect modelIn, Rect modelOut)
			{
				modelIn = fixInsets(modelIn);
				modelOut = fixInsets(modelOut);
				contentInsetListener.onContentInsetsChanged(view, modelIn, modelOut);
				TranslucentHeaderLayout.updatePadding(findViewById(R.id.search_container), modelIn, modelOut);
			}
		});
		updateHeader();
		header.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The footer stays visible while the header is more than 80% of the root height.
				// For example, 1500 of 1800 is 0.83 and visible, while 1200 of 1800 is 0.67 and
				// hidden. A zero root height counts as visible.
				boolean visible = header.getRootView().getHeight() > 0 ? (double)header.getHeight()/(double)header.getRootView().getHeight() > 0.8 : true;
				visible = visible && shouldShowFooter();
				View tourFooter = findViewById(R.id.tour_footer);
				if (tourFooter != null) {
					tourFooter.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		});
		SlideoutLayout headerSlideout = (SlideoutLayout)findViewById(R.id.header_slideout);
		if (headerSlideout != null) {
			headerSlideout.setRetractSize();
		}
		SlideoutLayout footerSlideout = (SlideoutLayout)findViewById(R.id.footer_slideout);
		if (footerSlideout != null) {
			footerSlideout.setRetractSize();
		}

		// The search overlay starts GONE. The tab handlers only switch between VISIBLE and
		// INVISIBLE, so it first appears through animateSearchOverlay or showNoSearchResults.
		if(AMConfig.isSearchEnabled())
		{
			searchOverlay = getLayoutInflater().inflate(R.layout.search_overlay, null);
			searchOverlay.setVisibility(View.GONE);
			((ViewGroup)findViewById(R.id.search_container)).addView(searchOverlay);
		}
		else
		{
			searchOverlay = null;
		}

		// Registered here and removed in onDestroy, so visit events reach the views for the whole
		// lifetime of the screen.
		TourData.addStopVisitedListener(this);
		final TourActivity activity = this;
		tourActivityDelegate = new EnhancedExperienceManager.TourActivityDelegate()
		{
			@Override
			public void close()
			{
				activity.finish();
			}

			@Override
			public Integer tourUID()
			{
				// Narrows the long tour uid to an Integer for the delegate.
				return (int)tour.uid;
			}
		};

	}

    /**
     * Opens the system Bluetooth settings screen from the near-me error overlay.
     */
    private void goSettings() {
        Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(settingsIntent);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Empty result arrays are ignored; Android delivers them when the permission request is
		// interrupted.
		if((requestCode == PermissionUtil.PermissionType.NearMe.getCode()
			|| requestCode == PermissionUtil.PermissionType.OnlineMapOrGPS.getCode())
			&& grantResults.length != 0)
		{
			boolean allGranted = true;
			for(int grantResult : grantResults)
			{
				// A single denied permission makes allGranted false, and then the activity is not
				// restarted.
				allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
			}
			if(allGranted)
			{
				// all permissions granted: restart the activity
				finish();
				// Relaunching with the same intent keeps the tour id extra.
				startActivity(getIntent());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results of the location settings check go to the updater. For request codes 2 and 3, a
		// true "result" extra pauses the popup manager's audio.
		if(locationUpdater != null && requestCode == GoogleLocationUpdater.REQUEST_CHECK_SETTINGS)
		{
			locationUpdater.onActivityResult(requestCode, resultCode, data);
		}
		else if((requestCode == 2 || requestCode == 3) && (data != null) && data.getBooleanExtra("result",false))
		{
			if(popupManager != null)
			{
				popupManager.audioManagerSetPause(true);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Ends the analytics event started in onCreate or by the last tab change. The receiver
		// registered in onCreate is unregistered here.
		Analytics.tourOpenedEventEnd();
		TourData.removeStopVisitedListener(this);
		super.onDestroy();
		unregisterReceiver(bluetoothReceiver);
	}

	private AMConfig.TourDefaultViews getTourDefaultView() {
		return AMConfig.TourDefaultViews.fromString(AMConfig.getTourDefaultView());
	}

	@Override
	public void fullScreenMode(boolean fullScreen)
	{
		if(fullScreen)
		{
			expandContentView();
		}
		else
		{
			contractContentView();
		}

		TranslucentHeaderLayout header = (TranslucentHeaderLayout)findViewById(R.id.header_layout);
		header.oneshotInsetUpdate(false, true, false, true);
	}
	
	/**
	 * The footer retracts first, and only when that ends are the header and footer hidden and the
	 * camera button's bottom margin removed. Meanwhile the content slides down by the footer
	 * height for 200 ms, and its bottom padding is cleared when the slide ends.
	 */
	private void expandContentView()
	{
		final TourActivity activity = this;
		SlideoutLayout footerSlideout = (SlideoutLayout)findViewById(R.id.footer_slideout);
		footerSlideout.triggerRetract(new Runnable() {
			@Override
			public void run() {
				ViewUtils.viewop(activity, R.id.tour_header).setVisible(false);
				ViewUtils.viewop(activity, R.id.footer_layout).setVisible(false);

				FrameLayout v = (FrameLayout) TourActivity.this.findViewById(R.id.cameraButtonWrapper);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)v.getLayoutParams();
				layoutParams.setMargins(0,0,0,0);
				v.setLayoutParams(layoutParams);
			}
		});
		SlideoutLayout headerSlideout = (SlideoutLayout)findViewById(R.id.header_slideout);
		headerSlideout.triggerRetract(null);

		TranslateAnimation animate = new TranslateAnimation(0, 0, 0,  getResources().getDimensionPixelSize(R.dimen.tour_footer_height));
		animate.setDuration(200);
		animate.setInterpolator(new AccelerateInterpolator());
		animate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				TourActivity.this.findViewById(R.id.views_container_wrapper).setPaddingRelative(0, 0, 0, 0);
				TourActivity.this.findViewById(R.id.views_container_wrapper).clearAnimation();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		this.findViewById(R.id.views_container_wrapper).startAnimation(animate);
	}

	/**
	 * The reverse of expandContentView. The content slides up by the footer height and gets its
	 * bottom padding back when the slide ends, both slideouts expand, and the camera button moves
	 * back above the footer.
	 */
	private void contractContentView() {
		TranslateAnimation animate = new TranslateAnimation(0, 0, 0,  -getResources().getDimensionPixelSize(R.dimen.tour_footer_height));
		animate.setDuration(200);
		animate.setInterpolator(new AccelerateInterpolator());
		animate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				TourActivity.this.findViewById(R.id.views_container_wrapper).setPaddingRelative(0,0,0,getResources().getDimensionPixelSize(R.dimen.tour_footer_height));
				TourActivity.this.findViewById(R.id.views_container_wrapper).clearAnimation();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		this.findViewById(R.id.views_container_wrapper).startAnimation(animate);

		SlideoutLayout footerSlideout = (SlideoutLayout)findViewById(R.id.footer_slideout);
		SlideoutLayout headerSlideout = (SlideoutLayout)findViewById(R.id.header_slideout);
		footerSlideout.triggerExpand();
		headerSlideout.triggerExpand();

		ViewUtils.viewop(this, R.id.tour_header).setVisible(true);
		ViewUtils.viewop(this, R.id.footer_layout).setVisible(true);

		FrameLayout v = (FrameLayout) TourActivity.this.findViewById(R.id.cameraButtonWrapper);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)v.getLayoutParams();
		layoutParams.setMargins(0,0,0,(int) getResources().getDimension(R.dimen.tour_footer_height));
		v.setLayoutParams(layoutParams);
	}

	/**
	 * ByDistance maps to the distance button. Every other value, including null, maps to the
	 * by-stop button.
	 */
	private View getViewByOrderType(Order orderType)
	{
		View sortView = findViewById(R.id.sort_by_stop_button);
		if(orderType == Order.ByDistance)
		{
			sortView = findViewById(R.id.sort_by_distance_button);
		}
		return sortView;
	}

	private String getSavedSortPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(KEY_SORT_TYPE, Order.ByStop.toString());
	}

	private String getSavedSelectedTabPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the tour's default view name, so tourDefaultView must be set before this
		// is called.
		return prefs.getString(KEY_SELECTED_TAB, tourDefaultView.getName());
	}


	private void savePreferences(String key, String value)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();
	}
	
	private boolean shouldShowFooter()
	{
		// True for GPS tours with online maps, or when at least two of map, grid and list are
		// enabled.
		return isGPSTour && AMConfig.isOnlineMapEnabled()
				|| (AMConfig.isTourMapEnabled() && (AMConfig.isTourGridEnabled() || AMConfig.isTourListEnabled()))
				|| (AMConfig.isTourGridEnabled() && AMConfig.isTourListEnabled());
	}

	@Override
	protected void onResume()
	{
		EnhancedExperienceManager.get().setTourActivityDelegate(tourActivityDelegate);
		if(locationUpdater != null)
		{
			locationUpdater.onResume();
		}
		if(popupManager != null)
		{
			popupManager.onResume();
		}
		if(navMapView != null)
		{
			navMapView.onResume(true);
		}

		keyPadAndQRButtonClicked = false;

		if((isGPSTour || isBeaconTour))
		{
			currentOrderType = Order.fromString(getSavedSortPreferences());
			// The search bars show unless the order is by distance on a tab other than list.
			// updateSearchVisibility returns at once for non-beacon tours.
			updateSearchVisibility(currentOrderType != Order.ByDistance || currentSelectedTab == AMConfig.TourDefaultViews.LIST);

			if(isBeaconTour)
			{
				// onResume forces distance order on beacon tours, whatever order was saved.
				currentOrderType = Order.ByDistance;
				findViewById(R.id.update_icon).setVisibility(View.INVISIBLE);

				for(BeaconDistance distance : beaconDistances.values())
				{
					// Ages every stored reading to one second before its timeout. For example,
					// with a 5000 ms timeout the timestamp becomes now minus 4000, so the reading
					// lapses after about a second unless ranging hears the beacon again.
					distance.timestamp = System.currentTimeMillis() - BEACON_CLEANUP_TIMEOUT + 1000;
				}
				// A manager whose Bluetooth is no longer available is dropped here. The next
				// setupBluetooth call obtains one again.
				if(beaconManager == null || !beaconManager.checkAvailability())
				{
					beaconManager = null;
				}
			}
			else if(isGPSTour)
			{
				// The spinning animation that onSortByDistancePressed plays on the update icon for
				// GPS tours.
				rotateAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotator);
			}
			// Recomputes the distances and rebuilds the lists in the current order, then restarts
			// the timed beacon refresh if it applies.
			createOrUpdateStopDetails();
			sortStopDetailsListAndUpdateView(getViewByOrderType(currentOrderType), currentOrderType);
			if(isBeaconTour || currentOrderType == Order.ByDistance)
			{
				updateSortMenu(getViewByOrderType(currentOrderType), currentOrderType);
			}
			scheduleSortRefresh();
		}

		// Redraws every tab view and resumes marker clustering on online maps.
		for(int i = 0; i < animatorContainer.getChildCount(); i++)
		{
			View view = animatorContainer.getChildAt(i);
			view.invalidate();
			if(view instanceof BaseOnlineMapView)
			{
				((BaseOnlineMapView)view).resumeCluster();
			}
		}

		for(SearchBar searchBar : searchBars)
		{
			searchBar.clearQueryFocus();
		}

		if(animatorContainer != null)
		{
			View currentView = animatorContainer.getCurrentView();
			if(currentView instanceof StopBaseView)
			{
                ((StopBaseView) currentView).updateGridView(null);
            }
		}

		// super.onResume runs last, after the rows, the overlays and the search bars are back in
		// place.
		super.onResume();
	}

	public void pauseAutoTrigger(){
		if(popupManager != null) {
			popupManager.pauseAudio();
		}
	}

	@Override
	protected void onPause()
	{
		// The order here undoes onResume: the delegate is cleared, the pending list job is
		// cancelled without interruption, the location, map and popup updates pause, and the timed
		// refresh stops.
		EnhancedExperienceManager.get().clearTourActivityDelegate();
		if(task != null)
		{
			task.cancel(false);
		}
		if(locationUpdater != null)
		{
			locationUpdater.onPause();
		}
		if(navMapView != null)
		{
			navMapView.onPause(true);
		}
		if(popupManager != null)
		{
			popupManager.onPause();
		}
		cancelSortRefresh();
		super.onPause();
	}

	private void setupBluetooth()
	{
		// Does nothing for non-beacon tours or when a manager is already held. Binding leads to
		// onBeaconServiceConnect, which starts ranging.
		if(isBeaconTour && beaconManager == null)
		{
			beaconManager = BeaconManager.getInstanceForApplication(this);
			try {
				if(beaconManager.checkAvailability())
				{
					// Clears the parsers first because the manager is an application-wide
					// instance, so each setup leaves exactly one registered layout.
					beaconManager.getBeaconParsers().clear();
					beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
					beaconManager.bind(TourActivity.this);
					hideNearMeOverlay();
					hideNearMeErrorOverlay();
				}
				else
				{
					Log.i(TAG, "BeaconManager unavailable");
					beaconManager = null;
					// With Bluetooth off or unavailable, the manager is released and the error
					// overlay asks the user to enable it.
					showNearMeErrorOverlay(NearMeErrorType.NearMeErrorBluetoothDisabled);
				}
			}
			catch(BleNotAvailableException e) {
				Log.i(TAG, "BLE Error", e);
				beaconManager = null;
				// Without BLE support the overlay hides the settings button, since enabling
				// Bluetooth would not help.
				showNearMeErrorOverlay(NearMeErrorType.NearMeErrorBluetoothOrBLEUnsupported);
			}
		}
	}

	private void teardownBluetooth()
	{
		// Stops ranging, then unbinds, then drops the reference so setupBluetooth can bind again.
		// A failure to stop ranging is logged and unbinding still happens.
		if(beaconManager != null)
		{
			try {
				beaconManager.stopRangingBeaconsInRegion(beaconRegion);
			}
			catch(RemoteException e) {
				TristanLogger.error(e);
			}
			beaconManager.unbind(TourActivity.this);
			beaconManager = null;
		}
	}
	
	@Override
	protected void onStart() 
	{
		// Binds Bluetooth again each time the screen becomes visible, which balances the teardown
		// in onStop.
		super.onStart();
		setupBluetooth();
		((TextView)getViewByOrderType(Order.ByStop).findViewById(R.id.text)).setText(isBeaconTour ? S.LABEL_FILTER_SHOW_ALL() : S.LABEL_SORT_BY_STOP());
		((TextView)getViewByOrderType(Order.ByDistance).findViewById(R.id.text)).setText(isBeaconTour ? S.LABEL_FILTER_NEAR_ME() : S.LABEL_SORT_BY_DISTANCE());
		// Beacon tours label the two order buttons as filters (show all, near me), because for
		// them ByDistance filters rows through its predicate rather than reordering them.
		currentOrderType = Order.fromString(getSavedSortPreferences());
		currentSelectedTab = getSavedSelectedTab();

	}

	private AMConfig.TourDefaultViews getSavedSelectedTab()
	{
		// With nothing saved, the tour default is used, except that a GRID default on a beacon
		// tour becomes NEAR_ME. NEAR_ME on a non-beacon tour becomes GRID. On a beacon tour, GRID
		// becomes NEAR_ME when nothing was saved or the near-me grid is off. For example, a beacon
		// tour with "GRID" saved and the near-me grid off gives NEAR_ME.
		String savedTab = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_SELECTED_TAB, null);
		AMConfig.TourDefaultViews selectedTab = AMConfig.TourDefaultViews.fromString(TextUtils.isEmpty(savedTab)
				? (tourDefaultView.equals(AMConfig.TourDefaultViews.GRID) && isBeaconTour
				? AMConfig.TourDefaultViews.NEAR_ME : tourDefaultView).getName() : savedTab);

		if(!isBeaconTour && selectedTab == AMConfig.TourDefaultViews.NEAR_ME)
        {
            selectedTab = AMConfig.TourDefaultViews.GRID;
        }

		if(isBeaconTour && selectedTab == AMConfig.TourDefaultViews.GRID &&
                (savedTab == null || !AMConfig.isTourNearMeGridEnabled())) {
			return AMConfig.TourDefaultViews.NEAR_ME;
		}
		return selectedTab;
	}

	@Override
	protected void onStop()
	{
		// Saves the order and the tab before ranging is unbound; onCreate and onStart read them
		// back.
		savePreferences(KEY_SORT_TYPE, currentOrderType.toString());
		savePreferences(KEY_SELECTED_TAB, currentSelectedTab.toString());
		teardownBluetooth();
		super.onStop();
	}

	private void initContainer()
	{
		// Half-second fades between tabs. onNearMe waits for the out animation's duration, so this
		// length also sets that delay.
		AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
		inAnimation.setDuration(500);
		AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);
		outAnimation.setDuration(500);

		animatorContainer.setInAnimation(inAnimation);
		animatorContainer.setOutAnimation(outAnimation);
	}

	@Override
	public void onBackPressed()
	{
		// On an online map with an opened cluster, back closes the cluster instead of leaving the
		// screen.
		View currentView = animatorContainer.getCurrentView();
		if(currentView instanceof BaseOnlineMapView)
		{
			BaseOnlineMapView view = (BaseOnlineMapView)currentView;
			if(view.getIsClusterClicked())
			{
				view.onClusterFinishedClick();
			}
			else
			{
				super.onBackPressed();
			}
		}
		else
		{
			super.onBackPressed();
		}
	}

	public void onBack(View view)
	{
		// Pauses auto-triggered audio before the screen closes.
		pauseAutoTrigger();
		finish();
	}

	public void onNearMe(View view)
	{
		setAnimatorDisplayChild(R.id.stop_near_me_view);
		changedTourTabTo(AMConfig.TourDefaultViews.NEAR_ME);

		updateSearchVisibility(false);
		// changedTourTabTo has already updated currentSelectedTab, so this reads the new tab's
		// entry in empties. Only non-beacon tours whose tab was recorded as empty show the
		// overlay.
		updateSearchOverlayVisibility(!isBeaconTour && empties.keySet().contains(currentSelectedTab) && empties.get(currentSelectedTab));

		new android.os.Handler().postDelayed(
				new Runnable() {
					public void run() {
						updateNearMeVisibility(true);
					}
				},
				// wait for the out animation to finish
				animatorContainer.getOutAnimation().getDuration());
		findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
		setButtonColor(view, tourColor);
		if(popupManager != null)
		{
			// The alert background is blurred on every tab except the map.
			popupManager.toggleAlertBlurBackground(true);
		}
	}
	
	public void onSalon(View view)
	{
		setAnimatorDisplayChild(R.id.stop_salon_view);
		changedTourTabTo(AMConfig.TourDefaultViews.GRID);

		updateSearchVisibility(false);
		updateSearchOverlayVisibility(!isBeaconTour && empties.keySet().contains(currentSelectedTab) && empties.get(currentSelectedTab));
		updateNearMeVisibility(false);

		findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
		setButtonColor(view, tourColor);
		if(popupManager != null)
		{
			popupManager.toggleAlertBlurBackground(true);
		}
	}

	public void onList(View view)
	{
		setAnimatorDisplayChild(R.id.stop_list_view);
		changedTourTabTo(AMConfig.TourDefaultViews.LIST);

		updateSearchVisibility(true);
		// The list tab shows the overlay for beacon tours, for tabs with no entry in empties yet,
		// and for empty tabs.
		updateSearchOverlayVisibility(isBeaconTour || !empties.keySet().contains(currentSelectedTab) || empties.get(currentSelectedTab));
		updateNearMeVisibility(false);

		findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.VISIBLE : View.GONE);
		setButtonColor(view, tourColor);
		if(popupManager != null)
		{
			popupManager.toggleAlertBlurBackground(true);
		}
	}

	public void onMap(View view)
	{
		setAnimatorDisplayChild(R.id.stop_map_view);
		changedTourTabTo(AMConfig.TourDefaultViews.MAP);

		updateSearchOverlayVisibility(false);
		updateNearMeVisibility(false);

		// On the map, GPS tours keep the sort button's space with INVISIBLE instead of removing
		// it.
		findViewById(R.id.sort_button).setVisibility(isGPSTour ? View.INVISIBLE : View.GONE);
		setButtonColor(view, tourColor);
		View currentView = animatorContainer.getCurrentView();
		// Fits all stop markers into view when an online map becomes the current tab.
		if(currentView instanceof BaseOnlineMapView)
		{
			((BaseOnlineMapView)currentView).zoomMapToShowAllMarkers();
		}
		if(popupManager != null)
		{
			popupManager.toggleAlertBlurBackground(false);
		}
	}

	private BaseStopLayout getEventFromTab(AMConfig.TourDefaultViews defView) {
		// Any tab other than grid, near-me or map counts as the list layout for analytics.
		switch(defView)
		{
		case GRID:
			return BaseStopLayout.FLURRY_STOP_LAYOUT_GRID;
		case NEAR_ME:
			return BaseStopLayout.FLURRY_STOP_LAYOUT_NEAR_ME;
		case MAP:
			return BaseStopLayout.FLURRY_STOP_LAYOUT_MAP;
		default:
			return BaseStopLayout.FLURRY_STOP_LAYOUT_LIST;
		}
	}

	private void changedTourTabTo(AMConfig.TourDefaultViews defView)
	{
		// Ends the previous tab's analytics event before starting one for the new tab, so only one
		// is open at a time.
		Analytics.tourOpenedEventEnd();
		currentSelectedTab = defView;
		BaseStopLayout defViewEnum = getEventFromTab(currentSelectedTab);
		Analytics.tourOpenedEventStart(defViewEnum, tour.uid, localeTour == null ? "" : localeTour.title);

		if(currentSelectedTab == AMConfig.TourDefaultViews.MAP && navMapView != null)
			navMapView.logFlurryEvent(true);
	}

	private void setAnimatorDisplayChild(int resId)
	{
		// Finds the tab view by id, so the order in which onCreate added the views does not
		// matter.
		animatorContainer.setDisplayedChild(animatorContainer.indexOfChild(findViewById(resId)));
	}

	private void setButtonColor(View view, int color)
	{
		// Resets every footer button first and then colours only the selected one. A null view
		// just clears them all.
		clearFooterButtonsColor(color);
		if(view == null)
			return;
		TristanTextView text = (TristanTextView)view.findViewById(R.id.tour_footer_button_text);
		text.setTextColor(color);
		ThemedImageView images = (ThemedImageView)view.findViewById(R.id.tour_footer_button_icon);
		images.setChecked(true);
		images.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	private void clearFooterButtonsColor(int tourColor)
	{
		ViewGroup footer = (ViewGroup)findViewById(R.id.tour_footer_container);
		for(int i = 0; i < footer.getChildCount(); i++)
		{
			LinearLayout buttonLayout = (LinearLayout)footer.getChildAt(i);

			//create Text Color State
			ThemedTextView text = (ThemedTextView)buttonLayout.findViewById(R.id.tour_footer_button_text);
			Theme.Themable themable = text.getThemer().getThemable();
			Integer normal_color = (themable.color.get() != null) ? themable.color.get() : getResources().getColor(R.color.am_grey_transparent);
			Integer active_color = (themable.color.get("on") != null) ? themable.color.get("on") : getResources().getColor(R.color.white);
			// States are matched from the top: checked takes the tour colour, pressed takes the
			// theme's "on" colour (white when none is set), and any other state takes the theme
			// colour (transparent grey when none is set).
			ColorStateList csl = new ColorStateList(new int[][]{
					{android.R.attr.state_checked},
					{android.R.attr.state_pressed},
					new int[]{}
			},
					new int[]{
							tourColor,
							active_color,
							normal_color
					}
			);
			text.setTextColor(csl);

			//Set Image Color Filter
			ThemedImageView images = (ThemedImageView)buttonLayout.findViewById(R.id.tour_footer_button_icon);
			images.setChecked(false);
			images.clearColorFilter();
		}
	}

	private void setSortButtonsColor(View view)
	{
		// Resets all rows, then themes the chosen row as selected and shows its check icon tinted
		// with that theme colour, or black when none is set.
		initSortButtonsColor();
		ThemedTextView textView = (ThemedTextView)view.findViewById(R.id.text);
		textView.getThemer().setId("menu_item_selected");
		CheckableImageView image = (CheckableImageView)view.findViewById(R.id.icon);
		image.setChecked(true);
		image.setVisibility(View.VISIBLE);
		Integer color = ((ThemedTextView)view.findViewById(R.id.text)).getThemeColor();
		image.setColorFilter(color != null ? color : getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);
	}

	private void initSortButtonsColor()
	{
		// Resets every sort menu row: labels go back to the plain item theme and the tour colour,
		// and check icons are unchecked, tinted and hidden. The update icon keeps its current
		// visibility.
		LinearLayout sortListContainer = (LinearLayout)findViewById(R.id.sort_buttons);
		for(int i = 0; i < sortListContainer.getChildCount(); i++)
		{
			ViewGroup menuLayout = (ViewGroup)sortListContainer.getChildAt(i);
			for(int j = 0; j < menuLayout.getChildCount(); j++)
			{
				View view = menuLayout.getChildAt(j);
				if(view instanceof IThemedView && view.getId() == R.id.menu_layout)
				{
					((IThemedView)view.findViewById(R.id.text)).getThemer().setId("menu_item");
				}


				if(view instanceof TristanTextView)
				{
					TristanTextView textView = (TristanTextView)view;
					textView.setTextColor(tourColor);
				}
				if(view instanceof CheckableImageView)
				{
					CheckableImageView image = (CheckableImageView)view;
					image.setChecked(false);
					image.setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
					if (image.getId() != R.id.update_icon) {
						image.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	public void onNavigate(View v)
	{
		String tag = (String)v.getTag();
		// Leaving through the keypad or camera keeps audio playing on stop, through
		// shouldContinuePlayingOnStop.
		if("keypad".equals(tag) || "camera".equals(tag)){
			keyPadAndQRButtonClicked = true;
		}

		// pass the tour id on to the next activity
		Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_TOURID, tour.uid);
		HomeActivity.startActivityWithTag(this, (String)v.getTag(), bundle);
	}
	
	private void showHideSortMenu(boolean expand)
	{
		// The label is refreshed on every close request, even when the menu is already closed, so
		// an order change always shows. Beacon tours show near or all; other tours show a plain
		// sort label.
		if(!expand)
		{
            TextView text_button_open = (TextView) findViewById(R.id.sort_button_open_label);
			text_button_open.setText(isBeaconTour ? (currentOrderType == Order.ByDistance ? S.LABEL_NEAR() : S.LABEL_ALL()) : S.LABEL_SORT());
		}
		// Expanding or collapsing happens only on a real state change.
		if(sortContainerExpand == expand)
		{
			return;
		}
		SlideoutLayout sortContainer = (SlideoutLayout)findViewById(R.id.sort_container);
		if(expand)
		{

			sortContainer.triggerExpand();
			findViewById(R.id.sort_button_open).setVisibility(View.INVISIBLE);
			findViewById(R.id.sort_button_close).setVisibility(View.VISIBLE);
			findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.tour_content).requestLayout();

		}
		else
		{
			findViewById(R.id.sort_button_open).setVisibility(View.VISIBLE);
			findViewById(R.id.sort_button_close).setVisibility(View.INVISIBLE);

			// menu_layout is hidden only after the retract animation ends, so the content does not
			// jump while the menu slides away.
			sortContainer.triggerRetract(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.menu_layout).setVisibility(View.GONE);
					findViewById(R.id.tour_content).requestLayout();
				}
			});
		}
		sortContainerExpand = expand;
	}
	
	public void onMoreButtonClicked(View view)
	{
		showHideSortMenu(!sortContainerExpand);
	}

	private void cancelSortRefresh()
	{
		synchronized(this)
		{
			if(refreshTask != null)
			{
				// cancel(false) lets a tick that is already running finish, but stops any further
				// ones.
				refreshTask.cancel(false);
				refreshTask = null;
			}
		}
	}

	private void scheduleSortRefresh()
	{
		// Only beacon tours in distance order refresh on a timer. The previous task is cancelled
		// first, so two never run. The first tick comes after 100 ms and the rest every
		// BEACON_UI_REFRESH_TIME.
		if(isBeaconTour && currentOrderType == Order.ByDistance)
		{
			cancelSortRefresh();
			synchronized(this)
			{
				refreshTask = scheduler.scheduleAtFixedRate(new Runnable()
				{
					@Override
					public void run()
					{
						// Each tick moves to the UI thread, recomputes the distances, pushes the
						// rows with isRefresh set so only the near-me views re-sort, and gives the
						// readings to the popup manager.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								createOrUpdateStopDetails();
								notifySortListeners(true);
								if(popupManager != null)
								{
									popupManager.setLocation(null, beaconDistances);
								}

							}
						});
					}
				}, 100, BEACON_UI_REFRESH_TIME, TimeUnit.MILLISECONDS);
			}
		}
	}
	
	private void onSortByDistancePressed(View view)
	{
		// When a beacon tour has no working manager, the user is asked to enable Bluetooth.
		// Accepting sets sortByNearOnBTEnablement, and the STATE_ON broadcast finishes the sort.
		if(isBeaconTour && (beaconManager == null || !beaconManager.checkAvailability()))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(S.DIALOG_BLUETOOTH_MESSAGE())
							.setTitle(S.DIALOG_BLUETOOTH_TITLE())
							.setPositiveButton(S.LABEL_ENABLE(), new DialogInterface.OnClickListener()
							{
								@Override
								@SuppressLint("MissingPermission")
								public void onClick(DialogInterface dialog, int id)
								{
									BluetoothAdapter.getDefaultAdapter().enable();
									sortByNearOnBTEnablement = true;
								}
							})
							.setNegativeButton(S.LABEL_NO(), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
								}
							});
			builder.create().show();
		}
		else
		{
			setSortButtonsColor(view);
			currentOrderType = Order.ByDistance;
			// GPS tours spin the update icon for at least 500 ms. Distances are then recomputed on
			// the UI thread and pushed as a full update, and the timed refresh is restarted.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					if(isGPSTour) {
						findViewById(R.id.update_icon).startAnimation(rotateAnimation);
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					if(isGPSTour) {
						try
						{
							Thread.sleep(500);
						}
						catch(Exception e) {}
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void v) {
					// On the UI thread, which reads and sorts stopDetailsList too.
					synchronized(stopDetailsList)
					{
						createOrUpdateStopDetails();
					}
					findViewById(R.id.update_icon).setAnimation(null);
					notifySortListeners(false);
					scheduleSortRefresh();
					if (isGPSTour) {
                        showHideSortMenu(false);
					}
                    super.onPostExecute(v);
                }
			}.execute();
		}
		// Beacon tours close the menu at once; GPS tours close it after the recompute.
		if(isBeaconTour)
		{
			showHideSortMenu(false);
		}
	}

	private void createAdsTable(ArrayList<AMAdModel> adTable)
	{
		// Collects every stored ad record into the caller's list. This runs on the updateLists
		// background thread.
		for(AMAdModel item : Datastore.iterate(new TypeReference<AMAdModel>() {}))
		{
			adTable.add(item);
		}
	}

	private void createStopsTable(ArrayList<StopDetails> stopsTable)
	{
		// Builds a fresh row list for updateLists from the stops that have a language, numbering
		// ordinals from 0 and measuring each distance from userLocation.
		loadStopsToBeaconMap();

		int i = 0;
		for(Stop stop : TourData.getTourStops(tour).values())
		{
			if(stop != null && stop.hasLanguage())
			{
				Collection<AutourBeacon> beacons = stopsToBeaconMap.get(stop);
				if(beacons == null)
				{
					beacons = Collections.emptyList();
				}

				double stopDistance = getDistanceToStopInKM(LocationPopupManager.getCoordinateFromStopLocation(stop.location));
				StopDetails details = new StopDetails(i, stop.uid, stopDistance, stop.code, stop.byLanguage().title, isGPSTour, stop.location , beacons);

				i++;
				stopsTable.add(details);
			}

			stopDetailsGrid = new ArrayList<>(stopsTable);
		}
	}
	private void filterStopsAndAds(ArrayList<StopDetails> stops, ArrayList<AMAdModel> ads, String filter)
	{
		// Stops and ads are checked against the same id set from the full-text query. For example,
		// a result of {4, 9} keeps stop 9 and ad 4 and drops everything else. An empty filter
		// leaves both lists untouched.
		if(filter.length() == 0)
			return; //great!  no need to filter!
		//get ids
		Set<Long> filteredIDs = new HashSet<>();
		filteredIDs.addAll(Datastore.lazyTextQuery(filter, AMSearchDb.ensureStopAndAdFts0(this)));
		//loop through and remove any that don't match
		Iterator<StopDetails> i = stops.iterator();
		while(i.hasNext())
		{
			StopDetails details = i.next();
			if(!filteredIDs.contains(details.stopId))
			{
				i.remove();
			}
		}
		//now it's the ads turn to shine
		Iterator<AMAdModel> j = ads.iterator();
		while(j.hasNext())
		{
			AMAdModel adModel = j.next();
			if(!filteredIDs.contains(adModel.uid))
			{
				j.remove();
			}
		}
	}

	private void updateLists() {
		if (task != null) {
			task.cancel(false);
		}

		// Takes the order and the filter at call time, so later changes do not affect this job.
		// Each isCancelled check lets a newer search abort an older one.
		final Order orderType = currentOrderType;
		final String filter = this.filter;
		final ArrayList<StopDetails> list = new ArrayList<>();
		final ArrayList<AMAdModel> ads = new ArrayList<>();
		task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if(this.isCancelled()) {
					return null;
				}
				createStopsTable(list);
				createAdsTable(ads);
				if(this.isCancelled()) {
					return null;
				}
				filterStopsAndAds(list, ads, filter);
				if(this.isCancelled()) {
					return null;
				}
				Collections.sort(list, orderType);
				return null;
			}
			@Override
			protected void onCancelled(Void v)
			{

			}
			@Override
			protected void onPostExecute(Void v) {
				if(isCancelled()) {
					return;
				}
				// Clears task only if it still points to this job, so a newer job's reference is
				// kept.
				if (task == this)
					task = null;
				// Results replace stopDetailsList on the UI thread and go to every view, and then
				// each tab's emptiness is recorded in empties.
				stopDetailsList = list;

				updateSortListeners(stopDetailsList, ads, orderType);
				showHideSortMenu(false);
				boolean currentTabEmpty = false;
				boolean anyTabEmpty = false;
				for(SortListener entry : sortListeners)
				{
					List<StopDetails> list = entry.filterAds(entry.getAds(), ads);
					empties.put(entry.getTab(), list.isEmpty());
					if(list.isEmpty())
					{
						if(entry.getTab() == currentSelectedTab)
						{
							currentTabEmpty = true;
						}
						anyTabEmpty = true;
					}
				}

				// An empty result with a filter shows "no results" when the current tab is empty.
				// If only another tab is empty, the same content is prepared but INVISIBLE, so
				// switching to that tab can reveal it. Otherwise the overlay is removed.
				if(stopDetailsList.size() == 0 && filter.length() > 0) {
					if(currentTabEmpty)
					{
						showNoSearchResults(true);
					}
					else if(anyTabEmpty)
					{
						showNoSearchResults(false);
					}
				} else {
					hideSearchOverlay();
				}
			}
		};
		task.execute();
	}

	private void notifySortListeners(boolean isRefresh)
	{
		// Applying currentOrderType as a predicate means that in distance order only stops with a
		// current reading remain. This count, together with the near-me ads, decides the searching
		// overlay below.
		List<StopDetails> defaultSortedDetails = Lists.newArrayList(Iterables.filter(stopDetailsGrid, currentOrderType));
		List<StopDetails> nearMeFilteredAds = new ArrayList<>();
		for(SortListener listener : sortListeners)
		{
			List<StopDetails> details = null;
			// Searchable views get the filtered stopDetailsList, except on beacon tours while a
			// search filter is set. Non-searchable views get the unfiltered stopDetailsGrid.
			if(listener.isSearchable() && (TextUtils.isEmpty(filter) || !isBeaconTour))
			{
				details = Lists.newArrayList(Iterables.filter(stopDetailsList, currentOrderType));
			}
			else if(!listener.isSearchable())
			{
				details = Lists.newArrayList(Iterables.filter(stopDetailsGrid, currentOrderType));
				if(listener.isNearMe())
				{
					nearMeFilteredAds = listener.filterAds(listener.getAds(), null);
				}
			}

			if(details != null)
			{
				// A timed refresh re-sorts only the near-me views. A view that reports isShowAll
				// receives the whole stopDetailsList instead of the filtered rows.
				if(!isRefresh || listener.getClass() == StopNearMeSalonView.class || listener.getClass() == StopNearMeListView.class)
				{
					listener.sortList(listener.isShowAll() ? stopDetailsList : details, null, currentOrderType);
				}
			}
		}

		if(isBeaconTour)
		{
			// On the near-me tab of a beacon tour with a bound manager, the searching overlay
			// shows while no stop and no near-me ad qualifies.
			if(currentSelectedTab == AMConfig.TourDefaultViews.NEAR_ME && beaconManager != null)
			{
				if(defaultSortedDetails.size() == 0 && nearMeFilteredAds.size() == 0)
				{
					showNearMeOverlay();
				}
				else
				{
					hideNearMeOverlay();
					hideNearMeErrorOverlay();
				}
			}
		}
	}

	public static boolean timestampValid(long ts) {
		// For example, with a 5000 ms timeout a reading taken 4999 ms ago is valid and one taken
		// 5000 ms ago is not.
		return ts + BEACON_CLEANUP_TIMEOUT > System.currentTimeMillis();
	}

	public static boolean distanceValid(double d) {
		// With a positive threshold only readings strictly between 0 and it count; for example,
		// threshold 2.0 accepts 1.5 and rejects 0.0 and 2.0. Without a threshold, any value other
		// than INVALID_DISTANCE counts.
		return DISTANCE_THRESHOLD <= 0.0 ? (d != TourActivity.INVALID_DISTANCE) : d > 0.0 && d < DISTANCE_THRESHOLD;
	}

	public Map<VersionedModel, Collection<AutourBeacon>> loadStopsToBeaconMap()
	{
		if(stopsToBeaconMap == null)
		{
			stopsToBeaconMap = TourData.createStopToBeaconMap();
		}
		return stopsToBeaconMap;
	}

	private void updateDistanceToStop(StopDetails stopDetail) {
		// GPS rows get kilometres from userLocation. Beacon rows get 0.0 when one of the stop's
		// beacons has a fresh reading within the threshold, and INVALID_DISTANCE otherwise.
		double distance = TourActivity.INVALID_DISTANCE;
		if(isGPSTour)
		{
			distance = getDistanceToStopInKM(LocationPopupManager.getCoordinateFromStopLocation(stopDetail.location));
		}
		else if(isBeaconTour)
		{
			for(AutourBeacon beacon : stopDetail.beacons)
			{
				String key = TourActivity.beaconIdentifier(beacon);
				BeaconDistance bd = beaconDistances.get(key);
				if(bd != null)
				{
					boolean tsValid = TourActivity.timestampValid(bd.timestamp);
					boolean distValid = TourActivity.distanceValid(bd.distance);
					if(tsValid && distValid)
					{
						distance = 0.0;
						break;
					}
					else
					{
						// A reading that fails either check is removed, so the beacon is ignored
						// until ranging hears it again. The loop stops at the first valid beacon,
						// leaving the later ones unchecked.
						beaconDistances.remove(key);
					}
				}
			}
		}
		stopDetail.distance = distance;
	}

	private synchronized void createOrUpdateStopDetails()
	{
		// The first call builds the rows and questionIDs and copies them into stopDetailsGrid.
		// Later calls only recompute distances.
		if(stopDetailsList == null)
		{
			stopDetailsList = new ArrayList<>();
			questionIDs = new ArrayList<>();

			loadStopsToBeaconMap();

			int i = 0;

			for(Stop stop : TourData.getTourStops(tour).values())
			{
				if(stop == null || !stop.hasLanguage())
				{
					continue;
				}
				Collection<AutourBeacon> beacons = stopsToBeaconMap.get(stop);
				if(beacons == null)
				{
					beacons = Collections.emptyList();
				}

				StopDetails details = new StopDetails(i, stop.uid, 0.0, stop.code, stop.byLanguage().title, isGPSTour, stop.location, beacons);

				updateDistanceToStop(details);
				stopDetailsList.add(details);

				// Quiz-question stops contribute their question id, which the salon and list views
				// receive.
				if (!TextUtils.isEmpty(stop.stop_type) && stop.stop_type.equals("quiz_question")) {
					questionIDs.add(Long.valueOf(stop.quiz_question_id));
				}

				i += 1;
			}
			stopDetailsGrid = new ArrayList<>(stopDetailsList);
		}
		else
		{
			// Both lists are updated because updateLists may have replaced stopDetailsList with
			// new row objects.
			for(StopDetails stopDetails : stopDetailsList)
			{
				updateDistanceToStop(stopDetails);
			}
			for(StopDetails grid : stopDetailsGrid) {
				updateDistanceToStop(grid);
			}
		}

		// Beacon tours keep stop order here, because ByDistance acts on them as a filter in
		// notifySortListeners. Other tours sort by the current order.
		Collections.sort(stopDetailsList, isBeaconTour ? Order.ByStop : currentOrderType);
	}

	private void updateSortListeners(List<StopDetails> stopDetailList, List<AMAdModel> adModelList, Order orderType)
	{
		for(SortListener listener : sortListeners)
		{
			listener.sortList(stopDetailList, adModelList, orderType);
		}
	}

	private double getDistanceToStopInKM(GeoUtil.Coordinate location)
	{
		// Distance from the last known user position to a stop's position, in kilometres.
		return LocationPopupManager.distanceInKilometers(userLocation, location);
	}

	private void updateSearchOverlayVisibility(boolean showSearchOverlay){
		if(searchOverlay == null)
			return;
		// Only switches between VISIBLE and INVISIBLE, so an overlay that is GONE stays hidden on
		// tab changes.
		if(!showSearchOverlay) {
			searchOverlay.setVisibility(searchOverlay.getVisibility() != View.VISIBLE ? searchOverlay.getVisibility() : View.INVISIBLE);
		} else {
			searchOverlay.setVisibility(searchOverlay.getVisibility() == View.INVISIBLE ? View.VISIBLE : searchOverlay.getVisibility());
		}
	}

	private void updateNearMeVisibility(boolean isNearMeView){
		// Same rule as the search overlay, for both near-me overlays. It applies only to beacon
		// tours that built those overlays.
		if(!isBeaconTour)
			return;
		if(nearMeOverlay == null || nearMeErrorOverlay == null)
			return;
		if(!isNearMeView) {
			nearMeOverlay.setVisibility(nearMeOverlay.getVisibility() != View.VISIBLE ? nearMeOverlay.getVisibility() : View.INVISIBLE);
			nearMeErrorOverlay.setVisibility(nearMeErrorOverlay.getVisibility() != View.VISIBLE ? nearMeErrorOverlay.getVisibility() : View.INVISIBLE);
		} else {
			nearMeOverlay.setVisibility(nearMeOverlay.getVisibility() == View.INVISIBLE ? View.VISIBLE : nearMeOverlay.getVisibility());
			nearMeErrorOverlay.setVisibility(nearMeErrorOverlay.getVisibility() == View.INVISIBLE ? View.VISIBLE : nearMeErrorOverlay.getVisibility());
		}
	}

	private void updateSearchVisibility(boolean showSearchBar)
	{
		if(!isBeaconTour)
		{
			return;
		}
		// Hiding the bars also closes the soft keyboard, so it does not stay open over a tab
		// without search.
		if(!showSearchBar && getCurrentFocus() != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		for(SearchBar searchbar : searchBars)
		{
			searchbar.setVisibility(showSearchBar ? View.VISIBLE : View.GONE);
		}
	}

	public void onSortMenuItemSelected(View view)
	{
		if(view.getId() == R.id.sort_by_distance_button)
		{
			onSortByDistancePressed(view);
			updateSearchVisibility(false);
		}
		else
		{
			// Other order buttons carry their Order name in the tag, which fromString reads back.
			sortStopDetailsListAndUpdateView(view, Order.fromString(view.getTag().toString()));
			updateSearchVisibility(true);
		}
	}

	private void updateSortMenu(View view, Order orderType)
	{
		// Sets the order, highlights the chosen button and closes the menu.
		currentOrderType = orderType;

		setSortButtonsColor(view);
		// close sort menu
		showHideSortMenu(false);
	}

	private synchronized void sortStopDetailsListAndUpdateView(View view, Order orderType)
	{
		// Stops the timer before the rebuild. updateLists does not restart it, so callers that
		// need it call scheduleSortRefresh afterwards.
		cancelSortRefresh();
		updateSortMenu(view, orderType);
		updateLists();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Computed before userLocation is overwritten. It is true only for the first fix after
		// starting without a position while sorting by distance.
		boolean reloadDistances = userLocation == null && currentOrderType == Order.ByDistance;
		userLocation = GeoUtil.debugCoordinate(new GeoUtil.Coordinate(location.getLatitude(), location.getLongitude()));
		onLocationUpdate();
		if(reloadDistances)
		{
			// Posted to the UI thread because the rows are rebuilt and pushed to the views.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					createOrUpdateStopDetails();
					notifySortListeners(false);
				}
			});
		}
	}

	private void onLocationUpdate()
	{
        // Every location update makes the update icon visible and passes the new position to the
        // popup manager.
        showUpdateIcon(true);
		if(popupManager != null)
		{
			popupManager.setLocation(userLocation, null);
		}
	}

    private void showUpdateIcon(boolean show) {
        View updateIcon = findViewById(R.id.update_icon);
        updateIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

	private void animateSearchOverlay()
	{
		if(searchOverlay == null)
			return;
		// Loading state: the spinner shows, the image hides and the title says results are
		// loading.
		searchOverlay.setVisibility(View.VISIBLE);
		//progressbar
		searchOverlay.findViewById(R.id.search_overlay_progress).setVisibility(View.VISIBLE);
		//imageview
		searchOverlay.findViewById(R.id.search_overlay_image).setVisibility(View.INVISIBLE);
		//textview
		TextView overlayTitle = (TextView)searchOverlay.findViewById(R.id.search_overlay_title);
		overlayTitle.setText(S.SEARCH_LOADING_RESULTS());
	}

	private void showNoSearchResults(boolean show)
	{
		if(searchOverlay == null)
		{
			return;
		}
		// show=false leaves the overlay INVISIBLE rather than GONE, so
		// updateSearchOverlayVisibility can reveal it on a tab switch.
		searchOverlay.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		//progressbar
		searchOverlay.findViewById(R.id.search_overlay_progress).setVisibility(View.INVISIBLE);
		//imageview
		searchOverlay.findViewById(R.id.search_overlay_image).setVisibility(View.VISIBLE);
		//textview
		TextView overlayTitle = (TextView)searchOverlay.findViewById(R.id.search_overlay_title);
		overlayTitle.setText(S.SEARCH_SORRY_NO_RESULTS_TITLE());
	}

	private void createNearMeOverlays()
	{
		// Only beacon tours with grids enabled get near-me overlays. Otherwise both stay null, and
		// every overlay helper checks for null.
		if(isBeaconTour && AMConfig.isTourGridEnabled())
		{
			nearMeOverlay = getLayoutInflater().inflate(R.layout.nearme_overlay, null);
			nearMeOverlay.setVisibility(View.GONE);
			ThemedTextView nearMeSearchText = (ThemedTextView)nearMeOverlay.findViewById(R.id.nearMeSearching);
			nearMeSearchText.setTextColor(tourColor);
			ProgressBar nearMeSearchSpinner = (ProgressBar)nearMeOverlay.findViewById(R.id.nearMeSpinner);
			nearMeSearchSpinner.getIndeterminateDrawable().setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
			((ViewGroup)findViewById(R.id.nearme_container)).addView(nearMeOverlay);

			nearMeErrorOverlay = getLayoutInflater().inflate(R.layout.nearme_error_overlay, null);
			nearMeErrorOverlay.setVisibility(View.GONE);
			ThemedImageView nearMeErrorIcon = (ThemedImageView)nearMeErrorOverlay.findViewById(R.id.nearMeErrorIcon);
			nearMeErrorIcon.setColorFilter(nearMeErrorIcon.getThemer().getThemable().color.get(), PorterDuff.Mode.MULTIPLY);
			((ViewGroup)findViewById(R.id.nearme_container)).addView(nearMeErrorOverlay);

			View settingsButton = nearMeErrorOverlay.findViewById(R.id.settingsButton);
			settingsButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					goSettings();
				}
			});
		}
		else
		{
			nearMeErrorOverlay = null;
			nearMeOverlay = null;
		}
	}

	private void showNearMeErrorOverlay(NearMeErrorType errorType)
	{
		if(nearMeErrorOverlay == null)
		{
			return;
		}

		hideNearMeOverlay();
		hideSearchOverlay();

		ThemedTextView title = (ThemedTextView)nearMeErrorOverlay.findViewById(R.id.nearMeErrorTitle);
		ThemedTextView desc = (ThemedTextView)nearMeErrorOverlay.findViewById(R.id.nearMeErrorText);
		ThemedButton settingsButton = (ThemedButton)nearMeErrorOverlay.findViewById(R.id.settingsButton);
		// On a rental device any error becomes NearMeErrorUnavailable.
		if(Datastore.get_active_device().is_rental()) {
			errorType = NearMeErrorType.NearMeErrorUnavailable;
		}
		switch(errorType)
		{
		case NearMeErrorBluetoothDisabled:
			title.setText(getResources().getText(R.string.BLUETOOTH_DISABLED_TITLE));
			desc.setText(getResources().getText(R.string.BLUETOOTH_DISABLED_TEXT_ANDROID));
			settingsButton.setVisibility(View.VISIBLE);
			break;
		case NearMeErrorBluetoothOrBLEUnsupported:
			title.setText(getResources().getText(R.string.BLUETOOTH_UNSUPPORTED_TITLE));
			desc.setText(getResources().getText(R.string.BLUETOOTH_UNSUPPORTED_TEXT));
			settingsButton.setVisibility(View.GONE);
			break;
		case NearMeErrorUnavailable:
			title.setText(getResources().getText(R.string.NEAR_ME_UNAVAILABLE_TITLE));
			desc.setText(getResources().getText(R.string.NEAR_ME_UNAVAILABLE_TEXT));
			settingsButton.setVisibility(View.GONE);
			break;
		}
		// The overlay shows only on the near-me tab. Elsewhere it is INVISIBLE, so switching to
		// near-me reveals it.
		boolean visible = currentSelectedTab == AMConfig.TourDefaultViews.NEAR_ME;
		nearMeErrorOverlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void showNearMeOverlay()
	{
		if(nearMeOverlay == null)
		{
			return;
		}

		// Acts only when the overlay is not already visible, and replaces the error overlay. Off
		// the near-me tab it becomes INVISIBLE, ready for a tab switch.
		if(nearMeOverlay.getVisibility() != View.VISIBLE) {
			nearMeOverlay.setVisibility(currentSelectedTab == AMConfig.TourDefaultViews.NEAR_ME ? View.VISIBLE : View.INVISIBLE);
			hideNearMeErrorOverlay();
		}
	}

	private void hideSearchOverlay()
	{
		if(searchOverlay == null)
			return;
		// GONE, unlike INVISIBLE, is not undone by tab switches.
		searchOverlay.setVisibility(View.GONE);
	}

	private void hideNearMeOverlay()
	{
		if(nearMeOverlay == null)
			return;
		nearMeOverlay.setVisibility(View.GONE);
	}

	private void hideNearMeErrorOverlay()
	{
		if(nearMeErrorOverlay == null)
			return;
		nearMeErrorOverlay.setVisibility(View.GONE);
	}

	@Override
	public void onSearchTextChanged(SearchBar caller, String searchText)
	{
		//set the same string on all the search bars
		for(SearchBar searchBar : searchBars)
		{
			if(searchBar != caller)
			{
				searchBar.setText(searchText);
			}
		}
		// Only a real change clears every view, shows the loading overlay and starts updateLists.
		// Setting the same text again does nothing.
		if(!filter.equals(searchText))
		{
			filter = searchText;
			updateSortListeners(new ArrayList<StopDetails>(), new ArrayList<AMAdModel>(), currentOrderType);
			animateSearchOverlay();
			updateLists();
		}
	}

	@Override
	public void onFocusChange(boolean shouldHide)
	{
		if(popupManager != null)
		{
			// The popup alert view hides while shouldHide is true.
			popupManager.toggleAlertView(!shouldHide);
		}
	}

	@Override
	public void onStopVisited(final long stopId)
	{
		// Posted to the activity's handler so the views are touched on its thread. Views that
		// listen for visits get the stop id, map views get onVisitedChanged, and every child is
		// redrawn.
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				for(int i = 0; i < animatorContainer.getChildCount(); i++)
				{
					View childAt = animatorContainer.getChildAt(i);
					if(childAt instanceof TourData.VisitedListener)
					{
						((TourData.VisitedListener)childAt).onStopVisited(stopId);
					}
					else if(childAt instanceof AnnotationsMapDelegate)
					{
						((AnnotationsMapDelegate)childAt).onVisitedChanged();
					}
					childAt.invalidate();
				}
			}
		});
	}

	public static String beaconIdentifier(Beacon beacon)
	{
		// Both overloads build the same key, "UUID-major-minor" in upper case, so a ranged Beacon
		// and a stored AutourBeacon for the same device match in beaconDistances. Locale.US keeps
		// the digits in ASCII.
		return String.format(Locale.US, "%s-%d-%d", beacon.getId1().toUuid().toString(), beacon.getId2().toInt(), beacon.getId3().toInt()).toUpperCase();
	}

	public static String beaconIdentifier(AutourBeacon beacon)
	{
		return String.format(Locale.US, "%s-%d-%d", beacon.getUUID(), beacon.getMajor(), beacon.getMinor()).toUpperCase();
	}

	@Override
	public void onBeaconServiceConnect()
	{
		// Waits 1000 ms between foreground scans. The notifier is removed before it is added, so a
		// repeated bind does not register it twice. Ranging then covers every beacon.
		beaconManager.setForegroundBetweenScanPeriod(1000);
		beaconManager.removeRangeNotifier(this);
		beaconManager.addRangeNotifier(this);
		try
		{
			beaconManager.startRangingBeaconsInRegion(beaconRegion);
		}
		catch(RemoteException e)
		{
			Log.e(TAG, "Could not range beacons", e);
		}
	}

	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
	{
		for(org.altbeacon.beacon.Beacon beacon : beacons)
		{
			// Creates the entry for a newly heard beacon and afterwards updates the same object in
			// place with the latest distance and time.
			BeaconDistance distance = beaconDistances.get(beaconIdentifier(beacon));
			if(distance == null)
			{
				distance = new BeaconDistance();
				this.beaconDistances.put(beaconIdentifier(beacon), distance);
			}
			distance.distance = beacon.getDistance();
			distance.timestamp = System.currentTimeMillis();
		}
	}

	@Override
	protected boolean shouldContinuePlayingOnStop()
	{
		// Audio keeps playing on stop when the popup manager launched a stop or the user left
		// through the keypad or camera. Without a popup manager this is false.
		return popupManager != null && (popupManager.didLaunchStop() || keyPadAndQRButtonClicked);
	}

	@Override
	protected boolean shouldUnloadAudioOnStop()
	{
		// goingBack comes from the base class; audio is unloaded only when the screen is left by
		// going back.
		return goingBack;
	}

	public void updateHeader()
	{
		ImageView[] navButtons = HomeActivity.configureNavigationButtons(
				TourActivity.this,
				getResources(),
				findViewById(R.id.navigationBtn0),
				findViewById(R.id.navigationBtn1),
				findViewById(R.id.navigationBtn2),
				findViewById(R.id.navigationBtn3));

		// Only navigation buttons that were given a tag are shown. The map button also hides when
		// the tour has no nav maps or when the tour map or online map option is on.
		for (int i =0; i< navButtons.length; i++) {
			navButtons[i].setVisibility (navButtons[i].getTag() == null ? View.GONE : View.VISIBLE);
			if ("map".equals(navButtons[i].getTag()))
				if((NavMapView.getMaps(tour.uid).size() == 0) || AMConfig.isTourMapEnabled() || AMConfig.isOnlineMapEnabled())
					navButtons[i].setVisibility(View.GONE);
		}
	}

	@Override
	public void applicationRecordWasUpdated(){
		// Rebuilds the header buttons and the camera button when the application record changes.
		updateHeader();
		HomeActivity.rebuildCameraButton(TourActivity.this, shouldShowFooter());
	}
}
