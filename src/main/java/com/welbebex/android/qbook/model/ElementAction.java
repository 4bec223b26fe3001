package com.welbebex.android.qbook.model;

import java.io.Serializable;

/**
 * A command run when the element is tapped: a page number, a URL, "capture", "record_audio",
 * "play;...;name" and the like.
 */
public class ElementAction implements Serializable {
    /**
     * Kept as stored; nothing here checks or splits the command.
     */
    private final String command;

    public ElementAction(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
