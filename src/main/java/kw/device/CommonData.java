/*
 * Holds process-wide mutable statics shared without synchronization: app identity filled in by
 * ApplicationMain, the device-search switches read by DeviceBasic.SearchDevice, and slots for a
 * device list and a chosen target device.
 */
package kw.device;

import java.util.ArrayList;
import java.util.List;

public class CommonData {
    public static boolean DEBUG = false;
    public static String APP_NAME = "AppName(Unknown)";
    public static String VERSION = "Version(Unknown)";
    public static String DEVICE_ID = "DeviceID(Unknown)";

    public static boolean sScanDevice = true;
    public static List<DeviceBasic> sDeviceList = new ArrayList<>();
    public static DeviceBasic sTargetDevice = null;

    /**
     * Each flag defaults to false, so a device family is searched only after startup turns it on.
     */
    public static boolean sSearchHU319AE = false;
    public static boolean sSearchHU319E613 = false;
    public static boolean sSearchHU369 = false;
    public static boolean sSearchHU378F = false;
    public static boolean sSearchHU378D = false;
    public static boolean sSearchHS602 = false;
    public static boolean sEnableNetworkCheck = false;
    public static boolean sEnableAspectRatioControl = false;
}
