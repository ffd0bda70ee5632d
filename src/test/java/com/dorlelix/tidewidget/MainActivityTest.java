/*
 * Robolectric tests of MainActivity as the launcher starts it: it loads config.html into a WebView
 * with JavaScript and an AndroidBridge. Saving through that bridge stores the JSON in shared
 * preferences, shows a toast and broadcasts an update to every placed widget, whose charts then
 * show the saved tides in the saved font colour. ChartCanvas is installed as the Canvas shadow so
 * that the charts' drawing can be read back.
 */
package com.dorlelix.tidewidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import stubs.HomeScreen;
import stubs.MarineApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChartCanvas.class)
public class MainActivityTest {
    private static final String CONFIG = "{\"fontColor\":\"#ff0000\",\"tides\":["
        + "{\"time\":\"01:00\",\"height\":0.5,\"isHigh\":false},{\"time\":\"07:00\",\"height\":3,\"isHigh\":true}]}";

    @Test
    public void launcherOpensTheConfigPageWithJavaScriptAndTheBridge() throws Exception {
        WebView webView = HomeScreen.launch().findViewById(R.id.configWebView);

        assertEquals("file:///android_asset/config.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"));
        // Opening the asset proves that config.html is packaged where the loaded URL points; a
        // missing file makes this throw.
        RuntimeEnvironment.getApplication().getAssets().open("config.html").close();
    }

    @Test
    public void saveStoresTheConfigRedrawsEveryPlacedWidgetAndToasts() throws Exception {
        // Routing the marine host to a port and then stopping the server there leaves nothing
        // answering, which is what makes the widget fall back.
        HttpServer marineApi = MarineApiStandIn.start(0);
        MarineApiStandIn.route(marineApi.getAddress().getPort());
        marineApi.stop(0); // offline, so the charts show the saved tides
        HomeScreen.place(1, 2);

        HomeScreen.save(HomeScreen.launch(), CONFIG);

        Context app = RuntimeEnvironment.getApplication();
        assertEquals(CONFIG, app.getSharedPreferences("PelorusPrefs", Context.MODE_PRIVATE).getString("widget_config", null));
        assertEquals("Widget updated successfully!", ShadowToast.getTextOfLatestToast());
        for (int id : new int[] {1, 2}) {
            ChartCanvas chart = ChartCanvas.of(HomeScreen.chartOf(id));
            // Heights are drawn with one decimal, so the JSON's 3 shows as 3.0m; high or low is
            // judged from where the label sits, as in ChartCanvas.tides.
            assertEquals(List.of("01:00 0.5m low", "07:00 3.0m high"), chart.tides());
            // 0xFFFF0000 is the saved #ff0000 with full alpha, read from the paint of the first
            // text drawn.
            assertEquals(0xFFFF0000, chart.getDrawnTextEvent(0).paint.getColor());
        }
    }

    @Test
    public void saveWithNoWidgetPlacedRedrawsNothing() throws Exception {
        HomeScreen.save(HomeScreen.launch(), CONFIG);

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is taken as the save's update; with nothing placed, it must carry an
        // empty id array, since a missing extra would give null and fail.
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(new int[0], update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }
}
