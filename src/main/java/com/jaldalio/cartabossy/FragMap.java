/*
 * Shows an offline tile map with the device's position, heading, speed and an optional tapped
 * target, for an Android map screen. Fused location fixes flow through locationCallback into
 * updateLocationUI, which moves the camera when centring is on, redraws the position marker and
 * refreshes the target line and its bearing, distance and time readout. Camera listeners keep the
 * marker rotation, the compass button and the centring flag in step with user gestures. onResume
 * reads the saved map path, camera, map type and centring flag from PrefsManager, and onPause
 * writes them back. The tile overlay and the map listeners are set up in onMapReady, once the map
 * is ready.
 */
package com.jaldalio.cartabossy;

import android.Manifest;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class FragMap extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
                                                 SeekBar.OnSeekBarChangeListener, GoogleMap.OnCameraMoveListener,
                                                 GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
                                                 GoogleMap.OnCameraMoveStartedListener {
    /**
     * Argument key for a map path; no code in this class reads it.
     */
    private static final String ARG_MAP_PATH = "map_path";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onViewCreated.
     */
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_LOCATION_TARGET = "location_target";
    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String BUNDLE_ACTIV_BACKGROUND = "activ_background";
    private static final String KEY_CENTER_ON_LOCATION = "center_on_location";

    /**
     * Latest fix handed to updateLocationUI; it stays null until the first fix, and every target
     * computation reads it.
     */
    private Location mCurrentLocation;
    private Location mLastKnownLocation;
    /**
     * Boxed Boolean set to false in onViewCreated and stopLocationUpdates; onResume unboxes it, so
     * onViewCreated must run first.
     */
    private Boolean mRequestingLocationUpdates;
    private boolean mLocationPermissionGranted;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * The position marker is removed and added again on every fix rather than moved.
     */
    private Marker markerLocation;
    private Marker markerTarget;
    /**
     * Target picked by a map tap, or restored from saved state; null means no target, no line and
     * a hidden data panel.
     */
    private Location locationTarget;
    private static final long UPDATE_INTERVAL_IN_METERS = 0;
    private static final long UPDATE_INTERVAL = 2000; // ms
    private static final long FASTEST_UPDATE_INTERVAL = 1000; // ms
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final int REQUEST_CHECK_SETTINGS = 10;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Metres per nautical mile, used to turn distanceTo metres into NM: 3704 m gives 2.0 NM.
     */
    private static final int ONE_NAUTICAL_MILE = 1852;
    /**
     * Knots per metre per second; Location.getSpeed is in m/s, so 10 m/s shows as 19 kt.
     */
    private static final float ONE_KNOT = 1.9438444924406048064f;
    private static final float ZOOM_DEFAULT = 8f;
    private static final float BEARING_DISTANCE_ALPHA_DEFAULT = 0.7f;
    private static final float BEARING_DISTANCE_ALPHA_TRANSPARENT = 0f;
    private static final int COMPASS_RESET_DURATION = 1000;

    /**
     * Null until onMapReady; updateLocationUI and the camera listeners depend on it being set.
     */
    private GoogleMap mMap;
    private PrefsManager prefsManager;
    /**
     * Zoom and bearing last seen on the camera, reused when the camera is recentred so that
     * following the position keeps the user's zoom and rotation.
     */
    private float mLastZoomValue;
    private float mLastBearingValue;
    /**
     * Set in onMapReady and guards the button handlers and the state save in onPause.
     */
    private boolean mapReady = false;
    private CameraPosition mCameraPosition;
    private String mbTilesPath;
    /**
     * Map type applied by setMapType at the end of onMapReady; onResume loads it from prefs,
     * overwriting values from saved state or setActivBackground.
     */
    private int activBackground;
    private TileOverlay tileOverlay;
    /**
     * When true, each fix moves the camera onto the position; gestures clear it and the centre
     * button or a pinch zoom sets it again.
     */
    private boolean mCenterOnLocation = true;

    private TextView mLatLonTextView;
    private TextView mHeadingTextView;
    private TextView mSpeedTextView;
    private TextView mTargetHdgDistTimeTextView;
    private ImageView ivShadowCompass;
    private ImageButton ibCompass;
    private FloatingActionButton mFloatingButtonCenterOnLocation;
    /**
     * Set by onCameraMoveStarted for gestures and consumed by onCameraIdle, so only user-driven
     * moves change the centring state.
     */
    private boolean userGesture = false;
    private PolylineOptions polylineOptionsDirectRoute;
    private Polyline polylineDirectRoute;
    private Animation animBlink;
    private MapBoxOfflineTileProvider motp;
    private Bitmap bitmapMyLocation;
    private Bitmap bitmapTarget;
    /**
     * Formats and reusable Date holders for the time readout, all created in onResume; the compute
     * methods fall back to dashes while they are null.
     */
    private SimpleDateFormat sdfTimeToTarget;
    private SimpleDateFormat sdfTimeAtTarget;
    private Date dateToTarget;
    private Date dateAtTarget;
    private DecimalFormat dfMinutes;
    private LinearLayout linearLayoutProgress;
    /**
     * Records that a gesture panned the map; once true, a later pinch zoom no longer turns
     * centring back on until the centre button resets it.
     */
    private boolean mapHasBeenDragged = false;
    private LinearLayout mTargetDataLinearLayout;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // The client is created before the permission check because getLastLocation,
        // createLocationRequest and startLocationUpdates all use it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // Asks for permission only when neither fine nor coarse location is granted; with coarse
        // alone, no prompt appears here.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
        }

        // Seeds mLastKnownLocation asynchronously; the listener is tied to the activity so it is
        // dropped when the activity stops.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // GPS location can be null if GPS is switched off
                        if (location != null) {
                            mLastKnownLocation = location;
                        }
                    }
                });

        // Builds locationRequest, which startLocationUpdates passes to the client, so it must run
        // before any updates start.
        createLocationRequest();

        // A batch may hold several fixes; each goes through updateLocationUI in order, so the
        // newest fix is the one left on screen.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    updateLocationUI(location);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.frag_map, container, false);

        mFloatingButtonCenterOnLocation = view.findViewById(R.id.fabCenterOnLocation);
        // Shows the enabled icon at once, since mCenterOnLocation starts true; onMapReady sets the
        // icon again from the restored flag.
        if (mCenterOnLocation) {
            mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_enabled);
        }
        mFloatingButtonCenterOnLocation.setOnClickListener(v -> {

            // The camera moves only when the map and a fix both exist, but centring is switched on
            // anyway, so the next fix will centre the map.
            if (mapReady) {
                if (mCurrentLocation != null) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                            .zoom(mLastZoomValue)
                            .bearing(mLastBearingValue)
                            .build();

                    // Keeps the stored zoom and bearing, so recentring changes only the target of
                    // the camera.
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_enabled);
                }
            }
            mCenterOnLocation = true;
            mapHasBeenDragged = false;
        });

        ibCompass = view.findViewById(R.id.ibCompass);
        ibCompass.setOnClickListener(v -> {
            if (mapReady) {
                // Keeps the current target and zoom and animates the bearing to north over
                // COMPASS_RESET_DURATION ms; onCameraMove then hides the compass once the bearing
                // reaches 0.
                CameraPosition cp = new CameraPosition.Builder()
                        .target(mMap.getCameraPosition().target)
                        .zoom(mLastZoomValue)
                        .bearing(0)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp), COMPASS_RESET_DURATION, null);
            }
        });
        ivShadowCompass = view.findViewById(R.id.ivShadowCompass);

        mLatLonTextView = view.findViewById(R.id.tvLatLon);
        mHeadingTextView = view.findViewById(R.id.tvHdg);
        mSpeedTextView = view.findViewById(R.id.tvSpd);
        mTargetHdgDistTimeTextView = view.findViewById(R.id.tvTargetHdgDistTime);
        mTargetDataLinearLayout = view.findViewById(R.id.linlayTargetData);

        SeekBar seekBarOpacity = view.findViewById(R.id.seekBar_opacity);
        // The fragment itself is the listener; onProgressChanged maps the slider value to the tile
        // overlay's transparency.
        seekBarOpacity.setOnSeekBarChangeListener(this);

        linearLayoutProgress = view.findViewById(R.id.linearLayoutProgress);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // Restored values take effect only until onResume, which reloads the camera, map type
            // and centring flag from PrefsManager; the location and target are the only restored
            // values it does not replace.
            activBackground = savedInstanceState.getInt(BUNDLE_ACTIV_BACKGROUND, GoogleMap.MAP_TYPE_SATELLITE);
            if (savedInstanceState.getParcelable(KEY_LOCATION) != null) {
                mLastKnownLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }
            if (savedInstanceState.getParcelable(KEY_CAMERA_POSITION) != null) {
                mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
            }
            if (savedInstanceState.getParcelable(KEY_LOCATION_TARGET) != null) {
                locationTarget = savedInstanceState.getParcelable(KEY_LOCATION_TARGET);
            }
            mCenterOnLocation = savedInstanceState.getBoolean(KEY_CENTER_ON_LOCATION, false);
        }

        // The map loads asynchronously and onMapReady is called back later, after the fields it
        // uses have been set.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Reset on each new view so that onResume starts location updates again.
        mRequestingLocationUpdates = false;

        // Default target data format
        SpannableString ss = new SpannableString("---° ---,-NM --h-- --:--");
        // Characters 10 to 11 are the "NM" of the placeholder; shrinking them to 0.787 matches the
        // span set by formatTargetData on live data.
        ss.setSpan(new RelativeSizeSpan(0.787f), 10, 12, 0);
        mTargetHdgDistTimeTextView.setText(ss);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop while paused; onResume starts them again when permission is present.
        stopLocationUpdates();

        prefsManager = new PrefsManager(requireContext());
        prefsManager.setCenterOnLocation(mCenterOnLocation);

        if (mapReady) {
            // Map state is saved only when the map exists, so a pause before onMapReady leaves the
            // previous saved camera in place.
            prefsManager.saveMapState(mMap, mbTilesPath);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        prefsManager = new PrefsManager(requireContext());
        // The saved path must contain "/maps/": findMapNameByFilePath uses it for the title and
        // onMapReady opens it as the tile file.
        mbTilesPath = prefsManager.getsavedMBTilesPath();

        // Set map title in action bar
        getActivity().setTitle(findMapNameByFilePath(mbTilesPath));

        mCameraPosition = prefsManager.getSavedCameraPosition();
        mCenterOnLocation = prefsManager.getSavedCenterOnLocation();

        // Icons are scaled to dimension resources in pixels; updateLocationUI and drawTargetMarker
        // use these bitmaps for every marker they add.
        int iconSize = (int)getResources().getDimension(R.dimen.my_location_icon);
        bitmapMyLocation = resizeIcon(R.drawable.icon_aircraft, iconSize, iconSize);
        iconSize = (int)getResources().getDimension(R.dimen.target_icon);
        bitmapTarget = resizeIcon(R.drawable.icon_target, iconSize, iconSize);

        // The progress layout stays visible until onMapReady hides it.
        if (mMap == null) {
            linearLayoutProgress.setVisibility(View.VISIBLE);
        }

        // If location permission granted and
        // location updates haven't already started
        if (!mRequestingLocationUpdates && checkPermissions()) {
            mLocationPermissionGranted = true;
            startLocationUpdates();
        } else if (!checkPermissions()) {
            requestPermissions();
        }
        // Redraws with the last fix, so the screen shows data again after a resume without waiting
        // for a new fix.
        if (mMap != null) {
            updateLocationUI(mCurrentLocation);
        }

        activBackground = prefsManager.getSavedMapType();

        // Initialize target time and date
        sdfTimeToTarget = new SimpleDateFormat("H'h'mm");
        sdfTimeToTarget.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfTimeAtTarget = new SimpleDateFormat("HH:mm");
        sdfTimeAtTarget.setTimeZone(TimeZone.getDefault());
        dateToTarget = new Date();
        dateAtTarget = new Date();

        // One decimal for minutes, used by convertToDegreesMinutesDecimal, so a fix cannot be
        // formatted before this runs.
        dfMinutes = new DecimalFormat("00.0");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Map type and camera are saved only when both the map and mCameraPosition exist;
        // otherwise restore falls back to the satellite type.
        if (mMap != null && mCameraPosition != null) {
            savedInstanceState.putInt(BUNDLE_ACTIV_BACKGROUND, mMap.getMapType());
            savedInstanceState.putParcelable(KEY_CAMERA_POSITION, mCameraPosition);
        }
        if (mCurrentLocation != null){
            savedInstanceState.putParcelable(KEY_LOCATION, mCurrentLocation);
        }
        if (locationTarget != null){
            savedInstanceState.putParcelable(KEY_LOCATION_TARGET, locationTarget);
        }
        savedInstanceState.putBoolean(KEY_CENTER_ON_LOCATION, mCenterOnLocation);
    }

    /**
     * Cuts the path at the last "/maps/" and compares that tail with field 4 of each "|"-separated
     * entry, returning field 1 of the first match or null when none matches.
     */
    private String findMapNameByFilePath(String mbTilesFullPath) {
        String mbTilesPath = mbTilesFullPath.substring(mbTilesFullPath.lastIndexOf("/maps/"));
        for (String item : MainActivity.mapsIdNameCodeUrlStorage) {
            // path string
            if (item.split("\\|")[4].equals(mbTilesPath)) {
                return item.split("\\|")[1];
            }
        }
        return null;
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mapReady = true;
        mMap = googleMap;

        // Set initial map position and zoom
        if (mCameraPosition != null) {
            // Moves without animation to the camera read in onResume and takes its zoom and
            // bearing as the values used for later recentring.
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
            mLastZoomValue = mCameraPosition.zoom;
            mLastBearingValue = mCameraPosition.bearing;
        }

        if (mCenterOnLocation) {
            mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_enabled);
        } else {
            mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_disabled);
        }

        // A target restored from saved state shows the data panel at once; the marker and line
        // follow on the next fix.
        if (locationTarget == null) {
            mTargetDataLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            mTargetDataLinearLayout.setVisibility(View.VISIBLE);
        }

        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraMoveStartedListener(this);

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false); // We use a custom compass

        linearLayoutProgress.setVisibility(View.INVISIBLE);

        try {
            // If the tile file cannot be opened, an alert is shown and the method returns early,
            // so no overlay, info window adapter or map type is applied.
            motp = new MapBoxOfflineTileProvider(new File(mbTilesPath));
        } catch (Exception e) {
            MyAlertDialog.newInstance("Erreur", getString(R.string.error_opening_mbtiles_file))
                    .show(getActivity().getSupportFragmentManager(), "Erreur");
            return;
        }
        // Removes any earlier overlay so that a second onMapReady does not stack two tile layers.
        if (tileOverlay != null) {
            tileOverlay.remove();
        }
        tileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(motp));
        mMap.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater()));
        mMap.setMapType(activBackground);
    }

    public void updateLocationUI (Location location) {
        // Returns before storing the fix, so fixes that arrive before the map is ready are
        // dropped.
        if (mMap == null) {
            return;
        }

        mCurrentLocation = location;

        // A null fix leaves the previous readouts, markers and line unchanged.
        if (mCurrentLocation != null) { // In case GPS is off

            mLatLonTextView.setBackgroundColor(getResources().getColor(R.color.colorCartaBossyBlue));
            // Clears the blink set by startLocationUpdates, which marks the coordinates as waiting
            // until the first fix arrives.
            mLatLonTextView.setAnimation(null);
            mLatLonTextView.setText(convertToDegreesMinutesDecimal(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
            // Bearing and speed are truncated to whole numbers: a bearing of 7.9 shows as 007° and
            // 5.5 m/s shows as 10 kt.
            mHeadingTextView.setText(String.format(Locale.ENGLISH,"%03d°",(int)mCurrentLocation.getBearing()));
            mSpeedTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            mSpeedTextView.setText(String.format(Locale.ENGLISH,"%d kt",(int)(mCurrentLocation.getSpeed()*ONE_KNOT)));

            if (mCenterOnLocation) {
                // newLatLngZoom keeps the current camera bearing, so following the position does
                // not undo a rotated view.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(
                                mCurrentLocation.getLatitude(),
                                mCurrentLocation.getLongitude()
                        ),
                        mLastZoomValue)
                );
            }

            if (markerLocation != null) {
                markerLocation.remove();
            }
            markerLocation = mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmapMyLocation))
                    .anchor(0.5f, 0.5f)
                    .position(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())));
            // Rotation is relative to the camera: heading 90 with camera bearing 30 gives 60, so
            // the icon points along the track on a rotated map.
            markerLocation.setRotation(mCurrentLocation.getBearing() - mMap.getCameraPosition().bearing);
            markerLocation.setZIndex(2);
         
            if (locationTarget != null) {
                // Draws the marker for a target restored from state, because onMapClick has not
                // drawn it.
                if (markerTarget == null) {
                    drawTargetMarker();
                }

                // Update target polyline
                generatePolylinePositionToTarget();

                // Update targethdgdist
                mTargetHdgDistTimeTextView.setText(formatTargetData());
            }
        }
    }

    /**
     * Location.convert gives "DD:MM.MMMMM" strings. A decimal comma is swapped for a point before
     * parsing, then minutes are reformatted with dfMinutes. For example, -43.5 and 1.25 give
     * "S43°30.0'   E001°15.0'", with two-digit latitude degrees and three-digit longitude degrees.
     */
    private String convertToDegreesMinutesDecimal (double latitude, double longitude) {
        StringBuilder builder = new StringBuilder();

        if (latitude < 0) {
            builder.append("S");
        }
        else {
            builder.append("N");
        }

        String[] latitudeDegreesMinutes = Location.convert(Math.abs(latitude), Location.FORMAT_MINUTES).split(":");

        builder.append(String.format("%02d", Integer.valueOf(latitudeDegreesMinutes[0])));
        builder.append("°");
        builder.append(dfMinutes.format(Float.valueOf(latitudeDegreesMinutes[1].replace(',', '.'))));
        builder.append("'   ");

        if (longitude < 0) {
            builder.append("W");
        }
        else {
            builder.append("E");
        }

        String[] longitudeDegreesMinutes = Location.convert(Math.abs(longitude), Location.FORMAT_MINUTES).split(":");
        builder.append(String.format("%03d", Integer.valueOf(longitudeDegreesMinutes[0])));
        builder.append("°");
        builder.append(dfMinutes.format(Float.valueOf(longitudeDegreesMinutes[1].replace(',', '.'))));
        builder.append("'");

        return builder.toString();
    }

    public Bitmap resizeIcon(int drawable, int width, int height) {

        Bitmap b = BitmapFactory.decodeResource(getResources(), drawable);

        // Scales without filtering to exactly width by height, ignoring the source aspect ratio.
        return(Bitmap.createScaledBitmap(b, width, height, false));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is divided by 100: 40 gives transparency 0.4, where 0 is an opaque overlay and
        // 1 a hidden one.
        if (tileOverlay != null) tileOverlay.setTransparency(((float) progress / 100));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    protected void createLocationRequest() {
        // Asks for high-accuracy fixes every 2000 ms and accepts them as often as every 1000 ms.
        locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL).setMinUpdateIntervalMillis(FASTEST_UPDATE_INTERVAL).build();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(getActivity());
        // Checks the device's location settings against this request; the result arrives
        // asynchronously through the two listeners below.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied. The client can initialize
                // location requests here.
                if(Objects.requireNonNull(locationSettingsResponse.getLocationSettingsStates()).isGpsUsable()) {
                    Toast.makeText(getActivity(), R.string.gps_available, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Only a resolvable failure opens the system dialog, under REQUEST_CHECK_SETTINGS; any
        // other failure is dropped without notice.
        task.addOnFailureListener(getActivity(), e -> {
            if (e instanceof ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult().
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    resolvable.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException sendEx) {
                    // Ignore the error.
                }
            }
        });
    }

    private void startLocationUpdates() {
        // Updates start when either fine or coarse permission is granted; the empty branch means
        // that without either, nothing happens.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {
            // Callbacks run on the main looper, so updateLocationUI can touch views directly.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            animBlink = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
            mLatLonTextView.setAnimation(animBlink);

            if (mMap != null) {
                updateLocationUI(mCurrentLocation);
            }
        }
    }

    private void stopLocationUpdates() {
        // Clears the flag so that onResume will request updates again.
        mRequestingLocationUpdates = false;
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    // Request location permissions

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Only fine location counts here, unlike the either-or test in onCreate and
        // startLocationUpdates.
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // If the user has refused before, the request is sent only after the user taps OK on an
        // indefinite snackbar.
        if (shouldProvideRationale) {
            showSnackbar(R.string.permission_rationale,
                    android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    private void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener) {
        // Attaches to the activity's content view, so the snackbar stays on screen until its
        // action is tapped.
        Snackbar.make(
                getActivity().findViewById(android.R.id.content), getString(mainTextStringId), BaseTransientBottomBar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only records the grant for a single fine-location request; it starts no updates itself.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (permissions.length == 1 &&
                    Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {

                // Permission granted.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
            }
        }
    }

    @Override
    public void onCameraMove() {
        // Without a fix the marker is rotated by the camera bearing alone, as if the heading were
        // 0.
        if (markerLocation != null) {
            if (mCurrentLocation != null) {
                markerLocation.setRotation(mCurrentLocation.getBearing() - mMap.getCameraPosition().bearing);
            }
            else {
                markerLocation.setRotation(-mMap.getCameraPosition().bearing);
            }
        }
        // Stores the bearing for recentring and turns the compass opposite to the map, so its
        // needle keeps pointing north.
        mLastBearingValue = mMap.getCameraPosition().bearing;
        ibCompass.setRotation(-mLastBearingValue);

        // The compass and its shadow show only while the map is rotated; at bearing 0 both are
        // hidden.
        if (mLastBearingValue == 0) {
            ibCompass.setVisibility(View.INVISIBLE);
            ivShadowCompass.setVisibility(View.INVISIBLE);
        } else {
            ibCompass.setVisibility(View.VISIBLE);
            ivShadowCompass.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures stop centring; camera moves made by this class, or by the API, leave
        // the flag as it is.
        if (reason == REASON_GESTURE) {
            userGesture = true;
            mCenterOnLocation = false;
            mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_disabled);
        }
    }

    @Override
    public void onCameraIdle() {
        // pinch to zoom and panning does not cause center on location if map has been dragged
        if (userGesture) {
            // A zoom change with no earlier pan is taken as a pinch and turns centring back on. A
            // gesture that leaves the zoom unchanged is a pan, which sets mapHasBeenDragged. After
            // a pan, zooming keeps centring off until the centre button clears the flag.
            if (mLastZoomValue != mMap.getCameraPosition().zoom) {
                if (!mapHasBeenDragged) {
                    mCenterOnLocation = true;
                    mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_enabled);
                    mapHasBeenDragged = false;
                } else {
                    mapHasBeenDragged = true;
                }
            } else {
                mapHasBeenDragged = true;
            }
            userGesture = false;
        }
        // Updated after every idle, including after programmatic moves, so the next gesture is
        // compared with the zoom that was last displayed.
        mLastZoomValue = mMap.getCameraPosition().zoom;
    }

    /**
     * Null until onMapReady has run.
     */
    public GoogleMap getmMap() {
        return mMap;
    }

    public void setActivBackground(int activBackground) {
        this.activBackground = activBackground;
    }

    @Override
    public void onMapClick(@NonNull LatLng latLng) {
        // Taps are ignored until a first fix exists, since the line and readout are measured from
        // the current position.
        if (mCurrentLocation == null) {
            return;
        }
        locationTarget = new Location("target");
        locationTarget.setLatitude(latLng.latitude);
        locationTarget.setLongitude(latLng.longitude);

        drawTargetMarker();
        generatePolylinePositionToTarget();
        // The bearing and distance text is refreshed on the next fix, not here.
        mTargetDataLinearLayout.setVisibility(View.VISIBLE);
    }

    private float computeTargetDistance() {
        // Metres from distanceTo divided by 1852, for example 9260 m gives 5.0 NM.
        return mCurrentLocation.distanceTo(locationTarget) / ONE_NAUTICAL_MILE;
    }

    private int computeTargetBearing() {
        // bearingTo returns -180 to 180 degrees; negative values are shifted up, so -90 becomes
        // 270 and every result falls in 0 to 359.
        int b = (int) mCurrentLocation.bearingTo(locationTarget);
        if (b < 0) {
            b += 360;
        }
        return b;
    }

    private String computeTimeToTarget() {
        if (dateToTarget == null || sdfTimeToTarget == null) {
            return "--h--m";
        }
        // A zero or unknown speed would give an infinite time, so dashes are shown instead.
        if (mCurrentLocation.getSpeed() <= 0) {
            return "--h--m";
        }

        long SECONDS_TO_MILLISECONDS = 1000;
        // The seconds are truncated to a whole number before being scaled: 3704 m at 10 m/s gives
        // 370.4 s, then 370000 ms, which prints as 0h06.
        long millisecondes = (long) (mCurrentLocation.distanceTo(locationTarget) / mCurrentLocation.getSpeed()) * SECONDS_TO_MILLISECONDS;

        dateToTarget.setTime(millisecondes);

        return sdfTimeToTarget.format(dateToTarget);
    }

    private String computeTimeAtTarget() {
        if (dateAtTarget == null || sdfTimeAtTarget == null) {
            return "--:--";
        }
        if(mCurrentLocation.getSpeed() <= 0) {
            return "--:--";
        }
        long SECONDS_TO_MILLISECONDS = 1000;
        // The same travel time is added to the current clock, so 370000 ms from 14:00 local prints
        // as 14:06.
        long millisecondes = (long) (mCurrentLocation.distanceTo(locationTarget) / mCurrentLocation.getSpeed()) * SECONDS_TO_MILLISECONDS + System.currentTimeMillis();
        dateAtTarget.setTime(millisecondes);

        return sdfTimeAtTarget.format(dateAtTarget);
    }

    @Override
    public boolean onMarkerClick(@NonNull Marker marker) {
        // A tap on the own-position marker toggles the target panel, but only while a target
        // exists.
        if (marker.equals(markerLocation) && locationTarget != null) {
            if (mTargetDataLinearLayout.getVisibility() == View.VISIBLE) {
                mTargetDataLinearLayout.setVisibility(View.INVISIBLE);
            }
            else {
                mTargetDataLinearLayout.setVisibility(View.VISIBLE);
            }
        }
        else if (!marker.equals(markerLocation)) { // Any other marker is the target marker

            // Any other marker counts as the target and is deleted along with the route line.
            marker.remove();

            if (polylineDirectRoute != null) {
                polylineDirectRoute.remove();
            }
            locationTarget = null;
            mTargetDataLinearLayout.setVisibility(View.INVISIBLE);
        }
        // Returning true consumes the tap, so the map neither opens an info window nor moves the
        // camera.
        return true;
    }

    /**
     * Needs mCurrentLocation to be non-null; both callers ensure this before calling.
     */
    private void generatePolylinePositionToTarget () {
        if (locationTarget == null) {
            return;
        }

        polylineOptionsDirectRoute = new PolylineOptions()
                .add(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                .add(new LatLng(locationTarget.getLatitude(), locationTarget.getLongitude()));

        // Replaces the previous line, so only one route line from position to target exists at a
        // time.
        if (polylineDirectRoute != null) {
            polylineDirectRoute.remove();
        }
        polylineDirectRoute = mMap.addPolyline(polylineOptionsDirectRoute);
        // The z-index places the line above the markers, whose z-index is at most 2.
        polylineDirectRoute.setZIndex(10);
        polylineDirectRoute.setColor(0x99FF00FF);
        polylineDirectRoute.setEndCap(new RoundCap());
        polylineDirectRoute.setClickable(true);
    }

    private SpannableString formatTargetData() {
        String s;

        // Builds text such as "270° 2.0NM 0h06 14:06" with the default locale, so the distance may
        // use a decimal comma.
        s = String.format("%03d° ", computeTargetBearing())
                + String.format("%.1fNM ", computeTargetDistance())
                + computeTimeToTarget()
                + " "
                + computeTimeAtTarget();

        SpannableString ss = new SpannableString(s);

        // Shrinks the "NM" unit to 0.787, matching the placeholder set in onViewCreated.
        ss.setSpan(new RelativeSizeSpan(0.787f), s.indexOf("NM"), s.indexOf("NM") + 2, 0);

        return ss;
    }

    private void drawTargetMarker() {
        // Removes the previous target marker, so that a new tap moves the target instead of adding
        // a second one.
        if (markerTarget != null) { // Delete previous marker
            markerTarget.remove();
        }
        markerTarget = mMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(bitmapTarget))
                .anchor(0.5f, 0.5f)
                .position(new LatLng(locationTarget.getLatitude(), locationTarget.getLongitude())));
    }
}
