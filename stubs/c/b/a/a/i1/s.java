// Stand-in for the video player library's default data source factory, which no registry
// serves here: keeps the context (and user agent) for the media source.
package c.b.a.a.i1;

import android.content.Context;

public class s {
    private final Context context;
    private final String userAgent;

    public s(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }

    public Context getContext() {
        return context;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
