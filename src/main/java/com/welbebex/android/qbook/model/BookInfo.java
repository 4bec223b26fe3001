package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welbebex.android.qbook.activities.LanguageList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The book as its database describes it: design size, languages, pages, the text blocks that end
 * pages, and the book-wide element whose assets are shared sounds. The scale fits the design
 * width to the screen.
 */
public class BookInfo implements Serializable {
    private final String databasePath;
    private final double width;
    private final double height;
    private final double scale;
    private final List<BookPage> pages = new ArrayList<>();
    private final Map<Integer, PageEventInfo> pageEvents = new HashMap<>();
    private final ArrayList<LanguageList.LanguageOption> languages = new ArrayList<>();
    private final PageElement resourceElement;

    /**
     * Reads the book; the resource element comes in the language, or the book's first when lang
     * is null.
     */
    public BookInfo(String databasePath, int screenWidth, String lang) {
        this.databasePath = databasePath;
        // Opened read-only and closed when the constructor ends. The path is kept for later reads.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY)) {
            try (Cursor c = db.rawQuery("SELECT width, height FROM book", null)) {
                // The book table must hold a row, and only its first row is used.
                c.moveToFirst();
                width = c.getDouble(0);
                height = c.getDouble(1);
            }
            // Example: a design width of 1024 on a 2048-pixel screen gives a scale of 2. Page
            // sizes, element sizes and anchors are multiplied by it.
            scale = screenWidth / width;
            // Sorted by position, so the first is the default. The book needs at least one
            // language, since get(0) is used for the default.
            try (Cursor c = db.rawQuery("SELECT code, name FROM language ORDER BY position", null)) {
                while (c.moveToNext()) {
                    languages.add(new LanguageList.LanguageOption(c.getString(0), c.getString(1)));
                }
            }
            try (Cursor c = db.rawQuery("SELECT id, page_number, name, width, height FROM page ORDER BY page_number", null)) {
                while (c.moveToNext()) {
                    pages.add(new BookPage(this, c.getInt(0), c.getInt(1), c.getString(2), c.getDouble(3), c.getDouble(4)));
                }
            }
            try (Cursor c = db.rawQuery("SELECT page_number, element_id FROM page_event", null)) {
                while (c.moveToNext()) {
                    // One entry per page number. A later row for the same page replaces an earlier
                    // one.
                    pageEvents.put(c.getInt(0), new PageEventInfo(c.getInt(1)));
                }
            }
            String language = lang != null ? lang : languages.get(0).getCode();
            // Elements with no page are the book-wide ones. As the query sorts by id descending,
            // the one kept is the one with the highest id.
            List<PageElement> resources = BookPage.queryElements(db, language, scale, "e.page_id IS NULL");
            resourceElement = resources.isEmpty() ? null : resources.get(0);
        }
    }

    public String getDatabasePath() {
        return databasePath;
    }

    /** The design width, before scaling. */
    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getScale() {
        return scale;
    }

    public List<BookPage> getPages() {
        return pages;
    }

    /** By page number, the text block that ends the page. */
    public Map<Integer, PageEventInfo> getPageEvents() {
        return pageEvents;
    }

    /** In the book's order; the first is the default language. */
    public ArrayList<LanguageList.LanguageOption> getLanguages() {
        return languages;
    }

    public PageElement getResourceElement() {
        return resourceElement;
    }
}
