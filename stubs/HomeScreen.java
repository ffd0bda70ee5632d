/*
 * Home-screen stand-in: run under Robolectric, it does the launcher's part and no more. It starts
 * MainActivity, hands a config JSON file to the AndroidBridge that MainActivity joined (the WebView
 * runs no script here), places two TideWidgets, resizes one, writes each widget to a PNG under
 * target/ and taps one. Its helpers place, resize and read widgets for the tests as well.
 *
 * Start (see README): mvn -q test-compile exec:exec@home-screen -Dconfig=stubs/sample-config.json
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import com.dorlelix.tidewidget.MainActivity;
import com.dorlelix.tidewidget.R;
import com.dorlelix.tidewidget.TideWidget;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

    public static void main(String[] args) {
        System.setProperty("homescreen.config", args[0]);
        MarineApiStandIn.route(Integer.getInteger(MarineApiStandIn.PORT_PROPERTY, 8089));
        Result result = JUnitCore.runClasses(HomeScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.configWebView);
        System.out.println("1. MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());

        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("homescreen.config"))), "UTF-8");
        save(activity, json);
        System.out.println("2. AndroidBridge.saveConfig: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

        int[] ids = {1, 2};
        place(ids);
        resize(2, 400, 160);
        for (int id : ids) {
            Bitmap chart = chartOf(id);
            String png = "target/widget-" + id + ".png";
            writePng(widgetView(id), chart.getWidth(), chart.getHeight(), png);
            System.out.println("3. widget " + id + ": " + png + " (" + chart.getWidth() + " x " + chart.getHeight() + " px)");
        }

        tap(1);
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("4. tap on widget 1 started " + (started == null ? "nothing" : started.getComponent().getClassName()));
    }

    /** Starts MainActivity as the launcher does. */
    public static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** What config.html's Save does: AndroidBridge.saveConfig(json), then the redraws it asks for. */
    public static void save(MainActivity activity, String json) throws Exception {
        WebView webView = activity.findViewById(R.id.configWebView);
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
        // The method is called by reflection on the Java object, skipping the @JavascriptInterface
        // check that a real WebView applies before script may call a method.
        bridge.getClass().getMethod("saveConfig", String.class).invoke(bridge, json);
        finishBroadcasts();
    }

    /** Binds the widget ids to TideWidget and sends APPWIDGET_UPDATE, as the home screen does. */
    public static void place(int... ids) throws InterruptedException {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        for (int id : ids) {
            manager.bindAppWidgetIdIfAllowed(id, provider());
        }
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    /** A resize on the home screen: new options, then APPWIDGET_OPTIONS_CHANGED. */
    public static void resize(int id, int widthDp, int heightDp) throws InterruptedException {
        // Only the min width and height are set here; a real home screen's AppWidgetHostView also
        // puts the max width and height in these options.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).updateAppWidgetOptions(id, options);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    public static void tap(int id) {
        widgetView(id).findViewById(R.id.widget_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    public static Bitmap chartOf(int id) {
        ImageView chart = widgetView(id).findViewById(R.id.chart_image);
        return ((BitmapDrawable) chart.getDrawable()).getBitmap();
    }

    private static ComponentName provider() {
        return new ComponentName(RuntimeEnvironment.getApplication(), TideWidget.class);
    }

    private static void send(Intent intent) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setComponent(provider()));
        finishBroadcasts();
    }

    /**
     * Delivers the queued broadcasts (TideWidget starts its threads as it receives them), then
     * waits for those threads. An exception that escapes one of them would crash the app on a
     * phone, so it fails here.
     */
    private static void finishBroadcasts() throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        shadowOf(Looper.getMainLooper()).idle();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        for (Thread thread : started) {
            thread.join(15000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!crashes.isEmpty()) {
            throw new IllegalStateException("The app crashed", crashes.get(0));
        }
    }

    private static void writePng(View widget, int width, int height, String path) throws Exception {
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
