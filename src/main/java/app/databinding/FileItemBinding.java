/*
 * Holds the title, subtitle and icon views of one file_item row, found by id once so that callers
 * avoid repeated lookups. inflate builds the row and then hands it to bind.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import evtavik.com.pctomobiletransfer.R;

/** View binding of file_item.xml, one row of the transfer log. */
public final class FileItemBinding {
    private final View rootView;
    public final TextView title;
    public final TextView subtitle;
    public final ImageView icon;

    private FileItemBinding(View rootView, TextView title, TextView subtitle, ImageView icon) {
        this.rootView = rootView;
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
    }

    public View getRoot() {
        return rootView;
    }

    public static FileItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is passed straight to the inflater.
        return bind(inflater.inflate(R.layout.file_item, parent, attachToParent));
    }

    /**
     * The view must come from file_item; an id missing from it leaves that field null, since
     * nothing is checked here.
     */
    public static FileItemBinding bind(View view) {
        return new FileItemBinding(view,
                view.<TextView>findViewById(R.id.title),
                view.<TextView>findViewById(R.id.subtitle),
                view.<ImageView>findViewById(R.id.icon));
    }
}
