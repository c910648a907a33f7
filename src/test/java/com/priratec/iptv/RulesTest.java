package com.priratec.iptv;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: sorting, the start choice, the recent list, skips and the refresh. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String S = AppDriver.STREAMS;
    AppDriver app;

    @After public void close() {
        if (app != null) app.close();
    }

    /** Only the six categories, in their order; Asianet ranked first, then playlist order. */
    @Test public void bundledListIsFilteredAndSorted() throws Exception {
        app = AppDriver.launch();
        List<String> names = new ArrayList<>();
        for (String row : app.rows()) names.add(row.replaceFirst("^▶ ", "").replaceFirst(" \\|.*", ""));
        assertEquals(Arrays.asList("MALAYALAM", "Asianet HD", "Asianet Movies", "Mazhavil Manorama", "Kairali TV",
                "TAMIL", "Sun TV", "Vijay TV", "HINDI", "Zee TV", "Sony SAB",
                "NATURAL & WILDLIFE", "Animal Planet", "Nat Geo Wild",
                "SPORTS", "DD Sports", "Star Sports 1", "Sony Ten 1", "MUSIC", "9XM", "Mastiii"), names);
    }

    @Test public void lastWatchedChannelWinsOverAsianet() throws Exception {
        AppDriver.prefs().edit().putString("last_url", S + "vijay.wav").commit();
        app = AppDriver.launch();
        assertEquals(S + "vijay.wav", app.playing());
    }

    @Test public void recentListIsNewestFirstWithoutRepeatsAndAtMostSeven() throws Exception {
        app = AppDriver.launch();
        for (int i = 0; i < 8; i++) app.key(KeyEvent.KEYCODE_CHANNEL_UP);
        app.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(String.join("\n", S + "sony-sab.wav", S + "animal-planet.wav", S + "zee.wav", S + "vijay.wav",
                S + "sun-tv.wav", S + "kairali-2023.wav", S + "mazhavil.wav"), AppDriver.prefs().getString("recent_urls", ""));
    }

    /** In a tab, a current channel outside it starts at its first channel, then steps wrap. */
    @Test public void channelStepsStayInTheTabAndWrap() throws Exception {
        app = AppDriver.launch();
        app.tab("Tamil");
        app.key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(S + "sun-tv.wav", app.playing());
        app.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(S + "vijay.wav", app.playing());
    }

    /** A skip stays in the category and passes streams that already failed. */
    @Test public void errorSkipPassesDeadStreams() throws Exception {
        app = AppDriver.launch();
        app.tab("Sports");
        app.click("Star Sports 1");
        app.untilReady("sony-ten-1.wav");
        app.click("DD Sports");
        app.untilReady("sony-ten-1.wav");
        assertEquals(String.join("\n", S + "sony-ten-1.wav", S + "dd-sports.wav", S + "star-sports-1.wav", S + "asianet-hd.wav"),
                AppDriver.prefs().getString("recent_urls", ""));
    }

    /** tvg-id is matched before the name, a name alone matches too, and a second launch within a day does not fetch
     *  but keeps the refreshed URLs. */
    @Test public void refreshMatchesByIdThenNameOncePerDay() throws Exception {
        AppDriver.useStandIn("online.m3u");
        app = new AppDriver().loaded();
        AppDriver.until("refresh", () -> app.panelLine(3).endsWith("(3 refreshed)"));
        app.click("Sun TV");
        assertEquals(S + "sun-tv-hd.wav", app.playing());
        app.click("Nat Geo Wild");
        assertEquals(S + "natgeo-wild.wav", app.playing());
        long fetchedAt = AppDriver.prefs().getLong("online_update_at", 0);
        app.close();
        app = new AppDriver().loaded();
        AppDriver.until("saved list matched", () -> app.panelLine(3).equals(MainActivityTest.STATUS + " (3 refreshed)"));
        assertEquals(fetchedAt, AppDriver.prefs().getLong("online_update_at", 0));
        app.click("Sun TV");
        assertEquals(S + "sun-tv-hd.wav", app.playing());
    }
}
