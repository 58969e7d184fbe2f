/*
 * Tracks internet reachability for the app and reacts to losing it with a blocking retry dialog.
 * checkNetworkStatus reads the device's network state, while handleNetworkStatus asks a server
 * endpoint through AsyncTaskUtil and passes the answer to handleNoNetwork or dismissDialog. All
 * state is static and shared: networkStatus remembers the last verdict so a dialog is raised once
 * per outage, and clickCount counts back presses on that dialog. dialogActivity must be set
 * through setDialogActivity before handleNoNetwork runs. enableBroadcastReceiver and
 * disableBroadcastReceiver switch the NetworkChangeReceiver component on or off and refresh or
 * reset that state.
 */
package in.normeto.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import in.normeto.activity.ChatActivity;
import in.normeto.activity.NavChatThreadActivity;
import in.normeto.activity.NavMainActivity;
import in.normeto.activity.SlidersActivity;
import in.normeto.activity.SplashActivity;
import in.normeto.helper.NetworkChangeReceiver;

import java.io.IOException;

public class NetworkAvailableUtil {
    public static final int CONNECTED = 1;
    public static final int NOT_KNOWN = 0;
    public static final int NOT_CONNECTED = -1;

    private static final String LOG_TAG = "NetworkChangeReceiver";
    /**
     * Last verdict from these methods. It starts as NOT_KNOWN and goes back to NOT_KNOWN on retry
     * and when the receiver is disabled, so the next outage shows the dialog again.
     */
    private static int networkStatus = NOT_KNOWN;
    private static Activity dialogActivity = null;
    private static SweetAlertDialog errorDialog = null;
    private static SweetAlertDialog pDialog = null;
    /**
     * Counts back presses on the error dialog since the last CONNECTED answer; zero means the next
     * press only shows a warning.
     */
    private static int clickCount = 0;

    /**
     * Returns CONNECTED as soon as any listed network is in the CONNECTED state, and records that
     * in networkStatus. A missing manager, a null list or no connected entry yields NOT_CONNECTED
     * and leaves networkStatus unchanged.
     */
    public static int checkNetworkStatus(Context context) {
        int connectionStatus;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);

