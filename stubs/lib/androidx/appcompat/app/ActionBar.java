// Stand-in for androidx ActionBar, the type AppCompatActivity.x() returns (its name never appears in
// the app): p/m = setDisplayHomeAsUpEnabled/setHomeButtonEnabled, r = setTitle, on the framework bar.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void p(boolean enabled) {
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void m(boolean enabled) {
        if (bar != null) {
            bar.setHomeButtonEnabled(enabled);
        }
    }

    public void r(CharSequence title) {
        if (bar != null) {
            bar.setTitle(title);
        }
    }
}
