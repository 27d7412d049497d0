// Stand-in for the support library's AlertDialog under its short name "c", as the first commit
// calls it. Its builder c.a hands every call on to the served android.support.v7.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {

    private c() {
    }

    /**
     * Stand-in for AlertDialog.Builder: b(message), a(positive listener), b(negative listener),
     * a(cancel listener), a(view), and a() to create the dialog. The field a holds the builder's
     * parameters: a.a is the context and a.f the title.
     */
    public static class a {

        /**
         * Stand-in for the builder's parameters; the title f is applied when the dialog is created.
         */
        public static final class Params {
            public final Context a;
            public CharSequence f;

            Params(Context context) {
                a = context;
            }
        }

        public final Params a;
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
            a = new Params(builder.getContext());
        }

        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog a() {
            if (a.f != null) {
                builder.setTitle(a.f);
            }
            return builder.create();
        }
    }
}
