package br.com.tornebex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import br.com.tornebex.mirae.R;

import java.lang.ref.WeakReference;

/**
 * Um helper para ajudar nas activities
 *
 */
public class ActivityHelper {

    /**
     * Held weakly so the helper does not keep the activity alive; get() returns null once the
     * activity is collected.
     */
    private WeakReference<Activity> activity;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    /**
     * the object responsible for friendly dialogs callbacks
     */
    private DialogClickListener dialogClickListener;

    /**
     * Construtor
     *
     * @param activity Activity
     */
    public ActivityHelper(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    /**
     * Construtor
     *
     * @param view View
     */
    public ActivityHelper(View view) { this.activity = new WeakReference<Activity>((Activity) view.getContext()); }

    /**
     * Exibe um dialog
     *
     * @param message String do body
     */
    public void showDialog(String message, String positiveButton, String negativeButton, final int dialogId) {
        // With no negative button the dialog is cancelable, so back can still close it. With one,
        // the user has to pick a button.
        showDialog(message, positiveButton, negativeButton, dialogId, (negativeButton == null));
    }

    /**
     * Exibe um dialog
     *
     * @param message String do body
     */
    public void showDialog(String message, String positiveButton, String negativeButton, final int dialogId, boolean flagCancelable) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity.get());

        builder.setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(flagCancelable)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener is read at click time, so a listener set after the dialog
                        // is shown still gets the click. dialogId lets one listener tell dialogs
                        // apart.
                        if (ActivityHelper.this.getDialogClickListener() != null) {
                            ActivityHelper.this.getDialogClickListener().dialogButtonClicked(DialogClickListener.ButtonType.Positive, dialogId);
                        }
                        dialog.dismiss();
                    }
                });

        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (ActivityHelper.this.getDialogClickListener() != null) {
                        ActivityHelper.this.getDialogClickListener().dialogButtonClicked(DialogClickListener.ButtonType.Negative, dialogId);
                    }
                    // cancel() rather than dismiss(), so any cancel listener runs before the
                    // dialog closes.
                    dialog.cancel();
                }
            });
        }

        // Only the last alert dialog is kept. Showing another replaces this reference, so
        // dismissAlertDialog only closes the newest one.
        this.alertDialog = builder.create();
        this.alertDialog.show();

        // The window attributes are changed after show(). dimAmount 0.85 darkens what is behind
        // the dialog to 85%.
        WindowManager.LayoutParams lp = this.alertDialog.getWindow().getAttributes();
        lp.dimAmount = 0.85f;
        this.alertDialog.getWindow().setAttributes(lp);
    }

    public void dismissAlertDialog() {
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
            // The reference is cleared only when the dialog was showing.
            this.alertDialog = null;
        }
    }

    public void showProgressDialog(int textId, boolean canCancel) {
        // The progress dialog is built once and reused. textId and canCancel only take effect on
        // the first call after the dialog has been cleared.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(activity.get());
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setMessage(activity.get().getString(textId));
            this.progressDialog.setCancelable(canCancel);
            // Cancelling the dialog clears it, as dismissProgressDialog does, and forwards to the
            // activity when it implements TaskCancelable.
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ActivityHelper.this.progressDialog = null;
                    if (ActivityHelper.this.activity.get() instanceof TaskCancelable) {
                        ((TaskCancelable) ActivityHelper.this.activity.get()).cancelTask();
                    }
                }
            });
        }

        this.progressDialog.show();


        WindowManager.LayoutParams lp = this.progressDialog.getWindow().getAttributes();
        lp.dimAmount = 0.85f;
        this.progressDialog.getWindow().setAttributes(lp);
    }

    public void showProgressDialog(int textId) {
        this.showProgressDialog(textId, true);
    }

    public void dismissProgressDialog() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            // Cleared so the next show builds a new dialog with the new text and cancel flag.
            this.progressDialog = null;
        }
    }

    public boolean progressIsShowing() {
        return this.progressDialog != null && this.progressDialog.isShowing();
    }

    /**
     * Exibe um toast
     *
     * @param activity Activity Mandatory. Pass the host activity with the toast
     * @param msgRid   String ID do body
     */
    public static void showToast(Activity activity, int msgRid) {
        Toast.makeText(activity, msgRid, Toast.LENGTH_LONG).show();
    }

    public DialogClickListener getDialogClickListener() {
        return this.dialogClickListener;
    }

    public void setDialogClickListener(DialogClickListener dialogClickListener) {
        this.dialogClickListener = dialogClickListener;
    }

    /**
     * Get the orientation requested: landscape for screens bigger
     * than large, portrait otherwise
     *
     * @param activity The Activity related
     * @return ActivityInfo's orientation constant
     */
    public static int orientationRequested(Activity activity) {
        boolean isTablet = Helper.isScreenLayoutSizeBiggerThanLarge(activity);
        // Screens larger than large get landscape. Everything up to and including large gets
        // portrait.
        return (isTablet) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Hides the soft keyboard shown for the given edit text
     *
     * @param activity The current context
     * @param edit     The edit text to use inside hide keyboard method
     */
    public static void hideSoftKeyboard(Activity activity, EditText edit) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 add no restriction on hiding. The edit text's window token picks the window.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * Callback for the dialog buttons
     */
    public static interface DialogClickListener {
        enum ButtonType {
            Positive,
            Negative
        }

        /**
         * dialogId is the value that was passed to showDialog.
         */
        void dialogButtonClicked(ButtonType buttonType, int dialogId);
    }
}
