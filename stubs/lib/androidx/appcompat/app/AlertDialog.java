// Stand-in for androidx AlertDialog and AlertDialog.Builder: the dialog is a framework
// android.app.AlertDialog (so it is a Dialog, and its buttons still dismiss it after their listener
// runs); the builder keeps what it is given and applies it in create(). The builder answers to both
// the real names and the obfuscated ones the app uses (a = create, w = show, i/j = setMessage,
// s/t = setTitle, p/q = setPositiveButton, k/l = setNegativeButton, m/n = setNeutralButton,
// h = setItems, u = setView, d = setCancelable, f = setIcon); every setter returns the builder.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int iconId;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener neutralListener;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;
        private View view;
        private int[] viewSpacing;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (iconId != 0) {
                dialog.setIcon(iconId);
            }
            if (positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, neutralListener);
            }
            if (items != null) {
                // A list of items: a click reports the item's index, then closes the dialog.
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View row, int which, long id) {
                        if (itemsListener != null) {
                            itemsListener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setView(list);
            }
            if (view != null) {
                if (viewSpacing != null) {
                    dialog.setView(view, viewSpacing[0], viewSpacing[1], viewSpacing[2], viewSpacing[3]);
                } else {
                    dialog.setView(view);
                }
            }
            dialog.setCancelable(cancelable);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return n(context.getText(textId), listener);
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            itemsListener = listener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            viewSpacing = null;
            return this;
        }

        public Builder setView(View view, int left, int top, int right, int bottom) {
            this.view = view;
            viewSpacing = new int[]{left, top, right, bottom};
            return this;
        }

        public AlertDialog a() {
            return create();
        }

        public Builder d(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder f(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public Builder h(CharSequence[] items, DialogInterface.OnClickListener listener) {
            return setItems(items, listener);
        }

        public Builder i(int messageId) {
            return setMessage(messageId);
        }

        public Builder j(CharSequence message) {
            return setMessage(message);
        }

        public Builder k(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(textId, listener);
        }

        public Builder l(CharSequence text, DialogInterface.OnClickListener listener) {
            return setNegativeButton(text, listener);
        }

        public Builder m(int textId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(textId, listener);
        }

        public Builder n(CharSequence text, DialogInterface.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        public Builder p(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(textId, listener);
        }

        public Builder q(CharSequence text, DialogInterface.OnClickListener listener) {
            return setPositiveButton(text, listener);
        }

        public Builder s(int titleId) {
            return setTitle(titleId);
        }

        public Builder t(CharSequence title) {
            return setTitle(title);
        }

        public Builder u(View view) {
            return setView(view);
        }

        public AlertDialog w() {
            return show();
        }
    }
}
