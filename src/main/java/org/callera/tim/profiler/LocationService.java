package org.callera.tim.profiler;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Service that collects and tag meta data like current speed in km/h and location data.
 *
 * The service is intended to start in the background with a valid tag name and a
 * filename, or to be stopped with a stop action.
 */
public class LocationService extends IntentService {


    public static final String ACTION_START = "org.callera.tim.cp.action.START";
    public static final String ACTION_STOP = "org.callera.tim.cp.action.STOP";

    public static final String BROADCAST_DATA = "org.callera.tim.cp.broadcast.DATA";
    public static final String BROADCAST_STOPPED = "org.callera.tim.cp.broadcast.STOPPED";

    public static final String BROADCAST_PAYLOAD_DATA = "org.callera.tim.cp.payload.PAYLOAD";
    public static final String BROADCAST_PAYLOAD_STOPPED = "org.callera.tim.cp.payload.STOPPED";

    public static final String EXTRA_START_FILENAME = "org.callera.tim.cp.extra.FILENAME";
    public static final String EXTRA_START_TAG = "org.callera.tim.cp.extra.TAG";

    private LocationHandler locationHandler;

    /**
     * Create a new instance with the provided name
     */
    public LocationService() {
        super("LocationService");
    }

    /**
     * Required here to be able to start service on first invocation with proper extras.
     *
     * Create new handler on first invocation.
     *
     * @param intent has the action and the extras
     * @param flags passed on to the super call
     * @param startId passed on to the super call
     * @return the result of the super call
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is only logged and passed to super. No handler is created.
        if (intent == null) {
            Log.println(Log.ERROR, "LocationService", "Received service start with a null intent");
            return super.onStartCommand(null, flags, startId);
        }

        // One handler per service instance, reused by every later start and stop intent.
        if (locationHandler == null) {
            locationHandler = new LocationHandler(this);
            locationHandler.initialize();

        }
        // Start and stop are handled here on the calling thread. The worker thread may be blocked
        // on the latch, so a queued stop would not be seen until that wait ended.
        final String action = intent.getAction();
        if (ACTION_START.equals(action)) {

            final String filename = intent.getStringExtra(EXTRA_START_FILENAME);
            final String tag = intent.getStringExtra(EXTRA_START_TAG);

            // The file goes into the app-specific external files directory, with the name taken
            // from the intent.
            final File location = new File(getExternalFilesDir(null), filename);

            locationHandler.startTracking(location, tag);

        } else if (ACTION_STOP.equals(action)) {

            locationHandler.stopTracking();
        }

        // Queues the intent for onHandleIntent, which then waits while tracking is active.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stops the tracking and unregister the location updates
     */
    @Override
    public void onDestroy() {

        // Stop only while tracking, so that the stopped broadcast and latch release happen once.
        if (locationHandler != null &&  locationHandler.isTracking()) {

            locationHandler.stopTracking();
            Log.println(Log.WARN, "LocationService", "Service was destroyed");
        }
        super.onDestroy();
    }

    /**
     * Actually does the blocking wait for LocationHandler to finish.
     *
     * If the intent is not null, this blocks until the tracking is stopped,
     * stopping it after one hour at the latest.
     *
     * @param intent The intent invoked over a startService call
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            // The loop ends once any stop path sets tracking to false.
            while (locationHandler != null &&  locationHandler.isTracking()) {
                // Safety first, timeout should never be reached ;-)
                try {
                    // await returns false when an hour passes without a stop. Stopping then ends
                    // the loop.
                    if (!locationHandler.getLatch().await(1, TimeUnit.HOURS)) {
                        locationHandler.stopTracking();
                        Log.println(Log.WARN, "LocationService", "Service timed out after one hour stopping for performance reasons");
                    }
                } catch (InterruptedException e) {
                    // Stopping clears tracking, so the loop ends after an interrupt instead of
                    // waiting again.
                    locationHandler.stopTracking();
                    Log.println(Log.ERROR, "LocationService", "Waiting for service was interrupted");
                }
            }
            Log.println(Log.DEBUG, "LocationService", "Service is finished");
        }
    }
}
