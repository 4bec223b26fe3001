package com.welbebex.android.qbook.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * An invisible marker at the end of a page that has no text block ending it; autoplay reports
 * through it that the page has been read.
 */
public class PageBreakView extends View {

    private final int pageNumber;
    private final boolean endsPage;

    public PageBreakView(Context context, int pageNumber, boolean endsPage) {
        super(context);
        this.pageNumber = pageNumber;
        this.endsPage = endsPage;
        setVisibility(INVISIBLE);
    }

    public void reached() {
        // Only a marker that ends its page broadcasts; for the others reached() does nothing.
        if (endsPage) {
            // Receivers match this action string and read the page number from the extra, so both
            // names must stay as they are.
            Intent intent = new Intent("QBookNotification.action.TextBlockFinishedPlaying");
            intent.putExtra("QBookNotification.param.PageNumber", pageNumber);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    // Zero size whatever layout params it is added with.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
