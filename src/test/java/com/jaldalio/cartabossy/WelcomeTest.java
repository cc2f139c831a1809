/*
 * Robolectric tests of the welcome screen's map list: which map files it lists and in what order,
 * what tapping a row opens, and how deleting a row through its options popup behaves. Each test
 * writes map files and, when needed, stores an activated map through PrefsManager before the
 * activity starts. Each test then drives the list rows and checks the shown fragment, the saved
 * MBTiles path, dialogs, toasts and the files on storage. Every click is followed by idle() before
 * anything is checked.
 */
package com.jaldalio.cartabossy;

import static com.jaldalio.cartabossy.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Reads the name of the row view at a child index. This index matches the adapter position
     * only while every row is attached in order, which holds here with at most three rows and no
     * scrolling.
     */
    private static String rowName(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void startShowsToolbarDrawerAndWelcomeList() throws Exception {
        writeMapFile("cbfr2019std");
        MainActivity activity = start().get();

        //The toolbar is the action bar: it shows the screen's title
        assertEquals(activity.getString(R.string.welcome), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The drawer is checked by type only, which confirms the layout's root holds a
        // DrawerLayout.
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(shownFragment(activity) instanceof FragWelcome);
    }

    @Test
    public void mapsAreListedByNameHighestIdFirst() throws Exception {
        writeMapFile("cbfr2019std");
        writeMapFile("cbfr2025fds");
        writeMapFile("cbfr2021std500k");
        //A file that no entry names is not listed
        writeMapFile("inconnue");
        MainActivity activity = start().get();

        RecyclerView list = activity.findViewById(R.id.recviewMaps);
        // Four files were written, but only three rows appear.
        assertEquals(3, list.getChildCount());
        // The ids differ at "cbfr2025", "cbfr2021" and "cbfr2019", so descending id order gives
        // this sequence. The shown names come from the map entries, not the file names.
        assertEquals("Carte 2025 week-end", rowName(list, 0));
        assertEquals("Carte 2021 standard 1:500 000", rowName(list, 1));
        assertEquals("Carte 2019 standard", rowName(list, 2));
    }

    @Test
    public void emptyMapsFolderAsksToDownloadFirst() {
        MainActivity activity = start().get();

        // With no map file at all, start shows this dialog and lands on the download screen
        // instead of the welcome list.
        assertEquals(activity.getString(R.string.download_map_first), latestDialogMessage());
        assertTrue(shownFragment(activity) instanceof FragDownloadMaps);
    }

    @Test
    public void activatedDownloadedMapOpensTheMapScreen() throws Exception {
        File file = writeMapFile("cbfr2019std");
        // The activation is stored from the application context before the activity exists. The
        // assertions rely on the activity's own PrefsManager reading the same value later.
        new PrefsManager(RuntimeEnvironment.getApplication()).saveActivatedMap("cbfr2019std");
        MainActivity activity = start().get();

        RecyclerView list = activity.findViewById(R.id.recviewMaps);
        list.getChildAt(0).performClick();
        idle();

        // The tap must store the full path of the written file, not just the map id.
        assertEquals(file.getPath(), new PrefsManager(activity).getsavedMBTilesPath());
        assertTrue(shownFragment(activity) instanceof FragMap);
        assertEquals("Carte 2019 standard", activity.getTitle().toString());
    }

    @Test
    public void mapNotActivatedOpensNothing() throws Exception {
        writeMapFile("cbfr2019std");
        // The activated id differs from the only listed map, cbfr2019std. The tap on that row must
        // therefore change neither the screen nor the saved path, which stays null.
        new PrefsManager(RuntimeEnvironment.getApplication()).saveActivatedMap("cbfr2020std");
        MainActivity activity = start().get();

        ((RecyclerView) activity.findViewById(R.id.recviewMaps)).getChildAt(0).performClick();
        idle();

        assertTrue(shownFragment(activity) instanceof FragWelcome);
        assertNull(new PrefsManager(activity).getsavedMBTilesPath());
    }

    @Test
    public void missingMapFileSendsToTheDownloadScreen() throws Exception {
        File file = writeMapFile("cbfr2019std");
        new PrefsManager(RuntimeEnvironment.getApplication()).saveActivatedMap("cbfr2019std");
        MainActivity activity = start().get();
        // The file is deleted after start, so the row is still listed when it is tapped, and the
        // tap must then notice that the file is gone.
        file.delete();

        ((RecyclerView) activity.findViewById(R.id.recviewMaps)).getChildAt(0).performClick();
        idle();

        assertEquals(activity.getString(R.string.download_map_first), latestDialogMessage());
        assertTrue(shownFragment(activity) instanceof FragDownloadMaps);
    }

    /**
     * Opens the options popup of the first row and clicks its first menu entry. To do so, it
     * builds that entry's view from the popup's ListView adapter, since performItemClick needs a
     * view. Each idle() lets the popup appear, and the click take effect, before the next step
     * reads it.
     */
    private static void deleteFirstRow(RecyclerView list) {
        list.getChildAt(0).findViewById(R.id.textViewOptions).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idle();
    }

    @Test
    public void optionsMenuDeletesTheMapFileAndRow() throws Exception {
        // "cbfr2025fds" sorts ahead of "cbfr2019std", so this file is the first row and the one
        // that deleteFirstRow removes.
        File deleted = writeMapFile("cbfr2025fds");
        writeMapFile("cbfr2019std");
        MainActivity activity = start().get();
        RecyclerView list = activity.findViewById(R.id.recviewMaps);

        deleteFirstRow(list);

        assertFalse(deleted.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Carte 2019 standard", rowName(list, 0));
    }

    @Test
    public void unwritableStorageKeepsTheMapWithAToast() throws Exception {
        File file = writeMapFile("cbfr2019std");
        MainActivity activity = start().get();
        // Storage becomes read-only only after start, so the list is built normally and only the
        // deletion meets the unwritable state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        RecyclerView list = activity.findViewById(R.id.recviewMaps);

        deleteFirstRow(list);

        // The refused deletion must leave the file, the row and the adapter count untouched, and
        // show only the toast.
        assertTrue(file.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.external_storage_not_writable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterRecreationTheShownListStillOpensMaps() throws Exception {
        writeMapFile("cbfr2019std");
        new PrefsManager(RuntimeEnvironment.getApplication()).saveActivatedMap("cbfr2019std");
        ActivityController<MainActivity> controller = start();

        // Recreation replaces the activity instance, so the activity is fetched again from the
        // controller. The click then goes to the rebuilt list, whose row must still open the map
        // screen.
        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        ((RecyclerView) activity.findViewById(R.id.recviewMaps)).getChildAt(0).performClick();
        idle();

        assertTrue(shownFragment(activity) instanceof FragMap);
    }
}
