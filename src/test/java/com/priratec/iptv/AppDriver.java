package com.priratec.iptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StreamHost;

/** Drives MainActivity as the user and Android would: launch, remote keys, and what the screen shows. */
class AppDriver {
    static final String STREAMS = StreamHost.ROOT + "streams/";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /** Launches the app; the stand-in must be started and the preferences set before. */
    AppDriver() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("raptor_iptv_native", 0);
    }

    /** Launches with the daily refresh already done today, so the bundled list stays as it is. */
    static AppDriver launch() throws Exception {
        useStandIn("online.m3u");
        prefs().edit().putLong("online_update_at", System.currentTimeMillis()).commit();
        return new AppDriver().loaded();
    }

    AppDriver loaded() {
        until("channels loaded", () -> panelLine(3).contains(" channels"));
        return this;
    }

    void close() {
        controller.pause().stop().destroy();
    }

    /** Starts the stand-in hosts and points the daily refresh at its playlist. */
    static void useStandIn(String playlist) throws Exception {
        StreamHost.start();
        prefs().edit().putString("playlist_url", StreamHost.ROOT + playlist).commit();
    }

    /** Lets the app and the player's thread run for the given time of the app's clock. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void until(String what, BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) run(20);
        assertTrue(what, done.getAsBoolean());
    }

    /** Robolectric's Activity.getCurrentFocus answers only what it is told: tell it the window's focus, as Android keeps it. */
    private void press(int code) {
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    void key(int code) {
        press(code);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(300);
    }

    /** Holds the key past the long-press timeout, as a long press on the remote does. */
    void longKey(int code) {
        press(code);
        run(ViewConfiguration.getLongPressTimeout() + 100);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(300);
    }

    <T extends View> List<T> views(Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup && !(v instanceof PlayerView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** Texts of the views that are on screen, in view order. */
    List<String> shown() {
        List<String> out = new ArrayList<>();
        for (TextView t : views(TextView.class)) if (t.isShown()) out.add(t.getText().toString());
        return out;
    }

    /** A line of the panel: 0 is the title, 2 now-playing, 3 the status. */
    String panelLine(int index) {
        return ((TextView) ((ViewGroup) list().getParent()).getChildAt(index)).getText().toString();
    }

    /** The banner over the video, or null while it is hidden. */
    String banner() {
        View banner = ((ViewGroup) list().getParent().getParent()).getChildAt(2);
        return banner.isShown() ? ((TextView) banner).getText().toString() : null;
    }

    ListView list() {
        return views(ListView.class).get(0);
    }

    boolean panelOpen() {
        return list().isShown();
    }

    /** Each row of the channel list as it draws it: a header, or "title | meta". */
    List<String> rows() {
        ListView list = list();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getAdapter().getView(i, null, list), texts);
            out.add(String.join(" | ", texts));
        }
        return out;
    }

    private static void collectTexts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Position of the first row whose title is the channel's name, with or without the play mark. */
    int rowOf(String name) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(name + " |") || rows.get(i).startsWith("▶ " + name + " |")) return i;
        }
        throw new AssertionError(name + " not in " + rows);
    }

    /** Picks a row as a click on it does. */
    void click(String name) {
        ListView list = list();
        int at = rowOf(name);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        run(300);
    }

    void tab(String label) {
        for (TextView t : views(TextView.class)) {
            if (t instanceof Button && t.getText().toString().equals(label)) t.performClick();
        }
        run(100);
    }

    Player player() {
        return views(PlayerView.class).get(0).getPlayer();
    }

    String playing() {
        return player().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    void untilReady(String stream) {
        until(stream + " ready", () -> playing().equals(STREAMS + stream) && player().getPlaybackState() == Player.STATE_READY);
    }
}
