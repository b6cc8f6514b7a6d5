package com.lormetor.vivacap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import kw.ui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts VivaCAP as Android does: Robolectric creates ApplicationMain and opens the launcher
 * activity of the manifest, whose first resume scans for devices. An HU319 board is a USB device
 * that is plugged in first. Prints the device list and saves a picture of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ActivityMain main = launch();
        ListView list = (ListView) main.findViewById(R.id.lvDeviceList);
        ListAdapter adapter = list.getAdapter();
        System.out.println("VivaCAP " + main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName
                + ": " + adapter.getCount() + " device(s) found");
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + rowText(adapter.getView(i, null, list)));
        }
        File picture = new File("target", "main-screen.png");
        save(main.getWindow().getDecorView(), picture);
        System.out.println("main screen: " + picture.getPath());
    }

    /** Plugs in the board's USB device where it has one, starts the app and waits for its scan. */
    public static ActivityMain launch() {
        String board = System.getProperty("vivacap.board", "");
        if (board.startsWith("HU319")) {
            UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xEB1A, 0x8284, 0, 0, 0,
                    "Capture", board, "1.0", new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
            shadowOf(usb).addOrUpdateUsbDevice(device, true);
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityMain main = (ActivityMain) Robolectric.buildActivity(
                ActivityMain.class, intent).setup().get();
        waitWhileShowing(ShadowDialog.getLatestDialog(), 60000);
        return main;
    }

    /** Lets the main looper run the work that other threads post, until the dialog is gone. */
    public static void waitWhileShowing(Dialog dialog, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            idle(100);
        } while (dialog != null && dialog.isShowing() && System.currentTimeMillis() < end);
        idle(100);
    }

    public static void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String rowText(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = rowText(group.getChildAt(i));
                if (!child.isEmpty()) text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }

    public static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
