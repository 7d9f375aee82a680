/*
 * Checks the app-open ad wrapper against the ad SDK classes on the classpath. Their answers are
 * posted to the main looper, so each test idles that looper or advances its clock to deliver them.
 * A proxy listener records each callback as its name plus arguments, giving an exact call order to
 * compare; the wrapper always passes null as the ad. The tests cover loading, retrying after a
 * failed load, showing and using up an ad, failing to show, one ad on screen at a time, expiry
 * after four hours, and revenue reporting through AdManager.
 */
package com.utility.ad.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.utility.ad.AdManager;
import com.utility.ad.interstitial.InterstitialAdListener;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OpenAdsUnityTest {
    /**
     * The form ca-app-pub-<digits>/<digits> loads. Any other id, such as "bad-unit", fails to
     * load.
     */
    private static final String UNIT_ID = "ca-app-pub-3940256099942544/9257395921";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Written by the proxy listener. It is new for each test because each test gets a new
     * instance.
     */
    private final List<String> calls = new ArrayList<>();

    /** Records each call, as Unity's AndroidJavaProxy receives it. */
    private final InterstitialAdListener listener = (InterstitialAdListener) Proxy.newProxyInstance(
            InterstitialAdListener.class.getClassLoader(), new Class<?>[]{InterstitialAdListener.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + Arrays.toString(args));
                return null;
            });

    /**
     * Fetches and idles the main looper, so onSuccess has already arrived when the ad is returned.
     */
    private OpenAdsUnity loadedAd() {
        OpenAdsUnity ads = new OpenAdsUnity(activity, UNIT_ID, listener);
        ads.fetchAd();
        shadowOf(Looper.getMainLooper()).idle();
        return ads;
    }

    /**
     * Collects the messages logged under one tag. The revenue reporters' output is read back this
     * way.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void fetchLoadsAnAd() {
        OpenAdsUnity ads = loadedAd();
        assertEquals(List.of("onSuccess[null]"), calls);
        assertTrue(ads.isAdAvailable());
    }

    @Test
    public void failedLoadRetriesThreeTimesThirtySecondsApart() {
        // The first failure is reported as soon as the looper idles. Each of three retries then
        // follows 30 seconds after the one before. At 29 seconds nothing new has arrived; one more
        // second brings the next failure. Five more minutes add nothing, so the total is four
        // failures.
        OpenAdsUnity ads = new OpenAdsUnity(activity, "bad-unit", listener);
        ads.fetchAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        for (int retry = 1; retry <= 3; retry++) {
            // idleFor moves the looper's clock forward and runs whatever falls due, so the
            // 30-second delay is tested without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertEquals(retry, calls.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(retry + 1, calls.size());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(Collections.nCopies(4, "onFailure[null]"), calls);
        assertFalse(ads.isAdAvailable());
    }

    @Test
    public void showReportsShowThenDismissAndUsesTheAdUp() {
        OpenAdsUnity ads = loadedAd();
        // true only means showing began. The shown and dismissed callbacks arrive once the looper
        // idles.
        assertTrue(ads.showAdIfAvailable(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onSuccess[null]", "onShow[null, google, " + UNIT_ID + "]", "onDismiss[null]"), calls);
        // After dismissal the ad is used up, so a second show is refused.
        assertFalse(ads.isAdAvailable());
        assertFalse(ads.showAdIfAvailable(activity));
    }

    @Test
    public void adThatFailsToShowIsDroppedAndFetchedAgain() {
        OpenAdsUnity ads = loadedAd();
        // On a finishing activity the SDK reports a failure to show. The wrapper reports that as
        // onDismiss, not onFailure, and drops the ad. A new fetch then makes showing possible
        // again.
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        finishing.finish();
        assertTrue(ads.showAdIfAvailable(finishing));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onSuccess[null]", "onDismiss[null]"), calls);
        assertFalse(ads.isAdAvailable());
        ads.fetchAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.showAdIfAvailable(activity));
    }

    @Test
    public void showIsRefusedWhileAnAdIsShowing() {
        OpenAdsUnity ads = loadedAd();
        OpenAdsUnity other = loadedAd();
        assertTrue(ads.showAdIfAvailable(activity));
        // Runs only the first queued task, the shown callback, so the first ad is still on screen.
        // The second wrapper's refusal shows that the "showing" state is seen across instances.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(other.showAdIfAvailable(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.showAdIfAvailable(activity));
    }

    @Test
    public void adLoadedOverFourHoursAgoIsNotAvailable() {
        OpenAdsUnity ads = loadedAd();
        // Puts the load time four hours and one second in the past, just beyond the age limit.
        ReflectionHelpers.setField(ads, "loadTime", System.currentTimeMillis() - Duration.ofHours(4).toMillis() - 1000);
        assertFalse(ads.isAdAvailable());
        ads.fetchAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.isAdAvailable());
    }

    @Test
    public void revenueReachesBothReportersOnlyWhileAdjustIsOn() {
        // With Adjust off, a shown ad's paid event reaches neither reporter.
        AdManager.initialize(activity, false);
        loadedAd().showAdIfAvailable(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs("FirebaseAnalyticsStub").isEmpty());
        assertTrue(logs("AppEventsLoggerStub").isEmpty());

        // With Adjust on, both reporters log the paid event: 12500 micros in USD arrives as a
        // value of 0.0125.
        AdManager.initialize(activity, true);
        loadedAd().showAdIfAvailable(activity);
        shadowOf(Looper.getMainLooper()).idle();
        String firebase = logs("FirebaseAnalyticsStub").get(0);
        assertTrue(firebase, firebase.startsWith("ad_impression "));
        assertTrue(firebase, firebase.contains("value=0.0125"));
        assertTrue(firebase, firebase.contains("currency=USD"));
        assertTrue(firebase, firebase.contains("ad_unit_name=" + UNIT_ID));
        assertTrue(firebase, firebase.contains("ad_format=OPENAD"));
        String facebook = logs("AppEventsLoggerStub").get(0);
        assertTrue(facebook, facebook.startsWith("AdImpression 0.0125 "));
        assertTrue(facebook, facebook.contains("fb_currency=USD"));
    }
}
