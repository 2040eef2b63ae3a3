/*
 * Lays out its children as equal squares in rows of two or three columns, decided once at
 * construction by whether the device is a tablet. It also holds the static image helpers that the
 * stop lists and summary views use: one picks a stop's first picture, the other shows a file or
 * starts its download.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brisalio.acoustiguidemobile.data.ImageDownloader;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Platform;
import com.brisalio.widget.FileImageView;

import java.io.File;

/**
 * Square tiles in rows: two columns on a phone, three on a tablet.
 */
public class StopGridView extends ViewGroup {

	private final int columns;

	public StopGridView(Context context) {
		super(context);
		columns = Platform.isTabletDevice(context) ? 3 : 2;
	}

	/**
	 * The stop's own picture, else the first picture of its sections, else 0. A null stop or one
	 * without the current language has none.
	 */
	public static long getFirstAvailableImageIdForStop(Stop stop) {
		Stop.StopByLanguage stopByLanguage = stop != null ? stop.byLanguage() : null;
		if (stopByLanguage == null) {
			return 0;
		}
		// Only positive ids count. Sections are tried in order, and within each section its images
		// in order.
		if (stopByLanguage.image_id > 0) {
			return stopByLanguage.image_id;
		}
		for (Stop.StopSectionByLanguage section : stopByLanguage.sections) {
			for (Stop.StopSectionByLanguage_Images image : section.images) {
				if (image.image_id > 0) {
					return image.image_id;
				}
			}
		}
		return 0;
	}

	/**
	 * Shows the file in the view, downloading it first when it is not on the device yet. Without
	 * a file record the view stays empty.
	 */
	static void loadImage(FileImageView view, long fileId) {
		// Ids of 0 or below never reach the Datastore.
		File file = fileId > 0 ? Datastore.getFile(fileId) : null;
		if (file == null) {
			view.setEmpty();
		} else if (!file.exists()) {
			// The file record is known but not yet on disk, so the download is given the view to
			// fill.
			new ImageDownloader(fileId, view).start();
		} else {
			view.setFile(file);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The cell side is the inner width divided by the columns, rounded down. A width of 1000
		// px with 20 px padding on each side and 3 columns gives 320 px; the remainder stays
		// unused.
		int cell = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / columns);
		int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cellSpec, cellSpec);
		}
		// Rounds up: 7 children in 2 columns need 4 rows.
		int rows = (getChildCount() + columns - 1) / columns;
		setMeasuredDimension(width, rows * cell + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Uses the same division as onMeasure, so the squares match their measured size.
		int cell = Math.max(0, (r - l - getPaddingLeft() - getPaddingRight()) / columns);
		boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		for (int i = 0; i < getChildCount(); i++) {
			int column = i % columns;
			if (rtl) {
				// In right-to-left layouts the column is mirrored, so the first child sits at the
				// right.
				column = columns - 1 - column;
			}
			int left = getPaddingLeft() + column * cell;
			int top = getPaddingTop() + (i / columns) * cell;
			getChildAt(i).layout(left, top, left + cell, top + cell);
		}
	}
}
