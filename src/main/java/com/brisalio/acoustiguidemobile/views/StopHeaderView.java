/*
 * Builds the header bar of a stop screen: a back button, an X that slides a row of action buttons
 * (map, share, favourite) in and out, and the share dialog with its post text and link.
 * setTourAndStop must be called before the buttons work, because it stores the tour and stop,
 * counts the available actions into possibleActions, wires the click handlers and sets the initial
 * visibility. updateButtons then refreshes button visibility, tint and favourite state. The
 * extended flag records whether the buttons are out; showHideButtons toggles it with animation and
 * hideButtons clears it instantly. showShareMenu draws its choices from getSharingOptions and its
 * content from getPost, whose static helpers fill a config text template and build the link from
 * config or the stop id.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.theme.AMTheme;
import com.brisalio.acoustiguidemobile.theme.Theme;
import com.brisalio.acoustiguidemobile.theme.ThemedImageView;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Pack;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.Accessibility;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.SlideoutLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StopHeaderView extends RelativeLayout implements StopFooterView.ISectionListener {

	ThemedImageView backButton;
	
	/**
	 * Number of header actions this stop offers, counted in setTourAndStop. More than one means
	 * the X expands a button row; one or none means the buttons show directly as icons without
	 * labels.
	 */
	int possibleActions = 0;
	
	/**
	 * Counts finished steps of the share close sequence so the listener fires once. It is reset in
	 * animateShareMenuCloseAndLaunchActivity.
	 */
	int endAnimationCounter = 0;
	
	private AnimationEventsListener animationEventsListener;
	
	public interface AnimationEventsListener {
		public void onAnimationEnds();
	}
	
	public void setAnimationEventListener(AnimationEventsListener listener) {
		this.animationEventsListener = listener;
	}
	
	/**
	 * In collapsed mode three increments are expected: one from each of the two zero-length
	 * animations in hideButtons and one made directly in onShare. Only the third notifies. In
	 * expanded mode hideButtons is skipped, so the single increment from onShare notifies at once.
	 */
	private void incrementEndAnimationAndNotify() {
		endAnimationCounter ++;
		
		if (endAnimationCounter == 3 || AMConfig.isStopNavbarExpandedModeEnabled()) {
			if (this.animationEventsListener != null) {
				animationEventsListener.onAnimationEnds();
			}
		}
	}
	
	/**
	 * The X toggle is needed only when the navbar starts collapsed and at least two actions
	 * compete for space.
	 */
	private boolean shouldShowExpandButton() {
		return !AMConfig.isStopNavbarExpandedModeEnabled() && possibleActions > 1;
	}
	
	private boolean shouldShowHeaderIconOnly() {
		return !AMConfig.isStopNavbarExpandedModeEnabled() && possibleActions <= 1;
	}
	
	public boolean isPhotoPointStop() {
		return stop != null &&
			!TextUtils.isEmpty(stop.stop_type) &&
			stop.stop_type.equals("photo_point");
	}
	
	/**
	 * Sharing needs the global switch plus the tour and stop switches; a missing tour or stop does
	 * not block it.
	 */
	private boolean isShareEnabled() {
		return AMConfig.isSharingEnabled() && 
				(tour == null || TourData.isShareEnabled(tour)) &&
				(stop == null || TourData.isStopShareEnabled(stop));
	}	
	
	/**
	 * Photo sharing also needs a camera on the device, checked through HomeActivity.
	 */
	private boolean isSharePhotoEnabled() {
		return AMConfig.isSharingPhotoEnabled() &&
				HomeActivity.isCameraAvailable(getContext()) &&
				(tour == null || TourData.isSharePhotoEnabled(tour)) &&
				(stop == null || TourData.isStopSharePhotoEnabled(stop));
	}

	public StopHeaderView(Context context) {
		this(context, null);
	}
	
	public StopHeaderView(Context context, AttributeSet iAttrs) {
	    super(context, iAttrs);

		// The layout must be inflated before any findViewById below, since every lookup targets
		// its children.
		inflate(context, R.layout.stop_header, this);

	    // initially if extended mode is enabled
        // do not hide the buttons, show them right away.
	    if (AMConfig.isStopNavbarExpandedModeEnabled()) {
	    	ViewUtils.viewop(this, R.id.header_buttons).setVisible(true);
            ViewUtils.viewop(this, R.id.header_x).setVisible(false);

	    	// Starting as extended means a later showHideButtons(false) or onBack will collapse
	    	// the row in collapsed mode; in expanded mode onBack never collapses it.
	    	extended = true;
	    }

		SlideoutLayout slideoutLayout = (SlideoutLayout) findViewById(R.id.header_slideout);
		// A 300 ms slide; showHideButtons uses the same value, and the X rotation and back-button
		// fade take their duration from the slider.
		slideoutLayout.setDuration(300);
	}
	
	/**
	 * Get a list of services that this Stop can be shared with
	 */
	public List<SharingType> getSharingOptions() {
		// With every switch on, the list is FACEBOOK, TWITTER, EMAIL, TAKE_PHOTO, INTENT. With
		// only photo sharing on, it is just [TAKE_PHOTO]. Each entry becomes one button in
		// showShareMenu.
		ArrayList<SharingType> options = new ArrayList<SharingType>(4);

		if (isShareEnabled()) {
			options.add(SharingType.FACEBOOK);
			options.add(SharingType.TWITTER);
			options.add(SharingType.EMAIL);
		}

		// Insert photo sharing before the generic Intent
		if (isSharePhotoEnabled()) {
			options.add(SharingType.TAKE_PHOTO);
		}

		// Always have an intent last
		if (isShareEnabled()) {
			options.add(SharingType.INTENT);
		}
		return options;
	}
	
	/**
	 * Used for Sharing, help create the shared link.
	 */
	private Tour tour = null;
	private Stop stop = null;
	/**
	 * Current section of the stop, fed by StopFooterView through onStopSectionChanged; -1 until a
	 * section is reported. getPostLinkByProvider adds it to the link only when it is greater than
	 * 0.
	 */
	private int sectionIndex = -1;
		
	@Override
	public void onStopSectionChanged(int index) {
		sectionIndex = index;
	}

	/**
	 * Sets up everything that depends on the stop, so it must run before the header is used.
	 * Photo-point stops offer no actions, so possibleActions stays 0 and no buttons show for them.
	 */
	public void setTourAndStop(Tour tour, Stop stop) {
		this.tour = tour;
		this.stop = stop;

		if (!isPhotoPointStop() && AMConfig.areFavouritesEnabled()) {
			possibleActions ++;
		}

		if (!isPhotoPointStop() && AMConfig.isTourMapEnabled()) {
			possibleActions ++;
		}

		if (!isPhotoPointStop() && (isShareEnabled() || isSharePhotoEnabled())) {
			possibleActions ++;
		}

		getSharingOptions();

		ThemedImageView shareIcon = (ThemedImageView) findViewById(R.id.share_icon);
		// Assigns the theme key so the share icon takes its image from the current theme.
		shareIcon.getThemer().setId("header_button_share");
		
		backButton = (ThemedImageView) findViewById(R.id.back);
		if (isPhotoPointStop()) {
			// if the current stop type is "Photo Point" we
			// changed the back button icon to a close button
			// this is not in the theme so we just need to override
			// it.
			backButton.getThemer().setId("header_button_close");
		}
	
		findViewById(R.id.header_x).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// since here we don't care about animation listener
				// let's set it up as new whenever we click on `more` button.
				StopHeaderView.this.setAnimationEventListener(new AnimationEventsListener() {

					@Override
					public void onAnimationEnds() {
						// on purpose empty
						
						// by default here we just don't handle animation 
						// end actions
					}
				});
				// The row toggles to the state opposite to the current extended flag.
				showHideButtons(!StopHeaderView.this.extended);
			}
		});		
		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareMenu();
			}
		});

		findViewById(R.id.favourite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StopHeaderView.this.stop != null) {
					// Toggles the stored favourite. updateButtons then redraws the checked icon
					// and swaps the label between its favourite and selected texts.
					Favorites.toggleFavorite(StopHeaderView.this.stop);
					updateButtons();

					// if the user is not in expanded mode
					// we must hide the buttons
					if (!AMConfig.isStopNavbarExpandedModeEnabled()) {
						showHideButtons(false);
					}
				}
			}
		});
		findViewById(R.id.show_on_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AMConfig.isStopNavbarExpandedModeEnabled()) {
					// The row is closed at once, with no animation, before the map opens.
					hideButtons();
				}
				StopActivity.showOnMap(getContext(), StopHeaderView.this.tour, StopHeaderView.this.stop);
			}
		});

		// Without an X the row must be visible from the start, because nothing else would reveal
		// it. Labels show only when more than one action exists. The label lines below never run
		// in expanded mode, so there the labels keep their layout visibility.
		if (!shouldShowExpandButton()) {
			// if there is no expand/collapse
			// buttons to handle, let's just simply
			// set the visibility to initial values.
			ViewUtils.viewop(this, R.id.header_x).setVisible(false);
			ViewUtils.viewop(this, R.id.header_buttons).setVisible(true);

			ViewUtils.viewop(this, R.id.share_text).setVisible(!shouldShowHeaderIconOnly());
			ViewUtils.viewop(this, R.id.show_on_map_text).setVisible(!shouldShowHeaderIconOnly());
			ViewUtils.viewop(this, R.id.favourite_text).setVisible(!shouldShowHeaderIconOnly());
		}

		updateButtons();
	}

	public void disableBackButton() {
		if (backButton != null) {
			backButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Static so getPost can use it without a view. Example: template "See {{ title }}" with stop
	 * title "Hall" gives "See Hall" after tags are stripped. A null stop or language entry fills
	 * the title with "".
	 */
	public static String getPostTextByProvider(String shareProvider,
			Stop stopPost) {
		// Fill the provider's post text template with the stop title
		String postTextTemplate = AMConfig
				.getPostTextFormatStringByProvider(shareProvider);

		// Get a customized StopByLanguage object for the current stop
		final Stop.StopByLanguage stopLang = stopPost != null ? stopPost.byLanguage() : null;

		ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
		builder.put("title", stopLang != null ? stopLang.title : "");

		return getTextFromTemplate(removeTags(postTextTemplate),
				builder.build());
	}

	/**
	 * Returns null for photo shares, meaning no link. Scrapbook shares use the current scrapbook's
	 * URL. ENHANCED mode builds base/site/lang/id, adding /section only when sectionIndex is above
	 * 0, e.g. section 2 adds "/2" and section 0 adds nothing. Otherwise the link comes from config
	 * for the provider. stopPost must be non-null on the ENHANCED path.
	 */
	public static Uri getPostLinkByProvider(String shareProvider,
			Stop stopPost, Integer sectionIndex, Boolean photoShare, Boolean scrapbook) {
		Uri postLink = null;
		// Photo shares don't have a post link.
		if (shareProvider.equals("TAKE_PHOTO") || photoShare) {
			postLink = null;
		} else {
			if (scrapbook) {
				if (AMScrapbook.currentScrapbook().getShareUrl() != null) {
					postLink = Uri.parse(AMScrapbook.currentScrapbook().getShareUrl());
				} else {
					postLink = null;
				}
			} else {
				if (AMConfig.getStopShareType() == AMConfig.StopShareType.ENHANCED) {
					// Build link string
					// - Format
					//	 <share url base>/<site id>/<language code>/<stop id>{/<section index>}
					// - Where
					//     <stop id> is an obfuscated long, it is specified below
					//     <section index> is omitted for the first section
					String sectionString = "";
					if (sectionIndex > 0) {
						sectionString = String.format(Locale.US, "/%d", sectionIndex);
					}
					String site = AutourActivityBase.getConfig().getSiteIdentifier();
					postLink = Uri.parse(String.format(Locale.US,
							"%s/%s/%s/%d%s", 
							AutourActivityBase.getConfig().getShareURLBase(),
							site,
							getActiveLanguageCode(),
							Long.valueOf(getObfuscateID(stopPost.uid)),
							sectionString));
				} else {
					postLink = AMConfig
							.getShareLinkForProvider(shareProvider);
				}
			}
		}
		return postLink;
	}
	
	/**
	 * Turns the datastore's short language code into the form used in share links, e.g. "zh" gives
	 * "zh_hans". Codes not in the map, such as "fr", pass through unchanged.
	 */
	private static String getActiveLanguageCode() {
		final Map<String, String> langMap = ImmutableMap.of(
			"pt", "pt_br",
			"hk", "zh_hakka",
			"zh", "zh_hans",
			"zt", "zh_hant",
			"tw", "zh_tw");
		String lang = Datastore.get_language();
		return langMap.containsKey(lang) ? langMap.get(lang) : lang;
	}

	private static final String HTML_TAG = "<[^>]*>";
	private static String removeTags(String str) {
		// Removes anything between angle brackets, e.g. "<b>Hi</b>" becomes "Hi". It does not
		// decode entities.
		return str.replaceAll(HTML_TAG, "");
	}
	
	/**
	 * Matches {{ name }} and captures the name without its surrounding spaces. The lazy group
	 * stops at the first closing braces.
	 */
	private static final Pattern TPLACEHOLDER = Pattern
			.compile("\\{\\{\\s*(.*?)\\s*\\}\\}");

	/**
	 * Copies the text between matches unchanged and replaces each placeholder with its value
	 * passed through AMConfig.htmlRegular. A placeholder with no value is kept verbatim, e.g. "{{
	 * foo }}" stays as written. The text after the last match is added at the end.
	 */
	private static String getTextFromTemplate(String template,
			Map<String, String> vars) {
		Matcher matcher = TPLACEHOLDER.matcher(template);
		int lastPos = 0;
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			String tag = matcher.group(1);
			String text = vars.get(tag);
			sb.append(template.substring(lastPos, matcher.start()));
			if (text == null) {
				sb.append(matcher.group(0));
			} else {
				sb.append(AMConfig.htmlRegular(text).toString());
			}
			lastPos = matcher.end();
		}
		sb.append(template.substring(lastPos, template.length()));
		return sb.toString();
	}

	/**
	 * Returns true when it consumed the back press by collapsing the row, so the caller should not
	 * navigate away.
	 */
	public boolean onBack() {
		// Restore the back button if it was switched to a close button
		if (!shouldShowExpandButton() && 
				getSharingOptions().size() > 1 &&
				"x".equals((String)backButton.getTag())) {
			backButton.setTag("back");
			backButton.setImageResource(R.drawable.selector_back_button);
		}

		if (extended && !AMConfig.isStopNavbarExpandedModeEnabled()) {
			showHideButtons(false);
			return true;
		}
		return false;
	}

	/**
	 * Measures the slide-out at most as wide as the header bar. Example: bar 360 px, slide-out 320
	 * px, X 48 px; 368 exceeds 360, so the labels are hidden and the buttons get a 30 dp start
	 * padding instead.
	 */
	private void ensureButtonsFit() {
		View headerBar = findViewById(R.id.header_bar);
		View slideout = findViewById(R.id.header_slideout);
		View headerx = findViewById(R.id.header_x);

		slideout.measure(
				MeasureSpec.makeMeasureSpec(headerBar.getWidth(),
						MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(headerBar.getHeight(),
						MeasureSpec.EXACTLY));

		if (headerBar.getWidth() < (slideout.getMeasuredWidth() + headerx
				.getWidth())) {
			// Not enough room: remove the labels so the buttons fit.
			findViewById(R.id.show_on_map_text).setVisibility(View.GONE);
			findViewById(R.id.share_text).setVisibility(View.GONE);
			findViewById(R.id.favourite_text).setVisibility(View.GONE);

					
			int padding = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 30,
					getResources().getDisplayMetrics());

			// Fix button paddings
			ViewUtils.viewop(findViewById(R.id.show_on_map)).setPaddingStart(padding);
			ViewUtils.viewop(findViewById(R.id.share)).setPaddingStart(padding);
			ViewUtils.viewop(findViewById(R.id.favourite)).setPaddingStart(padding);

			// A new layout pass is needed so the slide-out shrinks after the labels are removed.
			slideout.requestLayout();
		}
	}

	private boolean extended = false;
	protected void showHideButtons(final boolean show) {
		// Does nothing when the row is already in the requested state, so repeated calls start no
		// extra animations.
		if (extended != show) {
			extended = show;
			final View headerx = findViewById(R.id.header_x);
			final SlideoutLayout slider = (SlideoutLayout) findViewById(R.id.header_slideout);
			slider.setDuration(300); // default.
			final ViewGroup.LayoutParams lp = slider.getLayoutParams();
			if (show) {
				findViewById(R.id.header_buttons).setVisibility(View.VISIBLE);
				// The slider must span the bar before ensureButtonsFit measures it and before it
				// expands.
				lp.width = LayoutParams.MATCH_PARENT;
				slider.setLayoutParams(lp);
				headerx.setContentDescription(S.LABEL_CLOSE());

				// Check for widths
				ensureButtonsFit();
				headerx.requestLayout();

				slider.triggerExpand();

				Accessibility
						.makeAnnouncement(headerx, S.LABEL_MORE());
			} else {
				findViewById(R.id.back).setVisibility(View.VISIBLE);
				headerx.setContentDescription(S.LABEL_MORE());
				Runnable run = new Runnable() {
					@Override
					public void run() {
						// The width shrinks and the buttons hide only after the retract finishes;
						// doing it earlier would cut the slide short.
						lp.width = LayoutParams.WRAP_CONTENT;
						slider.setLayoutParams(lp);
						if (shouldShowExpandButton()) {
							findViewById(R.id.header_buttons).setVisibility(View.GONE);
						}
					}
				};
				slider.triggerRetract(run);
			}

			// Rotate the X
			RotateAnimation rot = new RotateAnimation(extended ? 0 : -45,
					extended ? -45 : 0,
					headerx.getMeasuredWidth() / 2,
					headerx.getMeasuredHeight() / 2);
			// The rotated and faded state is kept only when opening. When closing, the views go
			// back to their resting look once the animation ends.
			rot.setFillAfter(show);
			rot.setDuration(slider.getDuration());
			rot.setAnimationListener(new AnimationListenerBase(null) {
				@Override
				public void onAnimationEnd(Animation iAnimation) {
					if (show) {
						// The back button is hidden only after the X rotation completes, so it
						// fades out visibly first.
						StopHeaderView.this.findViewById(R.id.back).setVisibility(View.GONE);
					}
					super.onAnimationEnd(iAnimation);
				}
			});

			headerx.startAnimation(rot);

			// Fade the back button
			AlphaAnimation alpha = new AlphaAnimation(extended ? 1 : 0,
					extended ? 0 : 1);
			alpha.setFillAfter(show);
			alpha.setDuration(slider.getDuration());
			findViewById(R.id.back).startAnimation(alpha);
		}
	}
	
	/**
	 * Collapses the row at once. Setting extended to false first makes the animations below run
	 * -45 to 0 and alpha 0 to 1 with zero duration. Each of the two animation ends calls
	 * incrementEndAnimationAndNotify, and showShareMenu counts on those two calls.
	 */
	protected void hideButtons() {
		extended = false;
		findViewById(R.id.back).setVisibility(View.VISIBLE);
		final View headerx = findViewById(R.id.header_x);
		final SlideoutLayout slider = (SlideoutLayout) findViewById(R.id.header_slideout);
		slider.setDuration(0);
		final ViewGroup.LayoutParams lp = slider.getLayoutParams();
		
		lp.width = LayoutParams.WRAP_CONTENT;
		
		// As in showHideButtons, the buttons are only hidden when the X can bring them back.
		if (shouldShowExpandButton()) {
			findViewById(R.id.header_buttons).setVisibility(View.GONE);
		}
		
		// Rotate the X
		RotateAnimation rot = new RotateAnimation(extended ? 0 : -45,
				extended ? -45 : 0,
				headerx.getMeasuredWidth() / 2,
				headerx.getMeasuredHeight() / 2);
		rot.setFillAfter(extended);
		rot.setDuration(0);
		rot.setAnimationListener(new AnimationListenerBase(null) {
			@Override
			public void onAnimationEnd(Animation iAnimation) {
				incrementEndAnimationAndNotify();
				
				super.onAnimationEnd(iAnimation);
			}
		});

		headerx.startAnimation(rot);

		// Fade the back button
		AlphaAnimation alpha = new AlphaAnimation(extended ? 1 : 0,
				extended ? 0 : 1);
		alpha.setFillAfter(extended);
		alpha.setDuration(0);
		alpha.setAnimationListener(new AnimationListenerBase(null) {
			@Override
			public void onAnimationEnd(Animation iAnimation) {
				incrementEndAnimationAndNotify();
				
				super.onAnimationEnd(iAnimation);
			}
		});
		findViewById(R.id.back).startAnimation(alpha);
	}

	/**
	 * Assumes stop is non-null; updateButtons tests stop before calling it. The stop location must
	 * match MapUtil.reLocation. With online maps and no offline map for the tour, the answer
	 * depends only on the GPS-tour flag. Otherwise a named offline map must exist in the
	 * datastore, and a stop with no map name passes.
	 */
	private boolean isMapForStopEnabled() {
		// Check if the stop has a usable location
		if (!MapUtil.reLocation.matcher(stop.location).matches()) {
			return false;
		}

		// No map without a tour
		if (tour == null) {
			return false;
		}

		// With online maps, show the map only if the tour is a GPS tour.
		if (AMConfig.isOnlineMapEnabled() && !TourData.isOfflineMapEnabled(tour)) {
			return TourData.isGPSTour(tour);
		}

		boolean tourEnabledMap = true;

		// Offline map: it must be available
		String mapName = MapUtil.mapNameFromStop(stop);
		if (mapName != null) {
			SiteMap siteMap = Datastore.getVersionByName(mapName, SiteMap.class);
			if (siteMap == null) {
				tourEnabledMap = false;
			}
		}

		return tourEnabledMap;
	}
	
	public void updateButtons() {
		// Each button needs a non-photo-point stop, its feature switch and a non-null stop; the
		// map also needs a usable location and map.
		boolean showMap = !isPhotoPointStop() && AMConfig.isMapEnabled() && stop != null && isMapForStopEnabled();
		boolean showShare = !isPhotoPointStop() && (isShareEnabled() || isSharePhotoEnabled()) && stop != null;
		boolean showFavourite = !isPhotoPointStop() && AMConfig.areFavouritesEnabled() && stop != null;

		findViewById(R.id.show_on_map).setVisibility(showMap ? View.VISIBLE : View.GONE);
		findViewById(R.id.share).setVisibility(showShare ? View.VISIBLE : View.GONE);
		findViewById(R.id.favourite).setVisibility(showFavourite ? View.VISIBLE : View.GONE);
		
		int tintColor = TourData.tourColorByTour(tour);
		
		// Get the default tintColor for the header subtitle
		Theme.Themable subTitleTheme = AMTheme
	   			.getCurrentTheme().getThemable(
	   					"stop_detail", HEADER_SUB_TITLE_KEY);

		// In icon-only mode the icons take the theme's header subtitle colour instead of the tour
		// colour.
		if (shouldShowHeaderIconOnly()) {
			tintColor = subTitleTheme.color.get();
		}

		((ThemedImageView)findViewById(R.id.show_on_map_icon))
			.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
		((ThemedImageView)findViewById(R.id.share_icon)).setColorFilter(
			tintColor,PorterDuff.Mode.MULTIPLY);
		
		ThemedImageView favouriteIcon = (ThemedImageView)findViewById(R.id.favourite_icon);
		favouriteIcon.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
		
		boolean isFavourite = stop != null && Favorites.isFavorite(stop);
		favouriteIcon.setChecked(isFavourite);
		
		((TextView)findViewById(R.id.favourite_text)).setText(
			isFavourite ? S.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED() : S
		            .LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE());
	}

	/**
	 * Starts the share close sequence with a fresh counter. In collapsed mode the row is hidden,
	 * and its two animation ends count toward the total of three.
	 */
	private void animateShareMenuCloseAndLaunchActivity() {
		endAnimationCounter = 0;
		if (!AMConfig.isStopNavbarExpandedModeEnabled()) {
			hideButtons();
		}
	}

	/**
	 * Returns a post bound to the given stop and options. Each provider call rebuilds the title,
	 * text and link from current config. The title falls back to the application title when none
	 * is set for the provider.
	 */
	public static IShareProvider.Post getPost(final Stop stop, final Integer sectionIndex,
			final Boolean photoShare, final Boolean scrapbook) {
		return new IShareProvider.Post() {
			@Override
			public String getPostTitle(String shareProvider) {
				String title = AMConfig.getShareTitleForProvider(shareProvider);
				return title == null ? S.APPLICATION_TITLE() : title;
			}

			@Override
			public Uri getPostLink(String shareProvider) {
				return getPostLinkByProvider(shareProvider, stop, sectionIndex, photoShare, scrapbook);
			}

			@Override
			public boolean isPostImageAllowed(String shareProvider) {
				// Images are offered only outside ENHANCED link mode and only when photo sharing
				// is enabled in config.
				return AMConfig.getStopShareType() != AMConfig.StopShareType.ENHANCED
						&& AMConfig.isSharePhotoEnabled();
			}

			@Override
			public Uri getPostImage(String shareProvider) {
				AMConfig.isSharePhotoEnabled();
				return null;
			}

			@Override
			public String getPostText(String shareProvider) {
				String postText = getPostTextByProvider(shareProvider, stop);
				Uri postLink = getPostLinkByProvider(shareProvider, stop, sectionIndex, photoShare, scrapbook);
				// Append the link to the text when there is one
				return postLink != null
						? Joiner.on(" ").skipNulls().join(postText, postLink) : postText;
			}
		};
	}
	
	/**
	 * Multiplies the stop id by a fixed constant and keeps the remainder modulo 2^32. Example: id
	 * 1 gives 74661904867 mod 4294967296 = 1647460835.
	 */
	private static long getObfuscateID(long stopId) {
		long PM = 74661904867L;
		long MOD = (long) Math.pow(2, 32);
		
		return (stopId * PM) % MOD;
	}
	
	public void sharePhoto(Uri uri) {
		IShareProvider.Post post = getPost(this.stop, this.sectionIndex, false, false);
		// "TAKE_PHOTO" makes getPostLinkByProvider return null, so the sent text carries no link,
		// only the photo URI.
		final String postText = post.getPostText("TAKE_PHOTO");

		final Intent intent = ShareUtil.intentSend(postText, uri);
		getContext().startActivity(intent);
	}

	private void showShareMenu() {

		final Pack pack = Pack.activePack();
		
		final Dialog dialog = new Dialog(this.getContext());
		dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_share);
		final IShareProvider.Post post = getPost(this.stop, this.sectionIndex, false, false);
		
		// Calculate tint color
		final int tintColor = this.stop != null ? TourData.tourColorByTour(this.tour) : 0;

		dialog.findViewById(R.id.shareCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// A warning shows whenever the active pack is named anything other than "production".
		if (pack != null && !pack.name.equals("production")) {
			dialog.findViewById(R.id.sharingWarningTitle).setVisibility(View.VISIBLE); 
			dialog.findViewById(R.id.sharingWarningMessage).setVisibility(View.VISIBLE); 
		}

		LinearLayout actionsLayout = (LinearLayout)dialog.findViewById(R.id.actions);
		
		for (final SharingType service : getSharingOptions()) {
			actionsLayout.addView(
				new ShareButton((Activity)getContext(), 
						HEADER_BUTTON_PREFIX + service.providerName.toLowerCase(Locale.US),
						tintColor,
						this.getResources().getString(service.titleStringId),
						service.providerName,
						post,
						new ShareButton.ShareButtonEventListener() {

							@Override
							public void onShare() {
								dialog.dismiss();
								animateShareMenuCloseAndLaunchActivity();
								
								// we need to imagine that we waited the animation to be done
								incrementEndAnimationAndNotify();
							}
						},
						this));
		}
		
		dialog.show();
	}
	
	/**
	 * providerName is the key passed to the share provider and config lookups, and it also forms
	 * theme ids. TAKE_PHOTO has no icon resource (0).
	 */
	public enum SharingType {
		TWITTER(R.drawable.selector_icon_twitter,   R.string.SHARE_SERVICE_TWITTER,            "Twitter"),
		FACEBOOK(R.drawable.selector_icon_facebook, R.string.SHARE_SERVICE_FACEBOOK,           "Facebook"),
		EMAIL(R.drawable.selector_icon_email,       R.string.SHARE_SERVICE_EMAIL,              "Email"),
		TAKE_PHOTO(0,                               R.string.LABEL_SHARING_TAKE_A_PHOTO,       "TAKE_PHOTO"),
		INTENT(R.drawable.selector_icon_more,       R.string.LABEL_SHARING_MORE,               "MORE");

		public final int iconResId;
		public final int titleStringId;
		public final String providerName;
		SharingType(int iResId, int iTitleStringId, String iProviderName) {
			iconResId = iResId;
			titleStringId = iTitleStringId;
			providerName = iProviderName;
		}
	}

	/**
	 * Theme key under "stop_detail" whose colour tints icons in icon-only mode.
	 */
	private static final String HEADER_SUB_TITLE_KEY = "header_subtitle";
	private static final String HEADER_BUTTON_PREFIX = "header_button_";

}
