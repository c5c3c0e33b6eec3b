/*
 * Checks how the recorder is started. The package must register the module as RNBoogieRecorder,
 * exposing exactly four JavaScript methods. Without a barometer, startRecording rejects and starts
 * nothing. With one, it resolves, starts and binds the service, and the service goes to the
 * foreground with a notification that opens MainActivity. Each test builds its own ReactHost in
 * try-with-resources, so the static mock of Arguments is closed before the next test.
 */
package io.boogie.boogierecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;

import io.boogie.boogie.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RecorderStartTest {

    @Test
    public void packageRegistersTheModuleWithItsJavaScriptMethods() {
        try (ReactHost host = new ReactHost(false, null)) {
            assertEquals("RNBoogieRecorder", host.module.getName());
            Set<String> exposed = new TreeSet<>();
            // getMethods also returns inherited public methods, so an extra @ReactMethod anywhere
            // in the hierarchy would break the exact set below.
            for (Method method : host.module.getClass().getMethods()) {
                if (method.isAnnotationPresent(ReactMethod.class)) {
                    exposed.add(method.getName());
                }
            }
            assertEquals(Set.of("startRecording", "stopRecording", "addListener", "removeListeners"), exposed);
            assertEquals(0, new RNBoogieRecorderPackage().createViewManagers(host.context).size());
            // These two are called only to show that the listener calls JavaScript makes are
            // accepted without throwing.
            host.module.addListener("onBoogieAltitude");
            host.module.removeListeners(1);
        }
    }

    @Test
    public void withoutBarometerStartRejectsAndStartsNoService() {
        try (ReactHost host = new ReactHost(false, null)) {
            Promise promise = mock(Promise.class);
            // This is called on the module directly, not through host.startRecording, so no
            // service or permission is prepared; the rejection must come before any service is
            // started.
            host.module.startRecording(promise);
            verify(promise).reject("BarometerNotFound", "No barometer found.");
            verify(promise, never()).resolve(true);
            // Null means no start intent was ever queued.
            assertNull(shadowOf(host.app).getNextStartedService());
        }
    }

    @Test
    public void withBarometerStartResolvesAndTheServiceShowsItsNotification() {
        try (ReactHost host = new ReactHost(true, null)) {
            Promise promise = mock(Promise.class);
            // This grants fine location, creates the service and delivers the start intent to it,
            // but it does not idle, so only startService and bindService are visible here.
            host.startRecording(promise);
            verify(promise).resolve(true);
            Intent started = shadowOf(host.app).getAllStartedServices().get(0);
            assertEquals(RNBoogieRecorderService.class.getName(), started.getComponent().getClassName());
            // The module itself is the ServiceConnection passed to bindService.
            assertEquals(List.of(host.module), shadowOf(host.app).getBoundServiceConnections());

            RNBoogieRecorderService service = host.service;
            Notification notification = shadowOf(service).getLastForegroundNotification();
            // The module and service agree on 42 as the foreground notification id.
            assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
            assertEquals("recording", notification.getChannelId());
            assertEquals("Boogie - Skydiving Logbook", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Recording Skydive", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("ic_notification",
                host.app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
            assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }
}
