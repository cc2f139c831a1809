/*
 * Sends the address given to the constructor as one URL-encoded form field, email, in a POST from
 * doInBackground, so it runs off the main thread once execute is called. The response code is only
 * logged, and any IOException ends the task with a log line instead of reaching the caller.
 */
package com.jaldalio.cartabossy;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts the contact address to the publisher's server in the background.
 */
public class PostMail extends AsyncTask<String, Void, Void> {
    private final String email;

    public PostMail(Context context, String email) {
        this.email = email;
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection urlCon;
        try {
            urlCon = (HttpURLConnection) new URL("http://stats.example/compteurs/email.php").openConnection();
            // Read timeout of 10 s and connect timeout of 15 s, given in milliseconds.
            urlCon.setReadTimeout(10 * 1000);
            urlCon.setConnectTimeout(15 * 1000);
            urlCon.setRequestMethod("POST");
            urlCon.setDoOutput(true);
            urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = urlCon.getOutputStream()) {
                out.write(("email=" + URLEncoder.encode(email, "UTF-8")).getBytes("UTF-8"));
            }

            Log.d("EMAIL", "The response is: " + urlCon.getResponseCode());

        } catch (IOException e) {
            Log.d("ERROR", "Problème de connexion avec le serveur");
        }
        return null;
    }
}
