/*
 * Builds an AlertDialog for a type code and handles its buttons. Only TypeDialog.GPS_ON is
 * recognized. Its Yes button opens the system location settings with a custom transition, and its
 * No button does nothing beyond the dialog's own dismissal.
 */
package org.dallevo.instrumentx.persistence;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import org.dallevo.instrumentx.MainActivity;
import org.dallevo.instrumentx.R;

public class Dialoger {

    public static class TypeDialog {
        public static final int GPS_ON = 1;
    }

    public static Dialog createDialog(Context context, int typeDialog) {
        DialogListener dialogListener = new DialogListener(context);
        // Stays null for any typeDialog other than GPS_ON, and that null is returned.
        AlertDialog dialog = null;
        AlertDialog.Builder adb;
        switch (typeDialog) {
            case TypeDialog.GPS_ON:
                adb = new AlertDialog.Builder(context);
                adb.setTitle(context.getString(R.string.d_gps_on_title));
                adb.setMessage(context.getString(R.string.d_gps_on_text));
                // The info icon is set only on API 14 and above.
                if (Build.VERSION.SDK_INT >= 14) {
                    adb.setIcon(android.R.drawable.ic_dialog_info);
                }
                // Both buttons share one listener, which tells them apart through the which
                // argument.
                adb.setPositiveButton(context.getString(R.string.btn_yes), dialogListener);
                adb.setNegativeButton(context.getString(R.string.btn_no), dialogListener);
                dialog = adb.create();
                break;
        }
        return dialog;
    }

    private static class DialogListener implements DialogInterface.OnClickListener {

        private Context context;

        public DialogListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    // The context is cast to MainActivity on the next line, so this button needs
                    // the dialog to be created with that activity as its context.
                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    ((MainActivity) context).overridePendingTransition(R.anim.activity_close_left, R.anim.activity_open_left);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    break;
            }
        }
    }

}
