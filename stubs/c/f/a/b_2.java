// Stand-in for a switch view from outside code that no registry serves here: an
// android.widget.Switch whose change listener has the shape the app's code calls.
package c.f.a;

import android.content.Context;
import android.os.Looper;
import android.widget.Switch;

public class b_2 extends Switch {

    /** Told when the switch is turned on or off. */
    public interface d_2 {
        void a(b_2 view, boolean isChecked);
    }

    public b_2(Context context) {
        super(context);
    }

    public void setOnCheckedChangeListener(final d_2 listener) {
        if (listener == null) {
            super.setOnCheckedChangeListener((OnCheckedChangeListener) null);
        } else {
            super.setOnCheckedChangeListener((button, isChecked) -> listener.a(this, isChecked));
        }
    }

    /**
     * The page sets the switch on its loading thread, where the thumb's state animation can't
     * run: there the new state is left to be drawn when the switch is attached.
     */
    @Override
    protected void drawableStateChanged() {
        if (Looper.myLooper() != null) {
            super.drawableStateChanged();
        }
    }
}
