// Stand-in for androidx DialogFragment, used only by app.dialog.SupportDialogHostFragment, which
// nothing in the app reaches: the framework DialogFragment plus n1 = setShowsDialog and
// p1 = show(FragmentManager, String); the support FragmentManager stand-in holds nothing to show in.
package androidx.fragment.app;

public class DialogFragment extends android.app.DialogFragment {

    public void n1(boolean showsDialog) {
        setShowsDialog(showsDialog);
    }

    public void p1(FragmentManager manager, String tag) {
    }
}
