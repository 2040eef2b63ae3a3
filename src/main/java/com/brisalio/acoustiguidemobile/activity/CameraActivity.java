/*
 * Photo screen built on CameraPictureActivity: takePicture hands a bitmap back to onPicture, which
 * keeps it and redraws. Option buttons built from AMCameraConfig set the filter, frame and sticker
 * fields, and every pick clears saved and recomposes through compose. Save writes the composed
 * JPEG to the current scrapbook and keeps the file in saved, which enables sharing; share sends
 * that file with post text for the stop whose id came in the intent.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMCameraConfig;
import com.brisalio.acoustiguidemobile.data.AMScrapbook;
import com.brisalio.acoustiguidemobile.views.StopHeaderView;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.share.ShareUtil;
import com.brisalio.util.TristanLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Takes a photo with the camera app, lets the visitor dress it with the filters, frames and stickers
 * of the camera config, and saves it to the scrapbook, from where it can be shared.
 */
public class CameraActivity extends CameraPictureActivity {
    /**
     * Same key as the calling stop screen's intent, which start copies from; a missing id reads as
     * 0.
     */
    private static final String EXTRA_STOPID = "StopId";

    /**
     * Null until the first picture arrives; compose and Save need it.
     */
    private Bitmap photo;
    private AMCameraConfig.AMCameraConfigFilter filter;
    private AMCameraConfig.AMCameraConfigFrame frame;
    private AMCameraConfig.AMCameraConfigSticker sticker;
    /**
     * The scrapbook file of the current composition, reset to null by a new picture or option
     * pick, which re-enables Save and hides Share.
     */
    private File saved;

    /**
     * From a stop's screen the photo is shared with that stop (the screen's "StopId" extra).
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, CameraActivity.class).putExtra(EXTRA_STOPID, activity.getIntent().getLongExtra(EXTRA_STOPID, 0)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_camera);

        findViewById(R.id.camera_retake).setOnClickListener(v -> takePicture());
        findViewById(R.id.camera_save).setOnClickListener(v -> save());
        findViewById(R.id.camera_share).setOnClickListener(v -> share());
        addOptions();

        // Only a fresh start opens the camera; a recreated screen does not take a new picture.
        if (savedInstanceState == null) {
            takePicture();
        }
    }

    @Override
    protected void onPicture(@Nullable Bitmap picture) {
        if (picture == null) {
            // No photo was taken: without a photo before, there is nothing to stay for.
            if (photo == null) {
                finish();
            }
            return;
        }
        // A new photo drops the saved state, since the saved file holds the old one; the chosen
        // options stay.
        photo = picture;
        saved = null;
        showPhoto();
    }

    /**
     * One button per filter, frame and sticker of the camera config, each with "none" first. A
     * button picks its option and redraws the photo.
     */
    private void addOptions() {
        AMCameraConfig config = AMCameraConfig.get();
        // With no camera config there are no option rows at all, not even the none buttons.
        if (config == null) {
            return;
        }

        LinearLayout filters = (LinearLayout) findViewById(R.id.camera_filters);
        addOption(filters, getString(R.string.camera_none), null, v -> filter = null);
        for (AMCameraConfig.AMCameraConfigFilter each : config.filters) {
            // Filters have no thumbnail id, so they always appear as buttons labelled with their
            // filterId.
            addOption(filters, each.filterId, null, v -> filter = each);
        }

        LinearLayout frames = (LinearLayout) findViewById(R.id.camera_frames);
        addOption(frames, getString(R.string.camera_none), null, v -> frame = null);
        for (AMCameraConfig.AMCameraConfigFrame each : config.getFrames()) {
            boolean i18n = each.getFrameType() == AMCameraConfig.AMCameraConfigFrame.FrameType.FrameTypeCustomI18N;
            // Custom i18n frames take their thumbnail from the current language's version, other
            // frames from the frame itself.
            addOption(frames, each.frameId, i18n ? each.byLanguage().getThumbnailID() : each.getThumbnailID(), v -> frame = each);
        }

        LinearLayout stickers = (LinearLayout) findViewById(R.id.camera_stickers);
        addOption(stickers, getString(R.string.camera_none), null, v -> sticker = null);
        for (AMCameraConfig.AMCameraConfigSticker each : config.getStickers()) {
            boolean i18n = each.getStickerType() == AMCameraConfig.AMCameraConfigSticker.StickerType.StickerTypeCustomI18N;
            // A sticker without a thumbnail is named by its type, e.g. StickerTypeHappy gives "Happy".
            String label = each.getStickerType().name().substring("StickerType".length());
            addOption(stickers, label, i18n ? each.byLanguage().getThumbnailID() : each.getThumbnailId(), v -> sticker = each);
        }
    }

