/*
 * Robolectric tests of the file list on MainActivity: which files are listed, the new-entry
 * dialog, and deleting and uploading a row. Before each test, fine location is granted and two
 * .csv files and one .txt file with the same header and row are written to the external files
 * folder. Helpers build the activity and work the popup menu of each row. Uploads are checked
 * against a local HTTP server from UploadServer, and the result is read from a toast by polling.
 */
package org.callera.tim.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    /**
     * The folder MainActivity lists, filled again before each test.
     */
    private File folder;

    @Before
    public void createFiles() throws IOException {
        // Granted first, so MainActivity's permission check passes and no request dialog comes up
        // during the tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // notes.txt is there to show that only .csv files are listed.
        for (String name : new String[]{"a.csv", "b.csv", "notes.txt"}) {
            try (FileWriter writer = new FileWriter(new File(folder, name))) {
                writer.write("id,tag,time,speed,lat,lng\nx,bike,1000,36,48.1,11.5\n");
            }
        }
    }

    /**
     * Builds a new MainActivity through onResume, so its adapter reads the folder as the test left
     * it, then idles the main looper so posted work runs before the rows are read.
     */
    private RecyclerView showList() {
        RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.rv_files);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Clicks every menu entry whose title equals title; if no entry matches, nothing is clicked
     * and no error is raised here.
     */
    private void chooseFromRowMenu(RecyclerView list, int row, String title) {
        list.getChildAt(row).findViewById(R.id.textViewOptions).performClick();
        // The popup the row's options view just opened is the application's latest popup window,
        // and its content is the ListView of entries.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /**
     * The shown name is the file name without .csv, as listsCsvFilesWithoutSuffix checks.
     */
    private String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.fileEntry_name)).getText().toString();
    }

    /**
     * Sets the value through SettingsActivity's EditTextPreference, so it is stored under key the
     * same way a user edit would be.
     */
    private void setPreference(String key, String value) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference(key)).setText(value);
    }

    private String toastAfterUpload() throws InterruptedException {
        // The menu click only starts the upload, so the UI thread never waits for the server.
        assertNull(ShadowToast.getLatestToast());
        // Polls up to 100 times with 100 ms between tries, so about 10 seconds at most; each try
        // idles the main looper so work posted back to it can show the toast.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void listsCsvFilesWithoutSuffix() {
        RecyclerView list = showList();
        // Two rows, not three, because notes.txt is left out; the row order is not fixed, so the
        // names are compared as a set.
        assertEquals(2, list.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(Arrays.asList(name(list, 0), name(list, 1))));
    }

    @Test
    public void newEntryStartsProfileOnOkOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fab_new).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String fileName = ((TextView) dialog.findViewById(R.id.tv_entryName)).getText().toString();
        // The proposed name is the creation time as digits, with the date and time joined by T and
        // dashes in place of colons, followed by .csv.
        assertTrue(fileName, fileName.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d-\\d\\d\\.csv"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK starts ProfileActivity, and its toolbar title must be the name the dialog showed.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started).setup().get();
        assertEquals(fileName, ((Toolbar) profile.findViewById(R.id.toolbar_profile)).getTitle());

        // The first intent was already taken from the queue above, so null after Cancel means that
        // Cancel started nothing.
        activity.findViewById(R.id.fab_new).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesFileAndRow() {
        RecyclerView list = showList();
        // Which file ends up in row 0 is not fixed, so its name is read before the delete.
        String deleted = name(list, 0);
        chooseFromRowMenu(list, 0, "Delete");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(folder, deleted + ".csv").exists());
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
        // One of the two rows is left, so the row is gone from the list as well as from disk.
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void uploadPutsFileToConfiguredServer() throws IOException, InterruptedException {
        File received = Files.createTempDirectory("received").toFile();
        // Port 0 lets the system pick a free port; the server stores each PUT body as a new file
        // in received and answers 200.
        HttpServer server = UploadServer.start(0, received);
        try {
            // host holds address and port together; the test checks only the uploaded body, not
            // the path it was sent to.
            setPreference("host", "127.0.0.1:" + server.getAddress().getPort());
            setPreference("path", "profiles");
            RecyclerView list = showList();
            chooseFromRowMenu(list, 0, "Upload");

            assertEquals("File uploaded", toastAfterUpload());
            // Only one upload is made, so the first file in received is that upload, and its lines
            // must equal the lines of the row-0 file.
            List<String> lines = Files.readAllLines(received.listFiles()[0].toPath());
            assertEquals(Files.readAllLines(new File(folder, name(list, 0) + ".csv").toPath()), lines);
        } finally {
            // Stopped in finally, so a failed assert does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void uploadWithoutServerShowsResponseCodeZero() throws IOException, InterruptedException {
        int port;
        // Binds to a free port and closes it again, so nothing is listening on that port when the
        // upload connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        setPreference("host", "127.0.0.1:" + port);
        chooseFromRowMenu(showList(), 0, "Upload");

        // The failed connection must be reported as response code 0, not as an HTTP status.
        assertEquals("Upload failed, response code: 0", toastAfterUpload());
    }
}