        if (connMgr != null) {
            NetworkInfo[] info = connMgr.getAllNetworkInfo();
            if (info != null) {
                for (int index = 0; index < info.length; index++) {
                    if (info[index].getState() == NetworkInfo.State.CONNECTED) {
                        connectionStatus = NetworkAvailableUtil.CONNECTED;
                        if (networkStatus != NetworkAvailableUtil.CONNECTED) {
                            networkStatus = NetworkAvailableUtil.CONNECTED;
                        }
                        return connectionStatus;
                    }
                }
            }
        }
        connectionStatus = NetworkAvailableUtil.NOT_CONNECTED;
        return connectionStatus;
    }

    /**
     * Runs the server check off the calling thread. The result string is trimmed and parsed as an
     * integer, so a body such as " -1\n" counts as NOT_CONNECTED, while 0 or any other number does
     * nothing.
     */
    public static void handleNetworkStatus(final Context context){
        String url = AsyncTaskUtil.CHECK_NETWORK;
        AsyncTaskUtil networkStatusTask = new AsyncTaskUtil() {
            @Override
            protected void onPostExecute(String result) {
                if(Integer.parseInt(result.trim()) == NetworkAvailableUtil.NOT_CONNECTED){
                   handleNoNetwork(context);
                }
                else if(Integer.parseInt(result.trim()) == NetworkAvailableUtil.CONNECTED){
                    // Resetting the count here means a later outage starts the back-press sequence
                    // over with a warning.
                    clickCount = 0;
                    dismissDialog();
                }
            }
        };
        networkStatusTask.execute(url);
    }

    /**
     * Chooses a path by the stored activity: the two chat screens and the main screen get a toast,
     * the splash and slider screens only record the status, and every other activity, including a
     * null one, takes the dialog path.
     */
    public static void handleNoNetwork(final Context context){
        if(!(dialogActivity instanceof NavChatThreadActivity) &&
                !(dialogActivity instanceof NavMainActivity) &&
                !(dialogActivity instanceof ChatActivity)){
            if((dialogActivity instanceof SplashActivity) || (dialogActivity instanceof SlidersActivity)){
                networkStatus = NetworkAvailableUtil.NOT_CONNECTED;
            }
            else {
                // This guard keeps a second failure during the same outage from stacking another
                // dialog. It reopens only after the status goes back to NOT_KNOWN or CONNECTED.
                if (networkStatus != NetworkAvailableUtil.NOT_CONNECTED) {
                    networkStatus = NetworkAvailableUtil.NOT_CONNECTED;
                    dismissDialog();
                    // The status is already NOT_CONNECTED here even when the app is in the
                    // background, so no dialog appears for this outage until a retry or a reset.
                    if(AppForegroundDetectorUtil.isForeground()) {
                        errorDialog = new SweetAlertDialog(dialogActivity, SweetAlertDialog.WARNING_TYPE);
                        errorDialog.setTitleText(SweetAlertDialogUtil.TITLE_ERROR_U_TEXT);
                        errorDialog.setContentText("You are not connected to the internet. Please check your internet settings.");
                        errorDialog.setConfirmText("Try again");
                        // Not cancelable, so the dialog closes only through Try again, a CONNECTED
                        // result or two back presses.
                        errorDialog.setCancelable(false);
                        errorDialog.setCanceledOnTouchOutside(false);
                        errorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Acts on key release only, so one press counts once. Returning
                                // true swallows every key, including the back key's usual
                                // dismissal.
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                    if (clickCount == 0) {
                                        Toast.makeText(dialogActivity, "Press back button again to exit the app", Toast.LENGTH_SHORT).show();
                                    } else {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                    clickCount++;
                                }
                                return true;
                            }
                        });
                        errorDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Clearing the status lets a failed recheck pass the guard above
                                // and show the dialog again.
                                networkStatus = NOT_KNOWN;
                                errorDialog.dismissWithAnimation();
                                errorDialog = null;
                                // The progress dialog stays open until dismissDialog runs on a
                                // CONNECTED answer or a new outage dialog replaces it.
                                pDialog = new SweetAlertDialog(dialogActivity, SweetAlertDialog.PROGRESS_TYPE).setTitleText("Checking connectivity again...");
                                pDialog.show();
                                pDialog.setCancelable(false);
                                pDialog.setCanceledOnTouchOutside(false);
                                handleNetworkStatus(context);
                            }
                        }).show();
                    }
                }
            }
        }
        else{
            Toast.makeText(dialogActivity,"Unable to reach our servers. Please check your internet connection",Toast.LENGTH_SHORT).show();
            networkStatus = NetworkAvailableUtil.NOT_CONNECTED;
        }
    }

    public static void setDialogActivity(Activity dialogActivitySet){
        dialogActivity = dialogActivitySet;
    }

    /**
     * Closes the shared dialogs held by SweetAlertDialogUtil as well as this class's two, but
     * clears only this class's references.
     */
    public static void dismissDialog(){
        SweetAlertDialogUtil.dismissProcessingDialog();
        SweetAlertDialogUtil.dismissActionDialog();
        SweetAlertDialogUtil.dismissInfoDialog();

        if(pDialog != null){
            pDialog.dismissWithAnimation();
            pDialog = null;
        }
        if(errorDialog != null){
            errorDialog.dismissWithAnimation();
            errorDialog = null;
        }
    }

    /**
     * Pings once and waits on the calling thread for the process to finish. Exit code 0 means
     * true; any other exit code or an exception means false.
     */
    public static boolean isOnline() {
        boolean onlineStatus = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            if (exitValue == 0)
                onlineStatus = true;
        } catch (IOException e) {
            if(MyApplicationUtil.isDebugMode()){
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            if(MyApplicationUtil.isDebugMode()){
                e.printStackTrace();
            }
        }
        return onlineStatus;
    }

    /**
     * DONT_KILL_APP keeps the process alive while the component state changes. The check that
     * follows sets the status from a fresh server answer.
     */
    public static void enableBroadcastReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, NetworkChangeReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        handleNetworkStatus(context);
    }

    public static void disableBroadcastReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, NetworkChangeReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // Cleared so that, after the receiver is enabled again, the first NOT_CONNECTED answer
        // shows the dialog.
        networkStatus = NOT_KNOWN;
    }
}
