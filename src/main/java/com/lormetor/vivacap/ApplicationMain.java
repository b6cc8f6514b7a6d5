/*
 * Runs once when the app process starts and fills the process-wide CommonData statics before any
 * screen uses them: app name, debug flag and version, then a device ID kept in a private file,
 * then logging, the shared device settings, the movie output folder and the device-search flags.
 * The order matters because initLogManager prints CommonData.VERSION and
 * DeviceBasic.ReadCommonSetting may log through LogManager.
 */
package com.lormetor.vivacap;

import android.app.Application;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

import kw.device.CommonData;
import kw.device.DeviceBasic;
import kw.utils.CommonUtils;
import kw.utils.LogManager;

public class ApplicationMain extends Application {
    private static final String LOG_TAG = "ApplicationMain";

    @Override
    public void onCreate() {
        super.onCreate();
        //////////////////////////////////////////////////////////////////////////////////////
        // 設定CommonData
        //////////////////////////////////////////////////////////////////////////////////////
        CommonData.APP_NAME = getString(R.string.app_name);
        CommonData.DEBUG = false;
        try {
            // If the package lookup throws, the exception is swallowed and VERSION keeps its
            // CommonData default "Version(Unknown)".
            CommonData.VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {}

        //////////////////////////////////////////////////////////////////////////////////////
        // Check Device ID data
        //////////////////////////////////////////////////////////////////////////////////////
        CommonData.DEVICE_ID = CommonUtils.ReadPrivateFile(this, "Setting", "DeviceID");
        // TextUtils.isEmpty is true for both null and "", so a missing or blank stored ID gets a
        // fresh random UUID that is written back, and later launches read that same ID.
        if (TextUtils.isEmpty(CommonData.DEVICE_ID)) {
            CommonData.DEVICE_ID = UUID.randomUUID().toString();
            CommonUtils.WritePrivateFile(this, "Setting", "DeviceID", CommonData.DEVICE_ID);
        }

        //////////////////////////////////////////////////////////////////////////////////////
        // 設定LogManager
        //////////////////////////////////////////////////////////////////////////////////////
        initLogManager();

        LogManager.DumpDebug(LOG_TAG, "onCreate");

        // Placed after initLogManager because a missing or mismatched settings file is logged
        // through LogManager.DumpException before the settings are saved again.
        DeviceBasic.ReadCommonSetting(this);

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Check save folder
        ////////////////////////////////////////////////////////////////////////////////////////////
        String filePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/" + getString(R.string.app_name);
        File file = new File(filePath);
        // mkdirs creates the app-named folder under the public Movies directory together with any
        // missing parent folders.
        if (!file.exists()) file.mkdirs();

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Search device Enabled
        ////////////////////////////////////////////////////////////////////////////////////////////
        CommonData.sSearchHU319AE = true;
        CommonData.sSearchHU319E613 = true;
        CommonData.sSearchHU369 = true;
        CommonData.sSearchHU378F = true;
        CommonData.sSearchHU378D = true;
        CommonData.sEnableAspectRatioControl = true;
    }

    public void initLogManager() {
        // The banner is written only when LogManager.Init reports success, and it reads
        // CommonData.VERSION, which onCreate has already filled.
        if (LogManager.Init(CommonData.DEBUG, false, "Activity", getResources().getString(R.string.app_name) + "/Log/")) {
            LogManager.SetLogToFiles(CommonData.DEBUG && false);

            LogManager.DumpInfo("", "\n\n\t-----------------------------"
                    + "\n\t\tActivity Started (" + CommonData.VERSION + ")"
                    + "\n\t-----------------------------\n");
        }
    }
}
