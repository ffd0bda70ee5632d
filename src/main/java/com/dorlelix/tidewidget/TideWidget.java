package com.dorlelix.tidewidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class TideWidget extends AppWidgetProvider {
    private static final String TAG = "TideWidget";
    private static final int HARBOR_LAG_MINUTES = 51;
    private static final float DATUM_OFFSET = 2.5f;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        updateWidget(context, appWidgetManager, appWidgetId);
        // A resize redraws the chart at the new size.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Wrap asynchronous API execution in a background thread
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        // Network work cannot run on the main thread. goAsync keeps the receiver alive until
        // finish(), and finish() sits in finally so it runs on success and on any exception.
        // Only the first goAsync of a broadcast gets its PendingResult; with several widget ids
        // the later calls get null and have nothing to finish.
        new Thread(() -> {
            try {
                // Fetch actual tides from the API
                List<TidePoint> apiTides = fetchTidesFromApi();

                // Fetch the user's saved customization JSON if it exists
                SharedPreferences prefs = context.getSharedPreferences("PelorusPrefs", Context.MODE_PRIVATE);
                String configJson = prefs.getString("widget_config", null);

                // Create PendingIntent to open the configuration UI when clicked
                Intent intent = new Intent(context, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, 0, intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                // Create RemoteViews from our layout
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                
                // Set the click listener on the main container
                views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);

                // Get dynamic size in dp from AppWidgetManager
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                // If the options lack a size, 300 x 120 dp is assumed.
                int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
                int minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);

                // Convert DP to actual rendering Pixels, with minimum sizes
                float density = context.getResources().getDisplayMetrics().density;
                // The bitmap is never smaller than 300 x 100 px.
                int widthPx = Math.max((int)(minWidthDp * density), 300);
                int heightPx = Math.max((int)(minHeightDp * density), 100);

                // Draw the dynamic tide chart on a Bitmap
                Bitmap chartBitmap = createDynamicTideChart(configJson, apiTides, widthPx, heightPx);
                
                // Set the drawn canvas on the ImageView
                views.setImageViewBitmap(R.id.chart_image, chartBitmap);

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
                Log.e(TAG, "Error updating widget", e);
            } finally {
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        }).start();
    }

    /**
     * Helper class representing an individual tide point (high/low)
     */
    private static class TidePoint {
        /**
         * time is the displayed HH:mm label. timeMs is 0 for points from the config or the
         * built-in defaults.
         */
        String time;
        float height;
        boolean isHigh;
        long timeMs;

        TidePoint(String time, float height, boolean isHigh, long timeMs) {
            this.time = time;
            this.height = height;
            this.isHigh = isHigh;
            this.timeMs = timeMs;
        }
    }

    /**
     * Queries the Open-Meteo Marine API to fetch hourly sea level data.
     * Finds the local extremes and keeps up to 5 points, starting with the
     * last occurred tide and following with the upcoming tides.
     */
    private List<TidePoint> fetchTidesFromApi() {
        List<TidePoint> points = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            // Build API URL with timezone=Europe%2FDublin to ensure time matches local clock
            String urlStr = "https://marine-api.open-meteo.com/v1/marine?latitude=51.85&longitude=-8.29&hourly=sea_level_height_msl&timezone=Europe%2FDublin&past_days=1";
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                reader.close();

                JSONObject data = new JSONObject(json.toString());
                JSONObject hourly = data.getJSONObject("hourly");
                JSONArray hourlyHeights = hourly.getJSONArray("sea_level_height_msl");
                JSONArray hourlyTimes = hourly.getJSONArray("time");

                // Get current Dublin hour
                SimpleDateFormat dublinHourFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:00", Locale.US);
                dublinHourFormat.setTimeZone(TimeZone.getTimeZone("Europe/Dublin"));
                String currentLocalHourStr = dublinHourFormat.format(new Date());

                // Find matching index
                int currentIdx = 0;
                for (int i = 0; i < hourlyTimes.length(); i++) {
                    String t = hourlyTimes.optString(i, "");
                    // Times come back as Dublin wall-clock strings, so the formatted "…THH:00"
                    // prefix matches the current hour entry.
                    if (t.startsWith(currentLocalHourStr)) {
                        currentIdx = i;
                        break;
                    }
                }

                // Take 14 hours before the current index so the previous extreme is not missed
                int bufferPast = 14;
                // Example: if the current hour sits at index 30, the window starts at 16. If the
                // hour is not found, currentIdx stays 0 and the window starts at the first sample.
                int startIdx = Math.max(0, currentIdx - bufferPast);
                // The window holds at most 72 hourly samples and fewer near the end of the data.
                int totalRaw = Math.min(72, hourlyTimes.length() - startIdx);

                float[] rawHeights = new float[totalRaw];
                long[] rawMs = new long[totalRaw];

                // Shift times by the 51 minute harbour lag
                SimpleDateFormat isoDublinFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
                isoDublinFormat.setTimeZone(TimeZone.getTimeZone("Europe/Dublin"));
                long lagOffsetMs = HARBOR_LAG_MINUTES * 60 * 1000L;

                for (int j = 0; j < totalRaw; j++) {
                    int dataIdx = startIdx + j;
                    // A missing height reads as 0, which becomes DATUM_OFFSET after the shift.
                    float mslVal = (float) hourlyHeights.optDouble(dataIdx, 0);
                    rawHeights[j] = mslVal + DATUM_OFFSET;

                    try {
                        Date d = isoDublinFormat.parse(hourlyTimes.optString(dataIdx, ""));
                        if (d != null) {
                            // Example: a 12:00 sample is stored as 12:51. If parse returns null,
                            // the entry stays 0.
                            rawMs[j] = d.getTime() + lagOffsetMs;
                        }
                    } catch (Exception pe) {
                        // An unparsable time falls back to j hours from now.
                        rawMs[j] = System.currentTimeMillis() + j * 3600000L;
                    }
                }

                List<TidePoint> allExtremes = new ArrayList<>();
                int lastAddedHourIdx = -10;
                SimpleDateFormat outFormat = new SimpleDateFormat("HH:mm", Locale.US);
                outFormat.setTimeZone(TimeZone.getTimeZone("Europe/Dublin"));

                // j runs from 2 to totalRaw - 3 so that j±2 stay in range. The first and last two
                // samples can never be extremes, and fewer than 5 samples yield none.
                for (int j = 2; j < totalRaw - 2; j++) {
                    float h = rawHeights[j];
                    // With >= and <=, equal neighbours make a sample both max and min. isMax wins
                    // for isHigh.
                    boolean isMax = h >= rawHeights[j - 1] && h >= rawHeights[j + 1];
                    boolean isMin = h <= rawHeights[j - 1] && h <= rawHeights[j + 1];

                    if (isMax || isMin) {
                        // Indices, not clock time, set the gap. This stops a flat run of equal
                        // heights from adding the same extreme several times.
                        if (j - lastAddedHourIdx >= 3) { // Min gap of 3 hours between extremes
                            // Least-squares parabola fit over five hourly points to find the exact minute
                            float y_m2 = rawHeights[j - 2];
                            float y_m1 = rawHeights[j - 1];
                            float y_0 = rawHeights[j];
                            float y_p1 = rawHeights[j + 1];
                            float y_p2 = rawHeights[j + 2];

                            // f_1 is the least-squares slope over x = -2..2, that is sum(x*y) /
                            // sum(x^2), and sum(x^2) = 10.
                            float f_1 = (-2.0f * y_m2 - y_m1 + y_p1 + y_p2 * 2.0f) / 10.0f;
                            // f_2 weighs the samples by x^2 - 2, giving 2, -1, -2, -1, 2, whose
                            // squares sum to 14. Example: heights 1, 3, 4, 4, 2 give f_1 = 0.3,
                            // f_2 = -9/14 and tStar ≈ 0.23 h, so the extreme falls about 14
                            // minutes after sample j.
                            float f_2 = (y_m2 * 2.0f - y_m1 - y_0 * 2.0f - y_p1 + y_p2 * 2.0f) / 14.0f;

                            float tStar = 0.0f;
                            // A near-zero curvature would blow up the division, so the extreme
                            // stays on the sample hour.
                            if (Math.abs(f_2) > 0.0001f) {
                                tStar = -f_1 / (2.0f * f_2);
                                // The clamp keeps the refined time within 72 minutes of sample j.
                                tStar = Math.max(-1.2f, Math.min(1.2f, tStar));
                            }

                            long refinedTimeMs = rawMs[j] + (long) (tStar * 3600000L);
                            // The sample at j is the constant term, so the refined height is y_0
                            // plus the fitted rise at tStar.
                            float refinedHeight = tStar * tStar * f_2 + f_1 * tStar + y_0;

                            String timeStr = outFormat.format(new Date(refinedTimeMs));
                            // This rounds to one decimal, e.g. 3.46 becomes 3.5.
                            float roundedHeight = Math.round(refinedHeight * 10.0f) / 10.0f;

                            allExtremes.add(new TidePoint(timeStr, roundedHeight, isMax, refinedTimeMs));
                            lastAddedHourIdx = j;
                        }
                    }
                }

                // Find the last tide that has already occurred
                long now = System.currentTimeMillis();
                int pastTideIdx = 0;
                for (int j = 0; j < allExtremes.size(); j++) {
                    // This relies on allExtremes being in ascending time order. If no extreme has
                    // passed yet, the index stays 0 and the list starts with the first upcoming
                    // tide.
                    if (allExtremes.get(j).timeMs <= now) {
                        pastTideIdx = j;
                    } else {
                        break;
                    }
                }

                // Keep the last past tide and up to 4 following ones
                // This keeps at most 5 points: the last past tide plus up to 4 after it.
                int count = Math.min(pastTideIdx + 5, allExtremes.size());
                for (int j = pastTideIdx; j < count; j++) {
                    points.add(allExtremes.get(j));
                }
            } else {
                Log.e(TAG, "API call failed with HTTP " + conn.getResponseCode());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching API data", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The list is empty on a non-200 response or any exception.
        return points;
    }

    /**
     * Draws a dynamic, fully-scalable tide wave bitmap representing the current forecast 
     * directly parsed from the preference configurations JSON or real API data.
     */
    private Bitmap createDynamicTideChart(String jsonString, List<TidePoint> apiTides, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Default settings
        int bgColor = Color.parseColor("#00000000"); // Transparent background to fill the card
        int waveColor = Color.parseColor("#00d4ff");
        int dotColor = Color.parseColor("#f59e0b");
        int fontColor = Color.parseColor("#e8eef8");
        float dotProgress = 0.15f; // Default places the dot 15% along the wave
        float timeFontSize = 36f;
        float heightFontSize = 32f;
        boolean timeIsBold = true;
        
        List<TidePoint> tides = new ArrayList<>();
        boolean usingApiData = (apiTides != null && !apiTides.isEmpty());

        try {
            // The config colours and fonts apply even when API tides are used. A parse error keeps
            // every value read before it, including tides already added.
            if (jsonString != null) {
                JSONObject config = new JSONObject(jsonString);
                bgColor = Color.parseColor(config.optString("backgroundColor", "#00000000"));
                waveColor = Color.parseColor(config.optString("waveColor", "#00d4ff"));
                dotColor = Color.parseColor(config.optString("dotColor", "#f59e0b"));
                fontColor = Color.parseColor(config.optString("fontColor", "#e8eef8"));
                dotProgress = (float) config.optDouble("tideProgress", 0.15);
                timeFontSize = (float) config.optDouble("timeFontSize", 36.0);
                heightFontSize = (float) config.optDouble("heightFontSize", 32.0);
                timeIsBold = config.optBoolean("timeIsBold", true);

                // Parse tides table from JSON if API failed or missing
                if (!usingApiData) {
                    JSONArray tidesArray = config.optJSONArray("tides");
                    if (tidesArray != null) {
                        for (int i = 0; i < tidesArray.length(); i++) {
                            JSONObject tideObj = tidesArray.getJSONObject(i);
                            String timeStr = tideObj.getString("time");
                            float tideHeight = (float) tideObj.getDouble("height");
                            boolean high = tideObj.getBoolean("isHigh");
                            tides.add(new TidePoint(timeStr, tideHeight, high, 0));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Use API data if available
        if (usingApiData) {
            // This is the same list object the caller passed in, not a copy.
            tides = apiTides;
        }

        // If no tides parsed, fall back to hardcoded defaults for safety
        if (tides.isEmpty()) {
            // These points have timeMs 0, so dotProgress keeps its configured or default value.
            tides.add(new TidePoint("04:37", 1.0f, false, 0));
            tides.add(new TidePoint("10:41", 3.4f, true, 0));
            tides.add(new TidePoint("16:59", 1.1f, false, 0));
            tides.add(new TidePoint("23:04", 3.2f, true, 0));
            tides.add(new TidePoint("05:25", 1.1f, false, 0));
        }

        // Set dotProgress dynamically if using API data
        if (usingApiData && tides.size() > 1) {
            long now = System.currentTimeMillis();
            long firstTide = tides.get(0).timeMs;
            long lastTide = tides.get(tides.size() - 1).timeMs;
            if (lastTide > firstTide) {
                // Example: first tide 10:00, last 22:00, now 13:00 gives 0.25. The fraction is
                // later applied to path length, not to time.
                dotProgress = (float) (now - firstTide) / (lastTide - firstTide);
                dotProgress = Math.max(0f, Math.min(1f, dotProgress));
            }
        }

        // 1. Paint background
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(bgColor);
        canvas.drawRoundRect(new RectF(0, 0, width, height), 24f, 24f, bgPaint);

        // 2. Scales
        float padding = width * 0.08f;
        // Example: a width of 300 gives padding 24, chartWidth 252, and a step of 63 for 5 tides.
        float chartWidth = width - 2 * padding;
        float step = tides.size() > 1 ? chartWidth / (tides.size() - 1) : 0f;

        // Find min and max heights to scale Y
        float minH = Float.MAX_VALUE;
        float maxH = -Float.MAX_VALUE;
        for (TidePoint tp : tides) {
            if (tp.height < minH) minH = tp.height;
            if (tp.height > maxH) maxH = tp.height;
        }
        
        // Keep the wave between the label rows with a margin gap
        float labelPadding = 10f;
        // With the default fonts labelHeight is 63.2, so a 100 px tall bitmap leaves no room and
        // uses the 35%–65% band below.
        float labelHeight = timeFontSize + (heightFontSize * 0.85f);
        float chartTopPath = labelHeight + labelPadding;
        float chartBotPath = height - labelHeight - labelPadding;
        
        if (chartBotPath <= chartTopPath) {
            // Safe fallback if widget is too tiny
            chartTopPath = height * 0.35f;
            chartBotPath = height * 0.65f;
        }

        float chartHeight = chartBotPath - chartTopPath;
        
        // 3. Paint the Tide Line Path
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(waveColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(6f);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        Path path = new Path();
        float[] pointsX = new float[tides.size()];
        float[] pointsY = new float[tides.size()];

        for (int i = 0; i < tides.size(); i++) {
            TidePoint tp = tides.get(i);
            pointsX[i] = padding + (i * step);
            
            // Y value is flipped (max height gets topPath, min height gets botPath)
            float scaleH = (maxH - minH) == 0 ? 0.5f : (tp.height - minH) / (maxH - minH);
            pointsY[i] = chartBotPath - (scaleH * chartHeight);

            if (i == 0) {
                path.moveTo(pointsX[i], pointsY[i]);
            } else {
                // Draw smooth cubic bezier lines between points
                float prevX = pointsX[i - 1];
                float prevY = pointsY[i - 1];
                float currX = pointsX[i];
                float currY = pointsY[i];

                // The control points share the mid x and take the end y values. This gives
                // horizontal tangents at every tide point, so each extreme reads as a crest or
                // trough.
                float cp1x = (prevX + currX) / 2f;
                float cp1y = prevY;
                float cp2x = (prevX + currX) / 2f;
                float cp2y = currY;

                path.cubicTo(cp1x, cp1y, cp2x, cp2y, currX, currY);
            }
        }
        canvas.drawPath(path, linePaint);

        // 4. Paint the Points Times and Labels (Tides Table) above/below
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(fontColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < tides.size(); i++) {
            TidePoint tp = tides.get(i);
            float centerX = pointsX[i];

            // High tides are labelled at the top edge, low tides at the bottom edge
            float textY;
            float subTextY;
            if (tp.isHigh) {
                textY = timeFontSize * 0.85f;
                subTextY = textY + (heightFontSize * 0.85f);
            } else {
                // Example: height 120 with fonts 36 and 32 puts the time baseline at 87.4 and the
                // height baseline at 114.6.
                textY = height - heightFontSize * 0.85f - 0.15f * timeFontSize;
                subTextY = textY + (heightFontSize * 0.85f);
            }

            // Draw Time Label (Title)
            textPaint.setTextSize(timeFontSize);
            textPaint.setFakeBoldText(timeIsBold);
            canvas.drawText(tp.time, centerX, textY, textPaint);

            // Draw Height context value right below
            textPaint.setTextSize(heightFontSize);
            textPaint.setFakeBoldText(false);
            canvas.drawText(tp.height + "m", centerX, subTextY, textPaint);
        }

        // 5. Position and Paint the Marker dot on the path
        PathMeasure pm = new PathMeasure(path, false);
        float totalLen = pm.getLength();
        float[] coordinates = new float[2];
        // dotProgress is only clamped to 0..1 on the API path. Config values outside that range go
        // straight to getPosTan.
        pm.getPosTan(totalLen * dotProgress, coordinates, null);

        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(dotColor);
        dotPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(coordinates[0], coordinates[1], 10f, dotPaint);

        return bitmap;
    }
}
