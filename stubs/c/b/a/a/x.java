// Stand-in for the video player library's player factory, which no registry serves here:
// makes the MediaPlayer-based c.b.a.a.v0.
package c.b.a.a;

import android.content.Context;

public final class x {
    private x() {}

    public static v0 b(Context context) {
        return new v0(context);
    }
}
