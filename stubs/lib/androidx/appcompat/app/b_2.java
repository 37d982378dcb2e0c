// Stand-in for androidx AlertDialog under its obfuscated name b_2: the dialog is an AlertDialog
// stand-in, and b_2.a_2 (the builder) only forwards to AlertDialog.Builder, returning its own types.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class b_2 extends AlertDialog {

    b_2(Context context) {
        super(context);
    }

    public static class a_2 extends AlertDialog.Builder {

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
        public a_2 d(boolean cancelable) {
            super.d(cancelable);
            return this;
        }

        @Override
        public a_2 f(int iconId) {
            super.f(iconId);
            return this;
        }

        @Override
        public a_2 h(CharSequence[] items, DialogInterface.OnClickListener listener) {
            super.h(items, listener);
            return this;
        }

        @Override
        public a_2 i(int messageId) {
            super.i(messageId);
            return this;
        }

        @Override
        public a_2 j(CharSequence message) {
            super.j(message);
            return this;
        }

        @Override
        public a_2 k(int textId, DialogInterface.OnClickListener listener) {
            super.k(textId, listener);
            return this;
        }

        @Override
        public a_2 l(CharSequence text, DialogInterface.OnClickListener listener) {
            super.l(text, listener);
            return this;
        }

        @Override
        public a_2 m(int textId, DialogInterface.OnClickListener listener) {
            super.m(textId, listener);
            return this;
        }

        @Override
        public a_2 n(CharSequence text, DialogInterface.OnClickListener listener) {
            super.n(text, listener);
            return this;
        }

        @Override
        public a_2 p(int textId, DialogInterface.OnClickListener listener) {
            super.p(textId, listener);
            return this;
        }

        @Override
        public a_2 q(CharSequence text, DialogInterface.OnClickListener listener) {
            super.q(text, listener);
            return this;
        }

        @Override
        public a_2 s(int titleId) {
            super.s(titleId);
            return this;
        }

        @Override
        public a_2 t(CharSequence title) {
            super.t(title);
            return this;
        }

        @Override
        public a_2 u(View view) {
            super.u(view);
            return this;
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

        @Override
        public a_2 setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            super.setItems(items, listener);
            return this;
        }

        @Override
        public a_2 setMessage(int messageId) {
            super.setMessage(messageId);
            return this;
        }

        @Override
        public a_2 setMessage(CharSequence message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public a_2 setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(textId, listener);
            return this;
        }

        @Override
        public a_2 setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setNegativeButton(text, listener);
            return this;
        }

        @Override
        public a_2 setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            super.setNeutralButton(textId, listener);
            return this;
        }

        @Override
        public a_2 setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(textId, listener);
            return this;
        }

        @Override
        public a_2 setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            super.setPositiveButton(text, listener);
            return this;
        }

        @Override
        public a_2 setTitle(int titleId) {
            super.setTitle(titleId);
            return this;
        }

        @Override
        public a_2 setTitle(CharSequence title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public a_2 setView(View view) {
            super.setView(view);
            return this;
        }

        @Override
        public a_2 setView(View view, int left, int top, int right, int bottom) {
            super.setView(view, left, top, right, bottom);
            return this;
        }
    }
}
