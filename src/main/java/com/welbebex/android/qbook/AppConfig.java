package com.welbebex.android.qbook;

import android.app.Application;

import com.google.android.exoplayer2.ui.PlayerView;

import org.greenrobot.eventbus.EventBus;

/**
 * The application: the reader's settings, its live autoplay state and the app event bus.
 */
public class AppConfig extends Application {
    /**
     * Set in onCreate, which Android runs before any activity of the app is created, so
     * getInstance returns null only before then.
     */
    private static AppConfig instance;

    /** The player view of the page video that can go full screen. */
    public PlayerView playerView;

    /**
     * These settings are final and the same for the whole process; only the language and the
     * autoplay state below change.
     */
    private final boolean debug = false;
    private final boolean videoMode = false;
    private final String backgroundColor = "";
    private final double widthScale = 1;
    private final double heightScale = 1;
    private final double topScale = 1;
    private final double leftScale = 1;
    private String defaultLanguage = "";
    /**
     * ReaderActivity sets this when autoplay starts or stops, and its page-end receiver and
     * reading chain read it.
     */
    private boolean autoPlayMode = false;

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * The default bus is process-wide, so every caller gets the same one.
     */
    public static EventBus getEventBus() {
        return EventBus.getDefault();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isVideoMode() {
        return videoMode;
    }

    /** A colour string for the page background, or "" for none. */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public double getWidthScale() {
        return widthScale;
    }

    public double getHeightScale() {
        return heightScale;
    }

    public double getTopScale() {
        return topScale;
    }

    public double getLeftScale() {
        return leftScale;
    }

    /** The book's first language, set when the book is opened. */
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public boolean isAutoPlayMode() {
        return autoPlayMode;
    }

    public void setAutoPlayMode(boolean autoPlayMode) {
        this.autoPlayMode = autoPlayMode;
    }
}
