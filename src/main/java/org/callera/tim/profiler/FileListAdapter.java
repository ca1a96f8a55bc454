package org.callera.tim.profiler;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Adapter to manage the file list recycler view
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileListHolder> {
    private final MainActivity context;
    private final LayoutInflater layoutInflater;
    private final File folder;
    /**
     * This is null when listFiles fails, for example when the folder is missing or is not a
     * directory. getItemCount covers that case.
     */
    private File[] files;
    private final String urlString;

    /**
     * Create a new instance. This sets up the root folder to read from,
     * updates the url string according to the shared properties and
     * inflates the required holders
     * @param context The main activity that instantiates this adapter
     * @param rootFolder The directory in which the csv files can be found
     */
    FileListAdapter(MainActivity context, File rootFolder){
        folder = rootFolder;
        this.context = context;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String host = sharedPreferences.getString("host", "server.example");
        String protocol = sharedPreferences.getString("protocol", "http");
        String path = sharedPreferences.getString("path", "/");

        // The format adds the slash after the host, so one leading slash of the path is dropped.
        urlString = String.format("%s://%s/%s", protocol, host, path.replaceFirst("^/", ""));

        // Files must be loaded before the view asks for getItemCount.
        updateData();

        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Remove the selected item from the list of items
     * @param itemPosition The position of the item to remove
     */
    private void removeSelected(int itemPosition){
        // If delete fails, nothing is shown and the list is left unchanged.
        File selectedFile = files[itemPosition];
        if (selectedFile.delete()){
            Toast.makeText(context, R.string.message_suc_delete,Toast.LENGTH_SHORT).show();
            // Reread the folder before notifying, so that positions index the new array.
            updateData();
            notifyDataSetChanged();
        }
    }

    /**
     * Upload selected file to a back-end server.
     *
     * The upload is only started if a valid URL exists and the device is online.
     * A message is shown whether the upload was successful or which response
     * code the server returned.
     *
     * @param itemPosition The position of the item to upload
     */
    private void uploadSelected(int itemPosition){

        // Null when urlString does not parse. The upload is then skipped without any message.
        URL url = getUrl();
        File selectedFile = files[itemPosition];
        if (url != null && FileUploader.isOnline(context)){
            Log.println(Log.DEBUG, "FileListAdapter", String.format("Upload '%s' to url '%s'", selectedFile.getName(), url.toString()));

            // The result is shown from onPostExecute on the UI thread, which never waits for the upload.
            FileUploader uploader = new FileUploader(url, selectedFile) {
                @Override
                protected void onPostExecute(Boolean result) {
                    if (Boolean.TRUE.equals(result)) {
                        Toast.makeText(context, R.string.message_suc_upload, Toast.LENGTH_SHORT).show();
                        Log.println(Log.DEBUG, "FileListAdapter", String.format("Uploaded file '%s' successfully", selectedFile.getName()));
                    } else {
                        // The response code stays 0 when no server response was read, for example
                        // after an IO error.
                        Toast.makeText(context, context.getString(R.string.error_message_prefix) + getResponseCode(), Toast.LENGTH_SHORT).show();
                    }
                }
            };
            uploader.execute();
        }
    }

    /**
     * Read the content of the root folder
     */
    private void updateData() {
        // Rereads the whole folder. Existing positions become stale until notifyDataSetChanged
        // runs.
        files = folder.listFiles(new CSVFileNameFilter());
    }

    /**
     * Create the holder for an item
     * @param parent The view group the view
     * @param viewType
     * @return The view holder
     */
    @NonNull
    @Override
    public FileListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.file_entry, parent, false);
        return new FileListHolder(view);
    }

    /**
     * Actually add the data with here to the holder. This also installs
     * a click listener for the popup menu of the options view.
     *
     * @param fileListHolder The holder to add the information to
     * @param position The position in the backing list associated with the holder
     */
    @Override
    public void onBindViewHolder(@NonNull FileListHolder fileListHolder, final int position) {

        // replace removes every ".csv" in the name, not only the suffix.
        fileListHolder.update(files[position].getName().replace(".csv", ""));

        fileListHolder.buttonViewOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //creating a popup menu
                PopupMenu popup = new PopupMenu(context, fileListHolder.buttonViewOption);
                //inflating menu from xml resource
                popup.inflate(R.menu.menu_entry);
                //adding click listener

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Read the position at click time rather than using the bound position,
                        // because deletions shift items after binding.
                        int itemPos = fileListHolder.getAdapterPosition();
                        switch (item.getItemId()) {
                            case R.id.action_delete:
                                removeSelected(itemPos);
                                break;
                            case R.id.action_upload:
                                uploadSelected(itemPos);
                                break;
                        }
                        return false;
                    }
                });

                //displaying the popup
                popup.show();
            }
        });
    }

    /**
     * Number of items hold
     * @return the number of items in the list
     */
    @Override
    public int getItemCount() {
        // Treat a failed listing as an empty list.
        return files == null ? 0 : files.length;
    }

    /**
     * Create an URL instance for the urlString.
     *
     * If no URL could be created due to parsing errors, null is returned.
     *
     * @return a valid URL, or null if urlString was invalid
     */
    private URL getUrl(){
        URL url;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.println(Log.ERROR, "FileListAdapter", String.format("Error creating URL: '%s'", urlString));
            Log.println(Log.DEBUG, "FileListAdapter", "Return null url");
            url = null;
        }

        return url;
    }

    /**
     * View holder for an entry in the view
     */
    class FileListHolder extends RecyclerView.ViewHolder {
        TextView buttonViewOption;
        TextView fileNameView;

        /**
         * Create a new instance
         * @param v The view of the entry
         */
        FileListHolder(View v) {
            super(v);
            fileNameView = v.findViewById(R.id.fileEntry_name);
            buttonViewOption = v.findViewById(R.id.textViewOptions);
        }

        /**
         * Update the view from the text
         * @param text The text to display in this view
         */
        void update(String text) {
            // The caller strips ".csv" already, so this second replace changes nothing for names
            // from onBindViewHolder.
            fileNameView.setText(text.replace(".csv", ""));

        }
    }
}
