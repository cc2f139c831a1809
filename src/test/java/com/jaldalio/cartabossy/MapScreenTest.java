/*
 * Checks the map screen under Robolectric with the Maps SDK replaced by Mockito mocks: GoogleMap,
 * TileOverlay and markers are mocks, and the static CameraUpdateFactory and
 * BitmapDescriptorFactory are mocked for each test and closed after it. Each test writes a
 * one-tile MBTiles file, marks its map activated, starts MainActivity and taps the first welcome
 * row. It then calls FragMap's callbacks (onMapReady, updateLocationUI, onMapClick, onMarkerClick,
 * onCameraMoveStarted) directly. Results are read from the screen's views, from PrefsManager and
 * by verifying calls on the mocks.
 */
package com.jaldalio.cartabossy;

import static com.jaldalio.cartabossy.AppHost.*;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The map screen, opened from the welcome list. No Google Play services run here: as the Maps SDK
 * would, the tests hand FragMap a GoogleMap (a mock) and the GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Target 45.5 N 5.25 E, zoom 9, tilt 0, bearing 30; the mocked map returns it as its camera,
     * so the bearing shows up in marker rotation.
     */
    private static final CameraPosition CAMERA = new CameraPosition(new LatLng(45.5, 5.25), 9f, 0f, 30f);
    /**
     * Tile bytes stored in the file and expected back from the provider.
     */
    private static final byte[] TILE = {7, 8, 9};

    private MockedStatic<CameraUpdateFactory> cameraUpdates;
    private MockedStatic<BitmapDescriptorFactory> bitmapDescriptors;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FragMap fragMap;
    private GoogleMap map;
    private TileOverlay overlay;
    private final List<Marker> markers = new ArrayList<>();

    @Before
    public void mapsSdk() {
        // Static mocks let these factories be called without the Maps SDK initialised, returning
        // null, and let tests verify which camera updates were built.
        cameraUpdates = mockStatic(CameraUpdateFactory.class);
        bitmapDescriptors = mockStatic(BitmapDescriptorFactory.class);
        map = mock(GoogleMap.class);
        overlay = mock(TileOverlay.class);
        when(map.getCameraPosition()).thenReturn(CAMERA);
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
        when(map.addTileOverlay(any())).thenReturn(overlay);
        when(map.addPolyline(any())).thenReturn(mock(Polyline.class));
        // Each addMarker call gets a new mock, appended in call order, so markers.get(i) is the
        // i-th marker the screen added.
        when(map.addMarker(any())).thenAnswer(invocation -> {
            markers.add(mock(Marker.class));
            return markers.get(markers.size() - 1);
        });
    }

    @After
    public void closeSdk() {
        // Static mocks stay registered on the thread until closed; left open, the next test's
        // mockStatic of the same class would fail.
        cameraUpdates.close();
        bitmapDescriptors.close();
    }

    private static File writeMbTiles(String id) {
        File file = mapFile(id);
        file.getParentFile().mkdirs();
        // A real SQLite file, so MapBoxOfflineTileProvider opens it as it would a downloaded map.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        ContentValues tile = new ContentValues();
        tile.put("zoom_level", 1);
        tile.put("tile_column", 0);
        // Row 1 at zoom 1 is map y 0: (1 << 1) - 1 - 0 = 1.
        tile.put("tile_row", 1);
        tile.put("tile_data", TILE);
        db.insert("tiles", null, tile);
        db.close();
        return file;
    }

    /**
     * With one map stored and activated, the first row of the welcome list opens it.
     */
    private void openMapFromTheList() {
        ((RecyclerView) activity.findViewById(R.id.recviewMaps)).getChildAt(0).performClick();
        idle();
        fragMap = (FragMap) shownFragment(activity);
    }

    private void openMap(boolean mapReady) {
        writeMbTiles("cbfr2023std");
        // Saved before start so the welcome list built at startup shows this map.
        new PrefsManager(RuntimeEnvironment.getApplication()).saveActivatedMap("cbfr2023std");
        controller = start();
        activity = controller.get();
        openMapFromTheList();
        // Tests pass false to change the file or check permissions before the map is handed over.
        if (mapReady) {
            fragMap.onMapReady(map);
        }
    }

    private static Location fix(double latitude, double longitude, float speed) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Every location heads 90°, east, whatever its position.
        location.setBearing(90);
        location.setSpeed(speed);
        return location;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mapScreenShowsTheChartTilesUnderItsName() {
        openMap(true);

        assertEquals("Carte 2023 standard", activity.getTitle().toString());
        // The camera starts at the position kept in preferences.
        cameraUpdates.verify(() -> CameraUpdateFactory.newCameraPosition(new PrefsManager(activity).getSavedCameraPosition()));
        ArgumentCaptor<TileOverlayOptions> options = ArgumentCaptor.forClass(TileOverlayOptions.class);
        verify(map).addTileOverlay(options.capture());
        TileProvider tiles = options.getValue().getTileProvider();
        //MBTiles rows count from the south: row 1 of zoom 1 is the map's y 0
        assertArrayEquals(TILE, tiles.getTile(0, 0, 1).data);
        assertEquals(256, tiles.getTile(0, 0, 1).width);
        // y 1 asks for row 0, which the file lacks, so NO_TILE comes back.
        assertSame(TileProvider.NO_TILE, tiles.getTile(0, 1, 1));
        // The progress layout is hidden once the map is ready.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearLayoutProgress).getVisibility());
    }

    @Test
    public void unreadableMapFileShowsTheErrorDialog() throws IOException {
        openMap(false);
        //A failed download leaves an empty file
        new FileOutputStream(mapFile("cbfr2023std")).close();

        // Only now is the map handed over, so the provider opens the empty file and fails.
        fragMap.onMapReady(map);
        idle();

        assertEquals(activity.getString(R.string.error_opening_mbtiles_file), latestDialogMessage());
        verify(map, never()).addTileOverlay(any());
        //With no overlay the opacity bar moves without effect
        ((SeekBar) activity.findViewById(R.id.seekBar_opacity)).setProgress(70);
    }

    @Test
    public void fixShowsPositionHeadingSpeedAndFollowsTheAircraft() {
        openMap(true);

        fragMap.updateLocationUI(fix(48.8566, 2.3522, 10));

        // 48.8566° is 48° and 0.8566 × 60 = 51.4'; 2.3522° is 2° and 21.1', with the longitude
        // padded to three digits.
        assertEquals("N48°51.4'   E002°21.1'", text(R.id.tvLatLon));
        assertEquals("090°", text(R.id.tvHdg));
        // 10 m/s × 3600 / 1852 ≈ 19.4 kt, shown as 19.
        assertEquals("19 kt", text(R.id.tvSpd));
        assertEquals(1, markers.size());
        // The icon turns by heading minus camera bearing: 90 − 30 = 60.
        verify(markers.get(0)).setRotation(90 - CAMERA.bearing);
        // Following the aircraft centres the camera on the new position at zoom 6.
        cameraUpdates.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(48.8566, 2.3522), 6f));
    }

    @Test
    public void gestureEndsFollowModeAndTheCentreButtonRestoresIt() {
        openMap(true);
        // A user gesture stops the camera following the aircraft.
        fragMap.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);

        fragMap.updateLocationUI(fix(48.0, 2.0, 10));
        // No follow move for this position.
        cameraUpdates.verify(() -> CameraUpdateFactory.newLatLngZoom(any(), anyFloat()), never());

        activity.findViewById(R.id.fabCenterOnLocation).performClick();
        // The centre button moves the camera to the last position and turns following back on.
        cameraUpdates.verify(() -> CameraUpdateFactory.newCameraPosition(argThat(cp -> cp != null && cp.target.equals(new LatLng(48.0, 2.0)))));
        fragMap.updateLocationUI(fix(48.1, 2.0, 10));
        cameraUpdates.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(48.1, 2.0), 6f));
    }

    @Test
    public void tapSetsTheTargetAndMarkerTapsToggleOrClearIt() {
        openMap(true);
        fragMap.updateLocationUI(fix(48.8566, 2.3522, 10));

        // One degree north of the aircraft.
        fragMap.onMapClick(new LatLng(49.8566, 2.3522));
        // Aircraft marker first, target marker second; a polyline is added too.
        assertEquals(2, markers.size());
        verify(map).addPolyline(any());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linlayTargetData).getVisibility());
        fragMap.updateLocationUI(fix(48.8566, 2.3522, 10));
        //One degree north at 10 m/s: 60 NM in a little over three hours
        assertTrue(text(R.id.tvTargetHdgDistTime), text(R.id.tvTargetHdgDistTime).matches("000° 60\\.1NM 3h05 \\d\\d:\\d\\d"));

        // The second location added a third marker, so index 2 is the aircraft now.
        Marker aircraft = markers.get(2);
        // Tapping the aircraft toggles the target panel: hidden, then shown again.
        fragMap.onMarkerClick(aircraft);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linlayTargetData).getVisibility());
        fragMap.onMarkerClick(aircraft);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linlayTargetData).getVisibility());

        Marker target = markers.get(1);
        // Tapping the target removes its marker and hides the panel.
        fragMap.onMarkerClick(target);
        verify(target).remove();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linlayTargetData).getVisibility());
    }

    @Test
    public void tapWithoutAFixSetsNoTarget() {
        openMap(true);

        fragMap.onMapClick(new LatLng(49.0, 2.0));

        // Without a location there is no aircraft position, so the tap adds nothing.
        assertTrue(markers.isEmpty());
        verify(map, never()).addPolyline(any());
    }

    @Test
    public void targetBearingWrapsAndTimesWaitForSpeed() {
        openMap(true);
        // Speed 0, so the time fields fall back to dashes.
        fragMap.updateLocationUI(fix(48.8566, 2.3522, 0));
        // One degree west at 48.86° N is about 73 km, 39.6 NM.
        fragMap.onMapClick(new LatLng(48.8566, 1.3522));

        fragMap.updateLocationUI(fix(48.8566, 2.3522, 0));

        //West of the aircraft: bearingTo gives -89.x, truncated to -89 and shown as 271
        assertTrue(text(R.id.tvTargetHdgDistTime), text(R.id.tvTargetHdgDistTime).matches("271° 39\\.6NM --h--m --:--"));
    }

    @Test
    public void compassTurnsTheMapNorthAndTheBarSetsTheOverlayTransparency() {
        openMap(true);

        activity.findViewById(R.id.ibCompass).performClick();
        cameraUpdates.verify(() -> CameraUpdateFactory.newCameraPosition(argThat(cp -> cp != null && cp.bearing == 0 && cp.target.equals(CAMERA.target))));
        // Animated over 1000 ms with no callback.
        verify(map).animateCamera(any(), eq(1000), isNull());

        ((SeekBar) activity.findViewById(R.id.seekBar_opacity)).setProgress(70);
        // Progress 70 of 100 gives transparency 0.7.
        verify(overlay).setTransparency(0.7f);
    }

    @Test
    public void mapStateIsSavedOnLeavingAndRestoredOnReturn() {
        openMap(true);
        // Stubbed so the saved map type can be checked.
        when(map.getMapType()).thenReturn(GoogleMap.MAP_TYPE_TERRAIN);
        fragMap.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);

        // Leaving for help saves camera, follow flag and map type in preferences.
        tapDrawerItem(activity, R.id.nav_help);
        PrefsManager prefs = new PrefsManager(activity);
        assertEquals(CAMERA, prefs.getSavedCameraPosition());
        assertFalse(prefs.getSavedCenterOnLocation());
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, prefs.getSavedMapType());

        tapDrawerItem(activity, R.id.nav_welcome);
        openMapFromTheList();
        // A fresh map mock, as the SDK would hand over on return; deep stubs answer nested calls
        // such as getUiSettings with mocks.
        GoogleMap newMap = mock(GoogleMap.class, RETURNS_DEEP_STUBS);
        fragMap.onMapReady(newMap);
        // atLeastOnce, as the static mock counts calls across both openings.
        cameraUpdates.verify(() -> CameraUpdateFactory.newCameraPosition(CAMERA), atLeastOnce());
        verify(newMap).setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    }

    @Test
    public void drawerItemSetsTheMapType() {
        openMap(true);

        tapDrawerItem(activity, R.id.nav_hybrid);

        verify(map).setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    @Test
    public void infoWindowShowsTheMarkerTitleAndSnippet() {
        openMap(true);
        ArgumentCaptor<GoogleMap.InfoWindowAdapter> adapter = ArgumentCaptor.forClass(GoogleMap.InfoWindowAdapter.class);
        verify(map).setInfoWindowAdapter(adapter.capture());
        Marker marker = mock(Marker.class);
        when(marker.getTitle()).thenReturn("LFPN");
        when(marker.getSnippet()).thenReturn("Toussus-le-Noble");

        View window = adapter.getValue().getInfoContents(marker);

        // A null window lets the map draw its default frame around getInfoContents.
        assertNull(adapter.getValue().getInfoWindow(marker));
        assertEquals("LFPN", ((TextView) window.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Toussus-le-Noble", ((TextView) window.findViewById(R.id.tvSnippet)).getText().toString());
    }

    @Test
    public void locationPermissionIsRequestedWithItsRationale() {
        openMap(false);
        // The first resume asks directly, with no explanation.
        ShadowActivity.PermissionsRequest direct = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, direct.requestedPermissions[0]);

        //Once refused, the next resume explains first and asks on OK
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // Pause and resume run the permission check again.
        controller.pause().resume();
        idle();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.permission_rationale), snackbar.getText().toString());
        // Same request object: nothing new is asked while the snackbar shows.
        assertSame(direct, shadowOf(activity).getLastRequestedPermission());
        ((View) activity.findViewById(com.google.android.material.R.id.snackbar_action)).performClick();
        // The snackbar's action makes a new request for fine location.
        assertNotSame(direct, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
