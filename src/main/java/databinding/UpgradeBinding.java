/*
 * Keeps the upgrade layout's yearly, monthly and close buttons. They are found by id once, after
 * bind casts the root to LinearLayout. inflate builds the layout with no parent and calls bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import com.google.android.material.button.MaterialButton;

import evtavik.com.pctomobiletransfer.R;

/** View binding of layout/upgrade.xml, written by hand. */
public final class UpgradeBinding {
    private final LinearLayout rootView;
    public final MaterialButton yearlyButton;
    public final MaterialButton monthlyButton;
    public final MaterialButton closeButton;

    /**
     * A field stays null when the layout lacks its id, and nothing checks it.
     */
    private UpgradeBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.yearlyButton = rootView.findViewById(R.id.yearlyButton);
        this.monthlyButton = rootView.findViewById(R.id.monthlyButton);
        this.closeButton = rootView.findViewById(R.id.closeButton);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static UpgradeBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.upgrade, null, false));
    }

    /**
     * Throws ClassCastException when the root is not a LinearLayout.
     */
    public static UpgradeBinding bind(View rootView) {
        return new UpgradeBinding((LinearLayout) rootView);
    }
}
