// Stand-in for androidx ActionBarDrawerToggle: a drawer listener whose c(View) and
// d(View) the DrawerLayout stand-in calls when its drawer opens and closes. A tap on the toolbar's
// navigation button opens the drawer, or closes it when open. f (onConfigurationChanged) and j
// (syncState) have nothing to sync, as no toolbar icon is drawn.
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
    public void c(View drawerView) {
    }

    @Override
    public void d(View drawerView) {
    }

    public void f(Configuration newConfig) {
    }

    public void j() {
    }
}
