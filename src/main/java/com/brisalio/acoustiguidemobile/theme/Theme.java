/*
 * Parses the theme JSON once, at construction, into a map from section name to id to Themable.
 * Each Themable holds colour values and drawable-id values by state. Lookups fall back to the ""
 * section. Bad colours and unknown images are logged and skipped one by one, so a partly wrong
 * theme still works. The nested Themer ties one view to a section and id, fetches its Themable
 * from AMTheme's current theme each time it applies the look, and sets the text colour, image or
 * background depending on the view's type.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.util.TristanLogger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The look of the app's views: for each section (a screen or part, "" for the whole app) and id (a
 * view's role), colours and images per state. It is read from theme.json:
 *
 * <pre>
 * { "&lt;section&gt;": { "&lt;id&gt;": { "color": { "&lt;state&gt;": "0xRRGGBB", ... },
 *                                   "image": { "&lt;state&gt;": "&lt;drawable name&gt;.png", ... } } } }
 * </pre>
 *
 * The state "normal" is the plain look; other states are named by the views that use them ("on",
 * "background", ...). Colours are "0xRRGGBB" or "#RRGGBB"/"#AARRGGBB"; images name a drawable of
 * the app, the extension dropped. Top-level values that are not objects (AMConfig's flat keys) are
 * not sections.
 */
public class Theme {
    /**
     * Shared fallback returned when nothing matches; only colors and images write values, and each
     * writes to a new instance, so this one stays empty.
     */
    private static final Themable EMPTY = new Themable(new StateValues(), new StateValues());

    /**
     * Values (colours or drawable ids) by state.
     */
    public static class StateValues {
        /**
         * Keys are state names as written in the JSON; values are ARGB colours or drawable
         * resource ids, depending on which field of Themable holds this object.
         */
        private final Map<String, Integer> values = new HashMap<>();

        /**
         * The "normal" value, or null.
         */
        @Nullable
        public Integer get() {
            return values.get("normal");
        }

        @Nullable
        public Integer get(String state) {
            return values.get(state);
        }
    }

    /**
     * A view role's colours and images; either may be empty when the JSON had no such object.
     */
    public static class Themable {
        public final StateValues color;
        public final StateValues image;

        Themable(StateValues color, StateValues image) {
            this.color = color;
            this.image = image;
        }
    }

    /**
     * Section name to id to themable; filled only by the constructor.
     */
    private final Map<String, Map<String, Themable>> sections = new HashMap<>();

    /**
     * @param context resolves the image names to drawables
     */
    public Theme(Context context, JSONObject json) {
        for (Iterator<String> sectionNames = json.keys(); sectionNames.hasNext(); ) {
            String sectionName = sectionNames.next();
            // optJSONObject gives null for values that are not objects, which is how flat
            // top-level keys are skipped.
            JSONObject section = json.optJSONObject(sectionName);
            if (section == null) {
                continue;
            }
            Map<String, Themable> themables = new HashMap<>();
            for (Iterator<String> ids = section.keys(); ids.hasNext(); ) {
                String id = ids.next();
                // Ids whose value is not an object are skipped; a themable with neither color nor
                // image still gets an entry, with empty values.
                JSONObject themable = section.optJSONObject(id);
                if (themable != null) {
                    themables.put(id, new Themable(colors(themable.optJSONObject("color")), images(context, themable.optJSONObject("image"))));
                }
            }
            sections.put(sectionName, themables);
        }
    }

    private static StateValues colors(@Nullable JSONObject states) {
        StateValues colors = new StateValues();
        if (states != null) {
            for (Iterator<String> names = states.keys(); names.hasNext(); ) {
                String state = names.next();
                try {
                    // The replace turns "0xRRGGBB" into "#RRGGBB" for parseColor. Each state is
                    // parsed on its own, so one bad value drops only that state. Example:
                    // "0xFF0000" becomes "#FF0000", which parses as opaque red.
                    colors.values.put(state, Color.parseColor(states.getString(state).replace("0x", "#")));
                } catch (Exception e) {
                    TristanLogger.error(e, "Theme: bad colour for state " + state);
                }
            }
        }
        return colors;
    }

    private static StateValues images(Context context, @Nullable JSONObject states) {
        StateValues images = new StateValues();
        if (states != null) {
            for (Iterator<String> names = states.keys(); names.hasNext(); ) {
                String state = names.next();
                String image = states.optString(state);
                // Only the last extension is dropped. Example: "icon_on.png" looks up the drawable
                // "icon_on"; a name without a dot is used as given.
                int dot = image.lastIndexOf('.');
                int id = context.getResources().getIdentifier(dot < 0 ? image : image.substring(0, dot), "drawable", context.getPackageName());
                // getIdentifier returns 0 when no drawable has the name; such images are logged
                // and left out.
                if (id != 0) {
                    images.values.put(state, id);
                } else {
                    TristanLogger.log("Theme: no drawable for image " + image);
                }
            }
        }
        return images;
    }

