/*
 * Posts a URL-encoded form on a background thread. When the reply contains a SUCCESS or
 * DUPLICATE_REGISTRATION_FOUND token, it tells the host activity to show step 3. execute takes the
 * link first and the form body second. postForm returns the string "true" or "false", and
 * onPostExecute passes that on the UI thread to handleResult. Any failure, timeout or unmatched
 * reply leaves the host untouched.
 */
package com.belravan.android.sdk.app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * HTTP Post the registration form in the background and report whether the server accepted it.
 *
 */
public class RegistrationTask extends AsyncTask<String, Integer, String> {
    private HostActivity listener;
    private String logTag = RegistrationTask.class.getName();

    public RegistrationTask(HostActivity listener){
        this.listener = listener;
    }

    public String postForm(String link, String formBody){

        InputStream responseStream = null;
        OutputStream body = null;

        // This stays "false" if the reply is read to the end without a matching token.
        String result = "false";

        try {

            /* forming the java.net.URL object */
            URL url = new URL(link);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if(urlConnection==null) {
                Log.e(logTag, "Connection fail!");
                return result;
            }

            // The same 3000 ms limit applies to connecting and to each read, so a stalled server
            // fails after about three seconds.
            int TIMEOUT_VALUE = 3000;

            /* timeouts */
            urlConnection.setConnectTimeout(TIMEOUT_VALUE);
            urlConnection.setReadTimeout(TIMEOUT_VALUE);

            /* allow both sending and reading */
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            /* Sending request */
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            /* output stream */
            body = urlConnection.getOutputStream();
            // The body is sent exactly as given, so the caller must pass it already form-encoded.
            body.write(formBody.getBytes("UTF-8"));

            /* input stream */
            responseStream = urlConnection.getInputStream();

            // Reading response
            Scanner s = new Scanner(responseStream);

            // Scanner splits the reply on whitespace, and contains also matches inside longer
            // tokens. For example, "status=SUCCESS" returns "true".
            while (s.hasNext()) {
                String token = s.next();
                if(token.contains("SUCCESS") || token.contains("DUPLICATE_REGISTRATION_FOUND")) {
                    return "true";
                }

            }
        }

        catch (Exception e) {
            e.printStackTrace();
            String message = "Connection fail! " + e.getMessage();
            Log.e(logTag, "NetworkUtil exception: " + message);
            return "false";

        } finally {
            // Each close is attempted on its own, and close failures are ignored so they cannot
            // replace the result.
            try{ if (responseStream != null) responseStream.close(); } catch (Exception e) {}
            try{ if (body != null) body.close(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * params[0] is the URL and params[1] is the form body. Fewer than two arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    protected String postFormInBackground(String... params) {
            return postForm( params[0], params[1] );
    }

    protected void handleResult(String result) {
        // result is never null, since postForm returns only literal strings.
        if (result.equals("true")) {
            listener.showStep(3);
        }
    }

    /**
     * Nothing in this class calls publishProgress, so this hook receives no updates from the task
     * itself.
     */
    protected void handleProgress(Integer ... progress) {
    }

    @Override
    protected String doInBackground(String... params) {
        return postFormInBackground( params[0], params[1] );
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer ... progress) {
        handleProgress( progress );
    }
}
