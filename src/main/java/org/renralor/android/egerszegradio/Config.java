package org.renralor.android.egerszegradio;

public class Config {

    public static final boolean debugMode = BuildConfig.DEBUG;
    public static final Boolean IS_DEVELOPER_VERSION = false;

    /**
     * Base of every request URL. Paths are appended directly after it. The JVM system property
     * egerszegradio.api_url points it elsewhere, such as the backend stand-in in stubs/.
     */
    public static final String api_url = System.getProperty("egerszegradio.api_url", "https://backend.example/egerszegradio/");
    /**
     * The info site: InformaciokActivity loads infok.php from it, and its links load in place.
     * The JVM system property egerszegradio.info_url points it elsewhere.
     */
    public static final String info_url = System.getProperty("egerszegradio.info_url", "https://api.developer.example/radio/");
    public static final String apiUri = "interface.php?os=android&";

}
