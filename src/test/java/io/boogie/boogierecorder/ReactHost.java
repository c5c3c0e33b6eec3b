package io.boogie.boogierecorder;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.mockito.MockedStatic;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Plays React Native's part for the tests and the example: the context, the module taken from the
 * package, the JS event emitter and Arguments' maps (WritableNativeMap is native). Android's part is
 * Robolectric's: the barometer, the GPS and the service the module starts and binds.
 */
final class ReactHost implements AutoCloseable {

    record Event(String name, JavaOnlyMap data) {}

    final Application app = RuntimeEnvironment.getApplication();
    final List<Event> events = new ArrayList<>();
    final ReactApplicationContext context = spy(new ReactApplicationContext(app));
    final RNBoogieRecorderModule module;
    final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    RNBoogieRecorderService service;

    private final MockedStatic<Arguments> arguments = mockStatic(Arguments.class);
    private final Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);

    /** With a barometer or without; events are printed to out when it is given. */
    ReactHost(boolean withBarometer, PrintStream out) {
        if (withBarometer) {
            shadowOf(sensorManager).addSensor(barometer);
        }
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        RCTDeviceEventEmitter emitter = (name, data) -> {
            events.add(new Event(name, (JavaOnlyMap) data));
            if (out != null) {
                out.println("event " + name + " " + data);
            }
        };
        doReturn(emitter).when(context).getJSModule(RCTDeviceEventEmitter.class);
        module = (RNBoogieRecorderModule) new RNBoogieRecorderPackage().createNativeModules(context).get(0);
    }

    /**
     * Calls startRecording as JS does. Android creates the service that the module starts, hands
     * its binder to the module's bindService, and delivers the start intent to it. The binding
     * connects once the main looper idles.
     */
    void startRecording(Promise promise) {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(RNBoogieRecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, RNBoogieRecorderService.class), service.onBind(null));
        module.startRecording(promise);
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.onStartCommand(started, 0, 1);
        }
    }

    /** One barometer reading, in hPa at a sensor time in milliseconds. */
    void pressure(float hectopascals, long millis) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(barometer)
            .setTimestamp(millis * 1_000_000L)
            .setValues(new float[] {hectopascals})
            .build());
    }

    /** One GPS fix. */
    void location(double latitude, double longitude, double altitude, float speed, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    /** The text of the recording that stopRecording resolved as a file:// path. */
    static String gunzip(String filePath) throws IOException {
        try (InputStream in = new GZIPInputStream(new FileInputStream(filePath.substring("file://".length())))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() {
        arguments.close();
    }
}
