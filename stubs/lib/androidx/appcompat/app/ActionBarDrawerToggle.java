// Stand-in for androidx ActionBarDrawerToggle: a drawer listener whose onDrawerOpened(View) and
// onDrawerClosed(View) the DrawerLayout stand-in calls when its drawer opens and closes. A tap on the
// toolbar's navigation button opens the drawer, or closes it when open. onConfigurationChanged and
// syncState have nothing to sync, as no toolbar icon is drawn.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDescription, int closeDescription) {
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> drawerLayout.setOpen(!drawerLayout.isOpen()));
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void syncState() {
    }
}
