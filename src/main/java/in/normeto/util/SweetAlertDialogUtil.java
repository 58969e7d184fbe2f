/*
 * Holds one shared processing dialog, one action dialog and one info dialog in static fields, so
 * other classes such as NetworkAvailableUtil.dismissDialog can close them without holding
 * references. Each create method replaces its field without closing the dialog it held. Each
 * dismiss method leaves its field set, so a later dismiss call acts on the last dialog created.
 */
package in.normeto.util;

import android.app.Activity;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class SweetAlertDialogUtil {
    /**
     * These fields are public and static, so a create call overwrites whatever another screen
     * stored here.
     */
    public static SweetAlertDialog processingDialog;
    public static SweetAlertDialog actionDialog;
    public static SweetAlertDialog infoDialog;

    public static final String PROCESSING_REQUEST = "Processing your Request...";
    public static final String TITLE_ERROR_U_TEXT = "Uh Oh!";
    public static final String TITLE_ERROR_O_TEXT = "Oops...";
    public static final String TITLE_CONFIRM_TEXT = "Are you sure?";
    public static final String ACTION_CANCEL_TEXT = "Yes, cancel it";
    public static final String ACTION_CONFIRM_TEXT = "Yes, :)";
    public static final String ACTION_OK_TEXT = "OK";

    /**
     * Shows a progress dialog that neither the back key nor an outside tap can close; only
     * dismissProcessingDialog or NetworkAvailableUtil.dismissDialog ends it.
     */
    public static void createProcessingDialog(Activity dialogActivity, String titleText) {
        processingDialog = new SweetAlertDialog(dialogActivity, SweetAlertDialog.PROGRESS_TYPE);
        processingDialog.setTitleText(titleText);
        processingDialog.show();
        processingDialog.setCancelable(false);
        processingDialog.setCanceledOnTouchOutside(false);
    }

    public static void dismissProcessingDialog(){
        if(processingDialog != null){
            processingDialog.dismissWithAnimation();
        }
    }

    /**
     * Returns the dialog without showing it, so the caller adds listeners and calls show. An
     * outside tap closes it.
     */
    public static SweetAlertDialog createActionDialog(Activity dialogActivity, int actionType, String titleText, String contentText, String confirmText){
        actionDialog = new SweetAlertDialog(dialogActivity, actionType);
        actionDialog.setTitleText(titleText);
        actionDialog.setContentText(contentText);
        actionDialog.setConfirmText(confirmText);
        actionDialog.setCanceledOnTouchOutside(true);
        return actionDialog;
    }

    public static void dismissActionDialog(){
        if(actionDialog != null){
            actionDialog.dismissWithAnimation();
        }
    }

    /**
     * Shows an error-styled dialog at once, with the default cancel behaviour.
     */
    public static void createInfoDialog (Activity dialogActivity, String titleText, String contentText){
        infoDialog = new SweetAlertDialog(dialogActivity, SweetAlertDialog.ERROR_TYPE);
        infoDialog.setTitleText(titleText);
        infoDialog.setContentText(contentText);
        infoDialog.show();
    }

    public static void dismissInfoDialog(){
        if(infoDialog != null){
            infoDialog.dismissWithAnimation();
        }
    }
}
