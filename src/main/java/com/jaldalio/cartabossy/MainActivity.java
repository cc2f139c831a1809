/*
 * Hosts the app's screens in one container and switches among the welcome, map, legend, download,
 * help and about fragments from a navigation drawer. onCreate loads the map catalogue into a
 * static array that FragWelcome reads. It then shows the welcome screen or, after recreation,
 * re-links the fragment already in the container. When FragWelcome reports a selection,
 * onMapSelected checks that the map file exists on external storage and that its id is in the
 * activated set kept by PrefsManager. It then saves the file path there and opens the map screen.
 * Fragments are created once, kept in fields and reused by showFragment.
 */
package com.jaldalio.cartabossy;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragWelcome.OnMapSelectedListener
{
    /**
     * Each entry is a "|"-separated record. Field 0 is compared with map ids and field 4 with file
     * names, and FragWelcome passes fields 0, 1 and 4 to MapItem. It is static so FragWelcome can
     * read it without a reference to this activity.
     */
    public static String[] mapsIdNameCodeUrlStorage;

    private static final String TAG_FRAGMENT_ABOUT = "fragment_about";
    private static final String TAG_FRAGMENT_HELP = "fragment_help";
    private static final String TAG_FRAGMENT_WELCOME = "fragment_welcome";
    private static final String TAG_FRAGMENT_MAP = "fragment_map";
    private static final String TAG_FRAGMENT_LEGEND = "fragment_legend";
    private static final String TAG_FRAGMENT_DOWNLOAD = "fragment_download";

    private FragWelcome fragWelcome = null;
    private FragMap fragMap = null;
    private FragAbout fragAbout = null;
    private FragHelp fragHelp = null;
    private FragLegend fragLegend = null;
    private FragDownloadMaps fragDownloadMaps = null;
    private String selectedMap;

    private PrefsManager prefsManager;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Loaded before any fragment is shown, because the welcome screen looks up each file in
        // this array while building its list.
        mapsIdNameCodeUrlStorage = getResources().getStringArray(R.array.maps_id_name_code_url_storage);
        // Keeps the display on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        // A null bundle means a fresh start. Otherwise the fragment manager restores its own
        // fragments, and only the fields need pointing back at them.
        if(savedInstanceState == null)
            showFragment(TAG_FRAGMENT_WELCOME);
        else
            retrieveActiveFragment();

        prefsManager = new PrefsManager(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        // Handle navigation view item clicks here.
        switch (item.getItemId())
        {
            case R.id.nav_welcome:
                showFragment(TAG_FRAGMENT_WELCOME);
                break;
            // The map-type items act only after the map fragment has been created at least once;
            // otherwise the choice is ignored and the drawer just closes.
            case R.id.nav_normal:
                if(fragMap != null)
                {
                    fragMap.getmMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    fragMap.setActivBackground(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;
            case R.id.nav_satellite:
                if(fragMap != null)
                {
                    fragMap.getmMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    fragMap.setActivBackground(GoogleMap.MAP_TYPE_SATELLITE);
                }
                break;
            case R.id.nav_terrain:
                if(fragMap != null)
                {
                    fragMap.getmMap().setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    fragMap.setActivBackground(GoogleMap.MAP_TYPE_TERRAIN);
                }
                break;
            case R.id.nav_hybrid:
                if(fragMap != null)
                {
                    fragMap.getmMap().setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    fragMap.setActivBackground(GoogleMap.MAP_TYPE_HYBRID);
                }
                break;
            case R.id.nav_none:
                if(fragMap != null)
                {
                    fragMap.getmMap().setMapType(GoogleMap.MAP_TYPE_NONE);
                    fragMap.setActivBackground(GoogleMap.MAP_TYPE_NONE);
                }
                break;
            case R.id.nav_legend:
                showFragment(TAG_FRAGMENT_LEGEND);
                break;
            case R.id.nav_download_update:
                showFragment(TAG_FRAGMENT_DOWNLOAD);
                break;
            case R.id.nav_help:
                showFragment(TAG_FRAGMENT_HELP);
                break;
            case R.id.nav_about:
                showFragment(TAG_FRAGMENT_ABOUT);
                break;
            case R.id.nav_contactus:
                composeEmail(getResources().getString(R.string.contact_mail), getResources().getString(R.string.mail_subject));
                break;
        }
        // The drawer closes after every item, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private boolean checkValidationOk(MapItem item)
    {
        // Each activated entry is "|"-separated, and its field 0 must equal the item id exactly,
        // case included. A null set means nothing is activated.
        Set<String> activatedMaps = prefsManager.getActivatedMaps();
        if(activatedMaps != null)
        {
            //iterate over the set
            for (String entry : activatedMaps)
                if(item.getId().equals(entry.split("\\|")[0]))
                    return true;
        }
        return false;
    }

    private boolean checkDownloadOk(MapItem item)
    {
        // When storage is unreadable, a toast is shown and the map counts as not downloaded.
        if (!Utils.isExternalStorageReadable())
        {
            Toast.makeText(this, R.string.external_storage_not_readable, Toast.LENGTH_LONG).show();
            return false;
        }
        File rootFolder = getExternalFilesDir(null);
        // The path is built by string concatenation, so the storage location must begin with a
        // separator, as in root "/x/files" plus "/maps/a.mbtiles".
        File mapFile = new File(rootFolder + item.getStorageLocation());
        return mapFile.exists();
    }

    private void composeEmail(String recipient, String subject)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        //Just for chooser activity
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The chooser has no title. It is started only if some activity can handle the plain send
        // intent, so without a mail app nothing happens.
        Intent chooser = Intent.createChooser(intent, null);
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(chooser);
    }

    private void showFragment(String tag)
    {
        // Except for the welcome screen, each case reuses the cached fragment. It is shown if
        // already added; otherwise it is swapped into the container and put on the back stack
        // under its tag.
        switch (tag)
        {
            case TAG_FRAGMENT_ABOUT:
                if(fragAbout == null)
                    fragAbout = FragAbout.newInstance(null);

                if (fragAbout.isAdded())
                {
                    // if the fragment is already in container
                    getSupportFragmentManager().beginTransaction().show(fragAbout).commit();
                }
                else
                {
                    // fragment needs to be added to frame container
                    getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, fragAbout).addToBackStack(TAG_FRAGMENT_ABOUT).commit();
                }
                break;
            case TAG_FRAGMENT_HELP:
                if(fragHelp == null)
                    fragHelp = FragHelp.newInstance(null);
                if (fragHelp.isAdded())
                {
                    // if the fragment is already in container
                    getSupportFragmentManager().beginTransaction().show(fragHelp).commit();
                }
                else
                {
                    // fragment needs to be added to frame container
                    getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, fragHelp).addToBackStack(TAG_FRAGMENT_HELP).commit();
                }
                break;
            case TAG_FRAGMENT_WELCOME:
                if(fragWelcome == null)
                    fragWelcome = new FragWelcome();
                // The welcome fragment is always replaced in, even when it is already the visible
                // one, and it is the only fragment added with a tag.
                getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, fragWelcome, tag).addToBackStack(TAG_FRAGMENT_WELCOME).commit();
                break;
            case TAG_FRAGMENT_MAP:
                if (fragMap == null)
                    fragMap = new FragMap();
                if (fragMap.isAdded())
                {
                    // if the fragment is already in container
                    getSupportFragmentManager().beginTransaction().show(fragMap).commit();
                }
                else
                {
                    // fragment needs to be added to frame container
                    getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, fragMap).addToBackStack(TAG_FRAGMENT_MAP).commit();
                }
                break;
            case TAG_FRAGMENT_LEGEND:
                // The toolbar's measured height is read only when the legend fragment is first
                // created, so later size changes do not reach it.
                if (fragLegend == null)
                    fragLegend = FragLegend.newInstance(toolbar.getMeasuredHeight());
                if (fragLegend.isAdded())
                {
                    // if the fragment is already in container
                    getSupportFragmentManager().beginTransaction().show(fragLegend).commit();
                }
                else
                {
                    // fragment needs to be added to frame container
                    getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, fragLegend).addToBackStack(TAG_FRAGMENT_LEGEND).commit();
                }
                break;
            case TAG_FRAGMENT_DOWNLOAD:
                if(fragDownloadMaps == null)
                    fragDownloadMaps = new FragDownloadMaps();
                if(fragDownloadMaps.isAdded())
                {
                    // if the fragment is already in container
                    getSupportFragmentManager().beginTransaction().show(fragDownloadMaps).commit();
                }
                else
                {
                    // fragment needs to be added to frame container
                    getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, fragDownloadMaps).addToBackStack(TAG_FRAGMENT_DOWNLOAD).commit();
                }
                break;
        }
    }

    private void retrieveActiveFragment()
    {
        // Fragments enter mainLayout only through replace, so at most one of them sits there to be
        // found.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        if (frag != null)
        {
            // Legend and download fragments are not matched here, so after recreation their fields
            // stay null and showFragment creates new instances.
            if(frag instanceof FragMap)
                fragMap = (FragMap) frag;
            else if (frag instanceof FragWelcome)
                fragWelcome = (FragWelcome) frag;
            else if (frag instanceof FragHelp)
                fragHelp = (FragHelp) frag;
            else if (frag instanceof FragAbout)
                fragAbout = (FragAbout) frag;
        }
    }

    @Override
    public void onMapSelected(MapItem item)
    {
        // A null item, sent by FragWelcome when no map file exists, or a missing file leads to a
        // warning dialog and the download screen.
        if(item == null ||!checkDownloadOk(item))
        {
            //show error msg about the fact that there are no downloaded maps!
            MyAlertDialog.newInstance(getString(R.string.attention), getString(R.string.download_map_first)).show(getSupportFragmentManager(), "Attention");
            showFragment(TAG_FRAGMENT_DOWNLOAD);
        }
        else if(checkValidationOk(item) && checkDownloadOk(item))
        {
            //Valid and ready to go
            prefsManager.saveMBTilesPath(getMBTilesFilePath(item));
            showFragment(TAG_FRAGMENT_MAP);
        }
    }

    /**
     * Builds the path the same way as checkDownloadOk. It returns null, with a toast, when storage
     * is unreadable, and null when the file is missing.
     */
    private String getMBTilesFilePath(MapItem item)
    {
        if (!Utils.isExternalStorageReadable())
        {
            Toast.makeText(this, R.string.external_storage_not_readable, Toast.LENGTH_LONG).show();
            return null;
        }
        File rootFolder = getExternalFilesDir(null);
        File mapFile = new File(rootFolder + item.getStorageLocation());
        if(mapFile.exists())
            return mapFile.getPath();
        else
            return null;
    }
}
