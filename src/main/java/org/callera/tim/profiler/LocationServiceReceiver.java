/*
 * Shows live location data from LocationService in an activity by listening on
 * LocalBroadcastManager and updating four label and value view pairs. The constructor caches the
 * value views and, when restart is true, registers at once. register() subscribes to the data and
 * stopped actions and resets the views. A data broadcast enables the views and fills them from a
 * comma-separated payload. A stopped broadcast carrying true unregisters the receiver and puts the
 * default texts back.
 */
package org.callera.tim.profiler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocationServiceReceiver extends BroadcastReceiver {
	private final Activity activity;
	/**
	 * Chooses the initial view state applied on every register() call.
	 */
	private final boolean restart;

	private final LocalBroadcastManager broadcastManager;
	private final IntentFilter intentFilter = new IntentFilter();

	private final TextView tvTimestamp;
	private final TextView tvSpeed;
	private final TextView tvLatitude;
	private final TextView tvLongitude;

	public LocationServiceReceiver(Activity container) {
		this(container, false);
	}

	public LocationServiceReceiver(Activity container, boolean restart) {
		this.activity = container;
		this.restart = restart;
		this.broadcastManager = LocalBroadcastManager.getInstance(container);
		intentFilter.addAction(LocationService.BROADCAST_DATA);
		intentFilter.addAction(LocationService.BROADCAST_STOPPED);

		tvTimestamp = container.findViewById(R.id.tv_timestamp);
		tvSpeed = container.findViewById(R.id.tv_speed);
		tvLatitude = container.findViewById(R.id.tv_latitude);
		tvLongitude = container.findViewById(R.id.tv_longitude);

		// The owner passes true when it is being recreated while recording, so no separate
		// register() call is needed.
		if (restart) {
			register();
		}
	}

	public void register() {
		broadcastManager.registerReceiver(this, intentFilter);
		// With restart false the views turn enabled and show the empty placeholder until the first
		// data arrives. With restart true they turn disabled with default text until a data
		// broadcast enables them.
		updateViews(!restart);
	}

	public void unregister() {
		broadcastManager.unregisterReceiver(this);
	}

	private void updateViews(boolean enabled) {
		updateViews(enabled, null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (LocationService.BROADCAST_STOPPED.equals(action)) {
			// A missing extra reads as false and is ignored, so only an explicit true detaches the
			// receiver.
			boolean stopped = intent.getBooleanExtra(LocationService.BROADCAST_PAYLOAD_STOPPED, false);
			if (stopped) {
				unregister();
				updateViews(false);
			}
		} else if (LocationService.BROADCAST_DATA.equals(action)) {
			String data = intent.getStringExtra(LocationService.BROADCAST_PAYLOAD_DATA);
			// If the payload extra is absent, data is null and the views turn enabled with the
			// empty placeholder.
			updateViews(true, data);
		}
	}

	/**
	 * Label views are looked up through the activity on each call, while value views come from the
	 * fields cached in the constructor.
	 */
	private void updateViews(boolean activate, String data) {
		View lblTimestamp = activity.findViewById(R.id.lbl_timestamp);
		View lblSpeed = activity.findViewById(R.id.lbl_speed);
		View lblLatitude = activity.findViewById(R.id.lbl_latitude);
		View lblLongitude = activity.findViewById(R.id.lbl_longitude);

		lblTimestamp.setEnabled(activate);
		lblSpeed.setEnabled(activate);
		lblLatitude.setEnabled(activate);
		lblLongitude.setEnabled(activate);

		tvTimestamp.setEnabled(activate);
		tvSpeed.setEnabled(activate);
		tvLatitude.setEnabled(activate);
		tvLongitude.setEnabled(activate);

		if (!activate) {
			tvTimestamp.setText(R.string.profile_default);
			tvSpeed.setText(R.string.profile_default);
			tvLatitude.setText(R.string.profile_default);
			tvLongitude.setText(R.string.profile_default);
		} else if (data == null) {
			tvTimestamp.setText(R.string.profile_empty);
			tvSpeed.setText(R.string.profile_empty);
			tvLatitude.setText(R.string.profile_empty);
			tvLongitude.setText(R.string.profile_empty);
		} else {
			// The payload must have at least six comma-separated fields. Fields 0 and 1 are
			// ignored, and fields 2 to 5 fill timestamp, speed, latitude and longitude.
			String[] split = data.split(",");
			// For example, "a,b,12:00,3.4,51.2,4.1" shows timestamp 12:00, speed 3.4, latitude
			// 51.2 and longitude 4.1.
			tvTimestamp.setText(split[2]);
			tvSpeed.setText(split[3]);
			tvLatitude.setText(split[4]);
			tvLongitude.setText(split[5]);
		}
	}
}
