/*
 * Keeps the upgrade screen's back button, its options container and the yearly and monthly
 * purchase buttons. They are looked up by id when bind casts the root. inflate builds the layout
 * without a parent and calls bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import com.google.android.material.button.MaterialButton;

import evtavik.com.pctomobiletransfer.R;

/** View binding of layout/activity_upgrade_screen.xml, written by hand. */
public final class ActivityUpgradeScreenBinding {
    private final LinearLayout rootView;
    public final MaterialButton backButton;
    public final LinearLayout upgradeOptions;
    public final MaterialButton yearlyButton;
    public final MaterialButton monthlyButton;

    /**
     * Lookups run once, here. A field is null when the layout lacks its id.
     */
    private ActivityUpgradeScreenBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.backButton);
        this.upgradeOptions = rootView.findViewById(R.id.upgradeOptions);
        this.yearlyButton = rootView.findViewById(R.id.yearlyButton);
        this.monthlyButton = rootView.findViewById(R.id.monthlyButton);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The returned root is not attached to anything yet.
     */
    public static ActivityUpgradeScreenBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_upgrade_screen, null, false));
    }

    public static ActivityUpgradeScreenBinding bind(View rootView) {
        return new ActivityUpgradeScreenBinding((LinearLayout) rootView);
    }
}
