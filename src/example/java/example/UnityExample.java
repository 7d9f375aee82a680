/*
 * Plays the part of Unity's C# scripts. It drives the wallpaper plug-in, the app-open ad wrapper
 * and the event reporter on one Robolectric activity, printing what each call returns or leaves
 * behind. The wallpaper is set on a background thread, so the run polls for it. Ad answers arrive
 * on the main looper and the reporter works on its own handler, so each section idles the matching
 * looper before it reads any results.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.alvazo.unity.plugin.androidwallpaper.Wallpaper;
import com.utility.ad.AdManager;
import com.utility.ad.google.OpenAdsUnity;
import com.utility.ad.interstitial.InterstitialAdListener;
import com.utility.ly.report.LyEventsReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Unity's part: makes the calls that the game's C# scripts make, on Robolectric's Android,
 * and prints what comes back. Not a test: run it with the README's example command, after the
 * event server has been started.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {
    /**
     * The prefix sets these lines apart from the logcat output that is also streamed to stdout.
     */
    private static void print(String line) {
        System.out.println("[Unity] " + line);
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so the plug-ins' own log lines appear between
        // the printed results.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, so the plug-ins get a live
        // foreground activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Wallpaper plug-in
        File image = new File(activity.getCacheDir(), "wallpaper.jpg");
        // A solid-colour 1080x1920 image, saved as a JPEG at quality 90, gives the plug-in a real
        // file to decode and crop.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Wallpaper.setWallpaper(activity, image.getPath());
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        // Polls at most 100 times, 50 ms apart, which is about five seconds in all. The wallpaper
        // is set off the calling thread, so the bitmap can appear later.
        for (int i = 0; i < 100 && shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM) == null; i++) {
            Thread.sleep(50);
        }
        // The crop hint shows which part of the image was kept to fit the screen.
        print("setWallpaper: crop " + shadowOf(wallpaperManager).getVisibleCropHint(WallpaperManager.FLAG_SYSTEM));
        Wallpaper.saveImage(activity, image.getPath(), "My wallpaper");
        // Counts the rows inserted through the content resolver and the paths handed to the media
        // scanner.
        print("saveImage: gallery rows " + shadowOf(activity.getContentResolver()).getInsertStatements().size()
                + ", scanned " + ShadowMediaScannerConnection.getSavedPaths());
        print("checkStoragePermission: " + Wallpaper.checkStoragePermission(activity));
        Wallpaper.requestStoragePermission(activity);
        // Robolectric records the request instead of showing a dialog, so its request code can be
        // read back.
        print("requestStoragePermission: code " + shadowOf(activity).getLastRequestedPermission().requestCode);

        // App-open ads, with a listener that stands where Unity's AndroidJavaProxy does
        AdManager.initialize(activity, true);
        // Each listener method is answered by printing its name and arguments. Returning null fits
        // because every listener method returns void.
        InterstitialAdListener listener = (InterstitialAdListener) Proxy.newProxyInstance(
                InterstitialAdListener.class.getClassLoader(), new Class<?>[]{InterstitialAdListener.class},
                (proxy, method, args) -> {
                    print("listener." + method.getName() + Arrays.toString(args));
                    return null;
                });
        // The id has the form ca-app-pub-<digits>/<digits>, which is the form the ad loader
        // accepts.
        OpenAdsUnity ads = new OpenAdsUnity(activity, "ca-app-pub-3940256099942544/9257395921", listener);
        ads.fetchAd();
        // The load result is posted to the main looper. Until that looper is idled, isAdAvailable
        // would still be false.
        shadowOf(Looper.getMainLooper()).idle();
        print("isAdAvailable: " + ads.isAdAvailable());
        print("showAdIfAvailable: " + ads.showAdIfAvailable(activity));
        // Delivers the shown, paid and dismissed callbacks that show posted.
        shadowOf(Looper.getMainLooper()).idle();

        // Event reporter
        LyEventsReporter reporter = LyEventsReporter.getInstance();
        // The config names the server address and a foreground interval of 30 seconds, the lowest
        // value the reporter keeps without raising it.
        reporter.initialize(activity.getApplication(), new JSONObject("{\"ips\":[\"127.0.0.1\"],\"fore\":30}"));
        reporter.logEvent("level_start", Map.of("level", "1"));
        reporter.logEvent("level_complete", Map.of("level", "1", "score", "1200"));
        // The reporter's work is queued on this private handler, so its looper is idled by hand to
        // make the queued work run now.
        Handler worker = ReflectionHelpers.getField(reporter, "handler");
        shadowOf(worker.getLooper()).idle();
        // Trim level UI_HIDDEN reaches the reporter's lifecycle tracker as entering background,
        // which sends a sessionEnd at once.
        activity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Runs the send queued by the move to background.
        shadowOf(worker.getLooper()).idle();
        reporter.printDebugInfos();
    }
}
