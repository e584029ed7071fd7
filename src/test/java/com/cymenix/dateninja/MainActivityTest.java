/*
 * Robolectric tests drive MainActivity along the paths the game page uses. start() builds and
 * shows the activity, web() finds its WebView, and serve() hands URLs straight to that view's
 * WebViewClient, so boot() can read the served page and check the values seeded into it. post()
 * delivers a bridge message from another thread and then drains the main looper, after which its
 * sound, vibration, preference or intent can be checked. Tests share state with the activity
 * through the "dn" preferences, and read its private players by reflection through field().
 */
package com.cymenix.dateninja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.vibrator.PrebakedSegment;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.AssetSoundPool.class)
public class MainActivityTest {

    private static final String PAGE = "https://dateninja.local/index.html";
    /**
     * Base64 text of a PNG; the share test sends it as a data URL and compares the bytes the
     * provider returns with its decoding.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    /**
     * SoundPool.load(AssetFileDescriptor, int) is native and gives 0 under Robolectric; this one
     * registers each sound under its asset's offset in the apk, so a playback names its file.
     */
    @Implements(SoundPool.class)
    public static class AssetSoundPool extends ShadowSoundPool {
        @Implementation
        protected int load(AssetFileDescriptor fd, int priority) {
            // The String overload records the offset as a path, so getPathPlaybacks and
            // wasPathPlayed take the same key that sound() builds.
            return load(String.valueOf(fd.getStartOffset()), priority);
        }
    }

    /**
     * The same preferences file the activity uses, so a test can seed values before start() and
     * read back what a message stored.
     */
    private final SharedPreferences store =
            RuntimeEnvironment.getApplication().getSharedPreferences("dn", Context.MODE_PRIVATE);

    @Before
    public void musicHasMediaInfo() {
        // Gives every media source a 60000 ms duration and no preparation delay, so the looping
        // music can prepare and play at once under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static MainActivity start() {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // page is loaded and music started before a test looks.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView web(MainActivity a) {
        // Relies on the WebView being the first child of the content frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl() gives a meaningful
        // answer.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
    }

    private static WebResourceResponse serve(MainActivity a, String url) {
        return shadowOf(web(a)).getWebViewClient().shouldInterceptRequest(web(a), request(url));
    }

