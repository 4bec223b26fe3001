// Stand-in for the video player library's media source and its factory, which no registry
// serves here: a context and a Uri that c.b.a.a.v0 opens with android.media.MediaPlayer.
package c.b.a.a.f1;

import android.content.Context;
import android.net.Uri;
import c.b.a.a.i1.s;

public class z {
    private final Context context;
    private final Uri uri;

    private z(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public Context getContext() {
        return context;
    }

    public Uri getUri() {
        return uri;
    }

    /** Makes media sources with the data source factory's context. */
    public static final class a_2 {
        private final s factory;

        public a_2(s factory) {
            this.factory = factory;
        }

        public z a(Uri uri) {
            return new z(factory.getContext(), uri);
        }
    }
}
