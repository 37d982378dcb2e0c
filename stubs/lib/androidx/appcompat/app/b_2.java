// Stand-in for androidx AlertDialog under its obfuscated name b_2: the dialog is an AlertDialog
// stand-in, and b_2.a_2 (the builder) only forwards to AlertDialog.Builder, returning its own types.
package androidx.appcompat.app;

import android.content.Context;

public class b_2 extends AlertDialog {

    b_2(Context context) {
        super(context);
    }

    public static class a_2 extends AlertDialog.Builder<a_2> {

        public a_2(Context context) {
            super(context);
        }

        @Override
        AlertDialog make(Context context) {
            return new b_2(context);
        }

        @Override
        public b_2 a() {
            return (b_2) super.a();
        }

        @Override
        public b_2 w() {
            return (b_2) super.w();
        }

        @Override
        public b_2 create() {
            return (b_2) super.create();
        }

        @Override
        public b_2 show() {
            return (b_2) super.show();
        }
    }
}
