/*
 * Static helpers that stand in for Android around the app under Robolectric: start marks external
 * storage mounted, takes MainActivity through its lifecycle and runs queued main-thread work.
 * Tests then put map files where the app looks for them, tap drawer items, and read the fragment
 * in the main container or the latest dialog's message, calling idle or waitUntil so posted work
 * has run before they check.
 */
package com.jaldalio.cartabossy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app in the tests: mounted storage, the start of MainActivity, the
 * drawer's taps, and reading what the app shows.
 */
final class AppHost {

    static ActivityController<MainActivity> start() {
        // Set before setup so storage checks made while the activity starts see mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s; on timeout it returns without failing, so the
        // caller's assertions report it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static File mapFile(String id) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "maps/" + id + ".mbtiles");
    }

    static File writeMapFile(String id) throws IOException {
        File file = mapFile(id);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes, not an SQLite database: the file exists but does not open as MBTiles.
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    static void tapDrawerItem(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
