package org.renralor.android.egerszegradio.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;

import org.renralor.android.egerszegradio.CustomHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Sends objects to the backend as JSON and reads its answers: plain text for String, otherwise
 * JSON through Gson. A failure throws an exception whose message is also shown to the user.
 */
public class HttpObjectServices {

    /** Server error key -> string resource id of the message shown for it. */
    public static class ErrorMessages extends HashMap<String, Integer> {
    }

    private final String username;
    private final String password;
    private final String userAgent;
    private final Map<String, String> headers;
    private final Context context;
    private final Gson gson = new Gson();
    private ErrorMessages errMessages = new ErrorMessages();
    private String defaultErrMessage = "";
    private String netErrMessage = "";
    private String noNetErrMessage = "";
    private boolean compressionEnabled = false;

    /**
     * A non-empty username sends basic authentication, a non-empty userAgent its User-Agent
     * header, and non-null headers are sent with every request.
     */
    public HttpObjectServices(String username, String password, String userAgent, Map<String, String> headers, Context context) {
        this.username = username;
        this.password = password;
        this.userAgent = userAgent;
        this.headers = headers;
        this.context = context;
    }

    public void setDefaultErrMessage(String message) {
        defaultErrMessage = message;
    }

    public void setNetErrMessage(String message) {
        netErrMessage = message;
    }

    public void setNoNetErrMessage(String message) {
        noNetErrMessage = message;
    }

    public void setErrMessages(ErrorMessages errMessages) {
        this.errMessages = errMessages;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public Object getObject(String url, Class<?> type) throws Exception {
        return read(request("GET", url, null), type);
    }

    /** POSTs the object as JSON; the answer is read as responseType, or ignored when that is null. */
    public Object postObject(String url, Object object, Class<?> responseType) throws Exception {
        String answer = request("POST", url, gson.toJson(object));
        return responseType == null ? null : read(answer, responseType);
    }

    private Object read(String answer, Class<?> type) throws Exception {
        if (type == String.class)
            return answer;
        try {
            return gson.fromJson(answer, type);
        } catch (RuntimeException e) {
            throw fail(defaultErrMessage);
        }
    }

    private String request(String method, String url, String body) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected())
            throw fail(noNetErrMessage);

        int code;
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (username != null && username.length() > 0)
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
            if (userAgent != null && userAgent.length() > 0)
                connection.setRequestProperty("User-Agent", userAgent);
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            if (compressionEnabled)
                connection.setRequestProperty("Accept-Encoding", "gzip");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            code = connection.getResponseCode();
            InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding()))
                in = new GZIPInputStream(in);
            answer = in == null ? "" : CustomHttpClient.readText(in);
        } catch (IOException e) {
            throw fail(netErrMessage);
        }
        if (code / 100 != 2) {
            Integer known = errMessages.get(answer.trim());
            throw fail(known != null ? context.getString(known) : defaultErrMessage);
        }
        return answer;
    }

    private Exception fail(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
        return new Exception(message);
    }
}
