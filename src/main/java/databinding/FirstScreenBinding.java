/*
 * Keeps the first screen's two images, looked up by id when bind casts the root. inflate builds
 * the layout without a parent first.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import evtavik.com.pctomobiletransfer.R;

/** View binding of layout/first_screen.xml, written by hand. */
public final class FirstScreenBinding {
    private final LinearLayout rootView;
    public final ImageView imageviewPc;
    public final ImageView imageviewMobile;

    private FirstScreenBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.imageviewPc = rootView.findViewById(R.id.imageviewPc);
        this.imageviewMobile = rootView.findViewById(R.id.imageviewMobile);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FirstScreenBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.first_screen, null, false));
    }

    /**
     * Throws ClassCastException if the root is not a LinearLayout. Leaves an image field null when
     * its id is absent.
     */
    public static FirstScreenBinding bind(View rootView) {
        return new FirstScreenBinding((LinearLayout) rootView);
    }
}
