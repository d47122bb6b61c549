/*
 * Static settings: the server hosts, the web address with the update-info and APK URLs built from
 * it, and a shared camera file slot.
 */
package com.edu.wenliang.common;

import java.io.File;

public class Config {
    public static String host = "http://www.edu-host.example:8085/app/";
    public static String reshost = "http://www.edu-host.example:8085/app/";
    public static File cameraFile;
    public static String webUrl = "http://203.0.113.10:8011";
    /**
     * Both URLs are built once when the class loads, so later changes to webUrl do not alter them.
     */
    public static String appUpdateInfoUrl = webUrl + "/updateInfo.txt";
    public static String appDownloadUrl = webUrl + "/app.apk";
}
