/*
 * Wraps the inflated connect screen and keeps its views, each looked up once by id so callers can
 * reach them as fields. inflate builds the layout without a parent and hands it to bind, which
 * casts the root and runs the private constructor. A view inflated elsewhere can go straight to
 * bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.button.MaterialButton;

import evtavik.com.pctomobiletransfer.R;

/**
 * View binding of layout/activity_connect_to.xml, written by hand. It serves both connect screens:
 * the older one's continueButton and tutorialButton are the same buttons as btnContinue and
 * btnTutorial.
 */
public final class ActivityConnectToBinding {
    private final LinearLayout rootView;
    public final Toolbar toolbar;
    public final TextView fmlLink;
    public final TextView afmLink;
    public final TextView fmpLink;
    public final TextView downloadFtpLink;
    public final FrameLayout downloadFtpButton;
    public final MaterialButton btnTutorial;
    public final MaterialButton btnContinue;
    public final MaterialButton tutorialButton;
    public final MaterialButton continueButton;

    /**
     * Each lookup searches the whole tree under rootView. An id that is not found leaves its field
     * null and nothing checks for it, so the layout's ids must match these.
     */
    private ActivityConnectToBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.toolbar = rootView.findViewById(R.id.toolbar);
        this.fmlLink = rootView.findViewById(R.id.fmlLink);
        this.afmLink = rootView.findViewById(R.id.afmLink);
        this.fmpLink = rootView.findViewById(R.id.fmpLink);
        this.downloadFtpLink = rootView.findViewById(R.id.downloadFtpLink);
        this.downloadFtpButton = rootView.findViewById(R.id.downloadFtpButton);
        this.btnTutorial = rootView.findViewById(R.id.btnTutorial);
        this.btnContinue = rootView.findViewById(R.id.btnContinue);
        this.tutorialButton = rootView.findViewById(R.id.btnTutorial);
        this.continueButton = rootView.findViewById(R.id.btnContinue);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Nothing is attached, so the activity must pass getRoot() to setContentView itself.
     */
    public static ActivityConnectToBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_connect_to, null, false));
    }

    /**
     * Throws ClassCastException when the root is not a LinearLayout.
     */
    public static ActivityConnectToBinding bind(View rootView) {
        return new ActivityConnectToBinding((LinearLayout) rootView);
    }
}
