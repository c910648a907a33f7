/*
 * Plays live TV streams full screen with a remote-driven channel list. A bundled M3U playlist is
 * read and parsed on a background thread. Only channels in six categories are kept, sorted by
 * category, and playback starts with the last-watched or best-ranked channel. A slide-in side
 * panel shows the channels under headers, with category tabs, favourites and a recent list, all
 * persisted in SharedPreferences and keyed by stream URL. Playback errors skip to the next untried
 * channel in the same category, and once a day a network copy of the playlist rewrites changed
 * stream URLs in place, with results always posted back to the main thread.
 */
package com.priratec.iptv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * SharedPreferences file holding the keys favourites, recent_urls, last_url, playlist_url,
     * online_update_at and cache_url.
     */
    private static final String PREFS = "raptor_iptv_native";
    /**
     * The fallback returned by playlistUrl when no playlist_url preference is stored, and so the
     * list that the daily refresh in updateChannelsOnline fetches by default.
     */
    private static final String DEFAULT_PLAYLIST_URL = "https://iptv-org.github.io/iptv/index.m3u";

    private static final String MALAYALAM_PLAYLIST_URL = "https://iptv-org.github.io/iptv/languages/mal.m3u";
    private static final String MIRROR_PLAYLIST_URL = "https://cdn.jsdelivr.net/gh/iptv-org/iptv@gh-pages/index.m3u";
    /**
     * Tab order for the panel. "All" and "Favourites" are filters handled in refreshRows; the
     * other six must match the category strings produced by categoryFor, or their tabs show
     * nothing.
     */
    private static final String[] CATEGORIES = new String[] {
            "All", "Malayalam", "Tamil", "Hindi", "Natural & Wildlife", "Sports", "Music", "Favourites"
    };
    /**
     * Lowercase substrings that isMalayalam looks for in a channel's lowercased name and tvg-id,
     * so any name merely containing one of them counts as a match.
     */
    private static final String[] MALAYALAM_NAMES = new String[] {
            "malayalam", "asianet", "amrita", "mazhavil", "surya", "flowers", "kairali", "manorama",
            "mathrubhumi", "jaihind", "janam", "mediaone", "reporter", "24 news",
            "news18 kerala", "kerala", "safari tv", "goodness", "harvest"
    };

    /**
     * One playlist entry. Name, group and id come from the #EXTINF line and never change; url and
     * logo stay mutable because the online refresh rewrites them in place.
     */
    private static class Channel {
        final String name;
        String logo;
        final String group;
        final String id;
        String url;
        /**
         * Assigned by applyChannels from categoryFor; null until then.
         */
        String category;
        /**
         * Position among kept channels before sorting, used as the final tie-breaker so
         * equal-ranked channels keep playlist order.
         */
        int order;
        Channel(String n, String l, String g, String i, String u) {
            name = n; logo = l; group = g; id = i; url = u;
        }
    }

    /**
     * A list row is either a header label or a channel; the factories guarantee exactly one of the
     * two is non-null, which isHeader relies on.
     */
    private static class Row {
        final String header;
        final Channel channel;
        private Row(String h, Channel c) { header = h; channel = c; }
        static Row header(String h) { return new Row(h, null); }
        static Row channel(Channel c) { return new Row(null, c); }
        boolean isHeader() { return channel == null; }
    }

    /**
     * Posts the delayed splash fade-out and the banner hide, which is tagged with the "banner"
     * token so it can be cancelled.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so the asset load and the online refresh queued after it run strictly in
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Up to four logo downloads run at once, separate from playlist work so slow images never
     * delay channel loading.
     */
    private final ExecutorService imageExecutor = Executors.newFixedThreadPool(4);
    /**
     * Decoded logos keyed by logo URL, shared by every row so scrolling back reuses bitmaps
     * instead of downloading again; holds at most 8 MB of bitmap bytes.
     */
    private final LruCache<String, Bitmap> logoCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String url, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    /**
     * The filtered, sorted channel list; every row, channel switch and start choice is derived
     * from it.
     */
    private final List<Channel> allChannels = new ArrayList<>();
    /**
     * Rebuilt by refreshRows; its indices are the ListView positions, so the adapter and the click
     * listeners index it directly.
     */
    private final List<Row> visibleRows = new ArrayList<>();
    /**
     * Stream URLs that isMalayalam accepts outright, filled by fetchMalayalamUrls.
     */
    private final Set<String> malayalamUrls = new HashSet<>();
    /**
     * Favourites are identified by stream URL, so a channel whose URL the online refresh changes
     * drops out of favourites.
     */
    private final Set<String> favouriteUrls = new HashSet<>();
    /**
     * Most recent first, capped at seven by playChannel and stored newline-joined.
     */
    private final List<String> recentUrls = new ArrayList<>();
    /**
     * URLs that raised a player error during this run; nextChannelInCategory skips them and they
     * are never cleared.
     */
    private final Set<String> deadUrls = new HashSet<>();
    /**
     * Keeps updateChannelsOnline to a single attempt per activity instance.
     */
    private boolean onlineUpdateDone = false;
    private SharedPreferences prefs;

    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout root;
    private LinearLayout panel;
    private ListView channelList;
    private ChannelAdapter adapter;
    private TextView nowPlayingText;
    private TextView statusText;
    private TextView channelBanner;
    private ProgressBar progressBar;
    private final List<Button> categoryButtons = new ArrayList<>();
    private EditText searchInput;
    private Button favouriteButton;
    /**
     * Compared with other channels by URL everywhere, never by identity.
     */
    private Channel currentChannel;
    private String activeCategory = "All";
    private String query = "";
    private boolean panelVisible = false;
    /**
     * Set once an automatic start has happened, so a later applyChannels does not restart
     * playback.
     */
    private boolean defaultPlaybackStarted = false;

    /**
     * Consecutive automatic skips after errors; reset when playback reaches READY or the user
     * picks a channel.
     */
    private int defaultErrorTries = 0;
    /**
     * ListView position that gets the highlighted background, or -1 when nothing is selected.
     */
    private int selectedRow = -1;

    /**
     * Preferences are loaded before buildUi because the list listeners and refreshRows read them,
     * the views exist before buildPlayer attaches playerView, and loadChannels comes last since it
     * updates statusText, progressBar and the adapter.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        favouriteUrls.addAll(prefs.getStringSet("favourites", Collections.emptySet()));
        String saved = prefs.getString("recent_urls", "");
        // Guarded because splitting an empty string would give one empty entry, which would then
        // count as a recent URL.
        if (!saved.isEmpty()) for (String u : saved.split("\n")) recentUrls.add(u);
        buildUi();
        buildPlayer();
        hideSystemUi();
        loadChannels(false);
    }

    /**
     * Converts dp to pixels with rounding; with density 1.5, dp(22) gives round(33.0) = 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable rounded(int color, int radius, int strokeColor, int strokeDp) {
        // Glass gradient for panels / banners / channel cards / buttons; clearly green base
        // colours get a green gradient, everything else a translucent dark one.
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        // Only the red and green bytes of the colour are tested. For 0xFF00C853, r = 0 and g =
        // 0xC8 = 200 > 120 and > 0 + 40, so the green gradient is used; for 0xCC1A1A1A, g = 26 and
        // the dark gradient is used.
        boolean green = g > 120 && g > r + 40;
        GradientDrawable d = green
                ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF00E676, 0xFF00C853, 0xFF009624})
                : new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0x59FFFFFF, 0x3300C853, 0xCC0A1410});
        d.setCornerRadius(dp(radius));
        // The stroke width is in dp and is skipped for zero, so callers pass 0 to get an
        // unbordered shape.
        if (strokeDp > 0) d.setStroke(dp(strokeDp), strokeColor);
        return d;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(value);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return tv;
    }

    /**
     * Focusable in touch mode so D-pad focus lands on the button; focus swaps between the green
     * and dark rounded backgrounds.
     */
    private Button button(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(14);
        b.setTextColor(0xFFFFFFFF);
        b.setAllCaps(false);
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setBackground(rounded(0xCC1A1A1A, 20, 0xFF3A3A3A, 1));
        b.setPadding(dp(14), dp(8), dp(14), dp(8));
        b.setOnFocusChangeListener((v, focused) -> {
            b.setBackground(focused
                    ? rounded(0xFF00C853, 20, 0xFF00E676, 2)
                    : rounded(0xCC1A1A1A, 20, 0xFF3A3A3A, 1));
            // Scale is reset to 1 on every focus change, so no enlarged state can persist.
            b.setScaleX(1.0f);
            b.setScaleY(1.0f);
        });
        return b;
    }

    /**
     * Children of root are stacked in the order added: video, spinner, banner, side panel, and
     * finally the splash from showSplash, which therefore covers everything while it is shown.
     */
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Keeps the last video frame visible while a new channel is prepared, instead of flashing
        // the black shutter.
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setShutterBackgroundColor(0xFF000000);
        root.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        root.addView(progressBar, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));

        channelBanner = text("", 24, 0xFFFFFFFF, true);
        channelBanner.setPadding(dp(22), dp(14), dp(22), dp(14));
        channelBanner.setBackground(rounded(0xE60A0A0A, 18, 0xFF00C853, 2));
        channelBanner.setVisibility(View.GONE);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
        bp.setMargins(dp(28), 0, 0, dp(28));
        root.addView(channelBanner, bp);

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(18), dp(20), dp(18));
        panel.setBackground(rounded(0xE60A0A0A, 24, 0x6600C853, 1));
        panel.setVisibility(View.GONE);
        // The panel is 540dp wide with a 22dp margin; setPanelVisible slides it by 560dp, which
        // moves it fully off the left edge.
        FrameLayout.LayoutParams lpPanel = new FrameLayout.LayoutParams(dp(540), MATCH_PARENT, Gravity.START);
        lpPanel.setMargins(dp(22), dp(22), 0, dp(22));
        root.addView(panel, lpPanel);

        TextView title = text("RAPTOR IPTV", 30, 0xFFFFFFFF, true);
        panel.addView(title);

        // "Live TV •", Instagram icon and handle kept on one line, vertically centered.
        LinearLayout liveLine = new LinearLayout(this);
        liveLine.setOrientation(LinearLayout.HORIZONTAL);
        liveLine.setGravity(Gravity.CENTER_VERTICAL);
        liveLine.setPadding(0, dp(2), 0, dp(10));

        TextView liveTv = text("Live TV  •  ", 16, 0xFFFFFFFF, true);
        liveTv.setIncludeFontPadding(false);
        liveLine.addView(liveTv);

        ImageView igIcon = new ImageView(this);
        igIcon.setImageResource(R.drawable.instagram);
        LinearLayout.LayoutParams igParams = new LinearLayout.LayoutParams(dp(22), dp(22));
        igParams.setMargins(0, 0, dp(3), 0);
        liveLine.addView(igIcon, igParams);

        TextView igName = text("iptv.creator", 16, 0xFFFFFFFF, true);
        igName.setIncludeFontPadding(false);
        liveLine.addView(igName);

        panel.addView(liveLine);

        nowPlayingText = text("Loading channels…", 17, 0xFFFFFFFF, true);
        nowPlayingText.setSingleLine(true);
        nowPlayingText.setPadding(dp(14), dp(10), dp(14), dp(10));
        nowPlayingText.setBackground(rounded(0xCC151515, 14, 0xFF00C853, 1));
        panel.addView(nowPlayingText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        statusText = text("Loading channels…", 14, 0xFFA1A1AA, false);
        statusText.setPadding(0, dp(2), 0, dp(8));
        panel.addView(statusText);

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        for (String c : CATEGORIES) {
            // Only the label is shortened; the tag and the click handler keep the full category
            // name that refreshRows compares against.
            Button b = button("Natural & Wildlife".equals(c) ? "Wildlife" : c);
            b.setTag(c);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            bl.setMargins(0, 0, dp(8), dp(10));
            // Changing the tab rebuilds the rows and moves the selection to the current or first
            // channel.
            b.setOnClickListener(v -> { activeCategory = c; refreshRows(true); });
            categoryButtons.add(b);
            tabs.addView(b, bl);
        }
        hs.addView(tabs);
        panel.addView(hs);

        adapter = new ChannelAdapter();
        channelList = new ListView(this);
        channelList.setAdapter(adapter);
        channelList.setDivider(null);
        channelList.setDividerHeight(dp(6));
        channelList.setSelector(android.R.color.transparent);
        channelList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        channelList.setFocusable(true);
        channelList.setFocusableInTouchMode(true);
        // Rows themselves take D-pad selection, so the selection listener below sees every move.
        channelList.setItemsCanFocus(false);
        // Zero height with weight 1 lets the list fill whatever panel height the title, status and
        // tabs leave.
        panel.addView(channelList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Repaints the rows on every selection move, because getView draws the highlight from
        // selectedRow rather than from a selector.
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedRow = position;
                adapter.notifyDataSetChanged();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { selectedRow = -1; }
        });
        // Bounds and header checks guard against positions that no longer match a rebuilt
        // visibleRows; a channel click plays it and closes the panel.
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= visibleRows.size()) return;
            Row row = visibleRows.get(position);
            if (!row.isHeader()) {
                playChannel(row.channel, false);
                setPanelVisible(false);
            }
        });
        // Long press toggles the favourite by URL and consumes the event, so no click follows;
        // headers are ignored.
        channelList.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= visibleRows.size()) return true;
            Row row = visibleRows.get(position);
            if (row.isHeader()) return true;
            if (favouriteUrls.contains(row.channel.url)) {
                favouriteUrls.remove(row.channel.url);
                Toast.makeText(this, "Removed from Favourites", Toast.LENGTH_SHORT).show();
            } else {
                favouriteUrls.add(row.channel.url);
                Toast.makeText(this, "Added to Favourites ★", Toast.LENGTH_SHORT).show();
            }
            // A fresh copy of the set is stored, then rows are rebuilt without moving the
            // selection.
            prefs.edit().putStringSet("favourites", new HashSet<>(favouriteUrls)).apply();
            refreshRows(false);
            return true;
        });

        setContentView(root);
        // Called after setContentView so the splash is added above every other child of root.
        showSplash();
    }

    /**
     * Fades the splash in over 450 ms; 1300 ms after the call it fades out over 400 ms and removes
     * itself from root.
     */
    private void showSplash() {
        LinearLayout splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(0xFF000000);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        splash.addView(logo, new LinearLayout.LayoutParams(dp(120), dp(120)));
        TextView name = text("RAPTOR IPTV", 38, 0xFFFFFFFF, true);
        name.setGravity(Gravity.CENTER);
        splash.addView(name);
        TextView sub = text("LIVE TV", 16, 0xFF00C853, true);
        sub.setGravity(Gravity.CENTER);
        sub.setLetterSpacing(0.3f);
        splash.addView(sub);
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        splash.setAlpha(0f);
        splash.animate().alpha(1f).setDuration(450).start();
        mainHandler.postDelayed(() -> splash.animate().alpha(0f).setDuration(400)
                .withEndAction(() -> root.removeView(splash)).start(), 1300);
    }

    private void buildPlayer() {
        // Media3 buffer settings: at least 15 s and at most 50 s buffered, with 1.5 s needed to
        // start and 3 s to resume after a rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 50000, 1500, 3000)
                .build();
        player = new ExoPlayer.Builder(this).setLoadControl(loadControl).build();
        playerView.setPlayer(player);
        // Every later prepare() therefore starts playing as soon as enough is buffered.
        player.setPlayWhenReady(true);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                progressBar.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                // Reaching READY proves the stream works, so the skip budget for errors starts
                // over.
                if (state == Player.STATE_READY) defaultErrorTries = 0;
            }
            // When the stream carries a title, it is shown after the channel name in the panel and
            // in the banner.
            @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                CharSequence t = mediaMetadata.title;
                if (t != null && t.length() > 0 && currentChannel != null) {
                    nowPlayingText.setText("▶  " + currentChannel.name + "  •  " + t);
                    showBanner(currentChannel.name + "\n" + t);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                progressBar.setVisibility(View.GONE);
                // The failing URL is recorded before searching, so nextChannelInCategory passes
                // over it and over every earlier failure.
                if (currentChannel != null) deadUrls.add(currentChannel.url);
                // Auto-recover: skip to the next working channel in the same category so the user
                // is not left stuck on a channel that can't play.
                if (defaultErrorTries < 8) {
                    // playChannel with automatic = true leaves this counter alone, so eight
                    // failures in a row without any channel reaching READY end the skipping.
                    defaultErrorTries++;
                    Channel next = nextChannelInCategory(currentChannel);
                    if (next != null) {
                        showBanner("Channel not working • Trying " + next.name);
                        playChannel(next, true);
                        return;
                    }
                }
                // Reached when the budget is spent or no untried channel remains in the category;
                // playback then stays stopped.
                showBanner("This channel could not be played");
                Toast.makeText(MainActivity.this, "This channel could not be played. Try another channel.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Stored playlist_url if present, otherwise the default list.
     */
    private String playlistUrl() {
        return prefs.getString("playlist_url", DEFAULT_PLAYLIST_URL);
    }

    /**
     * Reads the bundled channels.m3u on the playlist executor and posts the parsed list to the
     * main thread; any read or parse exception just shows a failure message.
     */
    private void loadChannels(boolean remote) {
        statusText.setText("Loading channels…");
        progressBar.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            try {
                try (InputStream is = getAssets().open("channels.m3u");
                     BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line).append('\n');
                    List<Channel> parsed = parseM3u(sb.toString());
                    // The online refresh is started only after applyChannels has filled
                    // allChannels, since it matches against that list.
                    runOnUiThread(() -> { applyChannels(parsed, false); updateChannelsOnline(); });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    statusText.setText("Could not load channels.");
                    nowPlayingText.setText("No channels loaded");
                });
            }
        });
    }

    /** One-shot silent refresh of each channel's stream URL from the list at playlistUrl,
     *  matched by tvg-id, then by name. Keeps the bundled list but self-heals changed stream URLs.
     *  Fetches at most once per 24h and saves the list, which launches within that day match
     *  again; failures are ignored (the bundled URL keeps working).
     *  Does NOT change category ordering or re-apply the channel list. */
    private void updateChannelsOnline() {
        if (onlineUpdateDone) return;
        onlineUpdateDone = true;
        // A missing timestamp defaults to 0, so the first run always fetches; within 24 hours the
        // fetch is skipped, the status text is still set and the list saved by that fetch is
        // matched again, so its URLs outlive a restart.
        long last = prefs.getLong("online_update_at", 0);
        boolean fetchedToday = System.currentTimeMillis() - last < 86_400_000L;
        if (fetchedToday) {
            statusText.setText(allChannels.size() + " channels • list updated online");
        }
        executor.execute(() -> {
            try {
                String body = fetchedToday ? null : fetchText(playlistUrl());
                List<Channel> remote = fetchedToday ? readCachedChannels(playlistUrl()) : parseM3u(body);
                if (remote == null) return;
                // Keys are lowercased; when several remote entries share an id or name, the last
                // one parsed wins.
                Map<String, Channel> byId = new HashMap<>();
                Map<String, Channel> byName = new HashMap<>();
                for (Channel r : remote) {
                    if (!r.id.isEmpty()) byId.put(r.id.toLowerCase(Locale.ROOT), r);
                    byName.put(r.name.toLowerCase(Locale.ROOT), r);
                }
                int updated = 0;
                for (Channel ch : allChannels) {
                    // Channels with an empty id fall through to the name lookup, because empty ids
                    // are never put into byId.
                    Channel r = byId.get(ch.id.toLowerCase(Locale.ROOT));
                    if (r == null) r = byName.get(ch.name.toLowerCase(Locale.ROOT));
                    // Only a differing URL counts as an update; the logo is replaced only when the
                    // remote one is non-empty.
                    if (r != null && !r.url.equals(ch.url)) { ch.url = r.url; if (!r.logo.isEmpty()) ch.logo = r.logo; updated++; }
                }
                // Any exception skips these lines, so a failed refresh is retried on the next launch
                // instead of waiting a day.
                if (!fetchedToday) {
                    writeCache(playlistUrl(), body);
                    prefs.edit().putLong("online_update_at", System.currentTimeMillis()).apply();
                }
                int u = updated;
                runOnUiThread(() -> {
                    statusText.setText(allChannels.size() + " channels • list updated online" + (u > 0 ? " (" + u + " refreshed)" : ""));
                    adapter.notifyDataSetChanged();
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Assigns categories, keeps only the six real categories (dropping "Others"), sorts, publishes
     * to allChannels, rebuilds rows and starts playback the first time.
     */
    private void applyChannels(List<Channel> parsed, boolean remote) {
        List<Channel> list = new ArrayList<>();
        for (Channel c : parsed) {
            c.category = categoryFor(c);
            // Order is taken before the keep test, so it counts kept channels only; a dropped
            // entry shares the number of the next kept one, which never matters.
            c.order = list.size();
            if ("Malayalam".equals(c.category) || "Tamil".equals(c.category) || "Hindi".equals(c.category)
                    || "Natural & Wildlife".equals(c.category) || "Sports".equals(c.category) || "Music".equals(c.category)) {
                list.add(c);
            }
        }
        // Strict category grouping: Malayalam, Tamil, Hindi, Natural & Wildlife, Sports, Music.
        // Asianet channels are ranked first within their category; the rest keep their playlist order.
        Collections.sort(list, new Comparator<Channel>() {
            // For example, a Tamil channel sorts after every Malayalam one (1 against 0); within
            // Malayalam a name containing "asianet hd" (rank 0) precedes other channels (rank 99),
            // which then follow by order.
            @Override public int compare(Channel a, Channel b) {
                int ca = categoryOrder(a.category);
                int cb = categoryOrder(b.category);
                if (ca != cb) return Integer.compare(ca, cb);
                int ra = asianetRank(a);
                int rb = asianetRank(b);
                if (ra != rb) return Integer.compare(ra, rb);
                return Integer.compare(a.order, b.order);
            }
        });

        // Replaced in place, because the adapter and the other methods hold this same list
        // instance.
        allChannels.clear();
        allChannels.addAll(list);
        refreshRows(true);
        statusText.setText(list.size() + " channels • Malayalam first");

        if (!defaultPlaybackStarted) {
            // The last played URL wins first, then bestAsianetChannel, then the first kept
            // channel; with an empty list nothing plays.
            String lastUrl = prefs.getString("last_url", "");
            Channel startChannel = null;

            for (Channel c : allChannels) {
                if (c.url.equals(lastUrl)) {
                    startChannel = c;
                    break;
                }
            }

            if (startChannel == null) {
                startChannel = bestAsianetChannel();
            }

            if (startChannel != null) {
                playChannel(startChannel, true);
            } else if (!list.isEmpty()) {
                playChannel(list.get(0), true);
            }
        } else {
            // Without a new start, the spinner shown by loadChannels must be hidden here.
            progressBar.setVisibility(View.GONE);
        }

        focusCurrentOrFirstChannel();
    }

    /**
     * Filters allChannels by tab and query into visibleRows. With select set, the selection also
     * moves to the current or first channel.
     */
    private void refreshRows(boolean select) {
        visibleRows.clear();
        List<Channel> filtered = new ArrayList<>();
        for (Channel c : allChannels) {
            if ("Favourites".equals(activeCategory) && !favouriteUrls.contains(c.url)) continue;
            if (!"All".equals(activeCategory) && !"Favourites".equals(activeCategory) && !activeCategory.equals(c.category)) continue;
            // The query is compared as stored, so it must already be lowercase to match the
            // lowercased names.
            if (!query.isEmpty() && !c.name.toLowerCase(Locale.ROOT).contains(query)) continue;
            filtered.add(c);
        }
        // Only the unfiltered All view gets the Favourites and Recently Watched sections; these
        // channels are then repeated under their own category header.
        if ("All".equals(activeCategory) && query.isEmpty()) {
            List<Channel> favs = new ArrayList<>();
            List<Channel> recent = new ArrayList<>();
            for (Channel c : filtered) if (favouriteUrls.contains(c.url)) favs.add(c);
            // Walking recentUrls on the outside keeps newest-first order; favourites are left out
            // so they are not listed twice.
            for (String u : recentUrls) for (Channel c : filtered)
                if (c.url.equals(u) && !favouriteUrls.contains(u)) recent.add(c);
            if (!favs.isEmpty()) {
                visibleRows.add(Row.header("★ FAVOURITES"));
                for (Channel c : favs) visibleRows.add(Row.channel(c));
            }
            if (!recent.isEmpty()) {
                visibleRows.add(Row.header("RECENTLY WATCHED"));
                for (Channel c : recent) visibleRows.add(Row.channel(c));
            }
            // A header is added whenever the category changes, which gives one header per category
            // only because allChannels is sorted by category.
            String last = null;
            for (Channel c : filtered) {
                if (!c.category.equals(last)) {
                    last = c.category;
                    visibleRows.add(Row.header(last.toUpperCase(Locale.ROOT)));
                }
                visibleRows.add(Row.channel(c));
            }
        } else {
            for (Channel c : filtered) visibleRows.add(Row.channel(c));
        }
        adapter.notifyDataSetChanged();
        if (select) focusCurrentOrFirstChannel();
    }

    /**
     * Finds the row of the current channel by URL, or falls back to the first non-header row; a
     * list of only headers leaves the selection untouched.
     */
    private void focusCurrentOrFirstChannel() {
        if (visibleRows.isEmpty()) return;
        int target = -1;
        if (currentChannel != null) {
            for (int i = 0; i < visibleRows.size(); i++) {
                Row row = visibleRows.get(i);
                if (!row.isHeader() && row.channel.url.equals(currentChannel.url)) {
                    target = i;
                    break;
                }
            }
        }
        if (target < 0) {
            for (int i = 0; i < visibleRows.size(); i++) {
                if (!visibleRows.get(i).isHeader()) {
                    target = i;
                    break;
                }
            }
        }
        if (target >= 0) {
            selectedRow = target;
            channelList.setSelection(target);
            // Focus is taken only when the panel is shown, so a hidden list never steals D-pad
            // keys.
            if (panelVisible) channelList.requestFocus();
        }
    }

    /**
     * Strict less-than keeps the earliest channel among equal ranks; rank 99 means no name
     * contains "asianet", and null is returned.
     */
    private Channel bestAsianetChannel() {
        Channel best = null;
        int bestRank = 99;
        for (Channel c : allChannels) {
            int rank = asianetRank(c);
            if (rank < bestRank) {
                bestRank = rank;
                best = c;
            }
        }
        return bestRank < 99 ? best : null;
    }
    // Next channel after `current`, but only a (not-known-dead) channel in the SAME category, so
    // error recovery stays within the category the user picked. Pass null to start from the
    // first channel.
    private Channel nextChannelInCategory(Channel current) {
        // Trace with category order A, B (dead), C and current A: A sets after, B is skipped, C is
        // returned. If A is last, null is returned, as there is no wrap-around.
        boolean after = (current == null);
        for (Channel c : allChannels) {
            if (current != null && !current.category.equals(c.category)) continue;
            // A dead current channel still sets after, which is what lets onPlayerError continue
            // past the channel it just marked dead.
            if (deadUrls.contains(c.url)) {
                if (current != null && c.url.equals(current.url)) after = true;
                continue;
            }
            if (after && (current == null || !c.url.equals(current.url))) return c;
            if (current != null && c.url.equals(current.url)) after = true;
        }
        return null;
    }

    /**
     * automatic = true marks starts by the app (startup, error skips); false marks user choices,
     * which reset the error budget. Both save last_url and the recent list.
     */
    private void playChannel(Channel channel, boolean automatic) {
        if (channel == null || player == null) return;
        currentChannel = channel;

        if (automatic) {
            defaultPlaybackStarted = true;
        }

        if (!automatic) {
            defaultErrorTries = 0;
        }

        prefs.edit().putString("last_url", channel.url).apply();
        // Removing before re-inserting keeps each URL once; for example, replaying the third entry
        // moves it to the front, and an eighth distinct URL drops the oldest.
        recentUrls.remove(channel.url);
        recentUrls.add(0, channel.url);
        while (recentUrls.size() > 7) recentUrls.remove(recentUrls.size() - 1);
        prefs.edit().putString("recent_urls", String.join("\n", recentUrls)).apply();
        nowPlayingText.setText("▶  " + channel.name);
        progressBar.setVisibility(View.VISIBLE);

        showBanner(channel.name);

        // Replaces whatever is playing; the player listener then drives the spinner, title and
        // error handling.
        player.setMediaItem(MediaItem.fromUri(channel.url));
        player.prepare();
        player.play();

        // Repaints rows so the play marker and highlight follow the new current channel.
        adapter.notifyDataSetChanged();
    }

    /**
     * Each call cancels the pending hide by its token and schedules a new one, so the banner stays
     * up 3 s after the latest message.
     */
    private void showBanner(String value) {
        channelBanner.setText(value);
        channelBanner.setVisibility(View.VISIBLE);
        mainHandler.removeCallbacksAndMessages("banner");
        mainHandler.postAtTime(() -> channelBanner.setVisibility(View.GONE), "banner",
                SystemClock.uptimeMillis() + 3000);
    }

    private void setPanelVisible(boolean visible) {
        panelVisible = visible;
        if (visible) {
            panel.setVisibility(View.VISIBLE);
            // Starts off screen at -560dp and slides in over 280 ms; hiding slides back over 220
            // ms and sets GONE only when the animation ends.
            panel.setTranslationX(-dp(560));
            panel.animate().translationX(0).setDuration(280).start();
        } else {
            panel.animate().translationX(-dp(560)).setDuration(220)
                    .withEndAction(() -> panel.setVisibility(View.GONE)).start();
        }

        if (visible) {
            focusCurrentOrFirstChannel();
        } else {
            // Moving focus to root makes sure D-pad keys no longer reach the hidden list.
            root.requestFocus();
        }

        hideSystemUi();
    }

    /**
     * Fills malayalamUrls from the language playlist. The parse finishes before any URL is added,
     * so a failed fetch adds nothing.
     */
    private void fetchMalayalamUrls() {
        try {
            for (Channel c : parseM3u(fetchText(MALAYALAM_PLAYLIST_URL))) {
                malayalamUrls.add(c.url);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocking GET with 15 s connect and 30 s read timeouts, following redirects; the body is
     * decoded as UTF-8 and rejoined with newlines. The connection is always closed.
     */
    private String fetchText(String target) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("User-Agent", "RAPTOR-IPTV-Android-TV/2.0");
        conn.setInstanceFollowRedirects(true);
        try (InputStream is = conn.getInputStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns the saved playlist parsed again, but only when it was saved for this exact URL; a
     * mismatch, a missing file or any error gives null.
     */
    private List<Channel> readCachedChannels(String url) {
        try {
            if (!url.equals(prefs.getString("cache_url", ""))) return null;
            File f = new File(getFilesDir(), "playlist.m3u");
            if (!f.exists()) return null;
            try (InputStream is = new FileInputStream(f);
                 BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append('\n');
                return parseM3u(sb.toString());
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * cache_url is recorded only after the file is written, so readCachedChannels never pairs a
     * URL with a partly written file.
     */
    private void writeCache(String url, String body) {
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "playlist.m3u"))) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
            prefs.edit().putString("cache_url", url).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each #EXTINF line sets a pending name, logo, group and id, and the next non-comment line is
     * taken as its stream URL; other # lines and blank lines are skipped.
     */
    private List<Channel> parseM3u(String body) {
        List<Channel> list = new ArrayList<>();
        String[] lines = body.split("\\r?\\n");
        String name = null, logo = "", group = "Other", id = "";
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF")) {
                // The title is everything after the last comma, so a title containing a comma
                // keeps only its final part; an empty title becomes "Channel".
                int comma = line.lastIndexOf(',');
                name = comma >= 0 ? line.substring(comma + 1).trim() : "Channel";
                if (name.isEmpty()) name = "Channel";
                logo = attribute(line, "tvg-logo");
                String g = attribute(line, "group-title");
                group = g.isEmpty() ? "Other" : g;
                id = attribute(line, "tvg-id");
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // A URL with no #EXTINF before it gets a numbered name; with two channels already
                // parsed it becomes "Channel 3".
                if (name == null) {
                    name = "Channel " + (list.size() + 1);
                    logo = "";
                    group = "Other";
                    id = "";
                }
                // Entries with this exact name, ignoring case, or with an id starting with this
                // prefix are dropped here and never reach any list.
                boolean is24News = name.equalsIgnoreCase("24 News HD")
                        || id.toLowerCase(Locale.ROOT).startsWith("24newshd.pk");

                if (!is24News) {
                    list.add(new Channel(name, logo, group, id, line));
                }
                // Clearing the name makes the next URL without its own #EXTINF take the numbered
                // fallback.
                name = null;
            }
        }
        return list;
    }

    /**
     * Returns the first quoted value of key="…" in the line, or an empty string; Pattern.quote
     * makes the hyphen in keys like tvg-id literal.
     */
    private String attribute(String line, String key) {
        Matcher matcher = Pattern.compile(Pattern.quote(key) + "=\"([^\"]*)\"").matcher(line);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * True when the URL is in malayalamUrls, when the name holds any character from the Malayalam
     * Unicode block, or when a listed substring occurs in the name or id.
     */
    private boolean isMalayalam(Channel c) {
        if (malayalamUrls.contains(c.url)) return true;

        String n = c.name.toLowerCase(Locale.ROOT);
        String id = c.id.toLowerCase(Locale.ROOT);

        for (int i = 0; i < c.name.length(); i++) {
            char ch = c.name.charAt(i);
            if (ch >= 0x0D00 && ch <= 0x0D7F) return true;
        }

        for (String name : MALAYALAM_NAMES) {
            if (n.contains(name) || id.contains(name)) return true;
        }
        return false;
    }

    /**
     * Lower means earlier: names containing "asianet hd" rank 0, plain "asianet" rank 1, other
     * names containing it rank 2 unless they also contain news, movies, plus or gold (rank 3), and
     * the rest 99.
     */
    private int asianetRank(Channel c) {
        String n = c.name.toLowerCase(Locale.ROOT);
        if (n.contains("asianet hd")) return 0;
        // Matches "asianet" followed only by optional spaces and then either the end or an opening
        // parenthesis, so both "asianet" and "asianet (in)" rank 1.
        if (n.matches("^asianet\\s*(\\(|$).*")) return 1;
        if (n.contains("asianet") && !n.matches(".*(news|movies|plus|gold).*")) return 2;
        if (n.contains("asianet")) return 3;
        return 99;
    }

    /**
     * An exact group of one of the six categories wins, then Malayalam detection, then known
     * nature-channel names, then a group of "sports" in any case; everything else becomes
     * "Others", which applyChannels drops.
     */
    private String categoryFor(Channel c) {
        if ("Malayalam".equals(c.group) || "Tamil".equals(c.group) || "Hindi".equals(c.group)
                || "Natural & Wildlife".equals(c.group) || "Sports".equals(c.group) || "Music".equals(c.group)) return c.group;
        if (isMalayalam(c)) return "Malayalam";
        String n = c.name.toLowerCase(Locale.ROOT);
        if (n.startsWith("animal planet") || n.startsWith("discovery")
                || n.contains("national geographic") || n.contains("bbc earth")) return "Natural & Wildlife";
        if ("sports".equals(c.group.toLowerCase(Locale.ROOT))) return "Sports";
        return "Others";
    }

    /**
     * Sort key for the comparator in applyChannels; unknown categories sort after Music.
     */
    private int categoryOrder(String category) {
        switch (category) {
            case "Malayalam": return 0;
            case "Tamil": return 1;
            case "Hindi": return 2;
            case "Natural & Wildlife": return 3;
            case "Sports": return 4;
            case "Music": return 5;
            default: return 6;
        }
    }

    /**
     * Channel rows in display order; when the current view shows no channels, the whole list is
     * used so channel up and down still work.
     */
    private List<Channel> visibleChannels() {
        List<Channel> out = new ArrayList<>();
        for (Row r : visibleRows) if (!r.isHeader()) out.add(r.channel);
        return out.isEmpty() ? allChannels : out;
    }

    /**
     * Steps through the visible channels with wrap-around: with five channels and the current one
     * at index 0, previous gives (0 - 1 + 5) % 5 = 4. Without a match the first channel plays.
     */
    private void changeChannel(boolean next) {
        List<Channel> list = visibleChannels();
        if (list.isEmpty()) return;
        int index = -1;
        if (currentChannel != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).url.equals(currentChannel.url)) {
                    index = i;
                    break;
                }
            }
        }
        if (index < 0) {
            index = 0;
        } else {
            int direction = next ? 1 : -1;
            index = (index + direction + list.size()) % list.size();
        }
        playChannel(list.get(index), false);
        if (panelVisible) focusCurrentOrFirstChannel();
    }

    /**
     * Only key-down events are handled here, so each press acts once; handled keys return true and
     * never reach the views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_BACK) {
            // Back closes the panel if it is open, otherwise finishes the activity.
            if (panelVisible) setPanelVisible(false);
            else finish();
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_LEFT && !panelVisible) {
            setPanelVisible(true);
            return true;
        }
        // Right closes the panel only while the list has focus, so in the tab row it still moves
        // between buttons.
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT && panelVisible && getCurrentFocus() == channelList) {
            setPanelVisible(false);
            return true;
        }
        // With the panel open these keys fall through to super, so the list performs its normal
        // item click.
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (!panelVisible) {
                setPanelVisible(true);
                return true;
            }
        }
        if (key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_INFO) {
            setPanelVisible(!panelVisible);
            return true;
        }
        if (key == KeyEvent.KEYCODE_CHANNEL_UP) {
            changeChannel(true);
            return true;
        }
        if (key == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            changeChannel(false);
            return true;
        }
        if (key == KeyEvent.KEYCODE_SEARCH) {
            setPanelVisible(true);
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlayPause();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (player != null) player.play();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (player != null) player.pause();
            return true;
        }
        // Everything else, including up and down inside the list, gets the default handling.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Toggles on isPlaying and shows a banner for the new state.
     */
    private void togglePlayPause() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            showBanner("Paused");
        } else {
            player.play();
            if (currentChannel != null) showBanner(currentChannel.name);
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode; it is reapplied whenever the
     * window regains focus.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only when a channel has been chosen; before that there is nothing prepared to
        // play.
        if (player != null && currentChannel != null) player.play();
    }

    @Override
    protected void onStop() {
        if (player != null) player.pause();
        super.onStop();
    }

    /**
     * shutdownNow interrupts pending loads. Setting player to null makes playChannel and the key
     * handlers return early.
     */
    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        imageExecutor.shutdownNow();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the launcher icon at once, then the cached bitmap or a background download for this
     * row.
     */
    private void loadLogo(Channel c, TextView initial, ImageView icon) {
        String url = c.logo == null ? "" : c.logo.trim();
        // The tag records which URL the view now wants, so a late download for a recycled row is
        // dropped.
        icon.setTag(url);
        icon.setImageResource(R.mipmap.ic_launcher);
        icon.setVisibility(View.VISIBLE);
        initial.setVisibility(View.GONE);
        if (url.isEmpty()) return;
        Bitmap cached = logoCache.get(url);
        if (cached != null) {
            icon.setImageBitmap(cached);
            icon.setVisibility(View.VISIBLE);
            initial.setVisibility(View.GONE);
            return;
        }
        imageExecutor.execute(() -> {
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(12000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "RAPTOR-IPTV-Android-TV/2.1");
                try (InputStream is = conn.getInputStream()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at half width and half height, a quarter of the pixels, to keep
                    // small logos cheap in memory.
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Failed downloads or undecodable data leave the placeholder and cache nothing, so the
            // next bind tries again.
            if (bitmap == null) return;
            logoCache.put(url, bitmap);
            Bitmap ready = bitmap;
            runOnUiThread(() -> {
                // Applied only when the view still carries the same URL tag, i.e. it has not been
                // rebound to another channel.
                if (url.equals(icon.getTag())) {
                    icon.setImageBitmap(ready);
                    icon.setVisibility(View.VISIBLE);
                    initial.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * Draws visibleRows directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class ChannelAdapter extends BaseAdapter {
        @Override public int getCount() { return visibleRows.size(); }
        @Override public Object getItem(int position) { return visibleRows.get(position); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Headers are disabled, so they can be neither clicked nor selected with the D-pad.
         */
        @Override public boolean isEnabled(int position) { return !visibleRows.get(position).isHeader(); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Header rows are built fresh each time and are not reused as channel rows, since a
            // header TextView fails the LinearLayout check below.
            Row row = visibleRows.get(position);
            if (row.isHeader()) {
                TextView h = text(row.header, 14, 0xFF00E676, true);
                h.setLetterSpacing(0.12f);
                h.setPadding(dp(8), dp(16), dp(8), dp(8));
                return h;
            }

            LinearLayout item;
            TextView initial;
            ImageView logo;
            TextView title;
            TextView meta;

            // A view is reused only if it carries the holder array set at creation, in the fixed
            // order initial, logo, title, meta.
            if (convertView instanceof LinearLayout && convertView.getTag() instanceof View[]) {
                item = (LinearLayout) convertView;
                View[] holder = (View[]) convertView.getTag();
                initial = (TextView) holder[0];
                logo = (ImageView) holder[1];
                title = (TextView) holder[2];
                meta = (TextView) holder[3];
            } else {
                item = new LinearLayout(MainActivity.this);
                item.setOrientation(LinearLayout.HORIZONTAL);
                item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(dp(12), dp(10), dp(12), dp(10));

                FrameLayout logoBox = new FrameLayout(MainActivity.this);
                logoBox.setBackground(rounded(0xFF111111, 14, 0xFF2E7D52, 1));

                initial = text("", 22, 0xFF14532D, true);
                initial.setGravity(Gravity.CENTER);
                logoBox.addView(initial, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

                logo = new ImageView(MainActivity.this);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logo.setPadding(dp(5), dp(5), dp(5), dp(5));
                logo.setImageResource(R.mipmap.ic_launcher);
                logo.setVisibility(View.VISIBLE);
                initial.setVisibility(View.GONE);
                logoBox.addView(logo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

                item.addView(logoBox, new LinearLayout.LayoutParams(dp(64), dp(54)));

                LinearLayout textColumn = new LinearLayout(MainActivity.this);
                textColumn.setOrientation(LinearLayout.VERTICAL);
                textColumn.setPadding(dp(14), 0, 0, 0);

                title = text("", 18, 0xFFFFFFFF, true);
                title.setSingleLine(true);

                meta = text("", 13, 0xFFBDBDBD, false);
                meta.setSingleLine(true);

                textColumn.addView(title);
                textColumn.addView(meta);
                item.addView(textColumn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

                item.setTag(new View[]{initial, logo, title, meta});
            }

            Channel channel = row.channel;

            // Current means the same URL as the playing channel; selected means the row under the
            // D-pad cursor.
            boolean current = currentChannel != null && channel.url.equals(currentChannel.url);
            boolean selected = position == selectedRow;
            // The badge comes from the name only: any name containing "1080" shows 1080p, "720"
            // shows 720p, everything else HD.
            String badge = channel.name.contains("1080") ? "1080p"
                    : channel.name.contains("720") ? "720p"
                    : "HD";

            // First letter of the name, uppercased, or "R" for an empty name; loadLogo then hides
            // it again.
            initial.setText(channel.name.isEmpty() ? "R" : channel.name.substring(0, 1).toUpperCase(Locale.ROOT));
            loadLogo(channel, initial, logo);

            title.setText((current ? "▶ " : "") + channel.name);
            meta.setText("● LIVE  •  " + badge + "  •  " + channel.category
                    + (favouriteUrls.contains(channel.url) ? "  •  ★" : ""));

            // Selection takes precedence over the current-channel style, which takes precedence
            // over the plain row.
            item.setBackground(selected
                    ? rounded(0xCC00A653, 18, 0xFF00E676, 2)
                    : current ? rounded(0xCC123524, 18, 0xFF00C853, 1)
                    : rounded(0x99151515, 18, 0xFF2A2A2A, 1));
            item.setScaleX(1.0f);
            item.setScaleY(1.0f);

            return item;
        }
    }
}
