/*
 * Keeps the more apps layout's root and its RecyclerView. inflate takes a parent and an attach
 * flag, so the layout can be inflated into a given container.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import evtavik.com.pctomobiletransfer.R;

/** View binding of more_apps.xml. */
public final class MoreAppsBinding {
    private final View rootView;
    public final RecyclerView recyclerView;

    private MoreAppsBinding(View rootView, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * With attachToParent true, LayoutInflater returns the parent, not the layout's root, so bind
     * searches from the parent.
     */
    public static MoreAppsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return bind(inflater.inflate(R.layout.more_apps, parent, attachToParent));
    }

    public static MoreAppsBinding bind(View view) {
        return new MoreAppsBinding(view, view.<RecyclerView>findViewById(R.id.recyclerView));
    }
}