    private void addOption(LinearLayout row, String label, Long thumbnailId, View.OnClickListener pick) {
        // An image option is used only when the thumbnail decodes; otherwise a text button shows
        // the label.
        Bitmap thumbnail = decode(thumbnailId);
        View option;
        if (thumbnail != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(thumbnail);
            image.setAdjustViewBounds(true);
            image.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.camera_option_size));
            option = image;
        } else {
            Button button = new Button(this);
            button.setText(label);
            option = button;
        }
        // Set in both cases, so image options still have a spoken name.
        option.setContentDescription(label);
        option.setOnClickListener(v -> {
            pick.onClick(v);
            // Any pick, even of the option already chosen, clears saved, so the current
            // composition can be saved again.
            saved = null;
            showPhoto();
        });
        row.addView(option);
    }

    private void showPhoto() {
        ((ImageView) findViewById(R.id.camera_photo)).setImageBitmap(photo != null ? compose() : null);
        // Save is enabled only for an unsaved photo, Share shows only after a save, and any
        // earlier message is hidden.
        findViewById(R.id.camera_save).setEnabled(photo != null && saved == null);
        findViewById(R.id.camera_share).setVisibility(saved != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.camera_message).setVisibility(View.GONE);
    }

    /**
     * The photo with the chosen filter, then the frame over it, then the sticker in its middle.
     */
    private Bitmap compose() {
        int width = photo.getWidth();
        int height = photo.getHeight();
        // A new bitmap the size of the photo, so every layer is drawn in the photo's own pixels
        // and the original photo stays untouched.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect all = new Rect(0, 0, width, height);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (filter != null) {
            // The colour matrix sits on this paint only, so the filter changes the photo but not
            // the frame or sticker drawn later.
            paint.setColorFilter(new ColorMatrixColorFilter(matrixFor(filter.getFilterType())));
        }
        canvas.drawBitmap(photo, null, all, paint);

        if (frame != null) {
            boolean i18n = frame.getFrameType() == AMCameraConfig.AMCameraConfigFrame.FrameType.FrameTypeCustomI18N;
            Bitmap border = decode(i18n ? frame.byLanguage().getNinePatch() : frame.getNinePatch());
            if (border != null) {
                // The nine-patch image is drawn as a plain bitmap stretched over the whole photo,
                // then four corner images in squares of a fifth of the shorter side, e.g. 180 px
                // on a 1200x900 photo; a corner without an image is skipped.
                canvas.drawBitmap(border, null, all, null);
                int corner = Math.min(width, height) / 5;
                drawCorner(canvas, i18n ? frame.byLanguage().getTopLeft() : frame.getTopLeft(), new Rect(0, 0, corner, corner));
                drawCorner(canvas, i18n ? frame.byLanguage().getTopRight() : frame.getTopRight(), new Rect(width - corner, 0, width, corner));
                drawCorner(canvas, i18n ? frame.byLanguage().getBottomLeft() : frame.getBottomLeft(), new Rect(0, height - corner, corner, height));
                drawCorner(canvas, i18n ? frame.byLanguage().getBottomRight() : frame.getBottomRight(), new Rect(width - corner, height - corner, width, height));
            } else {
                // The built-in frames are a plain border in their colour.
                Paint stroke = new Paint();
                stroke.setStyle(Paint.Style.STROKE);
                // A twelfth of the shorter side, e.g. 75 px on 1200x900; the stroke is centred on
                // the photo edge, so about half of it falls outside the bitmap.
                stroke.setStrokeWidth(Math.min(width, height) / 12f);
                stroke.setColor(colorFor(frame.getFrameType()));
                canvas.drawRect(all, stroke);
            }
        }

        if (sticker != null) {
            boolean i18n = sticker.getStickerType() == AMCameraConfig.AMCameraConfigSticker.StickerType.StickerTypeCustomI18N;
            Bitmap image = decode(i18n ? sticker.byLanguage().getSticker() : sticker.getSticker());
            // A third of the shorter side, centred: on 1200x900 the square is 300 px at
            // (450,300)-(750,600), and a built-in disc gets radius 150.
            int size = Math.min(width, height) / 3;
            Rect middle = new Rect((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);
            if (image != null) {
                canvas.drawBitmap(image, null, middle, null);
            } else {
                // The built-in stickers are a disc in their colour.
                Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
                disc.setColor(colorFor(sticker.getStickerType()));
                canvas.drawCircle(middle.centerX(), middle.centerY(), size / 2f, disc);
            }
        }
        return result;
    }

    private static void drawCorner(Canvas canvas, Long fileId, Rect where) {
        Bitmap corner = decode(fileId);
        if (corner != null) {
            canvas.drawBitmap(corner, null, where, null);
        }
    }

    private static ColorMatrix matrixFor(AMCameraConfig.AMCameraConfigFilter.FilterType type) {
        ColorMatrix matrix = new ColorMatrix();
        switch (type) {
            case FilterTypeDarkness:
                // setScale multiplies red, green, blue and alpha: darkness keeps 60% of each
                // colour, warm raises red and lowers blue by 15%, and cool does the reverse.
                matrix.setScale(0.6f, 0.6f, 0.6f, 1f);
                break;
            case FilterTypeWarm:
                matrix.setScale(1.15f, 1f, 0.85f, 1f);
                break;
            case FilterTypeCool:
                matrix.setScale(0.85f, 1f, 1.15f, 1f);
                break;
            case FilterTypeUltra:
                // A saturation above 1 strengthens colours; any other filter type keeps the
                // identity matrix and leaves the photo unchanged.
                matrix.setSaturation(1.8f);
                break;
            default:
                break;
        }
        return matrix;
    }

    private static int colorFor(AMCameraConfig.AMCameraConfigFrame.FrameType type) {
        switch (type) {
            case FrameTypeGold:
                return Color.rgb(212, 175, 55);
            case FrameTypeWood:
                return Color.rgb(139, 90, 43);
            case FrameTypeMail:
                return Color.rgb(200, 30, 45);
            default:
                return Color.WHITE;
        }
    }

    private static int colorFor(AMCameraConfig.AMCameraConfigSticker.StickerType type) {
        switch (type) {
            case StickerTypeHappy:
                return Color.YELLOW;
            case StickerTypeThumbsup:
                return Color.BLUE;
            case StickerTypeGlasses:
                return Color.BLACK;
            default:
                return Color.RED;
        }
    }

    /**
     * The image of a pack file, or null when there is none.
     */
    private static Bitmap decode(Long fileId) {
        // Null for a null id, a null file from Datastore, a file not on disk, or data
        // BitmapFactory cannot decode, so callers fall back to buttons or built-in drawing instead
        // of failing.
        File file = fileId != null ? Datastore.getFile(fileId) : null;
        return file != null && file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private void save() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Composes again rather than reusing the shown bitmap, and stores the result as JPEG at
        // quality 90 out of 100.
        compose().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try {
            saved = AMScrapbook.currentScrapbook().savePhoto(jpeg.toByteArray());
            // saved is set before showPhoto so that Save turns off and Share appears; on failure
            // saved stays null and Save stays enabled for another try.
            showPhoto();
            showMessage(R.string.camera_saved);
        } catch (IOException e) {
            TristanLogger.error(e);
            showMessage(R.string.camera_not_saved);
        }
    }

    private void share() {
        Stop stop = Datastore.getStopById(getIntent().getLongExtra(EXTRA_STOPID, 0));
        // Share is visible only once saved is set, so the file uri comes from a saved photo; the
        // text is the TAKE_PHOTO text of the stop's post.
        startActivity(ShareUtil.intentSend(StopHeaderView.getPost(stop, null, true, false).getPostText("TAKE_PHOTO"), Uri.fromFile(saved)));
    }

    @Override
    protected void showMessage(int message) {
        // A single message line, shown here and hidden again by the next showPhoto.
        TextView messageView = (TextView) findViewById(R.id.camera_message);
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }
}
