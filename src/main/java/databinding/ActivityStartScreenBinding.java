/*
 * Keeps the start screen's three connection buttons and its premium badge views. They are found by
 * id once, when bind casts the root and builds this object. inflate creates the layout with no
 * parent first.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.button.MaterialButton;

import evtavik.com.pctomobiletransfer.R;

/** View binding of layout/activity_start_screen.xml, written by hand. */
public final class ActivityStartScreenBinding {
    private final LinearLayout rootView;
    public final MaterialButton wifiButton;
    public final MaterialButton hotspotButton;
    public final MaterialButton internetButton;
    public final TextView premiumLabel;
    public final ImageView premiumIcon;
    public final LinearLayout premiumBadge;

    /**
     * An id missing from the layout leaves its field null without any error, so code using these
     * fields relies on the layout having each id.
     */
    private ActivityStartScreenBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.wifiButton = rootView.findViewById(R.id.wifiButton);
        this.hotspotButton = rootView.findViewById(R.id.hotspotButton);
        this.internetButton = rootView.findViewById(R.id.internetButton);
        this.premiumLabel = rootView.findViewById(R.id.premiumLabel);
        this.premiumIcon = rootView.findViewById(R.id.premiumIcon);
        this.premiumBadge = rootView.findViewById(R.id.premiumBadge);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityStartScreenBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_start_screen, null, false));
    }

    /**
     * Throws ClassCastException when the root is not a LinearLayout.
     */
    public static ActivityStartScreenBinding bind(View rootView) {
        return new ActivityStartScreenBinding((LinearLayout) rootView);
    }
}
