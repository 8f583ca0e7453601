/*
 * Shows a splash progress bar while a background task waits 400 ms, sends a device log and stores
 * the app version name, then opens RadioActivity and finishes. Progress goes to 50, 75 and 100
 * through onProgressUpdate on the main thread. If the activity is destroyed first, onDestroy
 * cancels the task and its isCancelled check keeps RadioActivity from opening.
 */
package org.renralor.android.egerszegradio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import java.util.Locale;

import org.renralor.android.egerszegradio.App;
import org.renralor.android.egerszegradio.R;
import org.renralor.android.egerszegradio.RemoteServices;
import org.renralor.android.egerszegradio.entities.LogNaplo;

public class SplashScreen extends Activity {

    /**
     * Same private file name that RadioActivity uses; the key "appvername" is stored here.
     */
    SharedPreferences prefs = null;
    private AppLoaderTask loaderTask = null;
    private ProgressBar pb_status;
    private RemoteServices remoteServices;
    /**
     * Stays null if the package lookup fails.
     */
    private String appVerName;
    private PackageInfo info = null;
    private PackageManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        prefs =  getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // Pbar
        pb_status = findViewById(R.id.pb_status);
        pb_status.setProgress(0);

        manager = getPackageManager();
        remoteServices = ((App)getApplication()).getRemoteServices();
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            appVerName=info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        startLoader();
    }

    // Leaving the splash, by back too, cancels the loader, so it opens no RadioActivity.
    @Override
    protected void onDestroy() {
        if (loaderTask != null)
            loaderTask.cancel(true);
        super.onDestroy();
    }

    // Loader task starter!
    private void startLoader() {
        // Kept in a field so onDestroy can cancel it.
        loaderTask = new AppLoaderTask();
        loaderTask.execute(getApplicationContext());
    }

    // APP indító taszk
    private class AppLoaderTask extends AsyncTask <Object, Integer, Object>{

        protected void onProgressUpdate(Integer... arg) {

            super.onProgressUpdate(arg);
            pb_status.setProgress(arg[0]);
        }

        @Override
        protected Object doInBackground(Object... params) {

            PreferenceManager.getDefaultSharedPreferences(SplashScreen.this
                    .getApplicationContext());

            try {

                // cancel(true) interrupts this sleep. The InterruptedException is swallowed, and
                // the isCancelled check below then skips the launch.
                Thread.sleep(400);

                publishProgress(50);

                // Távoli log készítés; ha nem sikerül, a verzió mentése akkor is megtörténik
                try {
                    // A failed log is only printed, so the version is still saved and the app
                    // still opens.
                    sendLog();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Start ver check ------------------------------------------------------------
                publishProgress(75);
                checkStartVer();

            }catch(InterruptedException e) {

            }  catch (Exception e) {
                e.printStackTrace();
            }

            // The only check against opening RadioActivity after the splash was left.
            if(!isCancelled()) {
                publishProgress(100);

                Intent endSplashWithWelcomeIntent = new Intent(SplashScreen.this, RadioActivity.class);

                SplashScreen.this.startActivity(endSplashWithWelcomeIntent);
                overridePendingTransition(R.anim.fade, R.anim.hold);
                SplashScreen.this.finish();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cleared after the task has finished, so onDestroy has nothing left to cancel.
            loaderTask = null;
            super.onPostExecute(result);
        }

        private void sendLog() throws Exception {

            // Device fields come from Build and the default locale; the token is sent empty.
            LogNaplo log = new LogNaplo();
            log.ostype = "android";
            log.os = String.valueOf(Build.VERSION.SDK_INT);
            log.device = String.valueOf(Build.DEVICE);
            log.model = String.valueOf(Build.MODEL);
            log.product = String.valueOf(Build.PRODUCT);
            log.language = Locale.getDefault().getLanguage();
            log.vername = appVerName;
            log.gmstoken="";
            remoteServices.sendLog(log);
        }

        private void checkStartVer() {
            // Store last app version name!
            if(!prefs.getString("appvername", "").equals(appVerName))
                prefs.edit().putString("appvername", appVerName).commit();
        }
    }
}
