package org.renralor.android.egerszegradio.entities;

/**
 * Settings answer of interface.php (type=beallitasok). A field the server leaves out stays at its
 * initial value, so a missing android_ver reads as -1.
 */
public class Beallitas {
    public String popup;
    public int android_ver = -1;
    public String tiltas;
}
