package org.renralor.android.egerszegradio.entities;

public class LogNaplo {
    public String ostype;
    public String os;
    public String device;
    public String model;
    public String product;
    public String language;
    public String vername;
    public String gmstoken;
}
