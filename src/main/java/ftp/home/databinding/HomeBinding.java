/*
 * Holds the views of the home layout, each looked up once by id when a binding is built. inflate
 * inflates R.layout.home and passes the result to bind, which calls the private constructor;
 * getRoot hands back that same view. The fields are public and final, so callers read the views
 * straight from them, and they keep pointing at the views found at construction even if the tree
 * changes later. findViewById gives null for an id it cannot find under the root, so such a field
 * would be null without any error here.
 */
package ftp.home.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import evtavik.com.pctomobiletransfer.R;

/** View binding of home.xml, the home page of the main server screen. */
public final class HomeBinding {
    /**
     * The view every lookup starts from; with inflate and attachToParent true it is the parent,
     * not the inflated layout.
     */
    private final View rootView;
    public final ProgressBar pbLoading;
    public final MaterialButton btnGrantPermission;
    public final MaterialButton btnAction;
    public final TextView tvWatchTutorial;
    public final TextView tvShowConnectionDetails;
    public final TextView tvFtpManagerLite;
    public final TextView tvAutoFtpManager;
    public final TextView tvUseIdAndPassIn;
    public final TextView tvMessage;
    public final TextView tvWaiting;
    public final TextView tvEmptyList;
    public final TextView tvUserId;
    public final TextView tvPassword;
    public final TextView tvConnectionStatus;
    public final TextView tvClientInfo;
    public final TextView tvTransferWith;
    public final TextView tvPermissionMessage;
    public final LinearLayout llSetPassword;
    public final LinearLayout layoutCredentials;
    public final LinearLayout layoutInfo;
    public final LinearLayout layoutPermission;
    public final LinearLayout layoutServerStatus;
    public final LinearLayout layoutControls;
    public final MaterialCardView cvConnectionDetails;
    public final ImageView ivStatus;
    public final RecyclerView recyclerView;

    /**
     * Each findViewById searches rootView and all its descendants, the root's own id included, and
     * takes the first match in the tree.
     */
    private HomeBinding(View rootView) {
        this.rootView = rootView;
        pbLoading = rootView.findViewById(R.id.pbLoading);
        btnGrantPermission = rootView.findViewById(R.id.btnGrantPermission);
        btnAction = rootView.findViewById(R.id.btnAction);
        tvWatchTutorial = rootView.findViewById(R.id.tvWatchTutorial);
        tvShowConnectionDetails = rootView.findViewById(R.id.tvShowConnectionDetails);
        tvFtpManagerLite = rootView.findViewById(R.id.tvFtpManagerLite);
        tvAutoFtpManager = rootView.findViewById(R.id.tvAutoFtpManager);
        tvUseIdAndPassIn = rootView.findViewById(R.id.tvUseIdAndPassIn);
        tvMessage = rootView.findViewById(R.id.tvMessage);
        tvWaiting = rootView.findViewById(R.id.tvWaiting);
        tvEmptyList = rootView.findViewById(R.id.tvEmptyList);
        tvUserId = rootView.findViewById(R.id.tvUserId);
        tvPassword = rootView.findViewById(R.id.tvPassword);
        tvConnectionStatus = rootView.findViewById(R.id.tvConnectionStatus);
        tvClientInfo = rootView.findViewById(R.id.tvClientInfo);
        tvTransferWith = rootView.findViewById(R.id.tvTransferWith);
        tvPermissionMessage = rootView.findViewById(R.id.tvPermissionMessage);
        llSetPassword = rootView.findViewById(R.id.llSetPassword);
        layoutCredentials = rootView.findViewById(R.id.layoutCredentials);
        layoutInfo = rootView.findViewById(R.id.layoutInfo);
        layoutPermission = rootView.findViewById(R.id.layoutPermission);
        layoutServerStatus = rootView.findViewById(R.id.layoutServerStatus);
        layoutControls = rootView.findViewById(R.id.layoutControls);
        cvConnectionDetails = rootView.findViewById(R.id.cvConnectionDetails);
        ivStatus = rootView.findViewById(R.id.ivStatus);
        recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    /**
     * Returns exactly the view given to bind, so for an attached inflate this is the parent group.
     */
    public View getRoot() {
        return rootView;
    }

    public static HomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // LayoutInflater.inflate returns parent when attachToParent is true and parent is not
        // null, otherwise the new layout's root; bind then searches whichever came back.
        return bind(inflater.inflate(R.layout.home, parent, attachToParent));
    }

    /**
     * Makes no check that view came from home.xml; a view lacking some of these ids yields null
     * fields for them.
     */
    public static HomeBinding bind(View view) {
        return new HomeBinding(view);
    }
}
