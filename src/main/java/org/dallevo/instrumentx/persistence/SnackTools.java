/*
 * Shows a long Snackbar on the given parent view, with a background colour chosen by the type
 * code.
 */
package org.dallevo.instrumentx.persistence;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

import org.dallevo.instrumentx.R;

public class SnackTools {
    public static final int SNACK_ERROR = 0;
    public static final int SNACK_SUCCESS = 1;
    public static final int SNACK_INFO = 2;
    public static final int SNACK_GREEN = 3;
    public static final int SNACK_RED = 4;

    /**
     * ERROR and RED share one colour, SUCCESS and GREEN share another, and INFO has a third. Only
     * these five constants create a Snackbar. Every handled type uses LENGTH_LONG and differs from
     * the others only in colour.
     */
    public static void showSnack(Context context, View parent, int snackType, String msg) {
        Snackbar snackbar = null;
        switch (snackType) {
            case SNACK_ERROR:
                snackbar = Snackbar.make(parent, msg, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.x_color_ff6666));
                break;
            case SNACK_SUCCESS:
                snackbar = Snackbar.make(parent, msg, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.x_color_339933));
                break;
            case SNACK_INFO:
                snackbar = Snackbar.make(parent, msg, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.x_color_336699));
                break;
            case SNACK_GREEN:
                snackbar = Snackbar.make(parent, msg, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.x_color_339933));
                break;
            case SNACK_RED:
                snackbar = Snackbar.make(parent, msg, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(context.getResources().getColor(R.color.x_color_ff6666));
                break;
        }
        snackbar.show();
    }
}
