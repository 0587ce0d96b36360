/*
 * Keeps the main screen's views: the drawer root, its navigation view, and a nested binding for
 * the included app bar. bind finds the navigation view and the include's root by id. It then hands
 * that root to AppBarMainBinding.bind, which casts it and finds the toolbar, banner row, AdView
 * and AdImageView inside it. inflate creates the layout with no parent and calls bind.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.example.commoncodelibrary.utils.AdImageView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import evtavik.com.pctomobiletransfer.R;

/** View binding of activity_main.xml (the main server screen, with app_bar_main.xml included). */
public final class ActivityMainBinding {
    private final DrawerLayout rootView;
    public final DrawerLayout drawerLayout;
    public final NavigationView navView;
    public final AppBarMainBinding appBarMain;

    private ActivityMainBinding(DrawerLayout rootView, NavigationView navView, AppBarMainBinding appBarMain) {
        this.rootView = rootView;
        // drawerLayout and rootView are the same object, because the root of this layout is the
        // drawer.
        this.drawerLayout = rootView;
        this.navView = navView;
        this.appBarMain = appBarMain;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_main, null, false));
    }

    /**
     * The view found by R.id.app_bar_main must be a ConstraintLayout, or AppBarMainBinding.bind
     * throws ClassCastException. If the include is missing, the null passes the cast and then
     * fails with a NullPointerException at its first findViewById.
     */
    public static ActivityMainBinding bind(View view) {
        return new ActivityMainBinding((DrawerLayout) view,
                view.<NavigationView>findViewById(R.id.nav_view),
                AppBarMainBinding.bind(view.findViewById(R.id.app_bar_main)));
    }

    /** View binding of app_bar_main.xml: toolbar, banner row and the fragment container. */
    public static final class AppBarMainBinding {
        private final ConstraintLayout rootView;
        public final Toolbar toolbar;
        public final LinearLayout llAds;
        public final AdView adView;
        public final AdImageView imgAd;

        private AppBarMainBinding(ConstraintLayout rootView, Toolbar toolbar, LinearLayout llAds,
                                  AdView adView, AdImageView imgAd) {
            this.rootView = rootView;
            this.toolbar = toolbar;
            this.llAds = llAds;
            this.adView = adView;
            this.imgAd = imgAd;
        }

        public ConstraintLayout getRoot() {
            return rootView;
        }

        /**
         * Searches only under the app bar's root, so these ids are resolved inside the include and
         * not elsewhere in the drawer.
         */
        public static AppBarMainBinding bind(View view) {
            return new AppBarMainBinding((ConstraintLayout) view,
                    view.<Toolbar>findViewById(R.id.toolbar),
                    view.<LinearLayout>findViewById(R.id.ll_ads),
                    view.<AdView>findViewById(R.id.adView),
                    view.<AdImageView>findViewById(R.id.imgAd));
        }
    }
}
