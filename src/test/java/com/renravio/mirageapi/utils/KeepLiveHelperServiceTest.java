/*
 * Checks KeepLiveHelperService's delayed self-stop. After creation the service waits 100 ms of
 * main-looper time, then leaves the foreground, cancels notification 17 and stops itself.
 * Notification 18 is posted alongside it to show that only 17 is removed.
 */
package com.renravio.mirageapi.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeepLiveHelperServiceTest {
    @Test
    public void dropsForegroundAndNotification17ThenStopsAfter100ms() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(17, new Notification.Builder(app, "keep").build());
        nm.notify(18, new Notification.Builder(app, "keep").build());
        ShadowService shadow = shadowOf(Robolectric.buildService(KeepLiveHelperService.class).create().get());
        // At 99 ms the delayed work has not run yet, so the service is still alive and
        // notification 17 is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertFalse(shadow.isStoppedBySelf());
        assertNotNull(shadowOf(nm).getNotification(17));
        // One more millisecond reaches 100 ms, and the delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(17));
        assertNotNull(shadowOf(nm).getNotification(18));
    }
}
