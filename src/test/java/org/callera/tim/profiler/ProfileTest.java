/*
 * Robolectric tests of recording through ProfileActivity and LocationService. Before each test,
 * the tag is set to bike, ProfileActivity is opened for trip.csv and its start/stop button is
 * pressed, and the start intent is checked for file name and tag. The service is then built by
 * hand from that intent, because a started service is only recorded here and not run. Fixes are
 * fed through the shadow LocationManager; the tests check the shown values, the CSV written,
 * repeated stops and GPS being switched off.
 */
package org.callera.tim.profiler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ProfileActivity activity;
    /**
     * The one service instance from startRecording; tests pass it later intents by hand with
     * rising start ids.
     */
    private ServiceController<LocationService> service;
    private ShadowLocationManager locationManager;

    @Before
    public void startRecording() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("tag")).setText("bike");

        Intent intent = new Intent(app, ProfileActivity.class).putExtra(NewEntryDialogBuilder.EXTRA_ENTRY_FILENAME, "trip.csv");
        activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        activity.findViewById(R.id.fab_startStop).performClick();

        // startService only recorded this intent; the service below is built from it.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.ACTION_START, start.getAction());
        assertEquals("trip.csv", start.getStringExtra(LocationService.EXTRA_START_FILENAME));
        assertEquals("bike", start.getStringExtra(LocationService.EXTRA_START_TAG));
        service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        // Shadow of the LocationManager the app gets from the same context, so simulated fixes
        // reach the recording.
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a GPS fix with a time in ms, a speed in m/s and a position, passes it to the shadow
     * manager and idles the main looper so the update reaches the screen.
     */
    private void feed(long time, float speed, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(time);
        fix.setSpeed(speed);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        locationManager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the timestamp, speed, latitude and longitude as shown, in that order.
     */
    private String[] shownValues() {
        String[] values = new String[4];
        int[] ids = {R.id.tv_timestamp, R.id.tv_speed, R.id.tv_latitude, R.id.tv_longitude};
        for (int i = 0; i < ids.length; i++) {
            // The last field still ends with the row's line separator.
            values[i] = ((TextView) activity.findViewById(ids[i])).getText().toString().trim();
        }
        return values;
    }

    @Test
    public void recordsFixesUntilStopped() throws IOException {
        feed(1000, 2.5f, 48.1, 11.5);
        feed(2000, 10f, 48.2, 11.6);
        // Speed is shown in km/h: 10 m/s × 3.6 = 36, and in the same way 2.5 m/s becomes 9 in the
        // file below.
        assertEquals(Arrays.asList("2000", "36", "48.2", "11.6"), Arrays.asList(shownValues()));

        activity.findViewById(R.id.fab_startStop).performClick();
        // The second press of the same button sends a stop instead of a start.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.ACTION_STOP, stop.getAction());
        // Start id 2 goes to the same running instance.
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        String placeholder = activity.getString(R.string.profile_default);
        // After the stop, every field goes back to the profile_default string.
        assertEquals(Arrays.asList(placeholder, placeholder, placeholder, placeholder), Arrays.asList(shownValues()));
        File file = new File(app.getExternalFilesDir(null), "trip.csv");
        // Rows end with the system line separator; the header plus one row for each of the two
        // fixes gives 3 lines.
        String[] lines = new String(Files.readAllBytes(file.toPath())).split(System.lineSeparator());
        assertEquals("id,tag,time,speed,lat,lng", lines[0]);
        assertEquals(3, lines.length);
        // The id column is not checked, so the comparison starts at the first comma.
        assertEquals(",bike,1000,9,48.1,11.5", lines[1].substring(lines[1].indexOf(',')));
        assertEquals(",bike,2000,36,48.2,11.6", lines[2].substring(lines[2].indexOf(',')));

        RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.rv_files);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("trip", ((TextView) list.getChildAt(0).findViewById(R.id.fileEntry_name)).getText().toString());
    }

    @Test
    public void stopTwiceOrWithoutStartDoesNotCrash() {
        // The test passes if no stop throws: two stops go to the running service and one to a new
        // instance that was never started.
        activity.findViewById(R.id.fab_startStop).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        service.withIntent(stop).startCommand(0, 2).startCommand(0, 3);
        // A new service instance, as after the service ended, gets a stop with nothing started.
        Robolectric.buildService(LocationService.class, stop).create().startCommand(0, 1);
    }

    @Test
    public void showsNotAvailableWhenGpsIsSwitchedOff() {
        feed(1000, 2.5f, 48.1, 11.5);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();

        // Once the GPS provider is off, all four fields show n/a in place of the last fix.
        assertEquals(Arrays.asList("n/a", "n/a", "n/a", "n/a"), Arrays.asList(shownValues()));
        // No stop was sent in this test, so destroy ends the service while it is still recording.
        service.destroy();
    }
}
