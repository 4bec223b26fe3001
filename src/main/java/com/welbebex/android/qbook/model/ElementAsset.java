package com.welbebex.android.qbook.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A file of the book's assets that an element shows or plays: an image, a sound, a narration.
 */
public class ElementAsset implements Serializable {
    private final int id;
    private final String type;
    private final String path;
    private final String additionalInfo;
    private final double duration;

    public ElementAsset(int id, String type, String path, String additionalInfo, double duration) {
        this.id = id;
        this.type = type;
        this.path = path;
        this.additionalInfo = additionalInfo;
        this.duration = duration;
    }

    /**
     * The element's assets in the language, with those that serve every language (no lang).
     */
    static List<ElementAsset> load(SQLiteDatabase db, int elementId, String lang) {
        List<ElementAsset> assets = new ArrayList<>();
        // Rows with a null lang serve every language. Ordering by id keeps the stored order, and
        // the views take the first audio asset they meet.
        try (Cursor c = db.rawQuery("SELECT id, type, path, additional_info, duration FROM asset"
                + " WHERE element_id = ? AND (lang IS NULL OR lang = ?) ORDER BY id",
                new String[]{String.valueOf(elementId), lang})) {
            while (c.moveToNext()) {
                // A null additional_info becomes "", so rows read here never give a null.
                assets.add(new ElementAsset(c.getInt(0), c.getString(1), c.getString(2),
                        c.isNull(3) ? "" : c.getString(3), c.getDouble(4)));
            }
        }
        return assets;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /** In seconds. */
    public double getDuration() {
        return duration;
    }
}
