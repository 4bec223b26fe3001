package com.welbebex.android.qbook.model;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A page of the book. Its elements, animation triggers and scroll anchors are loaded from the
 * book database when the page is shown; each load replaces what the page held.
 */
public class BookPage implements Serializable {
    /**
     * The scale is read through bookInfo on each use, not stored on the page.
     */
    private final BookInfo bookInfo;
    private final int id;
    private final int pageNumber;
    private final String name;
    private final double width;
    private final double height;

    private List<PageElement> elements = new ArrayList<>();
    private List<AnimationTrigger> animationTriggers = new ArrayList<>();
    public List<ScrollAnchor> anchors = new ArrayList<>();

    public BookPage(BookInfo bookInfo, int id, int pageNumber, String name, double width, double height) {
        this.bookInfo = bookInfo;
        this.id = id;
        this.pageNumber = pageNumber;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /**
     * The elements that match the where clause on element e, with their text in the language and
     * all their details; front-most first, since the page puts each view beneath those before it.
     */
    static List<PageElement> queryElements(SQLiteDatabase db, String lang, double scale, String where, String... args) {
        // The language goes first because its ? comes before those of the where clause. Example:
        // lang "en" and args {"7"} give {"en", "7"}.
        String[] selection = new String[args.length + 1];
        selection[0] = lang;
        System.arraycopy(args, 0, selection, 1, args.length);
        List<PageElement> result = new ArrayList<>();
        // where is put into the SQL as it is, so its values must come through args.
        try (Cursor c = db.rawQuery("SELECT " + PageElement.COLUMNS + " FROM element e"
                + " LEFT JOIN element_text t ON t.element_id = e.id AND t.lang = ?"
                + " WHERE " + where + " ORDER BY e.id DESC", selection)) {
            while (c.moveToNext()) {
                result.add(PageElement.read(c, scale));
            }
        }
        // Details are loaded only after the cursor is closed, one query set per element.
        for (PageElement element : result) {
            element.loadDetails(db, lang);
        }
        return result;
    }

    static List<AnimationTrigger> loadTriggers(SQLiteDatabase db, String where, String[] args) {
        List<AnimationTrigger> triggers = new ArrayList<>();
        // Ordered by time, so triggers come back in the order they fire.
        try (Cursor c = db.rawQuery("SELECT name, time, auto_start, has_button FROM animation_trigger WHERE "
                + where + " ORDER BY time", args)) {
            while (c.moveToNext()) {
                // Any non-zero value counts as true.
                triggers.add(new AnimationTrigger(c.getString(0), c.getInt(1), c.getInt(2) != 0, c.getInt(3) != 0));
            }
        }
        return triggers;
    }

    public void loadElements(SQLiteDatabase db, String lang, Activity activity) {
        // Replaces the whole list, so elements of an earlier load are dropped.
        elements = queryElements(db, lang, getScale(), "e.page_id = ?", String.valueOf(id));
    }

    /** The page's own animation triggers: those that belong to no element. */
    public void loadEventTriggers(SQLiteDatabase db, String lang, Activity activity) {
        // Triggers that belong to an element are left out here.
        animationTriggers = loadTriggers(db, "page_id = ? AND element_id IS NULL", new String[]{String.valueOf(id)});
    }

    public void loadViewPorts(SQLiteDatabase db, String lang, Activity activity) {
        List<ScrollAnchor> loaded = new ArrayList<>();
        // rowid order keeps the anchors in the order the rows were stored.
        try (Cursor c = db.rawQuery("SELECT name, x, y FROM scroll_anchor WHERE page_id = ? ORDER BY rowid",
                new String[]{String.valueOf(id)})) {
            while (c.moveToNext()) {
                // Coordinates are scaled like the page: x 100 at scale 2 becomes 200.
                loaded.add(new ScrollAnchor(c.getString(0), c.getDouble(1) * getScale(), c.getDouble(2) * getScale()));
            }
        }
        // The list is replaced only after the query has finished, so a failing query leaves the
        // old anchors in place.
        anchors = loaded;
    }

    public int getId() {
        return id;
    }

    /** Counts from 1. */
    public int getPageNumber() {
        return pageNumber;
    }

    public String getName() {
        return name;
    }

    /** In page pixels: the design width times the book's scale. */
    public double getWidth() {
        return width * getScale();
    }

    public double getHeight() {
        return height * getScale();
    }

    public double getScale() {
        return bookInfo.getScale();
    }

    public BookInfo getBookInfo() {
        return bookInfo;
    }

    public List<PageElement> getElements() {
        return elements;
    }

    public List<AnimationTrigger> getAnimationTriggers() {
        return animationTriggers;
    }
}
