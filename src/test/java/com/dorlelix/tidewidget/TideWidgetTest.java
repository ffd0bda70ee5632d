/*
 * Robolectric tests of the TideWidget provider driven through HomeScreen, with a fresh local
 * marine API server for each test and ChartCanvas reading back the charts. They check the live
 * chart against the extremes of MarineApiStandIn's own sea-level model, the built-in tides and
 * colour fallbacks when offline, the smallest bitmap size after a resize, and that a tap starts
 * MainActivity.
 */
package com.dorlelix.tidewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.HomeScreen;
import stubs.MarineApiStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChartCanvas.class)
public class TideWidgetTest {
    /**
     * What the offline chart shows; the second test proves these survive even a save whose tides
     * come after a bad value.
     */
    private static final List<String> BUILT_IN_TIDES = List.of(
        "04:37 1.0m low", "10:41 3.4m high", "16:59 1.1m low", "23:04 3.2m high", "05:25 1.1m low");

    private HttpServer marineApi;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and route then points the widget's https host
        // at it.
        marineApi = MarineApiStandIn.start(0);
        MarineApiStandIn.route(marineApi.getAddress().getPort());
    }

    @After
    public void tearDown() {
        marineApi.stop(0);
    }

    @Test
    public void liveChartDrawsTheLastPastTideAndTheNextFourFromTheMarineApi() throws Exception {
        HomeScreen.place(1);

        List<String> drawn = ChartCanvas.of(HomeScreen.chartOf(1)).tides();
        List<Extreme> model = modelExtremes();
        assertEquals(drawn.toString(), 5, drawn.size());
        // The model list starts 20 hours back, so the scan looks for the entry matching the first
        // drawn label; the bound keeps five entries after it. With 12 entries, first stops at 7 at
        // the latest and 7..11 are compared.
        int first = 0;
        while (first + drawn.size() < model.size() && !model.get(first).matches(drawn.get(0))) {
            first++;
        }
        for (int i = 0; i < drawn.size(); i++) {
            assertTrue(drawn + " vs " + model.get(first + i), model.get(first + i).matches(drawn.get(i)));
        }
        // The first drawn tide must fall before now and the second after it, each with the same 5
        // minutes of slack that matches allows.
        Instant now = Instant.now();
        assertTrue(model.get(first).at.isBefore(now.plus(Duration.ofMinutes(5))));
        assertTrue(model.get(first + 1).at.isAfter(now.minus(Duration.ofMinutes(5))));
    }

    @Test
    public void offlineChartDrawsTheBuiltInTidesAndKeepsConfigValuesReadBeforeABadOne() throws Exception {
        marineApi.stop(0); // the widget's host stays routed to its port, where nothing answers
        HomeScreen.place(1);
        assertEquals(BUILT_IN_TIDES, ChartCanvas.of(HomeScreen.chartOf(1)).tides());

        // Config reading stops at the bad waveColor: backgroundColor, read before it, is kept,
        // while waveColor, dotColor and the tides fall back to the colours asserted below and the
        // built-in tides.
        HomeScreen.save(HomeScreen.launch(), "{\"backgroundColor\":\"#112233\",\"waveColor\":\"not a colour\","
            + "\"dotColor\":\"#ff0000\",\"tides\":[{\"time\":\"01:00\",\"height\":0.5,\"isHigh\":false},"
            + "{\"time\":\"07:00\",\"height\":3.0,\"isHigh\":true}]}");
        ChartCanvas chart = ChartCanvas.of(HomeScreen.chartOf(1));
        // The background is taken as the first round rect drawn, the wave as the first path and
        // the dot as the first circle.
        assertEquals(0xFF112233, chart.getDrawnRoundRect(0).paint.getColor());
        assertEquals(0xFF00D4FF, chart.getDrawnPathPaint(0).getColor());
        assertEquals(0xFFF59E0B, chart.getDrawnCircle(0).paint.getColor());
        assertEquals(BUILT_IN_TIDES, chart.tides());
    }

    @Test
    public void resizeRedrawsAtTheNewSizeButNeverUnder300By100() throws Exception {
        HomeScreen.place(1);
        HomeScreen.resize(1, 420, 200);
        Bitmap chart = HomeScreen.chartOf(1);
        assertEquals(420, chart.getWidth());
        assertEquals(200, chart.getHeight());

        // 120 by 60 is under the floor on both sides, so each side is raised on its own, to 300
        // and to 100.
        HomeScreen.resize(1, 120, 60);
        chart = HomeScreen.chartOf(1);
        assertEquals(300, chart.getWidth());
        assertEquals(100, chart.getHeight());
    }

    @Test
    public void tapOnTheWidgetOpensMainActivity() throws Exception {
        HomeScreen.place(1);
        HomeScreen.tap(1);
        // HomeScreen.tap has already run the main looper, so the activity that the click started
        // is queued here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    /** A high or low of the stand-in's own model, as the widget should label it. */
    private static class Extreme {
        /**
         * Instant at which the widget should show this extreme, already shifted by modelExtremes.
         */
        final Instant at;
        final double height;
        final boolean high;

        Extreme(Instant at, double height, boolean high) {
            this.at = at;
            this.height = height;
            this.high = high;
        }

        /** The same tide within the few minutes and the 0.1 m that the widget's 5-point fit allows. */
        boolean matches(String drawn) {
            String[] parts = drawn.split(" ");
            int minuteOfDay = LocalTime.parse(parts[0]).toSecondOfDay() / 60;
            // Both times become minutes of the day, with the model's instant put in Europe/Dublin
            // wall time, the zone the drawn label is compared in.
            int expected = at.atZone(ZoneId.of("Europe/Dublin")).toLocalTime().toSecondOfDay() / 60;
            int apart = Math.abs(minuteOfDay - expected);
            // The gap wraps at midnight: 23:58 against 00:02 is 1436 minutes raw and 1440 - 1436 =
            // 4, so it matches. 0.1001 rather than 0.1 absorbs the float error of parseFloat; 3.4f
            // minus 3.3 comes out just over 0.1.
            return Math.min(apart, 1440 - apart) <= 5
                && Math.abs(Float.parseFloat(parts[1].replace("m", "")) - height) <= 0.1001
                && parts[2].equals(high ? "high" : "low");
        }

        @Override
        public String toString() {
            return at + " " + height + (high ? " high" : " low");
        }
    }

    /** The model's highs and lows, minute by minute around now, each 51 minutes later and 2.5 m up. */
    private static List<Extreme> modelExtremes() {
        List<Extreme> extremes = new ArrayList<>();
        // Scans 80 hours a minute at a time from 20 hours back, so the list holds recent past
        // tides and several to come.
        Instant t = Instant.now().minus(Duration.ofHours(20));
        double before = MarineApiStandIn.seaLevel(t.minusSeconds(60));
        for (int minute = 0; minute < 80 * 60; minute++, t = t.plusSeconds(60)) {
            double level = MarineApiStandIn.seaLevel(t);
            double after = MarineApiStandIn.seaLevel(t.plusSeconds(60));
            // A minute is a high when it rose from the one before and doesn't fall into the next,
            // and a low the reverse. With a flat top a < b = b > c, only the first b qualifies, so
            // a plateau gives one entry.
            if ((level > before && level >= after) || (level < before && level <= after)) {
                // Each extreme becomes the label to expect: 51 minutes later and 2.5 m up, rounded
                // to 0.1 m. A low of -1.43 at 10:00 gives -1.43 + 2.5 = 1.07, shown as 1.1 at
                // 10:51.
                extremes.add(new Extreme(t.plus(Duration.ofMinutes(51)), Math.round((level + 2.5) * 10) / 10.0, level > before));
            }
            before = level;
        }
        return extremes;
    }
}