    private static String body(WebResourceResponse r) throws IOException {
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String boot(MainActivity a) throws IOException {
        return body(serve(a, PAGE));
    }

    /** Posts a message from another thread, as the page's bridge does, then runs what it queued. */
    private static void post(MainActivity a, String json) throws InterruptedException {
        Thread t = new Thread(() -> a.post(json));
        t.start();
        // join makes sure the message was handed over before idle() runs, or idle() could find
        // nothing queued yet.
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> c, Object o, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on c itself, hence the explicit class; o is
        // null for a static field, as the haptics test does with ShadowVibrator.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static <T> T field(MainActivity a, String name) throws ReflectiveOperationException {
        return field(MainActivity.class, a, name);
    }

    private static String sound(MainActivity a, String name) throws IOException {
        // Rebuilds the key AssetSoundPool stored for this asset: its start offset as a string.
        return String.valueOf(a.getAssets().openFd("sounds/" + name + ".m4a").getStartOffset());
    }

    @Test
    public void startsFullScreenOnTheLocalPage() {
        MainActivity a = start();
        assertEquals(R.style.Game, (int) shadowOf(a).callGetThemeResId());
        assertEquals(PAGE, shadowOf(web(a)).getLastLoadedUrl());
        // The page reaches the activity's own methods under the name DNAndroid.
        assertSame(a, shadowOf(web(a)).getJavascriptInterface("DNAndroid"));
    }

    @Test
    public void servesTheWebAssetsAndNothingElse() throws IOException {
        MainActivity a = start();
        WebResourceResponse page = serve(a, "https://dateninja.local/");
        assertEquals("text/html", page.getMimeType());
        assertEquals("utf-8", page.getEncoding());
        assertTrue(body(page).startsWith("<!doctype html>\n<html>\n<head><script>window.webkit="));
        // An unknown local path gets 404, while any other host gets an empty body rather than an
        // error.
        assertEquals(404, serve(a, "https://dateninja.local/missing.js").getStatusCode());
        assertEquals("", body(serve(a, "https://example.com/x.js")));
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        // Returning true keeps the WebView from navigating to an outside host; the local page
        // loads in place.
        assertTrue(client.shouldOverrideUrlLoading(web(a), request("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(web(a), request(PAGE)));
    }

    @Test
    public void seedsDnWithStoredValuesNarrowed() throws IOException {
        // mode, me and want hold values outside what the page accepts, so the seed must show
        // classic, m and f; the scores pass unchanged.
        store.edit().putString("mode", "bogus").putString("me", "x").putString("want", "z")
                .putInt("best", 4).putInt("best-arcade", 7).putInt("best-zen", 9)
                .putString("save", "{\"a\":\"</script>'\"}").commit();
        String boot = boot(start());
        // The save string is quoted as JSON with </script> written as <\/script>, so it cannot end
        // the seeding script early.
        assertTrue(boot.contains("best:4,bestArcade:7,bestZen:9,mode:'classic',muted:false,"
                + "me:'m',want:'f',qa:false,qaManual:false,music:true,hasMusic:true,"
                + "save:\"{\\\"a\\\":\\\"<\\/script>'\\\"}\"};</script>"));
    }

    @Test
    public void playsSoundEffectsFromTheAssets() throws Exception {
        MainActivity a = start();
        post(a, "{t:'sfx',n:'pop',v:0.5}");
        ShadowSoundPool pool = shadowOf((SoundPool) field(a, "pool"));
        List<ShadowSoundPool.Playback> pops = pool.getPathPlaybacks(sound(a, "pop"));
        assertEquals(1, pops.size());
        // v sets the playback volume; only the left channel is checked.
        assertEquals(0.5f, pops.get(0).leftVolume, 0f);
        assertFalse(pool.wasPathPlayed(sound(a, "miss")));
    }

    @Test
    public void musicLoopsAndItsToggleIsStored() throws Exception {
        MainActivity a = start();
        // Read by reflection so the test holds the very player the activity controls.
        MediaPlayer music = field(a, "music");
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        post(a, "{t:'music',v:false}");
        assertFalse(music.isPlaying());
        // A second activity reads the stored toggle: its music stays stopped and its seed says
        // music:false, while hasMusic is still true.
        MainActivity b = start();
        assertFalse(((MediaPlayer) field(b, "music")).isPlaying());
        assertTrue(boot(b).contains("music:false,hasMusic:true"));
        post(a, "{t:'music',v:true}");
        assertTrue(music.isPlaying());
    }

    @Test
    public void muteSilencesEffectsAndIsSeededBack() throws Exception {
        MainActivity a = start();
        post(a, "{t:'mute',v:true}");
        post(a, "{t:'sfx',n:'pop'}");
        // Mute holds even for an effect sent without a volume.
        assertFalse(shadowOf((SoundPool) field(a, "pool")).wasPathPlayed(sound(a, "pop")));
        assertTrue(boot(start()).contains("muted:true"));
    }

    @Test
    public void hapticsVibrateByName() throws Exception {
        MainActivity a = start();
        // After each message the test reads index 0, so that slot is expected to hold the newest
        // vibration's segment.
        List<?> sent = field(ShadowVibrator.class, null, "vibrationEffectSegments");
        post(a, "{t:'hap',n:'warn'}");
        // warn maps to the double-click effect and light to the tick.
        assertEquals(VibrationEffect.EFFECT_DOUBLE_CLICK, ((PrebakedSegment) sent.get(0)).getEffectId());
        post(a, "{t:'hap',n:'light'}");
        assertEquals(VibrationEffect.EFFECT_TICK, ((PrebakedSegment) sent.get(0)).getEffectId());
    }

    @Test
    public void bestScoresAreKeptOnlyWhenHigherPerMode() throws Exception {
        MainActivity a = start();
        post(a, "{t:'best',mode:'arcade',v:12}");
        // The lower arcade score 5 is ignored; a message without mode goes to the plain best key,
        // and zen is never touched, so it reads the default 0.
        post(a, "{t:'best',mode:'arcade',v:5}");
        post(a, "{t:'best',v:3}");
        assertEquals(12, store.getInt("best-arcade", 0));
        assertEquals(3, store.getInt("best", 0));
        assertEquals(0, store.getInt("best-zen", 0));
    }

    @Test
    public void picksAreStoredRawAndSeededBackNarrowed() throws Exception {
        post(start(), "{t:'pick',me:'q',want:'b',mode:'arcade'}");
        assertEquals("q", store.getString("me", null));
        // me is stored as q but seeded back as m, while want b is accepted as sent.
        assertTrue(boot(start()).contains("mode:'arcade',muted:false,me:'m',want:'b'"));
    }

    @Test
    public void saveIsKeptUnlessTooLong() throws Exception {
        MainActivity a = start();
        post(a, "{t:'save',v:'{\"score\":3}'}");
        // Built through JSONObject so the 100000-character value is escaped correctly; it is
        // dropped as too long and the earlier save remains.
        char[] big = new char[100000];
        Arrays.fill(big, 'x');
        post(a, new JSONObject().put("t", "save").put("v", new String(big)).toString());
        assertTrue(boot(start()).contains("save:\"{\\\"score\\\":3}\""));
    }

    @Test
    public void shareHandsTheCachedPictureAndTextToAChooser() throws Exception {
        MainActivity a = start();
        post(a, "{t:'share',png:'data:image/png;base64," + PNG + "',text:'I scored 5'}");
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals("I scored 5", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The fixed name date-ninja.png is what ShareProvider resolves inside the cache's share
        // folder.
        assertEquals("content://com.example.dateninja.share/date-ninja.png", uri.toString());
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), in.readAllBytes());
        }
        // A picture that fails to decode still shares the text, now as text/plain with no stream
        // attached.
        post(a, "{t:'share',png:'not base64!',text:'I scored 5'}");
        send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void showsTheStoredBests() throws Exception {
        store.edit().putInt("best", 4).putInt("best-arcade", 7).putInt("best-zen", 9).commit();
        post(start(), "{t:'gc_show'}");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Your best", dialog.getTitle().toString());
        // Each mode name is followed by three spaces and its stored score.
        assertEquals("Classic   4\nArcade   7\nZen   9", dialog.getMessage().toString());
    }

    @Test
    public void qaOnlyOnADebuggableBuildStartedForIt() throws Exception {
        Intent qa = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("qa", true);
        // The qa extra alone, on a build not marked debuggable, seeds qa:false; so does the
        // debuggable flag alone; only both together give qa:true.
        assertTrue(boot(Robolectric.buildActivity(MainActivity.class, qa).setup().get()).contains("qa:false"));
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(boot(start()).contains("qa:false"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, qa).setup().get();
        assertTrue(boot(a).contains("qa:true"));
        post(a, "{t:'log',m:'start classic'}");
        // QA log messages go to logcat under the tag DNQA.
        assertEquals("start classic", ShadowLog.getLogsForTag("DNQA").get(0).msg);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void safeAreasReachThePageInCssPx() {
        WebView web = web(start());
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 66, 0, 33)).build();
        web.dispatchApplyWindowInsets(insets);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.DNSafe&&DNSafe(22.0,11.0)", shadowOf(web).getLastEvaluatedJavascript());
        web.evaluateJavascript("other", null);
        // The same insets a second time are not sent again, so the last script stays "other".
        web.dispatchApplyWindowInsets(insets);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("other", shadowOf(web).getLastEvaluatedJavascript());
        // A finished page load sends the safe areas again, so a reloaded page still gets them.
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.DNSafe&&DNSafe("));
    }

    @Test
    public void backWarnsFirstAndLeavesOnASecondPressWithinTwoSeconds() {
        MainActivity a = start();
        // The first press only warns with a toast and does not finish.
        a.onBackPressed();
        assertEquals("Back again to leave", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // After 2500 ms the warning has lapsed, so this press warns again; the next press comes
        // 1500 ms later, inside two seconds, and leaves.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void edgeSweepsAreKeptFromTheSystemAcrossTheMiddle() {
        // Robolectric's screen is 320 x 470 px at density 1, so the 200 px strip runs from 135 to 335.
        WebView web = web(start());
        // Two rects split at x = 160 cover the full width between those heights.
        assertEquals(List.of(new Rect(0, 135, 160, 335), new Rect(160, 135, 320, 335)),
                web.getSystemGestureExclusionRects());
    }

    @Test
    public void soundAndPagePauseAndResumeWithTheActivity() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MediaPlayer music = field(c.get(), "music");
        // Pausing stops the music and pauses the WebView; resuming restarts both.
        c.pause();
        assertFalse(music.isPlaying());
        assertTrue(shadowOf(web(c.get())).wasOnPauseCalled());
        c.resume();
        assertTrue(music.isPlaying());
        assertTrue(shadowOf(web(c.get())).wasOnResumeCalled());
        post(c.get(), "{t:'music',v:false}");
        // Once music is switched off, a resume must not start it again.
        c.pause().resume();
        assertFalse(music.isPlaying());
    }
}
