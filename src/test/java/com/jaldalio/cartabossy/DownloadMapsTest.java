/*
 * Drives the download screen end to end under Robolectric: each test starts MainActivity, adds its
 * own map records, opens the screen from the drawer and types a code and an address. A local
 * PublisherServer, reached as the HTTP proxy, serves map files from a temporary folder and records
 * counter hits and posted addresses. Robolectric runs no started service by itself, so tests take
 * the service intent the click asked for, start MapDownloadService themselves, then wait for the
 * dialog the app shows at the end.
 */
package com.jaldalio.cartabossy;

import static com.jaldalio.cartabossy.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadMapsTest {
    /**
     * Fields split by '|': id, shown name, activation code, download URL and storage path; ESSAI-1
     * is the code the tests type to match it.
     */
    private static final String TEST_RECORD = "cbfr2021fds500k|Carte d'essai|ESSAI-1|http://maps.example/cbfr2021fds500k.mbtiles|/maps/cbfr2021fds500k.mbtiles";

    @Rule
    public TemporaryFolder servedMaps = new TemporaryFolder();
    private PublisherServer server;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new PublisherServer(servedMaps.getRoot(), 0);
        // With the server's reported port set as the HTTP proxy, requests to the example hosts in
        // the records reach this server instead.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        //Android grants INTERNET at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void stopServer() {
        // Proxy properties are global to the JVM, so they are cleared after each test.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void openDownloadScreen(String... ownRecords) throws Exception {
        // The app starts with one map already on storage.
        writeMapFile("cbfr2018std");
        activity = start().get();
        //Records of the test's own, with codes of its own
        String[] records = Arrays.copyOf(MainActivity.mapsIdNameCodeUrlStorage, MainActivity.mapsIdNameCodeUrlStorage.length + ownRecords.length);
        System.arraycopy(ownRecords, 0, records, MainActivity.mapsIdNameCodeUrlStorage.length, ownRecords.length);
        // Replaced after start but before the screen is opened, so the screen sees the added
        // records when the code is typed.
        MainActivity.mapsIdNameCodeUrlStorage = records;
        tapDrawerItem(activity, R.id.nav_download_update);
        assertTrue(shownFragment(activity) instanceof FragDownloadMaps);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    private Intent clickDownload() {
        activity.findViewById(R.id.btnDownload).performClick();
        idle();
        // Null when the click started no service, which the refusal tests assert.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void wrongCodeLeavesTheDownloadDisabled() throws Exception {
        openDownloadScreen(TEST_RECORD);
        type(R.id.etPassword, "MAUVAIS-CODE");

        assertFalse(activity.findViewById(R.id.btnDownload).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvActivatedMap).getVisibility());
        // Nothing is activated: the saved set is null, not an empty set.
        assertNull(new PrefsManager(activity).getActivatedMaps());

        //A chosen map is not downloaded while the typed code matches none
        ((FragDownloadMaps) shownFragment(activity)).onChosenMap(TEST_RECORD);
        // performClick runs the listener even on a disabled button, so the refusal comes from the
        // app's own code check.
        assertNull(clickDownload());
        assertEquals(activity.getString(R.string.code_is_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeOfSeveralMapsOpensTheListAndTheChoiceIsActivated() throws Exception {
        // Two records share the code ESSAI-2, so typing it asks the user to choose between them.
        openDownloadScreen("essai1|Essai un|ESSAI-2|http://maps.example/essai1.mbtiles|/maps/essai1.mbtiles",
                "essai2|Essai deux|ESSAI-2|http://maps.example/essai2.mbtiles|/maps/essai2.mbtiles");
        type(R.id.etPassword, "ESSAI-2");

        // The choice dialog is found by its fragment tag; item 1 is the second record.
        MyListDialog dialog = (MyListDialog) activity.getSupportFragmentManager().findFragmentByTag("choose_map_dialog");
        ListView list = dialog.getDialog().findViewById(R.id.lv_map_names);
        assertEquals("Essai deux", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_map_name)).getText().toString());
        // Position 1 and id 1 pick Essai deux.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();

        assertEquals("Essai deux", ((TextView) activity.findViewById(R.id.tvActivatedMap)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvActivatedMap).getVisibility());
        assertTrue(activity.findViewById(R.id.btnDownload).isEnabled());
        // The id, field 0, is saved, not the shown name.
        assertEquals(Collections.singleton("essai2"), new PrefsManager(activity).getActivatedMaps());
    }

    @Test
    public void approvalIsSavedAndABadAddressIsRefused() throws Exception {
        openDownloadScreen(TEST_RECORD);
        CheckBox approval = activity.findViewById(R.id.cbxMailContactApproval);
        // The box starts ticked: the first click saves false, the second true.
        approval.performClick();
        assertFalse(new PrefsManager(activity).getEmailContactApproval());
        approval.performClick();
        assertTrue(new PrefsManager(activity).getEmailContactApproval());

        type(R.id.etPassword, "ESSAI-1");
        type(R.id.etEmail, "pas-une-adresse");
        // A malformed address stops the click before any service starts, and nothing is saved.
        assertNull(clickDownload());

        assertEquals(activity.getString(R.string.insert_valid_email_adress), ShadowToast.getTextOfLatestToast());
        assertNull(new PrefsManager(activity).getEmailAddress());
    }

    @Test
    public void downloadWritesTheMapPostsTheAddressAndCountsIt() throws Exception {
        byte[] map = new byte[50_000];
        // A fixed seed gives the same 50,000 bytes each run; the served file is named as the last
        // part of the record's URL.
        new java.util.Random(1).nextBytes(map);
        Files.write(new File(servedMaps.getRoot(), "cbfr2021fds500k.mbtiles").toPath(), map);
        openDownloadScreen(TEST_RECORD);
        type(R.id.etPassword, "ESSAI-1");
        type(R.id.etEmail, "pilote@aeroclub.example");

        Intent download = clickDownload();
        assertEquals("Carte d'essai", download.getStringExtra(MapDownloadService.MAP_NAME));
        // The code field is locked while the download runs.
        assertFalse(activity.findViewById(R.id.etPassword).isEnabled());
        //The host starts the service that the app asked for
        Robolectric.buildService(MapDownloadService.class, download).create().startCommand(0, 1);
        // Waits for all three together: the end dialog, one hit on this map's counter path and the
        // posted address, in whatever order they arrive.
        waitUntil(() -> latestDialogMessage() != null && server.getCount("/compteurs/compteur2021we_500k.php") == 1
                && !server.getPostedAddresses().isEmpty());

        assertEquals(activity.getString(R.string.download_complete), latestDialogMessage());
        assertArrayEquals(map, Files.readAllBytes(mapFile("cbfr2021fds500k").toPath()));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.pbarDownload)).getProgress());
        assertEquals(1, server.getCount("/compteurs/compteur2021we_500k.php"));
        assertEquals(Collections.singletonList("pilote@aeroclub.example"), server.getPostedAddresses());
        assertEquals("pilote@aeroclub.example", new PrefsManager(activity).getEmailAddress());
        // After the end the code field is unlocked and emptied and the button disabled again,
        // ready for the next code.
        EditText code = activity.findViewById(R.id.etPassword);
        assertTrue(code.isEnabled());
        assertEquals("", code.getText().toString());
        assertFalse(activity.findViewById(R.id.btnDownload).isEnabled());
    }

    @Test
    public void mapMissingOnTheServerEndsInDownloadFailed() throws Exception {
        // Only the older map is served, so the record's file is absent from the folder; approval
        // is also unticked here, unlike the download test, which posts an address.
        Files.write(new File(servedMaps.getRoot(), "cbfr2018std.mbtiles").toPath(), new byte[]{1, 2, 3});
        openDownloadScreen(TEST_RECORD);
        ((CheckBox) activity.findViewById(R.id.cbxMailContactApproval)).setChecked(false);
        type(R.id.etPassword, "ESSAI-1");
        Intent missing = clickDownload();
        //The same service has downloaded a map before
        ServiceController<MapDownloadService> service = Robolectric.buildService(MapDownloadService.class,
                new Intent(missing).putExtra(MapDownloadService.URL, "http://maps.example/cbfr2018std.mbtiles")
                        .putExtra(MapDownloadService.DESTINATION_PATH, "/maps/cbfr2018std.mbtiles")).create().startCommand(0, 1);
        // The older map's counter is hit once, showing that the first command has finished.
        waitUntil(() -> server.getCount("/compteurs/compteur2018.php") == 1);

        // Second start command, id 2, on the same service with the record whose file the server
        // lacks.
        service.withIntent(missing).startCommand(0, 2);
        waitUntil(() -> activity.getString(R.string.download_failed).equals(latestDialogMessage()));

        assertEquals(activity.getString(R.string.download_failed), latestDialogMessage());
        // The failed download leaves its counter untouched.
        assertEquals(0, server.getCount("/compteurs/compteur2021we_500k.php"));
    }

    @Test
    public void progressBroadcastMovesTheBarOnly() throws Exception {
        openDownloadScreen(TEST_RECORD);
        type(R.id.etPassword, "ESSAI-1");

        // setPackage limits delivery of the broadcast to the app's own package.
        Intent progress = new Intent(MapDownloadService.NOTIFICATION).setPackage(activity.getPackageName())
                .putExtra(MapDownloadService.IS_PROGRESS, true).putExtra(MapDownloadService.PROGRESS_VAL, 42);
        activity.sendBroadcast(progress);
        idle();

        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.pbarDownload)).getProgress());
        // A progress broadcast leaves the typed code as it was, unlike the end of a download,
        // which empties it.
        assertEquals("ESSAI-1", ((EditText) activity.findViewById(R.id.etPassword)).getText().toString());
    }

    @Test
    public void runningDownloadRefusesAnother() throws Exception {
        openDownloadScreen(TEST_RECORD);
        ((CheckBox) activity.findViewById(R.id.cbxMailContactApproval)).setChecked(false);
        type(R.id.etPassword, "ESSAI-1");
        // A RunningServiceInfo for MapDownloadService makes the activity manager report a download
        // as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, MapDownloadService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        assertNull(clickDownload());
        assertEquals(activity.getString(R.string.wait_for_current_download_to_end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStoragePermissionShowsTheRationale() throws Exception {
        // No extra records: only the permission request made while opening matters here.
        openDownloadScreen();

        // The write-storage request was made while the app started and the screen opened.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Answers the request as the user would, with a refusal.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        assertEquals(activity.getString(R.string.permission_storage_rationale), latestDialogMessage());
    }
}
