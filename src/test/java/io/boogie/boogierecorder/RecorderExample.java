package io.boogie.boogierecorder;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/**
 * The module's start: records one short climb as the app's JavaScript would, with ReactHost playing
 * React Native and Robolectric playing Android, and prints what JavaScript receives and the file.
 * Run it with: mvn -q test -Dtest=RecorderExample
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

    private static Object resolved;

    /** A promise that prints what it resolves or rejects. */
    private static Promise promise(String method) {
        return mock(Promise.class, withSettings().name(method).defaultAnswer(invocation -> {
            System.out.println("promise " + invocation);
            resolved = invocation.getArgument(0);
            return null;
        }));
    }

    @Test
    public void recordAClimb() throws IOException {
        try (ReactHost host = new ReactHost(true, System.out)) {
            host.startRecording(promise("startRecording"));
            host.idle();

            // A window of five readings, 250 ms apart, at each pressure: the ground at about
            // 1013 hPa, then a climb; the first reading of each window closes the one before.
            float[] windows = {1013.25f, 1008f, 1002f, 996f, 990f, 984f};
            long millis = 0;
            for (int w = 0; w < windows.length; w++) {
                for (int i = 0; i < 5; i++, millis += 250) {
                    host.pressure(windows[w] + (i % 2) * 0.1f, millis);
                }
                if (w == 2 || w == 4) {
                    host.location((46520 + w) / 1000.0, 6.63, 150 + w * 50, 40f, 8f);
                }
            }

            host.module.stopRecording(false, promise("stopRecording"));
            System.out.print("file:\n" + ReactHost.gunzip(((JavaOnlyMap) resolved).getString("filePath")));
        }
    }
}
