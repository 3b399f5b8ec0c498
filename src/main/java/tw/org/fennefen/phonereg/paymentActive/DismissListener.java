/*
 * Holds one stateless, shared DISMISS instance that any dialog can use as a button listener that
 * just closes the dialog.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {

    public static final DismissListener DISMISS = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int userInput) {
        dialogInterface.dismiss();
    }
}
