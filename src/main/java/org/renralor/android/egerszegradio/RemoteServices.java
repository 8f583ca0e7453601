/*
 * Sends requests to the backend at Config.api_url through one HttpObjectServices helper. The
 * constructor sets that helper up with empty credentials, localized default and network error
 * texts, a map from server error keys to string resources, and compression. createApiUrl builds
 * interface.php query URLs from the app version code, a type and an action. The sync methods pass
 * these URLs to http.getObject along with the class to decode into. getContentFile and openUrl
 * bypass the helper, open raw URL connections, and return null on any failure.
 */
package org.renralor.android.egerszegradio;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import org.renralor.android.egerszegradio.entities.Beallitas;
import org.renralor.android.egerszegradio.entities.LogNaplo;
import org.renralor.android.egerszegradio.entities.Streams;
import org.renralor.android.egerszegradio.tools.HttpObjectServices;

public class RemoteServices {

    /**
     * The field is static so that static createApiUrl can use it. Each construction overwrites it,
     * and createApiUrl fails until a RemoteServices has been created.
     */
    private static Application app = null;
    private HttpObjectServices http = null;

    public RemoteServices(Application application) {
        app = application;
        String username = "";
        String password = "";
        http = new HttpObjectServices(username, password, "", null, application);
        http.setDefaultErrMessage(application.getString(R.string.msg_muvelet_hiba));
        http.setNetErrMessage(application.getString(R.string.msg_net_hiba));
        http.setNoNetErrMessage(application.getString(R.string.msg_no_net));

        HttpObjectServices.ErrorMessages errMessages = new HttpObjectServices.ErrorMessages();
        // Each key is paired with the string resource id handed to the helper for that error.
        errMessages.put("login_hiba" , R.string.msg_login_hiba);
        errMessages.put("missing_field" , R.string.msg_missing_field);
        errMessages.put("cannot_delete_default" , R.string.msg_cannot_delete_default);
        errMessages.put("email_error" , R.string.msg_email_error);
        errMessages.put("email_reserved" , R.string.msg_email_reserved);
        errMessages.put("username_reserved" , R.string.msg_username_reserved);

        http.setErrMessages(errMessages);

        http.setCompressionEnabled(true);
    }

    /**
     * For example, action "sync=stream" and type "musor" with version code 5 give api_url +
     * "interface.php?os=android&vercode=5&type=musor&sync=stream". vercode becomes -1 if the
     * package is not found. Values are appended as given, so callers must pass text that is
     * already encoded.
     */
    private static String createApiUrl(String action, String type) throws UnsupportedEncodingException {
        String extras = "";
        Context context = app.getApplicationContext();
        int version_code = 0;
        try {
            version_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version_code = -1;
        }

        extras = "vercode="+version_code;


        if(type != null)
            extras += "&type="+type;


        String genUrl = Config.api_url + Config.apiUri;

        if(action != null)
            extras += "&" + action;


        String ret = genUrl+extras;

        Log.i("egerszegradio", "createApiUrl: "+ret);
        return ret;
    }

    private static String createUrl(String action) throws Exception {
        return Config.api_url + action;
    }



    public void sendLog(LogNaplo log) throws Exception {
        String url = Config.api_url+"log.php";
        http.postObject(url, log, null);
    }

    public Beallitas syncBeallitasok(String mezo) throws Exception {

        // A non-null mezo adds "&mezo=" plus its value after the sync action; null leaves it out.
        String url = createApiUrl("sync=beallitasok"+((mezo != null)?"&mezo="+mezo:""), "beallitasok");

        return (Beallitas)http.getObject(url, Beallitas.class);

    }
    public List<Streams> syncStreams() throws Exception {
        String url = createApiUrl("sync=stream", "musor");
        // The JSON array is decoded into Streams[], and Arrays.asList wraps it in a fixed-size
        // list backed by that array.
        return Arrays.asList((Streams[])http.getObject(url, Streams[].class));
    }

    public String getSongTitle(String url) throws Exception{
        // The url must already carry a query string, because "&os=android" is appended without a
        // "?".
        url = url+"&os=android";

        return (String) http.getObject(url, String.class);

    }
    public String sliderUrlFromURL() throws Exception{
        // Builds a plain path on api_url, without the interface.php query that createApiUrl adds.
        String url = createUrl("slider.php?os=android");
        return (String) http.getObject(url, String.class);

    }
    public InputStream getContentFile(String filename) {

        // filename is appended without encoding. Connect and read each time out after 5 seconds,
        // and any failure returns null instead of throwing. The caller must close the returned
        // stream.
        String urlString = Config.api_url + "/get_content.php?filename="+filename;
        InputStream data = null;
        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            data = connection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

    /**
     * Uses the same pattern with 10-second timeouts. When no_compression is true, an empty
     * Accept-Encoding header stops the connection from asking for gzip, so the body arrives as
     * sent.
     */
    public static InputStream openUrl(String urlString, boolean no_compression) {

        InputStream data = null;
        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            if (no_compression) {
                connection.addRequestProperty("Accept-Encoding", "");
            }
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            data = connection.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return data;
    }

}
