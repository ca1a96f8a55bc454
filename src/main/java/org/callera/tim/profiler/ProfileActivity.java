/*
 * A recording screen that starts and stops LocationService for the file name passed by
 * NewEntryDialogBuilder and shows live values through a LocationServiceReceiver. The floating
 * button toggles the running flag, sending ACTION_START with the file name and a preference tag,
 * or ACTION_STOP. Because the running flag is saved in the instance state, a recreated activity
 * registers its receiver at once and shows the stop button. Lifecycle callbacks unregister the
 * receiver on pause and stop and register it again on resume and restart.
 */
package org.callera.tim.profiler;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ProfileActivity extends AppCompatActivity {

	private static final String PROFILE_RUNNING = "profileRunning";
	private String fileName;
	private FloatingActionButton fab;
	private LocationServiceReceiver serviceReceiver;
	/**
	 * Mark a lifecycle unregister, so a later resume or restart registers again only after a
	 * matching unregister.
	 */
	private boolean paused;
	private boolean stopped;

	private boolean running;

	public ProfileActivity() {
		super();

		this.running = false;
		this.paused = false;
		this.stopped = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so the receiver below can be built in restart mode.
		boolean restart = false;
		if ((savedInstanceState != null) && savedInstanceState.containsKey(PROFILE_RUNNING)) {
			restart = savedInstanceState.getBoolean(PROFILE_RUNNING);
		}

		super.onCreate(savedInstanceState);

		// Used only when the launching intent carries no extras at all.
		fileName = "Unknown";
		if (getIntent().getExtras() != null) {
			fileName = getIntent().getExtras().getString(NewEntryDialogBuilder.EXTRA_ENTRY_FILENAME);
		}

		setContentView(R.layout.activity_profile);
		// Keeps the screen awake for the whole time the screen is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Toolbar toolbar = findViewById(R.id.toolbar_profile);
		toolbar.setTitle(fileName);
		setSupportActionBar(toolbar);

		this.serviceReceiver = new LocationServiceReceiver(this, restart);

		fab = findViewById(R.id.fab_startStop);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleButton();
			}
		});

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Marks the screen as running so the next tap sends ACTION_STOP, and switches the button
		// to its stop appearance.
		if (restart) {
			this.running = true;
			toggleButtonState(false);
		}
	}

	@Override
	protected void onPause() {
		this.paused = true;
		this.serviceReceiver.unregister();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Skipped on the first resume after onCreate, so registration then comes only from the
		// button or from restart mode.
		if (this.paused) {
			this.serviceReceiver.register();
			this.paused = false;
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		this.stopped = true;
		this.serviceReceiver.unregister();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		if (this.stopped) {
			this.serviceReceiver.register();
			this.stopped = false;
		}
		super.onRestart();
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		// Lets onCreate rebuild the running state after recreation.
		outState.putBoolean(PROFILE_RUNNING, this.running);
		super.onSaveInstanceState(outState);
	}

	private void toggleButton() {
		if (!running) {
			toggleButtonState(false);
			running = true;
			// Registered before the service is started, so the first data broadcast is not missed;
			// register() also resets the views.
			serviceReceiver.register();

			// Get tag
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Reads the "tag" preference, falling back to an empty string when unset.
			String tag = sharedPref.getString("tag", "");

			// logging
			Log.println(Log.DEBUG, "ProfileActivity", "Found tag: " + tag);

			// Start service
			Intent intent = new Intent(this, LocationService.class);
			intent.setAction(LocationService.ACTION_START);
			intent.putExtra(LocationService.EXTRA_START_FILENAME, fileName);
			intent.putExtra(LocationService.EXTRA_START_TAG, tag);
			// Start and stop both go through startService; the service tells them apart by the
			// intent action.
			startService(intent);

			Toast.makeText(this, R.string.profile_msg_start, Toast.LENGTH_SHORT).show();
		} else {
			running = false;

			Intent intent = new Intent(this, LocationService.class);
			intent.setAction(LocationService.ACTION_STOP);
			startService(intent);

			// The receiver stays registered after a stop and unregisters itself when the service
			// broadcasts stopped=true.
			toggleButtonState(true);

			Toast.makeText(this, R.string.profile_msg_stop, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * idle=true shows the green play button; idle=false shows the red close button used while
	 * recording.
	 */
	private void toggleButtonState(boolean idle) {
		if (!idle) {
			fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_red_dark, null)));
			fab.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		} else {
			fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.holo_green_light, null)));
			fab.setImageResource(android.R.drawable.ic_media_play);
		}

	}


}
