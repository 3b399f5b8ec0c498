/*
 * Wraps a single Dialog in the NoticeDialog style and reuses it for every message. Each show
 * method replaces the content view with a layout, fills in its texts, and wires buttons that
 * dismiss the dialog before calling the caller's listener, if any. It then shows the dialog.
 * Because one Dialog instance is shared, a second show call while one is visible swaps the content
 * in place instead of opening another window.
 */
package tw.org.fennefen.phonereg.util.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tw.org.fennefen.phonereg.R;

public class DialogHelper {
    /**
     * Created once in the constructor and reused by every show method.
     */
    private Dialog dialog;
    private Context context;

    public DialogHelper(Context context) {
        dialog = new Dialog(context, R.style.NoticeDialog);
        this.context = context;
    }

    /**
     * Does nothing when the dialog is not showing, so button and cancel handlers can call it
     * without checking.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * message is a string resource id, resolved to text through the stored context.
     */
    public void showMessage(int message) {
        showMessage(message, null);
    }

    public void showMessage(int message, View.OnClickListener listener) {
        showText(context.getString(message), listener);
    }

    /**
     * Uses the two-button layout with the title fixed to system_info; either listener may be null,
     * and then that button only dismisses.
     */
    public void showMessageWithButtons(int message, final View.OnClickListener okListener, final View.OnClickListener cancelListener) {
        dialog.setContentView(R.layout.dialog_custom);
        TextView timeTitle = (TextView) dialog.findViewById(R.id.title);
        TextView scheduleTextView = (TextView) dialog.findViewById(R.id.message);
        Button okButton = (Button) dialog.findViewById(R.id.yes);
        Button cancelButton = (Button) dialog.findViewById(R.id.no);
        timeTitle.setText(R.string.system_info);
        // The int overload of setText treats message as a string resource id.
        scheduleTextView.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (okListener != null)
                    okListener.onClick(v);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (cancelListener != null)
                    cancelListener.onClick(v);
            }
        });

        dialog.show();
    }

    public void showText(String message) {
        showText(message, null);
    }

    /**
     * Single confirm button layout; listener runs after the dialog is dismissed.
     */
    public void showText(String message, final View.OnClickListener listener) {
        dialog.setContentView(R.layout.dialog_confirm);
        TextView timeTitle = (TextView) dialog.findViewById(R.id.message);
        Button btnConfirm = (Button) dialog.findViewById(R.id.confirm);
        timeTitle.setText(message);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (listener != null)
                    listener.onClick(v);
            }
        });
        dialog.show();
    }

    /**
     * title must be non-null; an empty string keeps the title text already in the layout.
     */
    public void showTitledText(String title, String message, final DialogInterface.OnCancelListener cl) {
        dialog.setContentView(R.layout.dialog_confirm);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        if (!title.equalsIgnoreCase(""))
            titleTextView.setText(title);
        TextView timeTitle = (TextView) dialog.findViewById(R.id.message);
        Button btnConfirm = (Button) dialog.findViewById(R.id.confirm);
        // Limits the message to 15 visible lines with scrolling, so long text scrolls inside the
        // dialog instead of growing it.
        timeTitle.setMaxLines(15);
        timeTitle.setText(message == null ? "" : message);
        timeTitle.setMovementMethod(new ScrollingMovementMethod());
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                // The confirm button reports through onCancel, so callers get the same callback
                // for confirm, back key and outside touch.
                if (cl != null)
                    cl.onCancel(dialog);
            }
        });

        // This listener stays on the shared dialog after this call, so a later show method that is
        // cancelled still reaches cl.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialog();
                if (cl != null)
                    cl.onCancel(dialog);
            }
        });

        dialog.show();
    }

    /**
     * posTxt and negTxt must be non-null; an empty string keeps the layout's default button label.
     */
    public void showCustomDialog(String message, String posTxt, String negTxt, final View.OnClickListener posLsn, final View.OnClickListener negLsn) {
        dialog.setContentView(R.layout.dialog_custom);
        TextView timeTitle = (TextView) dialog.findViewById(R.id.title);
        TextView scheduleTextView = (TextView) dialog.findViewById(R.id.message);
        Button okButton = (Button) dialog.findViewById(R.id.yes);
        if (!posTxt.equalsIgnoreCase(""))
            okButton.setText(posTxt);

        Button cancelButton = (Button) dialog.findViewById(R.id.no);
        if (!negTxt.equalsIgnoreCase(""))
            cancelButton.setText(negTxt);

        timeTitle.setText(R.string.system_info);
        scheduleTextView.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (posLsn != null)
                    posLsn.onClick(v);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (negLsn != null)
                    negLsn.onClick(v);
            }
        });

        dialog.show();
    }

    /**
     * 顯示預約注意事項
     */
    public void showRegisterNotice() {
        dialog.setContentView(R.layout.dialog_register_notice);
        View item02 = dialog.findViewById(R.id.item02);
        View item03 = dialog.findViewById(R.id.item03);

        // Both included items use the same notice id, so each TextView is looked up inside its own
        // item container rather than on the dialog.
        TextView notice02 = (TextView) item02.findViewById(R.id.notice);
        TextView notice03 = (TextView) item03.findViewById(R.id.notice);
        notice02.setText(R.string.register_notice_02);
        notice03.setText(R.string.register_notice_03);

        Button btnConfirm = (Button) dialog.findViewById(R.id.confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.show();
    }

    /**
     * 第一次預約時，使用說明
     */
    public void showFirstRegister() {
        // The layout's content is fixed; only the confirm button is wired, and it just dismisses.
        dialog.setContentView(R.layout.dialog_first_register);
        Button btnConfirm = (Button) dialog.findViewById(R.id.confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        dialog.show();
    }
}
