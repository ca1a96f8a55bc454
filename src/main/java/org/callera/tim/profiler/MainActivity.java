/*
 * Lists the files in the app's external files folder, opens a new-entry dialog from the floating
 * button and opens SettingsActivity from the options menu. The list adapter is built in onResume
 * rather than onCreate, so coming back from settings or a recording shows the folder as it is now.
 * Fine-location permission is asked for on creation when it is not yet granted.
 */
package org.callera.tim.profiler;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Launcher screen: lists the recorded profiles and starts a new one.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Set in onCreate, which always runs before onResume, so it is never null when onResume gives
	 * it a fresh adapter.
	 */
	private RecyclerView recyclerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		recyclerView = findViewById(R.id.rv_files);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		findViewById(R.id.fab_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new NewEntryDialogBuilder(MainActivity.this).show();
			}
		});

		// The permission is asked only when it is missing, and requestPermissions returns at once,
		// so onCreate finishes before the user answers.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LocationHandler.LOCATION_PERMISSION_REQUEST);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new adapter rereads the folder LocationService writes to and the upload settings.
		recyclerView.setAdapter(new FileListAdapter(this, getExternalFilesDir(null)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled here; any other item goes to the default handling
		// below.
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
