package com.tapsdk.tapad.testing;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Waits for an observable under Robolectric, whose main looper runs only when it is idled.
 */
public class Await {
    /** Subscribes, idles the main looper until the value or error arrives, and returns the value. */
    @SuppressWarnings("unchecked")
    public static <T> T result(c.a.c_2<T> observable) throws Exception {
        final Object[] outcome = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        observable.t(new c.a.l.d_2<T>() {
            @Override
            public void a(T value) {
                outcome[0] = value;
                done.countDown();
            }
        }, new c.a.l.d_2<Throwable>() {
            @Override
            public void a(Throwable error) {
                outcome[1] = error;
                done.countDown();
            }
        });
        long deadline = System.currentTimeMillis() + 10000L;
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no result within 10 s");
            }
        }
        if (outcome[1] != null) {
            throw new AssertionError("observable failed", (Throwable) outcome[1]);
        }
        return (T) outcome[0];
    }
}
