/*
 * Sends one HTTP request in the background to the base waypoint URL with a type name such as
 * "CLOSE" appended, and only logs the response code; the caller gets nothing back.
 */
package de.daltalix.android.qdslib;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class QdsInappWayPointTask extends AsyncTask<Void,Void,Void> {
    private String waypointUrl;
    private String waypointType;

    private static final String TAG = QdsInappWayPointTask.class.getCanonicalName();

    public QdsInappWayPointTask(String waypointUrl, String waypointType) {
        this.waypointUrl = waypointUrl;
        this.waypointType = waypointType;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        HttpURLConnection urlConnection = null;
        // Plain concatenation with no separator, so a base URL ending in "/" gets the type as its
        // last path segment. A null base gives "nullCLOSE", which has no protocol and ends in the
        // MalformedURLException branch.
        String urlWaypoint = waypointUrl + waypointType;
        try {
            URL url = new URL(urlWaypoint);

            /**
             * open a connection to the waypoint URL
             */
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only the read timeout is set to 5 seconds; the connect timeout stays at the platform
            // default.
            urlConnection.setReadTimeout(5000);

            urlConnection.connect();
            // The second getResponseCode call in each log line reuses the code already received
            // and sends no new request.
            if (urlConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
                Log.v(TAG, "Waypoint connection responsecode " + urlConnection.getResponseCode() +
                        " : successful with " + urlWaypoint);
            } else {
                Log.v(TAG, "Waypoint connection responsecode " + urlConnection.getResponseCode() +
                        " : failed with " + urlWaypoint);
            }

        } catch (MalformedURLException e) {
            Log.e(TAG, "URL was malformed: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "\nIOException during https request: " +e.getMessage());
        }
        finally {
            // Closing connection
            if(urlConnection != null) {
                // Runs on success and on failure alike, releasing the connection whenever one was
                // opened.
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
