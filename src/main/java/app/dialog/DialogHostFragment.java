/*
 * Wraps a Dialog that has already been built in a platform DialogFragment so that the fragment
 * manager shows it. newInstance stores the dialog and an optional cancel listener. onCreateDialog
 * hands the stored dialog back to the framework, and onCancel forwards cancellation to the
 * listener.
 */
package app.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public class DialogHostFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public static DialogHostFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        DialogHostFragment dialogHostFragment = new DialogHostFragment();
        // checkNotNull throws with this message when dialog is null, so no fragment is built
        // around a missing dialog.
        dialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Clears the cancel and dismiss listeners already on the dialog, so cancellation reaches
        // the caller only through this fragment's onCancel.
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        dialogHostFragment.dialog = dialog;
        if (cancelListener != null) {
            dialogHostFragment.cancelListener = cancelListener;
        }

        return dialogHostFragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        if (this.dialog == null) {
            // A fragment the system recreates through its no-argument constructor has no stored
            // dialog, because fields are not saved; turning off showsDialog keeps it from showing
            // a null dialog.
            this.setShowsDialog(false);
        }

        return this.dialog;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }
}
