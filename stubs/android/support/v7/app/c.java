// Stand-in: appcompat's AlertDialog and its builder under the renamed names that the app's code
// calls (c = AlertDialog, c.a = its Builder, the builder's field a = its parameters). It hands on
// to the real android.support.v7.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    private c() {
    }

    /**
     * The dialog's parameters: a the context, f the title, l and n the negative button's text and
     * listener.
     */
    public static final class Params {
        public final Context a;
        public CharSequence f;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive button, android.R.string.ok, with its listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setOnCancelListener(a.cancelListener);
            if (a.positiveListener != null) {
                builder.setPositiveButton(android.R.string.ok, a.positiveListener);
            }
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }
}
