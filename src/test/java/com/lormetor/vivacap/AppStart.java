package com.lormetor.vivacap;

import static org.junit.Assert.assertEquals;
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
import android.media.MediaFormat;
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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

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

    /** Makes the boxes' input, vivacap.ts: an H.264 + AAC (48 kHz stereo) TS of the given size and length. */
    public static void makeTs(File dir, String size, int seconds) throws Exception {
        File ts = new File(dir, "in.ts");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=30",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-ac", "2", "-t", String.valueOf(seconds),
                "-c:v", "libx264", "-preset", "ultrafast", "-bf", "0", "-g", "30", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-f", "mpegts", ts.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        System.setProperty("vivacap.ts", ts.getPath());
    }

    /**
     * A phone has an AAC encoder, Robolectric lists none: this one, for the given rate and
     * channels, passes the 4096-byte frames.
     */
    public static void addPassThroughAacEncoder(int sampleRate, int channels) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels))
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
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
