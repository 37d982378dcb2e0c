// Stand-in for androidx AppCompatActivity: a framework Activity plus the two support-action-bar
// calls the launcher makes, E(Toolbar) = setSupportActionBar and x() = getSupportActionBar.
// It declares no fields, so no name of the app's helper packages (l, m0, p0) is shadowed.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void E(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar x() {
        return new ActionBar(getActionBar());
    }
}
