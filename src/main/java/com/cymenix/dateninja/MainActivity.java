/*
 * Runs the game as a single full-screen WebView. Every page request is answered from the app's
 * "web" assets through serve(), and the served index.html gets a boot script that seeds window.DN
 * with the stored settings and scores. Page code sends JSON messages through a window.webkit shim
 * to post(), which plays sounds, vibrates, saves scores and settings to the "dn" preferences, and
 * starts sharing. Window insets flow the other way: they are converted to CSS px and pushed into
 * window.DNSafe whenever they change or a page finishes loading.
 */
package com.cymenix.dateninja;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Date Ninja's shell: a full-screen WebView whose pages are answered
 * locally from the app's assets, with sound, haptics, scores and sharing
 * bridged in through {@code DNAndroid}.
 */
public class MainActivity extends Activity {

    /**
     * Origin that every page URL must start with; serve() and shouldOverrideUrlLoading compare
     * full URL strings against it.
     */
    private static final String HOST = "https://dateninja.local/";

    private WebView web;
    private SharedPreferences store;
    private Vibrator vibrator;
    private SoundPool pool;
    private MediaPlayer music;
    private boolean musicOn = true;
    /**
     * Maps a sound's file name without ".m4a" to its SoundPool id, for example "pop.m4a" to "pop";
     * filled once by loadSounds().
     */
    private final Map<String, Integer> sounds = new HashMap<>();
    private boolean muted;
    /**
     * Uptime of the last back press that showed the toast; it starts 2000 ms before boot, so the
     * first press only warns, even within 2 s of boot.
     */
    private long backAt = -2000;
    /**
     * -1 is never a real inset in CSS px, so the first sendInsets call after a reset always
     * reaches the page.
     */
    private float insetTop = -1f;
    private float insetBottom = -1f;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The preferences must be open before loadSounds(), because loadMusic() reads "musicOff"
        // from them.
        store = getSharedPreferences("dn", MODE_PRIVATE);
        muted = store.getBoolean("muted", false);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        loadSounds();

        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(246, 245, 242));
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setAllowFileAccess(false);
        // A fixed 100% text zoom stops the system font-size setting from rescaling the page
        // layout.
        s.setTextZoom(100);

        // The bridge is registered before loadUrl, so the injected boot script can already reach
        // DNAndroid.post.
        web.addJavascriptInterface(this, "DNAndroid");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Every request, including subresources, is answered by serve(); nothing is
                // fetched from the network for the local origin.
                return serve(r.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Only ever the local origin; never leave the app.
                return !r.getUrl().toString().startsWith(HOST);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Clearing the cached top inset defeats the dedup check in sendInsets, so each
                // newly loaded page receives the current safe areas.
                insetTop = -1f;
                sendInsets();
            }
        });

        // Keep Android's own edge-swipe from stealing the board's
        // near-horizontal sweeps: a strip down each side stays ours.
        web.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or_, ob) -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
            // For example, at density 3 the strip is 600 px; in a 2400 px tall view, top is 900
            // and bot is 1500, and the two half-width rects cover the full width of that band.
            int w = r - l, strip = (int) (200 * getResources().getDisplayMetrics().density);
            int top = Math.max(0, (b - t) / 2 - strip / 2), bot = top + strip;
            List<Rect> rs = new ArrayList<>();
            rs.add(new Rect(0, top, w / 2, bot));
            rs.add(new Rect(w / 2, top, w, bot));
            v.setSystemGestureExclusionRects(rs);
        });

        web.setOnApplyWindowInsetsListener((v, em) -> {
            sendInsets(em);
            return em;
        });

        setContentView(web);
        immersive();
        web.loadUrl(HOST + "index.html");
    }

    @Override
    public void onBackPressed() {
        long now = SystemClock.uptimeMillis();
        // Two presses less than 2000 ms apart leave the activity; a slower second press just shows
        // the toast again.
        if (now - backAt < 2000) { super.onBackPressed(); return; }
        backAt = now;
        Toast.makeText(this, "Back again to leave", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Re-applied on every focus gain, because the bars can come back while a dialog or another
        // window has focus.
        if (has) immersive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pool != null) pool.autoPause();
        if (music != null && music.isPlaying()) music.pause();
        if (web != null) web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pool != null) pool.autoResume();
        if (music != null && musicOn) music.start();
        if (web != null) web.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The players are released with this activity, so none outlive it; a late music message
        // then finds no player.
        if (pool != null) pool.release();
        if (music != null) music.release();
        music = null;
    }

    private void immersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController w = getWindow().getInsetsController();
            if (w != null) {
                w.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // Bars swiped into view show only briefly and then hide again without further
                // calls.
                w.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    // Safe areas reach the page as CSS px through window.DNSafe.
    private void sendInsets() {
        WindowInsets w = web.getRootWindowInsets();
        // The root insets are null until the view is attached, and then nothing is sent.
        if (w != null) sendInsets(w);
    }

    private void sendInsets(WindowInsets w) {
        float d = getResources().getDisplayMetrics().density;
        int top = 0, bot = 0;
        // Takes the larger of the cutout's safe inset and the system bar inset on each edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && w.getDisplayCutout() != null) {
            top = w.getDisplayCutout().getSafeInsetTop();
            bot = w.getDisplayCutout().getSafeInsetBottom();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets i = w.getInsets(WindowInsets.Type.systemBars());
            top = Math.max(top, i.top);
            bot = Math.max(bot, i.bottom);
        }
        // Converts device px to CSS px; for example, a 66 px bar at density 2.75 becomes 24.
        float t = top / d, b = bot / d;
        // Skips the JavaScript call when neither value changed since the last send.
        if (t == insetTop && b == insetBottom) return;
        insetTop = t;
        insetBottom = b;
        // The guard avoids a script error when the page has not yet defined DNSafe.
        final String js = "window.DNSafe&&DNSafe(" + t + "," + b + ")";
        // Posting queues evaluateJavascript on the view's UI thread.
        web.post(() -> web.evaluateJavascript(js, null));
    }

    // --- everything on the page is answered here ---------------------

    private WebResourceResponse serve(Uri u) {
        String url = u.toString();
        // Other origins get an empty 200 text/plain body rather than a network load.
        if (!url.startsWith(HOST)) return new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream(new byte[0]));
        String path = u.getPath() == null ? "/index.html" : u.getPath();
        if (path.equals("/")) path = "/index.html";
        try {
            // The URL path maps directly under the "web" asset folder; for example, "/css/a.css"
            // opens "web/css/a.css".
            InputStream in = getAssets().open("web" + path);
            String type = mime(path);
            if (path.equals("/index.html")) {
                // The boot script goes in right after <head>, or first if there is none.
                String html = new String(readAll(in), StandardCharsets.UTF_8);
                String boot = "<script>" + bootScript() + "</script>";
                int at = html.indexOf("<head>");
                // The offset 6 is the length of "<head>"; only that exact lowercase tag without
                // attributes is matched.
                if (at >= 0) html = html.substring(0, at + 6) + boot + html.substring(at + 6);
                else html = boot + html;
                in = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
            }
            // Text and JavaScript responses declare utf-8; binary types such as images get no
            // charset.
            return new WebResourceResponse(type, type.startsWith("text") || type.endsWith("javascript")
                    ? "utf-8" : null, in);
        } catch (Exception e) {
            // Any failure, such as a missing asset, turns into an empty 404 response.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    private static String mime(String p) {
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".json")) return "application/json";
        // Any other extension, for example ".webp", is served as a generic binary.
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
        // The stream is closed here, so callers must not reuse it.
        in.close();
        return o.toByteArray();
    }

    private String bootScript() {
        String mode = store.getString("mode", "classic");
        // Stored values are narrowed to a fixed set, so only known words are placed inside the
        // single-quoted JavaScript literals below.
        if (!mode.equals("arcade") && !mode.equals("zen")) mode = "classic";
        // Anything other than "f" becomes "m".
        String me = "f".equals(store.getString("me", "m")) ? "f" : "m";
        String want = store.getString("want", "f");
        // Only "m" and "b" are kept; anything else becomes "f".
        if (!want.equals("m") && !want.equals("b")) want = "f";
        // The save crosses as a JSON string: one injection-proof literal.
        String save = JSONObject.quote(store.getString("save", ""));
        // window.webkit.messageHandlers.dn is bridged to DNAndroid.post.
        return "window.webkit={messageHandlers:{dn:{postMessage:function(m){try{DNAndroid.post(JSON.stringify(m))}catch(e){}}}}};"
                + "window.DN={native:true,android:true,"
                + "best:" + store.getInt("best", 0)
                + ",bestArcade:" + store.getInt("best-arcade", 0)
                + ",bestZen:" + store.getInt("best-zen", 0)
                + ",mode:'" + mode + "',muted:" + muted
                + ",me:'" + me + "',want:'" + want + "',qa:" + qa()
                + ",qaManual:false,music:" + musicOn + ",hasMusic:" + (music != null)
                + ",save:" + save + "};";
    }

    private boolean qa() {
        // True only on a debuggable build that was launched with the boolean extra "qa" set.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && getIntent() != null && getIntent().getBooleanExtra("qa", false);
    }

    @JavascriptInterface
    public void post(String json) {
        try {
            JSONObject m = new JSONObject(json);
            switch (m.optString("t")) {
                case "sfx":
                    play(m.optString("n"), (float) m.optDouble("v", 1));
                    break;
                case "hap":
                    haptic(m.optString("n"));
                    break;
                case "best": {
                    String mode = m.optString("mode", "classic");
                    String key = mode.equals("arcade") ? "best-arcade"
                            : mode.equals("zen") ? "best-zen" : "best";
                    int v = m.optInt("v", 0);
                    // A score is stored only if it beats the current best for that mode, so lower
                    // or equal scores change nothing.
                    if (v > store.getInt(key, 0)) store.edit().putInt(key, v).apply();
                    break;
                }
                case "mute":
                    muted = m.optBoolean("v", false);
                    store.edit().putBoolean("muted", muted).apply();
                    break;
                case "music":
                    musicOn = m.optBoolean("v", true);
                    // Stored inverted, so a missing key means music on, matching the default in
                    // loadMusic().
                    store.edit().putBoolean("musicOff", !musicOn).apply();
                    runOnUiThread(() -> {
                        if (music == null) return;
                        if (musicOn) music.start(); else music.pause();
                    });
                    break;
                case "pick": {
                    SharedPreferences.Editor e = store.edit();
                    // Raw values are stored here; bootScript() normalizes them on the next load.
                    if (m.has("me")) e.putString("me", m.optString("me"));
                    if (m.has("want")) e.putString("want", m.optString("want"));
                    if (m.has("mode")) e.putString("mode", m.optString("mode"));
                    e.apply();
                    break;
                }
                case "save": {
                    String v = m.optString("v", "");
                    // Saves of 100000 characters or more are dropped silently, and the previous
                    // save is kept.
                    if (v.length() < 100000) store.edit().putString("save", v).apply();
                    break;
                }
                case "share":
                    share(m.optString("png", ""), m.optString("text", ""));
                    break;
                case "gc_show":
                    // Reads the three bests straight from the preferences, so it reflects every
                    // score already applied.
                    runOnUiThread(this::showBests);
                    break;
                case "log":
                    Log.i("DNQA", m.optString("m"));
                    break;
            }
        } catch (Exception ignored) { }
    }

    private void showBests() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Your best")
                .setMessage("Classic   " + store.getInt("best", 0) + "\n"
                        + "Arcade   " + store.getInt("best-arcade", 0) + "\n"
                        + "Zen   " + store.getInt("best-zen", 0))
                .setPositiveButton("OK", null).show();
    }

    private void loadSounds() {
        // Up to eight effects can sound at once.
        pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        try {
            String[] list = getAssets().list("sounds");
            // One failing file aborts the rest of the loop, because the catch sits outside it.
            if (list == null) return;
            for (String f : list) {
                if (!f.endsWith(".m4a")) continue;
                // The music track goes to its own looping MediaPlayer instead of the effect pool.
                if (f.equals("music.m4a")) { loadMusic(); continue; }
                sounds.put(f.substring(0, f.length() - 4),
                        pool.load(getAssets().openFd("sounds/" + f), 1));
            }
        } catch (Exception ignored) { }
    }

    private void loadMusic() {
        // musicOn is only read from the preferences when the track exists; otherwise it keeps its
        // field default.
        musicOn = !store.getBoolean("musicOff", false);
        try {
            AssetFileDescriptor fd = getAssets().openFd("sounds/music.m4a");
            music = new MediaPlayer();
            music.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            music.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            music.setLooping(true);
            music.setVolume(0.55f, 0.55f);
            // Prepares synchronously, so the track is ready before onCreate continues.
            music.prepare();
            if (musicOn) music.start();
        } catch (Exception e) { music = null; }
    }

    private void play(String name, float gain) {
        // Mute is checked at play time, so toggling it affects the next effect without reloading
        // anything.
        if (muted) return;
        Integer id = sounds.get(name);
        // The gain is applied to both channels; the call uses priority 1, no loop and normal rate.
        // Unknown names are ignored.
        if (id != null) pool.play(id, gain, gain, 1, 0, 1f);
    }

    private void haptic(String n) {
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Names not listed below, such as "light", fall back to a tick.
            int fx = VibrationEffect.EFFECT_TICK;
            switch (n) {
                case "good": case "medium": fx = VibrationEffect.EFFECT_CLICK; break;
                case "bad": case "heavy": fx = VibrationEffect.EFFECT_HEAVY_CLICK; break;
                case "warn": fx = VibrationEffect.EFFECT_DOUBLE_CLICK; break;
                case "rigid": fx = VibrationEffect.EFFECT_CLICK; break;
            }
            vibrator.vibrate(VibrationEffect.createPredefined(fx));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 to 28, "heavy" and "bad" give a 40 ms pulse and everything else gives 15
            // ms; older devices get no vibration.
            vibrator.vibrate(VibrationEffect.createOneShot(n.equals("heavy") || n.equals("bad") ? 40 : 15,
                    VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    // Writes the shared image to the cache and hands it to the chooser,
    // with the text alongside; falls back to text alone if that fails.
    private void share(String png, String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        try {
            int c = png.indexOf(',');
            // Drops a data-URL prefix up to the first comma; for example,
            // "data:image/png;base64,AAAA" decodes only "AAAA". Invalid or empty Base64 throws
            // and falls back to text.
            byte[] bytes = Base64.decode(c >= 0 ? png.substring(c + 1) : png, Base64.DEFAULT);
            if (bytes.length == 0) throw new IOException("no image");
            File dir = new File(getCacheDir(), "share");
            dir.mkdirs();
            File f = new File(dir, "date-ninja.png");
            // The same cache file is overwritten on every share.
            try (FileOutputStream o = new FileOutputStream(f)) { o.write(bytes); }
            i.setType("image/png");
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                    "content://com.example.dateninja.share/date-ninja.png"));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.i("DNQA", "share image " + bytes.length + " bytes");
        } catch (Exception e) { i.setType("text/plain"); }
        if (!text.isEmpty()) i.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(i, null);
        // Started on the UI thread, because share() is reached from the bridge thread through
        // post().
        runOnUiThread(() -> startActivity(chooser));
    }
}
