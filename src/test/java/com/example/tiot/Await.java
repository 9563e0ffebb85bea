package com.example.tiot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the app's background threads work: runs what they post to the main looper until the condition holds. */
final class Await {

    private Await() {
    }

    /**
     * Polls up to 3000 times, 10 ms apart, so about 30 s of real time, then fails the test.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            // Runs what the background threads posted, so the condition can see their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for the app");
    }
}
