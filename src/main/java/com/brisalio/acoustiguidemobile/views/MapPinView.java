/*
 * Draws a map pin entirely in onDraw from the values set in setPin, at a fixed square size taken
 * from a dimension resource whatever the parent asks for. MapUtil draws the same view into a
 * bitmap for online map markers and adds it directly as a pin on site maps, so both kinds of map
 * show the same pins. Drawing goes from back to front: a translucent halo for clusters, the filled
 * disc, an optional icon, the rim and then the centred code.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.db.Datastore;

import java.io.File;

/**
 * A map pin: a disc in the tour's colour (paler once visited, the ad colour for an ad) or the
 * stop's own icon, with the stop code (or a cluster's "+n") on it. Its rim tells whether the stop
 * was triggered by the user's position, and whether it is the one in front.
 */
public class MapPinView extends View {

	public enum TriggerState {
		NOT_TRIGGERED,
		TRIGGERED,
		FRONT_TRIGGERED
	}

	/**
	 * One paint is reused for every shape; each step sets the style and colour it needs before
	 * drawing.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int tourColor;
	private String code;
	private boolean visited;
	private boolean isCluster;
	private boolean isAd;
	private TriggerState state = TriggerState.NOT_TRIGGERED;
	/**
	 * Decoded once in setPin rather than on every draw.
	 */
	private Bitmap icon;

	public MapPinView(Context context) {
		super(context);
	}

	/**
	 * @param annotationIconId the file of the pin's own icon, 0 for the disc
	 */
	public void setPin(int tourColor, String code, boolean visited, boolean isCluster, boolean isAd, TriggerState state, long annotationIconId) {
		this.tourColor = tourColor;
		this.code = code;
		this.visited = visited;
		this.isCluster = isCluster;
		this.isAd = isAd;
		this.state = state;
		File iconFile = annotationIconId > 0 ? Datastore.getFile(annotationIconId) : null;
		// An icon file that has no record or is missing on the device leaves the plain disc.
		this.icon = iconFile != null && iconFile.exists() ? BitmapFactory.decodeFile(iconFile.getAbsolutePath()) : null;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored so that every pin has the same size.
		int size = getResources().getDimensionPixelSize(R.dimen.map_pin_size);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float center = size / 2f;
		// The rim scales with the pin: at 48 px it is 2.88 px when not triggered and 6.72 px
		// otherwise.
		float rim = size * (state == TriggerState.NOT_TRIGGERED ? 0.06f : 0.14f);
		// Half of the stroke lies outside the circle, so the radius pulls in by half the rim to
		// keep the stroke inside the view: 24 - 1.44 = 22.56 px at 48 px.
		float radius = center - rim / 2f;

		if (isCluster) {
			paint.setStyle(Paint.Style.FILL);
			// The tour colour at alpha 96 of 255 fills the whole view, and the inner disc then
			// shrinks to 80% of its radius so the halo shows around it.
			paint.setColor(Color.argb(96, Color.red(tourColor), Color.green(tourColor), Color.blue(tourColor)));
			canvas.drawCircle(center, center, center, paint);
			radius = radius * 0.8f;
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isAd ? getResources().getColor(R.color.map_pin_ad) : (visited ? paler(tourColor) : tourColor));
		canvas.drawCircle(center, center, radius, paint);
		if (icon != null) {
			// The icon sits in a square whose side is 1.4 times the radius, so it fits within the
			// disc's diameter of 2 times the radius.
			float side = radius * 1.4f;
			canvas.drawBitmap(icon, null, new RectF(center - side / 2, center - side / 2, center + side / 2, center + side / 2), paint);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(rim);
		paint.setColor(state == TriggerState.FRONT_TRIGGERED ? getResources().getColor(R.color.map_pin_front_triggered)
				: state == TriggerState.TRIGGERED ? getResources().getColor(R.color.map_pin_triggered) : Color.WHITE);
		canvas.drawCircle(center, center, radius, paint);

		if (!TextUtils.isEmpty(code)) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setFakeBoldText(true);
			// The text size follows the disc, so the code scales with the pin and with a cluster's
			// smaller disc.
			paint.setTextSize(radius * 0.8f);
			Rect bounds = new Rect();
			paint.getTextBounds(code, 0, code.length(), bounds);
			// Subtracting the exact centre of the text bounds centres the glyphs on both axes,
			// instead of placing them by their baseline.
			canvas.drawText(code, center - bounds.exactCenterX(), center - bounds.exactCenterY(), paint);
		}
	}

	/**
	 * Halfway between the colour and white.
	 */
	private static int paler(int color) {
		// Integer halving, so (0, 100, 200) becomes (127, 177, 227).
		return Color.rgb((Color.red(color) + 255) / 2, (Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2);
	}
}
