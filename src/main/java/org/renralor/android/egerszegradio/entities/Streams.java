package org.renralor.android.egerszegradio.entities;

public class Streams {
    public String url;
    public String stream_nev_hu;
    public String songtitle;
}
