/*
 * Shadows every Canvas built on a bitmap and files the shadow in a weak map keyed by that bitmap,
 * so a test holding a widget's chart bitmap can fetch the canvas that drew it and read its
 * recorded text back as tide labels; an entry lapses once its bitmap is collected.
 */
package com.dorlelix.tidewidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Robolectric's legacy canvas, remembered by its bitmap so that a test can read what a chart drew. */
@Implements(Canvas.class)
public class ChartCanvas extends ShadowLegacyCanvas {
    private static final Map<Bitmap, ChartCanvas> CANVASES = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    @Implementation
    protected void __constructor__(Bitmap bitmap) {
        super.__constructor__(bitmap);
        CANVASES.put(bitmap, this);
    }

    public static ChartCanvas of(Bitmap chart) {
        // Gives null for a bitmap that no Canvas was ever built on.
        return CANVASES.get(chart);
    }

    /** Each tide as drawn: "HH:mm height high|low", high when its labels sit in the top half. */
    public List<String> tides() {
        List<String> tides = new ArrayList<>();
        // Recorded texts are paired in order, even index as time and odd as height; a lone last
        // text is dropped by the i + 1 bound. On a 100 px tall chart, a time drawn at y 30 makes
        // the tide high and one at y 70 makes it low.
        for (int i = 0; i + 1 < getTextHistoryCount(); i += 2) {
            TextHistoryEvent time = getDrawnTextEvent(i);
            boolean high = time.y < getHeight() / 2f;
            tides.add(time.text + " " + getDrawnTextEvent(i + 1).text + " " + (high ? "high" : "low"));
        }
        return tides;
    }
}
