/*
 * Loads the packaged config page into an HtmlUnit browser, swaps in a script AndroidBridge that
 * keeps whatever saveConfig receives, edits fields and tide rows, clicks Save and compares the
 * exact JSON. The expected string pins how the page treats edits: the cleared dot colour is left
 * out, the row whose time was cleared is dropped, and untouched values go out as they were loaded.
 */
package com.dorlelix.tidewidget;

import static org.junit.Assert.assertEquals;

import java.io.File;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTable;
import org.htmlunit.html.HtmlTableRow;
import org.junit.Test;

public class ConfigPageTest {

    @Test
    public void saveHandsTheEditedConfigToAndroidBridge() throws Exception {
        try (WebClient browser = new WebClient()) {
            HtmlPage page = browser.getPage(new File("src/main/assets/config.html").toURI().toURL());
            // Installed after the page has loaded, so Save's call lands here and its argument is
            // left on window.saved for the assertion below.
            page.executeJavaScript("window.AndroidBridge = { saveConfig: function (json) { window.saved = json; } };");

            ((HtmlInput) page.getElementById("waveColor")).setValue("#123456");
            ((HtmlInput) page.getElementById("timeFontSize")).setValue("40");
            ((HtmlInput) page.getElementById("dotColor")).setValue("");
            HtmlTable tides = page.getHtmlElementById("tides");
            // Row 0 sits before the tides, so row 2 is the 10:41 tide (second in the expected
            // JSON) and row 5 is the fifth, whose cleared time removes it from the output.
            HtmlTableRow second = tides.getRow(2);
            ((HtmlInput) second.getElementsByTagName("input").get(1)).setValue("3.8");
            ((HtmlSelect) second.getElementsByTagName("select").get(0)).setSelectedAttribute("low", true);
            HtmlTableRow last = tides.getRow(5);
            ((HtmlInput) last.getElementsByTagName("input").get(0)).setValue("");
            page.getElementById("save").click();

            assertEquals("{\"backgroundColor\":\"#00000000\",\"waveColor\":\"#123456\",\"fontColor\":\"#e8eef8\","
                + "\"tideProgress\":0.15,\"timeFontSize\":40,\"heightFontSize\":32,\"timeIsBold\":true,\"tides\":["
                + "{\"time\":\"04:37\",\"height\":1,\"isHigh\":false},{\"time\":\"10:41\",\"height\":3.8,\"isHigh\":false},"
                + "{\"time\":\"16:59\",\"height\":1.1,\"isHigh\":false},{\"time\":\"23:04\",\"height\":3.2,\"isHigh\":true}]}",
                page.executeJavaScript("window.saved").getJavaScriptResult());
        }
    }
}
