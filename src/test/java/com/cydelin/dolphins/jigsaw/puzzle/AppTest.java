package com.cydelin.dolphins.jigsaw.puzzle;

import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: each starts with fresh ad SDKs and ad helper, as a new process would, and
 * can wait for the app's background work while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshProcess() throws Exception {
        // Cleared by reflection so each test builds the helper anew; renaming the field breaks
        // every test.
        Field instance = AdHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Reset so the Unity SDK initializes again in each test.
        Field unityInitialized = UnityAds.class.getDeclaredField("initialized");
        unityInitialized.setAccessible(true);
        unityInitialized.set(null, false);
        AdHelper.isInterstitialDisplayed = false;
        AdHelper.isInterstitialFired = false;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit of ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Runs the tasks posted to the main thread; the sleep gives background threads time.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
