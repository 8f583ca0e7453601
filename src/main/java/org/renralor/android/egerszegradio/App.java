/*
 * Holds process-wide state: a flag that callers read and set, a logo-loading task queue started in
 * onCreate, and one RemoteServices created lazily and shared through getRemoteServices. wantToExit
 * shows a yes/no dialog. On yes, ExitClickListener sends ActivityBase.BROADCAST_EXIT through the
 * application, and a background thread then calls terminate, which ends the process with
 * System.exit. getLanguage reduces the default locale to "hu" or "en".
 */
package org.renralor.android.egerszegradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Locale;

import org.renralor.android.egerszegradio.activities.ActivityBase;
import org.renralor.android.egerszegradio.tools.AsyncTaskQueue;

public class App extends Application {

    private boolean tasksDoneAfterOpen = false;

    private AsyncTaskQueue logoLoaderQueue = null;

    private RemoteServices remoteServices = null;






    public boolean getTasksDoneAfterOpen() {
        return tasksDoneAfterOpen;
    }

    public void setTasksDoneAfterOpen(boolean tasksDoneAfterOpen) {
        this.tasksDoneAfterOpen = tasksDoneAfterOpen;
    }



    /**
     * Raises the main thread's priority, then sizes the logo queue from the CPU count. With 4
     * processors the queue is built as AsyncTaskQueue(5, 5). getLogoLoaderQueue returns null until
     * this has run.
     */
    public void onCreate() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // Init Thread Pool for loading images (logos)
        int processors = Runtime.getRuntime().availableProcessors();
        logoLoaderQueue = new AsyncTaskQueue(processors+1,5);
        logoLoaderQueue.start();
    }



    /**
     * The instance is built on the first call and reused after that, so every caller shares one
     * RemoteServices and its HTTP settings.
     */
    public RemoteServices getRemoteServices() {
        if(remoteServices == null)
            remoteServices = new RemoteServices(this);
        return remoteServices;
    }

    public AsyncTaskQueue getLogoLoaderQueue() {
        return logoLoaderQueue;
    }

    public static void wantToExit(Activity activity) {

        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setMessage(activity.getString(R.string.pop_msg_kilepes));
        ExitClickListener ecl = new ExitClickListener(activity);
        adb.setPositiveButton(activity.getString(R.string.pop_btn_igen), ecl);
        adb.setNegativeButton(activity.getString(R.string.pop_btn_nem), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        adb.create().show();
    }

    public static void terminate() { System.exit(0); }


    /**
     * Any default language other than "hu" maps to "en"; for example, a "de" locale yields "en".
     */
    public static String getLanguage() {
        String value = Locale.getDefault().getLanguage();
        if (!value.equals("hu"))
            value = "en";

        return value;
    }

    // EXIT LISTENER
    private static class ExitClickListener implements DialogInterface.OnClickListener {

        private Application app;

        public ExitClickListener(Activity activity) {
            this.app = activity.getApplication();
        }

        /**
         * The broadcast goes out first so that listeners get 2000 ms to react before the process
         * is killed. The finally block still calls terminate if the sleep is interrupted.
         */
        public void onClick(DialogInterface dialog, int which) {

            Intent exitIntent = new Intent(ActivityBase.BROADCAST_EXIT);
            app.sendBroadcast(exitIntent);
            Thread thread = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {

                    } finally {
                        App.terminate();
                    }
                }
            };
            thread.start();
        }
    }


}
