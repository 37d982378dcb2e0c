/*
 * Wraps a Dialog that has already been built in an androidx DialogFragment. newInstance clears the
 * dialog's own cancel and dismiss listeners, then stores the dialog and an optional cancel
 * listener. onCreateDialog returns the stored dialog, and onCancel forwards cancellation to the
 * listener when one was given.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class SupportDialogHostFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public static SupportDialogHostFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) {
        SupportDialogHostFragment fragment = new SupportDialogHostFragment();
        // checkNotNull throws with this message when dialog is null, so the fragment never wraps a
        // missing dialog.
        dialog = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        fragment.dialog = dialog;
        if (cancelListener != null) {
            fragment.cancelListener = cancelListener;
        }

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no stored dialog, as when the fragment was created without newInstance, n1(false)
        // is called and null is returned.
        if (this.dialog == null) {
            this.n1(false);
        }

        return this.dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialogInterface);
        }

    }

    @Override
    public void p1(FragmentManager fm, String tag) {
        super.p1(fm, tag);
    }
}
