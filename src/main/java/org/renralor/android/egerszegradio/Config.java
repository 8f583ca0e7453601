package org.renralor.android.egerszegradio;

public class Config {

    public static final boolean debugMode = BuildConfig.DEBUG;
    public static final Boolean IS_DEVELOPER_VERSION = false;

    /**
     * Base of every request URL. Paths are appended directly after it.
     */
    public static final String api_url = "https://backend.example/egerszegradio/";
    public static final String apiUri = "interface.php?os=android&";

}
