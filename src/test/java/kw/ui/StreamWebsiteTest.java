package kw.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lormetor.vivacap.AppStart;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import kw.common.R;
import kw.device.CommonData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The HS602 box's stream settings with the websites Twitch and Ustream, against the web services
 * stand-in (stubs/web) with its data file: each flow hands the box the RTMP URL and key that the
 * data gives for the pick.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamWebsiteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process services;
    private ActivityDeviceSetting screen;

    @Before
    public void startServices() throws Exception {
        services = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djavax.net.ssl.keyStore=target/web-keys.p12",
                "-Djavax.net.ssl.keyStorePassword=vivacap", "stubs/web/WebServices.java", "stubs/web/services.txt")
                .redirectErrorStream(true).start();
        assertEquals("ready", new BufferedReader(new InputStreamReader(services.getInputStream())).readLine());
    }

    @After
    public void stopServices() {
        services.destroy();
    }

    @Test
    public void twitchAndUstreamHandTheBoxTheirServers() throws Exception {
        AppStart.makeTs(tmp.getRoot(), "1280x720", 2);
        System.setProperty("vivacap.hs602", "1");
        CommonData.sSearchHS602 = true;
        ActivityMain main = AppStart.launch();
        ((ListView) main.findViewById(R.id.lvDeviceList)).getChildAt(0).findViewById(R.id.btDeviceSetting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(ActivityDeviceSetting.class, intent).setup().get();
        AppStart.idle(100);
        EditText url = (EditText) screen.findViewById(R.id.etWebsiteURL), key = (EditText) screen.findViewById(R.id.etUploadKey);

        // Twitch: the ingests, a pick, the login whose redirect carries the token, then the key.
        choose("Twitch");
        screen.findViewById(R.id.btSetStream).performClick();
        AlertDialog ingests = next(null);
        assertEquals(Arrays.asList("Local Ingest 1", "Local Ingest 2"), Arrays.asList(shadowOf(ingests).getItems()));
        shadowOf(ingests).clickOnItem(1);
        AlertDialog login = next(ingests);
        WebView web = find(login.getWindow().getDecorView());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://api.twitch.tv/kraken/oauth2/authorize?"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://vendor.example/twitch/oauth_pass#access_token=viva-token-1&scope=channel_stream+channel_read+user_read");
        apply(next(login));
        assertEquals("rtmp://127.0.0.2:1935/app/", url.getText().toString());
        assertEquals("live_100_vivacap", key.getText().toString());
        assertEquals("rtmp://127.0.0.2:1935/app/ live_100_vivacap", System.getProperty("vivacap.hs602.rtmp"));

        // Ustream: a wrong password finds no channels.
        ((EditText) screen.findViewById(R.id.etAccount)).setText("vivauser");
        EditText password = (EditText) screen.findViewById(R.id.etPassword);
        password.setText("wrong");
        choose("Ustream");
        screen.findViewById(R.id.btSetStream).performClick();
        AlertDialog failed = next(null);
        assertEquals(screen.getString(R.string.device_setting_stream_setup_failed), shadowOf(failed).getMessage());
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The account's channels, a pick, and that channel's server and token.
        password.setText("viva-pass");
        screen.findViewById(R.id.btSetStream).performClick();
        AlertDialog channels = next(failed);
        assertEquals(Arrays.asList("viva-live", "viva-games"), Arrays.asList(shadowOf(channels).getItems()));
        shadowOf(channels).clickOnItem(0);
        apply(next(channels));
        assertEquals("viva-live", ((EditText) screen.findViewById(R.id.etChannelName)).getText().toString());
        assertEquals("rtmp://127.0.0.1/ustreamer/1001 token-1001", System.getProperty("vivacap.hs602.rtmp"));
    }

    private void choose(String website) {
        Spinner spinner = (Spinner) screen.findViewById(R.id.spWebsite);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (website.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        AppStart.idle(100);
        assertTrue(screen.findViewById(R.id.btSetStream).isEnabled());
    }

    /** The next dialog other than a progress one, after the given one. */
    private static AlertDialog next(Dialog previous) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            AppStart.idle(100);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != previous && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
        }
        fail("no dialog");
        return null;
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = find(((ViewGroup) view).getChildAt(i));
            if (web != null) return web;
        }
        return null;
    }

    /** Yes on the apply question: the box is set up and uploads, with no error shown. */
    private void apply(AlertDialog ask) {
        assertEquals(screen.getString(R.string.device_setting_stream_verify_and_apply), shadowOf(ask).getMessage());
        System.clearProperty("vivacap.hs602.rtmp");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(100);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        AppStart.waitWhileShowing(progress, 60000);
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
