/*
 * Connects the JavaScript side to the recording service. startRecording checks for a barometer,
 * starts the service (as a foreground service on API 26+) and binds to it; when the connection
 * delivers the binder, the module registers itself as the callback and re-emits altitude and
 * location updates as device events. stopRecording asks the binder to finish, resolves with the
 * file path or the discard flag, then unbinds and stops the service. serviceIntent and binder hold
 * the session state, and both stopRecording and onHostDestroy clear them.
 */
package io.boogie.boogierecorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNBoogieRecorderModule extends ReactContextBaseJavaModule implements RNBoogieRecorderService.RecorderCallback, LifecycleEventListener, ServiceConnection {

    /**
     * Non-null while a started service still needs unbinding and stopping; onHostDestroy uses it
     * as its guard.
     */
    private Intent serviceIntent;
    private Sensor mPressureSensor;
    private SensorManager mSensorManager;
    /**
     * Set asynchronously by onServiceConnected, so it can still be null right after startRecording
     * resolves.
     */
    private RNBoogieRecorderService.RecorderBinder binder;

    private static final String LOCATION_EVENT = "onBoogieLocation";
    private static final String ALTITUDE_EVENT = "onBoogieAltitude";

    public RNBoogieRecorderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
        mSensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without a barometer, which makes every startRecording call reject.
        mPressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    @Override
    public String getName() {
        return "RNBoogieRecorder";
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @ReactMethod
    public void startRecording(Promise promise) {
        if(mPressureSensor == null){
            promise.reject("BarometerNotFound", "No barometer found.");
            return;
        }
        ReactApplicationContext context = getReactApplicationContext();
        serviceIntent = new Intent(context, RNBoogieRecorderService.class);
        // From API 26 the service is started as a foreground service; it then calls
        // startForeground in its onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        // Flags of 0 mean the binding does not create the service; the start call just above
        // already did.
        context.bindService(serviceIntent, this, 0);
        // Resolves as soon as the start is requested, before the service connects or finds the
        // ground pressure.
        promise.resolve(true);
    }

    @ReactMethod
    public void stopRecording(final boolean discard, Promise promise) {
        // A stop that arrives before the service has connected, or after a stop, rejects and ends
        // any session that is still starting.
        if(binder == null){
            promise.reject("BoogieNotRecording", "The module is not currently recording");
            onHostDestroy();
            return;
        }
        // This is false while the service is still finding ground, so the promise rejects, yet the
        // service is still unbound and stopped below.
        if(binder.isRecording()){
            // Returns null when discard is true, because the service has already deleted the file.
            String fileUrl = binder.stopRecording(discard);
            WritableMap response = Arguments.createMap();
            response.putBoolean("discarded", discard);
            if(discard){
               // File is removed already
            } else {
                response.putString("filePath", fileUrl);
            }
            promise.resolve(response);
        } else {
            promise.reject("BoogieNotRecording", "The module is not currently recording");
        }
        // Runs after both the resolve and the reject, so any stop with a live binder ends the
        // session.
        getReactApplicationContext().unbindService(this);
        getReactApplicationContext().stopService(serviceIntent);
        serviceIntent = null;
        binder = null;
    }

    /**
     * Also reached from stopRecording when there is no binder; the serviceIntent check skips
     * unbinding when no session was started.
     */
    @Override
    public void onHostDestroy() {
        if(serviceIntent != null) {
            getReactApplicationContext().unbindService(this);
            getReactApplicationContext().stopService(serviceIntent);
            serviceIntent = null;
            binder = null;
        }
    }

    @Override
    public void onLocation(Location location) {
        WritableMap locationData = Arguments.createMap();
        locationData.putDouble("latitude", location.getLatitude());
        locationData.putDouble("longitude", location.getLongitude());
        locationData.putDouble("altitude", location.getAltitude());
        locationData.putDouble("speed", location.getSpeed());
        locationData.putDouble("accuracy", location.getAccuracy());
        sendEvent(LOCATION_EVENT, locationData);
    }

    @Override
    public void onAltitude(float altitude) {
        WritableMap altitudeData = Arguments.createMap();
        altitudeData.putDouble("altitude", altitude);
        sendEvent(ALTITUDE_EVENT, altitudeData);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds because the service's onBind returns its own RecorderBinder in this
        // process.
        binder = (RNBoogieRecorderService.RecorderBinder) service;
        binder.setCallback(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the binder is cleared; serviceIntent stays so onHostDestroy can still unbind and
        // stop the service.
        binder = null;
    }

    private void sendEvent(String eventName, WritableMap params) {
        getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }

    /**
     * Called by the JavaScript event emitter on subscribe and unsubscribe; events are emitted
     * whether or not anyone listens, so nothing is tracked.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(Integer count) {}

}
