package com.welbebex.android.qbook.views;

import android.view.View;

import com.welbebex.android.qbook.model.ElementLink;
import com.welbebex.android.qbook.model.WordRegion;
import com.welbebex.android.qbook.model.WordTiming;

/**
 * Handles a tap on a link of a text block: plays and highlights the words of the link.
 */
public class TextClickListener implements View.OnClickListener {

    public final ElementLink link;

    public TextClickListener(ElementLink link) {
        this.link = link;
    }

    /**
     * v is the text block holding the link.
     */
    @Override
    public void onClick(View v) {
        // v must be the TextBlockView the listener was set on; any other view throws
        // ClassCastException here.
        TextBlockView block = (TextBlockView) v;
        WordTiming first = null;
        WordTiming last = null;

        // A word's timing is the one with the same start and length as its region.
        for (WordRegion region : block.element.getWordRegions()) {
            if (region.getLinkId() != link.getId()) {
                continue;
            }
            for (WordTiming timing : block.getTimmings()) {
                if (timing.getStart() == region.getStart() && timing.getLength() == region.getLength()) {
                    // Earliest and latest by time, not by text position, so the range holds even
                    // if regions are listed out of order.
                    if (first == null || timing.getTime() < first.getTime()) {
                        first = timing;
                    }
                    if (last == null || timing.getTime() > last.getTime()) {
                        last = timing;
                    }
                }
            }
        }

        // No region of the link has a timing: nothing is played or highlighted. Whenever first is
        // set, last is set too.
        if (first == null) {
            return;
        }
        block.playRange(first, last);
        block.highlightRange(first, last);
    }
}
