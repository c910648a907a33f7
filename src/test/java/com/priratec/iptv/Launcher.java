package com.priratec.iptv;

import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the start command. Robolectric hosts MainActivity on a TV-sized screen with the
 * stand-in hosts, then the remote keys of -Dkeys are pressed in order, two seconds apart; after the launch and
 * after each key what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-television")
public class Launcher {
    @Test public void start() throws Exception {
        AppDriver.useStandIn("online.m3u");
        AppDriver app = new AppDriver();
        AppDriver.run(2000);
        print(app, "launch");
        for (String name : System.getProperty("keys", "").trim().split("\\s+")) {
            if (name.isEmpty()) continue;
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.replace(":long", ""));
            if (name.endsWith(":long")) app.longKey(code);
            else app.key(code);
            AppDriver.run(2000);
            print(app, name);
        }
        app.close();
    }

    static void print(AppDriver app, String after) {
        System.out.println("== after " + after);
        System.out.println("screen:  " + String.join("  |  ", app.shown()).replace("\n", " / "));
        System.out.println("panel:   " + (app.panelOpen() ? "open" : "closed"));
        System.out.println("toast:   " + ShadowToast.getTextOfLatestToast());
        System.out.println("playing: " + app.playing());
        List<String> rows = app.rows();
        int selected = app.list().getSelectedItemPosition();
        for (int i = 0; i < rows.size(); i++) System.out.println((i == selected ? "  > " : "    ") + rows.get(i));
    }
}
