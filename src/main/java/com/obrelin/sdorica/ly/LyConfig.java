package com.obrelin.sdorica.ly;

/**
 * Build switches. While RELEASE is false, LogUtil prints its logs.
 */
public class LyConfig {
    public static final boolean RELEASE = false;
}
