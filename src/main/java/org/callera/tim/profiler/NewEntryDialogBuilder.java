/*
 * Builds a confirmation dialog that proposes a CSV file name taken from the current time. When OK
 * is pressed, it starts ProfileActivity with that name as an extra. The name is fixed when the
 * builder is constructed, so the name shown by create() is the same one that onClick sends.
 */
package org.callera.tim.profiler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NewEntryDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	static final String EXTRA_ENTRY_FILENAME = "filename";

	/**
	 * Hyphens separate the time parts, so the resulting name contains no colons.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");

	private final String fileName;

	NewEntryDialogBuilder(Activity context) {
		super(context);

		setTitle(R.string.new_entry_title);
		setMessage(R.string.new_entry_message);

		setPositiveButton(android.R.string.ok, this);
		setNegativeButton(android.R.string.cancel, this);

		// Computed once per builder, so creating the dialog again keeps the same name.
		fileName = sdf.format(new Date()) + ".csv";
	}

	@Override
	public AlertDialog create() {
		AlertDialog dialog = super.create();
		// Inflated after super.create() so the layout is attached to the built dialog; the null
		// check tolerates a layout without the name field.
		View layout = dialog.getLayoutInflater().inflate(R.layout.new_entry_dialog, null);

		dialog.setView(layout);

		TextView tv = layout.findViewById(R.id.tv_entryName);
		if (tv != null) {
			tv.setText(fileName);
		}

		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel needs no handling here beyond the dialog's own dismissal.
		if (which == AlertDialog.BUTTON_POSITIVE) {
			Intent intent = new Intent(getContext(), ProfileActivity.class);
			intent.putExtra(EXTRA_ENTRY_FILENAME, fileName);
			getContext().startActivity(intent);
		}
	}
}
