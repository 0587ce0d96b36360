/*
 * Keeps the share layout's app icon, name, title and share button. bind looks each one up by id
 * and passes them to the private constructor. The root is kept as a plain View, so no cast can
 * fail here.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import evtavik.com.pctomobiletransfer.R;

/** View binding of share.xml. */
public final class ShareBinding {
    private final View rootView;
    public final ImageView appIcon;
    public final TextView appName;
    public final TextView appTitle;
    public final MaterialButton shareButton;

    private ShareBinding(View rootView, ImageView appIcon, TextView appName, TextView appTitle,
                         MaterialButton shareButton) {
        this.rootView = rootView;
        this.appIcon = appIcon;
        this.appName = appName;
        this.appTitle = appTitle;
        this.shareButton = shareButton;
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * When attachToParent is true, the inflater returns parent. getRoot() then gives the parent,
     * and the lookups run from it.
     */
    public static ShareBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.share, parent, attachToParent));
    }

    public static ShareBinding bind(View view) {
        return new ShareBinding(view,
                view.<ImageView>findViewById(R.id.appIcon),
                view.<TextView>findViewById(R.id.appName),
                view.<TextView>findViewById(R.id.appTitle),
                view.<MaterialButton>findViewById(R.id.shareButton));
    }
}
