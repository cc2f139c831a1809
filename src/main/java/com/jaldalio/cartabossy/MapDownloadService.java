/*
 * Downloads a map file over HTTP into the app's external files folder and reports progress and the
 * outcome by broadcast. onStartCommand resolves the destination under the external files root,
 * replaces any old file with an empty one and queues the request on a single background thread, so
 * downloads run one at a time in order. makeSynchronousRequest copies the response into the file
 * and broadcasts throttled progress. It then broadcasts the final result code and stops the
 * service for its start id. Receivers listen for the NOTIFICATION action and read the extras named
 * by the public constants.
 */
package com.jaldalio.cartabossy;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressWarnings({"IOStreamConstructor", "ResultOfMethodCallIgnored"})
public class MapDownloadService extends Service
{
    public static final String NOTIFICATION = "com.jaldalio.cartabossy.service.receiver";
    public static final String RESULT = "result";
    public static final String DESTINATION_PATH = "destination_path";
    public static final String MAP_NAME = "map_name";
    public static final String URL = "url_path";
    public static final String FILEPATH = "file_path";
    public static final String IS_PROGRESS = "is_progress";
    public static final String PROGRESS_VAL = "progress_val";
    // Shared by all downloads; each run sets it to RESULT_OK or RESULT_CANCELED before its final
    // broadcast.
    private int result = Activity.RESULT_CANCELED;
    // One worker thread, so requests queued by several start commands never write files in
    // parallel.
    private Executor executor = Executors.newSingleThreadExecutor();
    private static final String CHANNEL_ID = "download_notif";
    private static final int NOTIFICATION_ID = 737;
    NotificationCompat.Builder mBuilder;
    NotificationManagerCompat notificationManager;
    float progressValue=0;
    // Starts at 0, so the first chunk of the first download always triggers a progress broadcast.
    long lastNotificationTime;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String mapName = intent.getStringExtra(MAP_NAME);
        final String urlPath = intent.getStringExtra(URL);
        final String destinationPath = intent.getStringExtra(DESTINATION_PATH);
        File rootFolder = getApplicationContext().getExternalFilesDir(null);
        // destinationPath is appended as a string, so it must start with a separator, for example
        // "/maps/a.mbtiles".
        final File outputFile = new File(rootFolder + destinationPath);
        if(outputFile.exists())
            outputFile.delete(); //just in case there is a broken file

        // mkdirs creates the whole missing folder chain, such as the "maps" folder on the first
        // download.
        if(!outputFile.getParentFile().exists())
            outputFile.getParentFile().mkdirs();
        if(!outputFile.exists())
        {
            try
            {
                outputFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Launching the new thread to do the network request
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // startId is passed on so that stopSelf(startId) stops the service only if no
                // newer start command has arrived.
                makeSynchronousRequest(urlPath, outputFile, startId);
            }
        });

        // If the process is killed, the system does not restart the service, so an unfinished
        // download is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null; // clients can't bind to this service
    }

    private void publishResults(String outputPath, int result)
    {
        Intent intent = new Intent(NOTIFICATION);
        // Restricting the broadcast to this package means only this app receives the paths and
        // results.
        intent.setPackage("com.jaldalio.cartabossy");
        intent.putExtra(FILEPATH, outputPath);
        intent.putExtra(RESULT, result);
        sendBroadcast(intent);
    }

    private void publishResults(String outputPath, boolean isProgress, int progress)
    {
        Intent intent = new Intent(NOTIFICATION);
        intent.setPackage("com.jaldalio.cartabossy");
        intent.putExtra(FILEPATH, outputPath);
        intent.putExtra(IS_PROGRESS, isProgress);
        intent.putExtra(PROGRESS_VAL, progress);
        getApplicationContext().sendBroadcast(intent);
    }

    // bare bones implementation
    private void makeSynchronousRequest(String urlPath, File outputFile, int startId)
    {
        /* RESULT = -1 if the download is finished successfully,
         * 0 otherwise */
        HttpURLConnection urlConnection;
        InputStream in = null;
        FileOutputStream out = null;
        try
        { //get connection with given file URL
            URL url = new URL(urlPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = urlConnection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            out = new FileOutputStream(outputFile.getPath());
            long total = 0; // For update of file length
            int fileLength = urlConnection.getContentLength(); // For update of file length
            byte[] buffer = new byte[1024];
            int count;
            //while not at end of file
            while ((count = in.read(buffer)) != -1)
            {
                total += count; //for update of file length
                out.write(buffer, 0, count);
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if (fileLength > 0)
                    progressValue = (float) (total * 100) / fileLength;
                // Progress is broadcast only when more than 100 ms have passed since the last
                // broadcast, so fast reads do not flood receivers.
                if((currentTime - lastNotificationTime) > 100)
                {
                    // Show progress to user while reading the file
                    publishResults(outputFile.getAbsolutePath(), true, ((int)progressValue));
                    lastNotificationTime = currentTime;
                }
            }
            //write contents into file
            out.flush();
            int result_response;
            //read data
            while ((result_response = inputStreamReader.read()) != -1)
                out.write(result_response);

            // Reached only when no exception occurred; any failure sets result back to canceled.
            result = Activity.RESULT_OK;
        }
        catch (Exception exp)
        {
            result = Activity.RESULT_CANCELED;
            exp.printStackTrace();
        }
        finally
        {
            if (in != null)
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            if (out != null)
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            // The service stops itself after the attempt of its latest start command, whether it
            // succeeded or failed.
            stopSelf(startId);
        }
        // Starting the broadcast service to interact with the main thread
        publishResults(outputFile.getAbsolutePath(), result);
    }

}
