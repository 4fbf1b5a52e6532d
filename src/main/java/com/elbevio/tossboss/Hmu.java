/*
 * Static holders for platform services such as notifications, ads, telemetry, licensing and HTML
 * viewing, plus a base URL and a file resolver that defaults to internal files; the other fields
 * start null or false.
 */
package com.elbevio.tossboss;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;

public class Hmu {
    public static String baseUrl = "";
    public static FileHandleResolver resolver = new InternalFileHandleResolver();
    public static Notifier notifier;
    public static VersionInformation versionInformation;
    public static ProductManager productManager;
    public static Telemetry telemetry;
    public static ScreenController screenController;
    public static AdManager adManager;
    public static StoreRating storeRating;
    public static LicenseManager licenseManager;
    public static HtmlViewer htmlViewer;
    public static boolean artistRig = false;


}
