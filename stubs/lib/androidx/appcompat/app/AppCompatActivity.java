// Stand-in for androidx AppCompatActivity: a framework Activity plus the two support-action-bar
// calls the launcher makes, setSupportActionBar(Toolbar) and getSupportActionBar().
// It declares no fields, so no name of the app's helper packages (p0) is shadowed.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }
}