    /**
     * The themable of the id in the section, else in the "" section; never null (an empty
     * themable, whose values are all null, when the theme has none).
     */
    public Themable getThemable(String section, @Nullable String id) {
        // Example: find("map", "title") misses, so find("", "title") is tried; if that also
        // misses, EMPTY is returned.
        Themable themable = find(section, id);
        if (themable == null) {
            themable = find("", id);
        }
        return themable != null ? themable : EMPTY;
    }

    @Nullable
    private Themable find(String section, @Nullable String id) {
        Map<String, Themable> themables = sections.get(section);
        // A null id never matches, not even in the "" section.
        return themables == null || id == null ? null : themables.get(id);
    }

    /**
     * Gives one view the look of its section and id in the current theme: a text view its text
     * colour ("on" when checked, selected or pressed), an image view its image ("on" likewise), any
     * other view (when it themes its background) its background colour or image.
     */
    public static class Themer {
        private final View view;
        private final String section;
        /**
         * Not final, because setId points the view at another id.
         */
        @Nullable private String id;
        private final boolean themeBackground;

        public Themer(View view, String section, @Nullable String id, boolean themeBackground) {
            this.view = view;
            this.section = section;
            this.id = id;
            this.themeBackground = themeBackground;
        }

        /**
         * From the view's app:themeSection ("" when not given) and app:themeId (the name of its
         * android:id when not given).
         */
        static Themer fromAttributes(View view, @Nullable AttributeSet attrs, boolean themeBackground) {
            // The styled attributes are read and released at once; the array must not be used
            // after recycle.
            TypedArray attributes = view.getContext().obtainStyledAttributes(attrs, R.styleable.ThemedView);
            String section = attributes.getString(R.styleable.ThemedView_themeSection);
            String id = attributes.getString(R.styleable.ThemedView_themeId);
            attributes.recycle();
            // A view with neither themeId nor an android:id gets a null id and so always resolves
            // to the empty themable.
            if (id == null && view.getId() != View.NO_ID) {
                id = view.getResources().getResourceEntryName(view.getId());
            }
            return new Themer(view, section == null ? "" : section, id, themeBackground);
        }

        /**
         * Switches to another id and applies its look at once.
         */
        public void setId(String id) {
            this.id = id;
            updateTheme();
        }

        public Themable getThemable() {
            // Read through AMTheme on every call, so a theme file changed since the last call is
            // picked up here.
            return AMTheme.getCurrentTheme().getThemable(section, id);
        }

        public void updateTheme() {
            Themable themable = getThemable();
            // The type checks come first, so a text or image view never gets background theming,
            // even when themeBackground is true.
            if (view instanceof TextView) {
                // The text colour changes only when a normal colour exists. With an on colour, the
                // state list is matched in order: checked, selected or pressed show on, and the
                // empty state set, placed last, matches everything else.
                Integer normal = themable.color.get();
                Integer on = themable.color.get("on");
                if (normal != null) {
                    ((TextView) view).setTextColor(on == null ? ColorStateList.valueOf(normal) : new ColorStateList(
                            new int[][]{{android.R.attr.state_checked}, {android.R.attr.state_selected}, {android.R.attr.state_pressed}, {}},
                            new int[]{on, on, on, normal}));
                }
            } else if (view instanceof ImageView) {
                Integer normal = themable.image.get();
                Integer on = themable.image.get("on");
                // With only a normal image, the plain resource is set. With normal and on, a state
                // list covers checked and selected; pressed is not included, unlike for text. An
                // on image with no normal image changes nothing.
                if (normal != null && on == null) {
                    ((ImageView) view).setImageResource(normal);
                } else if (normal != null) {
                    StateListDrawable images = new StateListDrawable();
                    images.addState(new int[]{android.R.attr.state_checked}, view.getContext().getDrawable(on));
                    images.addState(new int[]{android.R.attr.state_selected}, view.getContext().getDrawable(on));
                    images.addState(new int[]{}, view.getContext().getDrawable(normal));
                    ((ImageView) view).setImageDrawable(images);
                }
            } else if (themeBackground) {
                // A background image wins over a colour when both are themed; with neither, the
                // layout's background stays.
                if (themable.image.get() != null) {
                    view.setBackgroundResource(themable.image.get());
                } else if (themable.color.get() != null) {
                    view.setBackgroundColor(themable.color.get());
                }
            }
        }
    }
}
