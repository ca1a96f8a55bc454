package org.callera.tim.profiler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Upload a file to the location specific by the URL.
 */
public class FileUploader extends AsyncTask<URL, Integer, Boolean> {

    private final URL url;
    private final File file;
    /**
     * Stays 0 unless the server's response code was read.
     */
    private int responseCode = 0;

    /**
     * Instantiate new FileUploader instance
     *
     * @param url The actual URL to upload the file to
     * @param file The file to upload
     */
    FileUploader(URL url, File file){

        this.url = url;
        this.file = file;
    }

    /**
     * Get the response code from the server after suc-/failed upload
     *
     * @return the response code
     */
    int getResponseCode() {
        return responseCode;
    }

    /**
     * Background task to call os upload-method.
     *
     * @param urls Not used.
     *
     * @return true if the file was suc. uploaded, false otherwise
     */
    @Override
    protected Boolean doInBackground(URL... urls) {
        return upload();
    }

    /**
     * Actually uploads the file to an URL. This creates an HttpConnection instance
     * with PUT method and opens a BufferedWriter to stream the file content to
     * server.
     *
     * @return true if the file was suc. uploaded, false otherwise
     */
    private boolean upload(){
        HttpURLConnection con = null;
        BufferedReader br;
        BufferedWriter writer;
        String line;

        // Used only as the divisor for progress. An empty file yields no lines, so that division
        // never runs with a zero length.
        long length = file.length();

        try(FileReader fr = new FileReader(file)) {

            Log.println(Log.ERROR, "FileUploader", String.format("Do upload '%s'", file.getName()));
            con = (HttpURLConnection)this.url.openConnection();
            con.setRequestMethod("PUT");
            // Chunked mode streams the body in 1024-byte chunks without knowing the total length
            // in advance.
            con.setChunkedStreamingMode(1024);
            // Required before getOutputStream can be used to write a request body.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/csv");
            con.connect();
            Log.println(Log.ERROR, "FileUploader", String.format("Connected '%s'", file.getName()));
            writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
            br = new BufferedReader(fr);

            // A cancel ends the loop early, but the partial body is still flushed and the response
            // is still read.
            while((line = br.readLine()) != null && !this.isCancelled()) {
                writer.write(line);
                // newLine writes the platform separator, so the uploaded line endings can differ
                // from the file's.
                writer.newLine();
                // Each value is that one line's share, not a running total. A 50-character line in
                // a 1000-byte file gives 5.
                publishProgress((int) (line.length() * 100/length));

                Log.println(Log.ERROR, "FileUploader", line);
            }

            // Flush before reading the response code so that all buffered text has reached the
            // connection.
            writer.flush();
            br.close();

            this.responseCode = con.getResponseCode();

            // Only 200 counts as success. Other 2xx codes, such as 201 or 204, are reported as
            // failures.
            if(this.responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            }
            else {
                Log.println(Log.ERROR, "FileUploader", String.format("Error uploading file '%s', return code was '%s'", file.getName(), con.getResponseCode()));
                return false;
            }
        } catch (FileNotFoundException e) {
            Log.println(Log.ERROR, "FileUploader", String.format("Error uploading file '%s', cannot open file: %s", file.getName(), e.getMessage()));
            return false;
        } catch (IOException | RuntimeException e) {
            // A protocol other than http or https fails the cast to HttpURLConnection.
            Log.println(Log.ERROR, "FileUploader", String.format("Error uploading file '%s', IO error for file: %s", file.getName(), e.getMessage()));
            return false;
        } finally {
            if (con != null){
                con.disconnect();
            }
        }
    }

    /**
     * Look for a  valid internet connection
     *
     * @param ctx The application context is needed to get a valid connection manager
     *
     * @return true if a valid internet connection was found
     */
    static boolean isOnline(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // There is no active network when networkInfo is null.
        return (networkInfo != null && networkInfo.isConnected());
    }

}
