package org.callera.tim.profiler;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Handler that actually logs the location updates in a file.
 *
 * Meta data like speed and current location data is written into the file with current
 * time stamp and tag. Additionally all this data is broadcasted via LocalBroadcastManager
 * to the main activity.
 */
public class LocationHandler implements LocationListener {

    static final int LOCATION_PERMISSION_REQUEST = 1;

    private final IntentService service;
    private final LocationManager locationManager;
    private final LocalBroadcastManager broadcastManager;
    private FileOutputStream fos;
    private File file;

    private CountDownLatch latch;
    /**
     * Counts rows written in the current session. It drives the flush every tenth row.
     */
    private long counter = 0;
    /**
     * Volatile because the service's worker thread polls it while callbacks change it on another
     * thread.
     */
    private volatile boolean tracking = false;
    private String tag;
    private String uuid;

    /**
     * Create new instance
     *
     * @param service The actual service that supports the handler
     */
    LocationHandler(IntentService service){

        this.service = service;
        this.locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        this.broadcastManager = LocalBroadcastManager.getInstance(service);
    }

    /**
     * Does basic setup
     *
     * @return true if the fine location permission is not granted, false otherwise
     *
     */
    boolean initialize(){

        // The sense is inverted: true means the permission is missing.
        return ContextCompat.checkSelfPermission(this.service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Starts tracking
     *
     * Opens an output stream in the provided file and write headers as first line.
     *
     * @param location The output file to write the results to
     * @param tag The tag name
     */
    void startTracking(File location, String tag){

        file = location;
        // Each session gets a new id, which is written into every row.
        uuid = UUID.randomUUID().toString();
        this.tag = tag;
        // Without the permission, tracking stays false and no latch is created, so the service's
        // wait loop exits at once.
        if (ContextCompat.checkSelfPermission(this.service, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Set tracking and create the latch before opening the file, because the failure path
            // calls internalStopTracking, which counts the latch down.
            tracking = true;
            latch = new CountDownLatch( 1 );
            try {
                // A start while tracking closes the previous session's file first.
                if (fos != null) {
                    fos.close();
                }
                // Overwrites any existing file of the same name.
                fos = new FileOutputStream(location);
                String lineDelimiter = System.lineSeparator();
                // The header columns must match the field order of the rows built in
                // onLocationChanged.
                fos.write(("id,tag,time,speed,lat,lng" + lineDelimiter).getBytes());
                // A minimum time and distance of 0 deliver every GPS fix.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            } catch (IOException e) {
                // A full stop closes a stream that opened, broadcasts "stopped" and releases the
                // latch.
                internalStopTracking(true);
                if (e instanceof FileNotFoundException) {
                    Log.println(Log.ERROR, "LocationHandler", "Error creating output file with name " + location.getName());
                } else {
                    Log.println(Log.ERROR, "LocationHandler", "Error writing header data in file with name " + location.getName());
                }
            }
        }
    }

    /**
     * Stops tracking
     */
    void stopTracking(){

        internalStopTracking(true);
    }

    /**
     * Reports true if tracking is activated, false otherwise
     *
     * @return true if tracking is activated
     */
    boolean isTracking(){

        return tracking;
    }

    /**
     * Notify is done when the location changed.
     *
     * Does calculate speed in kilometers per hour using location.getSpeed(), write
     * the meat data into the output file and broadcast it for other subscribers.
     *
     * *@param location The new location
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location != null && isTracking()) {
            // Converts m/s to km/h and truncates. 10 m/s gives 36, and 2.9 m/s gives 10.
            int speed = (int) (location.getSpeed() * 3600 / 1000);

            if (fos != null) {
                counter++;
                // time is milliseconds since the epoch. A tag containing a comma adds an extra
                // column to the row.
                String data =  uuid + "," + tag + "," + location.getTime() + "," + speed + "," + location.getLatitude() + "," + location.getLongitude() + System.lineSeparator();
                try {
                    fos.write(data.getBytes());
                    broadcast(data);
                    // Flush every tenth row of the session.
                    if (counter % 10 == 0) {
                        Log.println(Log.DEBUG, "LocationHandler", "Flushing data into file with name " + this.file.getName());
                        fos.flush();
                    }
                } catch (IOException e) {
                    Log.println(Log.ERROR, "LocationHandler", "Error writing/flushing data into file with name " + this.file.getName());
                }
            }
        } else {
            Log.println(Log.DEBUG, "LocationHandler", "Location is null or tracking was de-activated");
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    /**
     * Called when tGPS is disabled for what ever reason.
     *
     * Broadcast to inform the UI that this needs to be updated
     *
     * @param provider the name of the provider
     */
    @Override
    public void onProviderDisabled(String provider) {
        // The placeholder has as many fields as a data row.
        broadcast("n/a,n/a,n/a,n/a,n/a,n/a");
    }

    /**
     * The count down latch of this instance.
     *
     * When tracking is started a new CountDownLatch with 1 is created. Use this latch
     * to wait until the tracking is finished and call {@code internalStopTracking}.
     *
     * @return The actual latch
     */
    CountDownLatch getLatch(){

        // Null until a start with the permission granted has run.
        return latch;
    }

    /**
     * Sets all flags correctly and closes file stream if full a shut down was requested.
     *
     * Broadcast to UI before the latch is counted down to prevent errors.
     *
     * @param full closes output stream if all was requested, false otherwise
     */
    private void internalStopTracking(boolean full){

        // Unregister first, so that no more rows arrive while the file is being closed.
        locationManager.removeUpdates(this);
        tracking = false;
        // Only a full stop closes the file. counter, file and the stream are reset only when the
        // close succeeds.
        if (fos != null && full) {
            try {
                fos.flush();
                fos.close();
                Log.println(Log.DEBUG, "LocationHandler", "Close file with name " + this.file.getName());
                counter = 0;
                file = null;
                fos = null;
            } catch (IOException e) {
                Log.println(Log.ERROR, "LocationHandler", "Error closing output file with name " + this.file.getName());
            }
        }

        // Broadcast before counting down, because releasing the latch lets onHandleIntent return,
        // and the service may then stop.
        Intent intent = new Intent(LocationService.BROADCAST_STOPPED);
        intent.putExtra(LocationService.BROADCAST_PAYLOAD_STOPPED, true);
        broadcastManager.sendBroadcast(intent);

        // A stop before any start with the permission granted has no latch to release.
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Informs UI to update the We UI with latest data.
     *
     * @param data a valid string to broadcast
     */
    private void broadcast(String data){
        // A null payload is dropped without any broadcast.
        if (data == null) {
            return;
        }

        Intent intent = new Intent(LocationService.BROADCAST_DATA);
        intent.putExtra(LocationService.BROADCAST_PAYLOAD_DATA, data);
        broadcastManager.sendBroadcast(intent);
    }
}
