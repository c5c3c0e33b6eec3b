/*
 * Drives a recording session with barometer windows and GPS fixes, then checks what JavaScript
 * receives, what the gzipped file holds, and how stopRecording ends the session. Each test gets a
 * fresh ReactHost with a barometer and an already started service. Most tests idle the main looper
 * first, so the module's binding connects before any reading. The first window closed while the
 * module is bound fixes the ground pressure, and each later one yields an onBoogieAltitude event.
 * assertSessionEnded is the shared check that the service is unbound, stopped and, once destroyed,
 * no longer listening.
 */
package io.boogie.boogierecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Standard sea-level pressure serves as the ground; the lower CLIMBED pressure makes the
     * second window read as a climb.
     */
    private static final float GROUND = 1013.25f;
    private static final float CLIMBED = 1001f;

    private ReactHost host;

    @Before
    public void startWithBarometer() {
        host = new ReactHost(true, null);
        host.startRecording(mock(Promise.class));
    }

    @After
    public void closeHost() {
        host.close();
    }

    /** Three readings over one second from startMillis; the next reading closes the window. */
    private void window(float hectopascals, long startMillis) {
        // Readings arrive at +0, +500 and +1000 ms. groundThenClimb starts the next window 100 ms
        // after the last of them.
        for (long t = 0; t <= 1000; t += 500) {
            host.pressure(hectopascals, startMillis + t);
        }
    }

    private void groundThenClimb() {
        window(GROUND, 0);
        window(CLIMBED, 1100);
        // The ground window was closed by the reading at 1100; this one closes the CLIMBED window,
        // giving exactly one altitude event.
        host.pressure(CLIMBED, 2200);
    }

    private JavaOnlyMap stop(boolean discard) {
        Promise promise = mock(Promise.class);
        host.module.stopRecording(discard, promise);
        ArgumentCaptor<Object> result = ArgumentCaptor.forClass(Object.class);
        // verify fails the test unless the promise was resolved exactly once.
        verify(promise).resolve(result.capture());
        return (JavaOnlyMap) result.getValue();
    }

    private void assertSessionEnded() {
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertEquals(RNBoogieRecorderService.class.getName(),
            shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        // Android destroys the service once it is stopped and unbound; nothing may listen after.
        host.service.onDestroy();
        assertFalse(shadowOf(host.sensorManager).hasListener(host.service));
        assertTrue(shadowOf(host.locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void recordsAltitudeAboveGroundAndGpsFixes() throws IOException {
        host.idle();
        groundThenClimb();
        host.location(46.5, 6.6, 4000, 50f, 5f);

        // The event must match Android's formula applied to the same two pressures exactly, with a
        // delta of 0.
        float altitude = SensorManager.getAltitude(GROUND, CLIMBED);
        assertEquals(2, host.events.size());
        assertEquals("onBoogieAltitude", host.events.get(0).name());
        assertEquals(altitude, host.events.get(0).data().getDouble("altitude"), 0);
        JavaOnlyMap fix = host.events.get(1).data();
        assertEquals("onBoogieLocation", host.events.get(1).name());
        assertEquals(List.of(46.5, 6.6, 4000.0, 50.0, 5.0), List.of(fix.getDouble("latitude"),
            fix.getDouble("longitude"), fix.getDouble("altitude"), fix.getDouble("speed"), fix.getDouble("accuracy")));

        String[] lines = ReactHost.gunzip(stop(false).getString("filePath")).split("\n");
        // There are only two lines, the altitude and the fix, so the ground window writes nothing
        // to the file.
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" ALTITUDE " + altitude));
        // The fix is written as latitude, longitude, accuracy, altitude; the speed of 50 goes to
        // JavaScript but not into the file.
        assertTrue(lines[1], lines[1].endsWith(" LOCATION 46.5 6.6 5.0 4000.0"));
    }

    @Test
    public void stopAndKeepResolvesTheCompleteFileAndEndsTheSession() throws IOException {
        host.idle();
        groundThenClimb();
        JavaOnlyMap result = stop(false);

        assertFalse(result.getBoolean("discarded"));
        String filePath = result.getString("filePath");
        assertTrue(filePath, filePath.startsWith("file:///") && filePath.endsWith(".boogie.gz"));
        assertTrue(ReactHost.gunzip(filePath).contains(" ALTITUDE "));
        assertSessionEnded();
    }

    @Test
    public void stopAndDiscardDeletesTheFile() {
        host.idle();
        groundThenClimb();
        JavaOnlyMap result = stop(true);

        assertTrue(result.getBoolean("discarded"));
        assertFalse(result.hasKey("filePath"));
        // Discarding deletes the recording, leaving the files directory empty.
        assertEquals(0, host.app.getFilesDir().list().length);
        assertSessionEnded();
    }

    @Test
    public void stopWhileFindingGroundRejectsAndStillEndsTheSession() throws IOException {
        host.idle();
        window(GROUND, 0);
        Promise promise = mock(Promise.class);
        host.module.stopRecording(false, promise);

        // No window has closed yet, so no ground is set and stop rejects; the session must still
        // be torn down.
        verify(promise).reject("BoogieNotRecording", "The module is not currently recording");
        assertSessionEnded();
        // The file created at start stays behind and is empty once unzipped.
        assertEquals("", ReactHost.gunzip("file://" + host.app.getFilesDir().listFiles()[0]));
    }

    @Test
    public void stopBeforeTheServiceConnectsOrAfterAStopRejectsAndEndsTheSession() {
        Promise early = mock(Promise.class);
        // There is no idle, so the binding has not connected yet when stop is called.
        host.module.stopRecording(false, early);

        verify(early).reject("BoogieNotRecording", "The module is not currently recording");
        assertSessionEnded();
        Promise again = mock(Promise.class);
        // A second stop after the session has ended rejects the same way, even with discard true.
        host.module.stopRecording(true, again);
        verify(again).reject("BoogieNotRecording", "The module is not currently recording");
    }

    @Test
    public void closingTheAppDuringASessionEndsIt() {
        host.idle();
        // Destroying the React host must end the session just as a stop would.
        host.context.onHostDestroy();

        assertSessionEnded();
    }

    @Test
    public void groundIsTheUpperMiddleOfAnEvenWindow() {
        host.idle();
        // Four readings sort to 1000, 1010, 1020, 1030. The upper middle, 1020, becomes the
        // ground, so the 1020 window closed at 2200 gives altitude 0.
        host.pressure(1030f, 0);
        host.pressure(1000f, 300);
        host.pressure(1020f, 600);
        host.pressure(1010f, 900);
        window(1020f, 1100);
        host.pressure(1020f, 2200);

        assertEquals(0.0, host.events.get(0).data().getDouble("altitude"), 0);
    }

    @Test
    public void windowsClosingBeforeTheModuleIsBoundAreThrownAway() {
        // The 900 hPa window closes at 1100, before the idle connects the binding, so it is
        // dropped rather than taken as ground.
        window(900f, 0);
        host.pressure(GROUND, 1100);
        host.idle();
        // With the readings at 1100, 1600 and 2100 all at GROUND, the reading at 2200 closes that
        // window as the ground, and the one at 3300 closes the CLIMBED window.
        host.pressure(GROUND, 1600);
        host.pressure(GROUND, 2100);
        window(CLIMBED, 2200);
        host.pressure(CLIMBED, 3300);

        assertEquals(1, host.events.size());
        assertEquals(SensorManager.getAltitude(GROUND, CLIMBED), host.events.get(0).data().getDouble("altitude"), 0);
    }
}
