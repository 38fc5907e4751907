package com.norvofen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;

/**
 * Asks the server for the newest app version at start-up. When it is newer than the installed
 * versionCode, offers the download; in every other case the start continues through
 * OnNoUpdateListener.
 */
public final class UpdateChecker {

    private static final String TAG = "UpdateChecker";

    /** Download address named by the last version reply, opened by the dialog's download button. */
    private static String downloadUrl = "";

    private UpdateChecker() {}

    /** Told when the app may go on starting: no newer version, "later" chosen, or no reply. */
    public interface OnNoUpdateListener {
        void onNoUpdate();
    }

    public static void check(Activity activity, OnNoUpdateListener listener) {
        int currentVersion;
        try {
            currentVersion = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Without our own version there is nothing to compare, so the start goes on
            listener.onNoUpdate();
            return;
        }

        String url = "https://app.example/api/get_app_version.php";
        AppJsonObjectRequest request = new AppJsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    // A reply without version_code counts as the installed version: no update
                    int latestVersion = response.optInt("version_code", currentVersion);
                    if (latestVersion > currentVersion) {
                        downloadUrl = response.optString("download_url", "");
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.title_update_available)
                                .setMessage(R.string.msg_update_available)
                                .setCancelable(false)
                                .setPositiveButton(R.string.btn_update_download, new UpdateDialogClickListener(0, activity))
                                .setNegativeButton(R.string.btn_update_later, new UpdateDialogClickListener(1, listener))
                                .show();
                    } else {
                        listener.onNoUpdate();
                    }
                },
                new AppCallbackListener(26, listener));

        ApiQueue.of(activity).add(request);
    }

    /**
     * A failed version check must not keep the user out of the app, so it only logs and goes on.
     */
    public static void onCheckError(OnNoUpdateListener listener, VolleyError error) {
        Log.e(TAG, "Version check failed: " + error);
        listener.onNoUpdate();
    }

    /** "Later": the start goes on with the installed version. */
    public static void handleLaterDialogClick(OnNoUpdateListener listener, DialogInterface dialog, int which) {
        listener.onNoUpdate();
    }

    /** "Download": opens the download address the server named. */
    public static void handleDownloadDialogClick(Activity activity, DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
    }
}
