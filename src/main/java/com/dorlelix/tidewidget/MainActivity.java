/*
 * Shows a local HTML settings page in a WebView and exposes saveConfig to its script. saveConfig
 * stores the page's JSON under widget_config in PelorusPrefs, where the widget reads it when
 * redrawing, then broadcasts an update to every placed widget.
 */
package com.dorlelix.tidewidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class MainActivity extends Activity {
    private WebView configWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        configWebView = findViewById(R.id.configWebView);
        // JavaScript must be enabled before the page loads, or its script cannot run or reach the
        // bridge.
        configWebView.getSettings().setJavaScriptEnabled(true);
        configWebView.addJavascriptInterface(new WebAppInterface(this), "AndroidBridge");

        // Load our vanilla web config UI from assets
        configWebView.loadUrl("file:///android_asset/config.html");
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void saveConfig(String jsonConfig) {
            // 1. Save configuration string to shared preferences so the widget can read it
            SharedPreferences prefs = mContext.getSharedPreferences("PelorusPrefs", Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once, so the redraw triggered below sees
            // the new string before the disk write ends.
            prefs.edit().putString("widget_config", jsonConfig).apply();

            // 2. Trigger immediate widget update
            Intent intent = new Intent(mContext, TideWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            ComponentName thisWidget = new ComponentName(mContext, TideWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // With no widgets placed the id array is empty and onUpdate redraws nothing.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            mContext.sendBroadcast(intent);

            // The toast only confirms the broadcast; drawing happens later on a background thread.
            Toast.makeText(mContext, "Widget updated successfully!", Toast.LENGTH_SHORT).show();
        }
    }
}
