/*
 * Keeps the connection method screen's Wi-Fi, hotspot and mobile cards, plus the upgrade card and
 * its text views. inflate builds the layout without a parent and passes it to bind. bind casts the
 * root to ScrollView and looks every view up by id once.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.material.card.MaterialCardView;

import evtavik.com.pctomobiletransfer.R;

/** View binding of layout/connection_method.xml, written by hand. */
public final class ConnectionMethodBinding {
    private final ScrollView rootView;
    public final MaterialCardView cvWifi;
    public final MaterialCardView cvhotspot;
    public final MaterialCardView cvMobile;
    public final TextView upgradeBanner;
    public final TextView upgradeTitle;
    public final MaterialCardView upgradeCard;

    /**
     * Ids are searched in the whole tree under the scroll view. One missing from the layout leaves
     * its field null, and nothing reports it.
     */
    private ConnectionMethodBinding(ScrollView rootView) {
        this.rootView = rootView;
        this.cvWifi = rootView.findViewById(R.id.cvWifi);
        this.cvhotspot = rootView.findViewById(R.id.cvhotspot);
        this.cvMobile = rootView.findViewById(R.id.cvMobile);
        this.upgradeBanner = rootView.findViewById(R.id.upgradeBanner);
        this.upgradeTitle = rootView.findViewById(R.id.upgradeTitle);
        this.upgradeCard = rootView.findViewById(R.id.upgradeCard);
    }

    public ScrollView getRoot() {
        return rootView;
    }

    public static ConnectionMethodBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.connection_method, null, false));
    }

    public static ConnectionMethodBinding bind(View rootView) {
        return new ConnectionMethodBinding((ScrollView) rootView);
    }
}
