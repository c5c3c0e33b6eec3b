/*
 * Runs one recording session as a started and bound service. onStartCommand posts the ongoing
 * notification, opens a gzip file named after the start time and registers the barometer and GPS
 * listeners. Pressure readings are grouped into windows of just over a second: the first window's
 * median becomes the ground pressure, and each later median is turned into an altitude above it,
 * written as a text line and passed to the callback. GPS fixes are written and passed on only
 * while recording. The binder lets the module set the callback, read the state and stop, which
 * closes the file and returns its path.
 */
package io.boogie.boogierecorder;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class RNBoogieRecorderService extends Service implements SensorEventListener, LocationListener {

    private SensorManager mSensorManager;
    private Sensor mPressureSensor;
    private LocationManager mLocationManager;
    private RecorderCallback callback;
    private String filename;

    private RecorderBinder binder;
    private FileOutputStream outputStream;
    private GZIPOutputStream compressedOutputStream;

    /**
     * Prefix of every log line; it uses the same colon-before-milliseconds layout as the file
     * name.
     */
    private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");

    /**
     * Together with isRecording this forms the session state: finding ground first, then
     * recording, then both false after a stop.
     */
    private boolean isFindingGround = false;
    private boolean isRecording = false;
    private float groundPressure;

    /**
     * Readings of the current window in arrival order, so element 0 is the oldest until the window
     * is sorted.
     */
    private List<PressureEvent> pressureQueue = new ArrayList<>();
    /**
     * Pairs the sensor's nanosecond clock with wall-clock milliseconds at the first altitude; both
     * being 0 means the pair is not set yet.
     */
    private long sensorTimeReference = 0L;
    private long myTimeReference = 0L;


    @Override
    public void onCreate() {
        super.onCreate();

        binder = new RecorderBinder();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mPressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    /**
     * Returns the first of these activity classes that loads; it becomes the target of the
     * notification tap.
     */
    public Class<?> mainActivity() {
        try {
            return Class.forName("io.boogie.boogie.MainActivity");
        } catch (ClassNotFoundException ignored) {}
        try {
            return Class.forName("io.boogie.boogie.dev.MainActivity");
        } catch (ClassNotFoundException ignored) {}
        try {
            return Class.forName("io.boogie.boogie.alpha.MainActivity");
        } catch (ClassNotFoundException ignored) {}
        try {
            return Class.forName("io.boogie.boogie.local.MainActivity");
        } catch (ClassNotFoundException ignored) {}
        throw new RuntimeException("Main activity was not located.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String NOTIFICATION_CHANNEL_ID = "recording";
        createNotificationChannel();

        // Below API 26 no notification is posted, and the service runs as a plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notifIntent = new Intent(this, mainActivity());
            PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notifIntent, PendingIntent.FLAG_MUTABLE
            );

            Notification notification =
                new NotificationCompat.Builder(
                    this,
                    NOTIFICATION_CHANNEL_ID
                )
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Boogie - Skydiving Logbook")
                    .setContentText("Recording Skydive")
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(true)
                    .build();

            // The module starts the service with startForegroundService on these same API levels,
            // and that start requires this call.
            startForeground(42, notification);
        }

        // The file gets a name such as yyyy-MM-ddTHH:mm:ss:SSS.boogie.gz in the app's private
        // files directory.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS'.boogie.gz'");
        filename = formatter.format(new Date());

        try {
            outputStream = openFileOutput(filename, Context.MODE_APPEND);
            compressedOutputStream = new GZIPOutputStream(
                new BufferedOutputStream(outputStream)
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        startListeners();

        // Determine the ground pressure before recording starts
        isFindingGround  = true;
        isRecording = false;

        // With START_STICKY the system may recreate a killed service and run this again, which
        // opens a new file.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Boogie";
            String description = "Boogie Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The id must match NOTIFICATION_CHANNEL_ID in onStartCommand, or the notification has
            // no channel.
            NotificationChannel channel = new NotificationChannel("recording", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Without a callback, onSensorChanged and onLocationChanged stop writing to the file as
        // well as emitting.
        callback = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // However the session ends, the listeners are released and the gzip trailer is written.
        // stopRecording has already closed and cleared the streams of a finished recording.
        stopListeners();
        try {
            if(compressedOutputStream != null){
                compressedOutputStream.close();
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Rejects readings from other sensors and any reading that arrives outside ground-finding
        // or recording.
        if(sensorEvent.sensor.getType() != Sensor.TYPE_PRESSURE || (!isFindingGround && !isRecording)){
            Log.d("recorder", "discard");
            return;
        }

        // Once the queued readings span more than a second, use their median pressure
        if(pressureQueue.size() > 0 && pressureQueue.get(0).getTimestamp() + 1E09 < sensorEvent.timestamp){
            Collections.sort(pressureQueue, new Comparator<PressureEvent>() {
                @Override
                public int compare(PressureEvent p1, PressureEvent p2) {
                    if(p1.getPressure() < p2.getPressure()){
                        return -1;
                    } else if(p1.getPressure() == p2.getPressure()) {
                        return 0;
                    }
                    return 1;
                }
            });

            // The index is size / 2: for 5 readings this is index 2, the middle; for 4 it is index
            // 2, the upper of the two middle values.
            PressureEvent median = pressureQueue.get(pressureQueue.size() / 2);

            // This branch runs before the ground branch, so the window that sets the ground
            // pressure produces no altitude.
            if(isRecording && callback != null){

                if(sensorTimeReference == 0L && myTimeReference == 0L){
                    sensorTimeReference = sensorEvent.timestamp;
                    myTimeReference = System.currentTimeMillis();
                }

                // Maps sensor time onto wall time: a reading 2,500,000,000 ns after the anchor
                // gives myTimeReference + 2500 ms.
                long time = myTimeReference + Math.round((sensorEvent.timestamp - sensorTimeReference) / 1000000.0);
                // Height in metres above the ground pressure, so a median equal to groundPressure
                // gives 0.
                float altitude = SensorManager.getAltitude(groundPressure, median.getPressure());

                writeAltitude(time, altitude);
                callback.onAltitude(altitude);
            }

            // Ground is only set once a callback exists, so windows that close before the module
            // connects are dropped.
            if(isFindingGround && callback != null){
                groundPressure = median.getPressure();
                isFindingGround = false;
                isRecording = true;
            }


            // Start collecting the next window
            pressureQueue.clear();
        }

        // For a pressure sensor, values[0] is the pressure in hPa.
        PressureEvent currPressure = new PressureEvent(sensorEvent.values[0], sensorEvent.timestamp);
        pressureQueue.add(currPressure);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // Fixes that arrive while the ground is still being found are neither written nor sent.
        if(isRecording && callback != null){
            writeLocation(location);
            callback.onLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * GPS updates have no minimum time or distance and are requested only with fine-location
     * permission; without it the file holds altitude lines only.
     */
    public void startListeners(){
        mSensorManager.registerListener(this, mPressureSensor, SensorManager.SENSOR_DELAY_FASTEST);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
    }

    public void stopListeners(){
        mSensorManager.unregisterListener(this, mPressureSensor);
        mLocationManager.removeUpdates(this);
    }


    /**
     * Writes a line such as "<time> ALTITUDE 1234.5" into the gzip stream.
     */
    private void writeAltitude(long time, float altitude) {

        Date date = new Date(time);
        StringBuilder builder = new StringBuilder();
        builder.append(logDateFormat.format(date));
        builder.append(" ALTITUDE ");
        builder.append(Float.toString(altitude));
        builder.append("\n");
        byte[] bytes = builder.toString().getBytes();

        try {
            compressedOutputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void writeLocation(Location location) {

        // Uses the fix's own time rather than the sensor clock anchor that altitude lines use.
        Date date = new Date(location.getTime());
        StringBuilder builder = new StringBuilder();
        builder.append(logDateFormat.format(date));
        builder.append(" ");
        builder.append("LOCATION");
        builder.append(" ");
        // The fields are latitude, longitude, accuracy, then altitude, an order that differs from
        // the emitted event map.
        builder.append(location.getLatitude());
        builder.append(" ");
        builder.append(location.getLongitude());
        builder.append(" ");
        builder.append(location.getAccuracy());
        builder.append(" ");
        builder.append(location.getAltitude());
        builder.append("\n");
        byte[] bytes = builder.toString().getBytes();

        try {
            compressedOutputStream.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    private class PressureEvent {
        private float pressure;
        private long timestamp;

        public PressureEvent(float pressure, long timestamp){
            this.pressure = pressure;
            this.timestamp = timestamp;
        }

        public float getPressure(){
            return pressure;
        }

        public long getTimestamp(){
            return timestamp;
        }

    }

    public interface RecorderCallback {
        void onAltitude(float altitude);
        void onLocation(Location location);
    }


    public class RecorderBinder extends Binder {

        public void setCallback(RecorderCallback callback){
            RNBoogieRecorderService.this.callback = callback;
        }

        public boolean isRecording(){
            return isRecording;
        }

        /**
         * Listeners are removed before the streams close, so no reading can try to write to a
         * closed stream.
         */
        public String stopRecording(boolean discard) {

            // Returns null while still finding ground. The file stays open and the listeners stay
            // registered until the service is destroyed.
            if(!isRecording){
                return null;
            }

            stopListeners();
            isRecording = false;
            isFindingGround = false;

            try {
                compressedOutputStream.close();
                outputStream.close();
                outputStream = null;
                compressedOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(discard){
                deleteFile(filename);
                return null;
            }

            return "file://" + getApplicationContext().getFileStreamPath(filename).getAbsolutePath();
        }

    }

}
