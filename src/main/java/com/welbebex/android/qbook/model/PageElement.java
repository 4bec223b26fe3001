/*
 * Turns rows of the element table, joined with element_text, into page elements, then fills each
 * one with its own rows from the asset, element_action, link, word_region and word_timing tables
 * and from the triggers query. read must run first, because it sets the id that loadDetails
 * queries by and the scale that loadDetails applies to word regions. Geometry and font size are
 * scaled once, on reading, so every position read back from the object is already in page pixels.
 * The view is attached later through setView and is not serialized with the rest.
 */
package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One thing on a page: an image, a text block, an animation, a button, a video, a link. Its
 * position and size are in page pixels, the book's design size times its scale.
 */
public class PageElement implements Serializable {
    /**
     * The order here fixes the column indices that read uses, from 0 for e.id to 18 for
     * e.font_size, so adding or moving a column means changing read to match.
     */
    static final String COLUMNS = "e.id, e.parent_id, e.type, e.name, t.description, e.additional_info,"
            + " e.x, e.y, e.width, e.height, e.hide_index, e.parallax, e.parallax_intensity,"
            + " e.auto_play, e.looping, t.text, e.text_color, e.highlight_color, e.font_size";

    private int id;
    private int parentId;
    private int type;
    private String name;
    private String description;
    private String additionalInfo;
    private double x;
    private double y;
    private double width;
    private double height;
    private double scale;
    private int hideIndex;
    private boolean parallax;
    private double parallaxIntensity;
    private boolean autoPlay;
    private boolean looping;
    private String text;
    private String textColor;
    private String highlightColor;
    private double fontSize;

    /**
     * The lists start empty so that their getters return a list, not null, before loadDetails
     * runs.
     */
    private List<ElementAsset> assets = new ArrayList<>();
    private List<ElementAction> actions = new ArrayList<>();
    private List<AnimationTrigger> triggers = new ArrayList<>();
    private List<ElementLink> links = new ArrayList<>();
    private List<WordRegion> wordRegions = new ArrayList<>();
    private List<WordTiming> timings = new ArrayList<>();

    /**
     * Transient, so serializing the element skips the view; a deserialized element has a null view
     * until setView is called again.
     */
    private transient View view;

    /**
     * Reads a row selected with COLUMNS from element e joined with its element_text t.
     */
    static PageElement read(Cursor c, double scale) {
        PageElement e = new PageElement();
        e.id = c.getInt(0);
        e.parentId = c.getInt(1);
        e.type = c.getInt(2);
        e.name = c.isNull(3) ? "" : c.getString(3);
        e.description = c.isNull(4) ? "" : c.getString(4);
        // Unlike name and description, additional_info is taken as stored, so it can be null.
        e.additionalInfo = c.getString(5);
        e.scale = scale;
        // Design units become page pixels here: x 100 at scale 1.5 gives 150. Width, height and
        // font size get the same factor, while parallax intensity is left unscaled.
        e.x = c.getDouble(6) * scale;
        e.y = c.getDouble(7) * scale;
        e.width = c.getDouble(8) * scale;
        e.height = c.getDouble(9) * scale;
        e.hideIndex = c.getInt(10);
        // These are integer flags, and any nonzero value reads as true.
        e.parallax = c.getInt(11) != 0;
        e.parallaxIntensity = c.getDouble(12);
        e.autoPlay = c.getInt(13) != 0;
        e.looping = c.getInt(14) != 0;
        e.text = c.isNull(15) ? "" : c.getString(15);
        // Missing colours fall back to black text and a red highlight, so both colour getters
        // return a string.
        e.textColor = c.isNull(16) ? "#000000" : c.getString(16);
        e.highlightColor = c.isNull(17) ? "#FF0000" : c.getString(17);
        e.fontSize = c.getDouble(18) * scale;
        return e;
    }

    /**
     * Loads the element's assets, actions, triggers, links, word regions and timings in the
     * language, replacing what it held.
     */
    void loadDetails(SQLiteDatabase db, String lang) {
        // Actions, triggers and links serve every language and are queried by id alone. Word
        // regions and timings must match the language exactly, while assets also accept rows with
        // no language.
        String[] byElement = {String.valueOf(id)};
        String[] byLanguage = {String.valueOf(id), lang};
        // Each list is replaced by a new one rather than cleared, so a list obtained from a getter
        // earlier keeps its old contents.
        assets = ElementAsset.load(db, id, lang);

        actions = new ArrayList<>();
        // Ordering by rowid keeps the actions in the order their rows were stored.
        try (Cursor c = db.rawQuery("SELECT command FROM element_action WHERE element_id = ? ORDER BY rowid", byElement)) {
            while (c.moveToNext()) {
                actions.add(new ElementAction(c.getString(0)));
            }
        }
        triggers = BookPage.loadTriggers(db, "element_id = ?", byElement);

        links = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id FROM link WHERE element_id = ? ORDER BY id", byElement)) {
            while (c.moveToNext()) {
                links.add(new ElementLink(c.getInt(0)));
            }
        }

        wordRegions = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT x, y, width, height, start, length, word, link_id, sub_text_index"
                + " FROM word_region WHERE element_id = ? AND lang = ? ORDER BY start", byLanguage)) {
            while (c.moveToNext()) {
                // Regions are stored in design units and scaled with the factor that read saved;
                // each one keeps a reference back to this element.
                wordRegions.add(new WordRegion(this, c.getDouble(0) * scale, c.getDouble(1) * scale,
                        c.getDouble(2) * scale, c.getDouble(3) * scale, c.getInt(4), c.getInt(5),
                        c.getString(6), c.getInt(7), c.getInt(8)));
            }
        }

        timings = new ArrayList<>();
        // Ordered by time, so the first and last timings are the earliest and the latest.
        // TextBlockView.readAloud relies on this when it plays from the first timing to the end of
        // the last.
        try (Cursor c = db.rawQuery("SELECT start, length, time, duration, color"
                + " FROM word_timing WHERE element_id = ? AND lang = ? ORDER BY time", byLanguage)) {
            while (c.moveToNext()) {
                timings.add(new WordTiming(c.getInt(0), c.getInt(1), c.getDouble(2), c.getDouble(3), c.getString(4)));
            }
        }
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** Never null; "false" keeps the element from accessibility services. */
    public String getDescription() {
        return description;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getScale() {
        return scale;
    }

    public int getHideIndex() {
        return hideIndex;
    }

    public boolean isParallax() {
        return parallax;
    }

    public double getParallaxIntensity() {
        return parallaxIntensity;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isLooping() {
        return looping;
    }

    public String getText() {
        return text;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getHighlightColor() {
        return highlightColor;
    }

    /** In page pixels. */
    public double getFontSize() {
        return fontSize;
    }

    public List<ElementAsset> getAssets() {
        return assets;
    }

    public List<ElementAction> getActions() {
        return actions;
    }

    public List<AnimationTrigger> getTriggers() {
        return triggers;
    }

    public List<ElementLink> getLinks() {
        return links;
    }

    public List<WordRegion> getWordRegions() {
        return wordRegions;
    }

    public List<WordTiming> getTimings() {
        return timings;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
