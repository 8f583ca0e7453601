package org.renralor.android.egerszegradio.tools;

import android.app.Activity;
import android.app.AlertDialog;

import org.renralor.android.egerszegradio.R;

public class Activities {

    public static void showPopUp(String title, String message, Activity activity) {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(title);
        adb.setMessage(message);
        adb.setPositiveButton(activity.getString(R.string.pop_btn_ok), null);
        adb.create().show();
    }
}
