/*
 * Fetches the image for one hour and minute over HTTP and stores the response body under a random
 * name through the manager's file manager. download builds the query from the manager's image size
 * and makes a fresh client on each call, with timeouts and, if enabled, credentials for one host
 * and port. Every exception is logged and turned into a null return, so the caller sees either a
 * stored file name or null.
 */
package vn.com.selrivan.android.bijintokei.btimage;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BtImageDownloader {
private static final String TAG = "BtImageDownloader";
private BtImageManager btImageManager;

/**
 * Used for both the connect timeout and the socket read timeout, in milliseconds, so each step can
 * wait up to 10 seconds.
 */
private static final int CONNECTION_TIMEOUT = 10000;
private String url;
private boolean auth;
private String authHost;
private int authPort;
private String authUser;
private String authPassword;

public BtImageDownloader(BtImageManager btImageManager, String url, boolean auth, String authHost, int authPort, String authUser, String authPassword) {
    this.btImageManager = btImageManager;
    this.url = url;
    this.auth = auth;
    this.authHost = authHost;
    this.authPort = authPort;
    this.authUser = authUser;
    this.authPassword = authPassword;
}

private String downloadUrl(int hour, int minute) {
    int width = btImageManager.getImageWidth();
    int height = btImageManager.getImageHeight();
    // Extends an existing query string instead of starting a second one: a url without '?' gets
    // "?hour=...", and one that already has a query gets "&hour=...".
    String s = url.contains("?") ? "&" : "?";
    return String.format("%s%shour=%d&minute=%d&width=%d&height=%d", url, s, hour, minute, width, height);
}

public String download(int hour, int minute) {
    Log.d(TAG, String.format("Download image file for %02d:%02d.", hour, minute));
    String fileName;
    InputStream in = null;
    try {
        HttpResponse response;

        String url = downloadUrl(hour, minute);
        Log.d(TAG, url);

        DefaultHttpClient httpClient = createHttpClient();
        HttpGet request = new HttpGet();
        request.setURI(new URI(url));
        response = httpClient.execute(request);
        // The status line is only logged, so whatever body the server returns is saved and passed
        // on to the import step.
        Log.d(TAG, response.getStatusLine().toString());
        in = response.getEntity().getContent();

        // A random name keeps this temporary download apart from the "HHMM.jpg" image names; the
        // manager deletes it after importing.
        fileName = UUID.randomUUID().toString();
        btImageManager.getFileManager().save(in, fileName);
        // Closing here and then clearing the reference stops the finally block from closing the
        // stream a second time.
        in.close();
        in = null;
    } catch (Exception e) {
        // Any failure, such as a bad URI, a timeout or an I/O error, ends here; the null return
        // makes the manager set error_connecting.
        Log.e(TAG, "" + e);
        return null;
    } finally {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    return fileName;
}

private DefaultHttpClient createHttpClient() {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);

    DefaultHttpClient httpClient = new DefaultHttpClient(params);

    // The credentials are bound to authHost and authPort, so the client offers them only when the
    // server at that host and port asks for authentication.
    if (auth) {
        httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(authHost, authPort),
                new UsernamePasswordCredentials(authUser, authPassword)
        );
    }
    return httpClient;
}
}
