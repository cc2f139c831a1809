/*
 * Shows a Google map with an offline MBTiles tile overlay, the device position from
 * LocationManager and an optional target picked by tapping the map, with bearing, distance and
 * time figures to that target. onCreateView binds the widgets, onViewCreated restores the bundle
 * and asks for the map asynchronously, onResume loads preferences and icons and starts location
 * updates, and onMapReady sets up the map and the overlay. Each fix goes through onLocationChanged
 * to updateLocationUI, which refreshes the text views, the position marker, the camera, the route
 * line and the target panel. The camera listeners share mLastZoomValue, mLastBearingValue and
 * userGesture to tell a pan from a zoom or a rotation, and a pan turns following off. onPause
 * stops the updates and stores state through PrefsManager.
 */
package com.jaldalio.cartabossy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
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

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FragMap_OLD extends Fragment implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener, SeekBar.OnSeekBarChangeListener,
        LocationListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveStartedListener {

    /**
     * Metres per nautical mile, used to turn distanceTo metres into NM; for example 3704 m gives
     * 2.0 NM.
     */
    private static final int ONE_NAUTICAL_MILE = 1852;
    /**
     * Knots per metre per second; a Location speed of 5 m/s times this is 9.72, which the speed
     * label truncates to 9 kt.
     */
    private static final float ONE_KNOT = 1.9438444F;

    /**
     * Set only when a permission check or a permission result reports ACCESS_FINE_LOCATION as
     * granted; startLocationUpdates registers the listener only while it is true.
     */
    private boolean mLocationPermissionGranted;

    private GoogleMap mMap;
    private PrefsManager prefsManager;
    private int activBackground;

    private float transparency;
    private MapBoxOfflineTileProvider motp;

    private FloatingActionButton mFloatingButtonCenterOnLocation;

    /**
     * While true, every fix moves the camera onto the position. A pan gesture clears it and the
     * center button sets it again.
     */
    private boolean mCenterOnLocation = true;
    /**
     * Records whether the camera movement now in progress began with a user gesture; onCameraMove
     * reads it to spot pans.
     */
    private boolean userGesture;
    private SeekBar seekBar;
    private String mbTilesPath;

    private ImageButton ibCompass;
    private ImageView ivShadowCompass;
    /**
     * Zoom and bearing from the last camera event. They stay 0 until onMapReady restores a camera
     * position or the camera moves, and they are reused when the camera is recentred.
     */
    private float mLastZoomValue;
    private float mLastBearingValue;


    private TextView mLatLonTextView;
    private TextView mSpeedTextView;
    private TextView mHeadingTextView;

    private String mLatitudeLabel;
    private String mLongitudeLabel;
    private String mSpeedLabel;
    private String mHeadingLabel;

    /**
     * Boxed flag that onViewCreated sets to false before onResume reads it; it guards against
     * registering the listener twice and against removing it when it was never added.
     */
    private Boolean mRequestingLocationUpdates;

    private Location mCurrentLocation;

    // Bundle stuff
    private final static String KEY_LOCATION = "location";
    private final static String KEY_LOCATION_TARGET = "location_target";
    private final static String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private final static String KEY_CAMERA_POSITION = "camera_position";
    private final static String KEY_CENTER_ON_LOCATION = "center_on_location";
    private LocationManager locationManager;
    private String provider;

    /**
     * Minimum time between fixes passed to requestLocationUpdates; the zero distance below means a
     * fix is not held back for being too close to the last one.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 2000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private static final long UPDATE_INTERVAL_IN_METERS = 0;

    /**
     * Tag that onRequestPermissionsResult compares against to pick out the answer to this
     * fragment's location request.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /* blink */
    private Animation animBlink;


    private static final String BUNDLE_ACTIV_BACKGROUND = "activ_background";
    private Location mLastKnownLocation;
    private CameraPosition mCameraPosition;

    private TileOverlay tileOverlay;

    private static final String ARG_MAP_PATH = "map_path";

    /**
     * Route state: the line, the target marker and the position marker are each removed and
     * redrawn, so at most one of each stays on the map.
     */
    private PolylineOptions polylineOptionsDirectRoute;
    private Polyline polylineDirectRoute;
    private Marker markerTarget;
    private Marker markerLocation;
    private LinearLayout mTargetDataLinearLayout;
    /**
     * Target the user chose; null means no target. It survives rotation through
     * KEY_LOCATION_TARGET.
     */
    private Location locationTarget;
    private TextView mTargetHdgDistTimeTextView;
    private Bitmap bitmapMyLocation;
    private Bitmap bitmapTarget;

    /**
     * Set in onMapReady. onPause and the button handlers check it before touching mMap.
     */
    private boolean mapReady=false;

    private DecimalFormat dfMinutes;

    private static final float ZOOM_DEFAULT = 8f;

    private static final float BEARING_DISTANCE_ALPHA_DEFAULT = 0.7f;
    private static final float BEARING_DISTANCE_ALPHA_TRANSPARENT = 0.0f;

    private static final int COMPASS_RESET_DURATION = 1000;

    /**
     * Formatters and reusable Date holders for the time-to-target and arrival-time strings. They
     * are built in onResume, so the compute methods fall back to dashes while they are null.
     */
    private SimpleDateFormat sdfTimeToTarget;
    private Date dateToTarget;
    private SimpleDateFormat sdfTimeAtTarget;
    private Date dateAtTarget;

    private LinearLayout linearLayoutProgress;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching, since the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.frag_map, container, false /* attachToRoot */);

        mFloatingButtonCenterOnLocation = view.findViewById(R.id.fabCenterOnLocation);
        // mCenterOnLocation is still at its field default here; onMapReady sets the icon again
        // once the saved value has been loaded.
        if (mCenterOnLocation) {
            mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_enabled);
        }
        // The center button sets following even when the map or a fix is missing, so the first
        // later fix centres the camera.
        mFloatingButtonCenterOnLocation.setOnClickListener(new FloatingActionButton.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mapReady && mCurrentLocation != null) {
                    // Keeps the current zoom and bearing so only the target changes; moveCamera
                    // reports a non-gesture reason, so onCameraMove does not clear following
                    // again.
                    CameraPosition newCameraPosition = new CameraPosition.Builder().target(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())).zoom(mLastZoomValue).bearing(mLastBearingValue).build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));

                    mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_enabled);
                }

                mCenterOnLocation = true;

            }
        });

        ibCompass = view.findViewById(R.id.ibCompass);
        ibCompass.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset the map bearing to north
                if(mapReady) {
                    // Animates the bearing back to 0 over one second. As the bearing reaches 0,
                    // onCameraMove hides the compass and its shadow.
                    CameraPosition newCameraPosition = new CameraPosition.Builder().target(mMap.getCameraPosition().target).zoom(mLastZoomValue).bearing(0).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition), COMPASS_RESET_DURATION, null);
                }
            }
        });
        ivShadowCompass = view.findViewById(R.id.ivShadowCompass);

        // Locate the UI widgets.
        mLatLonTextView = view.findViewById(R.id.tvLatLon);
        mHeadingTextView = view.findViewById(R.id.tvHdg);
        mSpeedTextView = view.findViewById(R.id.tvSpd);

        mTargetHdgDistTimeTextView = view.findViewById(R.id.tvTargetHdgDistTime);
        mTargetDataLinearLayout = view.findViewById(R.id.linlayTargetData);

        // Set labels.
        mLatitudeLabel = getResources().getString(R.string.lat_label);
        mLongitudeLabel = getResources().getString(R.string.long_label);
        mSpeedLabel = getResources().getString(R.string.spd_label);
        mHeadingLabel = getResources().getString(R.string.hdg_label);

        // The fragment is the seek bar listener; onProgressChanged maps progress onto the overlay
        // transparency.
        seekBar = view.findViewById(R.id.seekBar_opacity);
        seekBar.setOnSeekBarChangeListener(this);

        // Loading panel that onResume shows while no map exists and onMapReady hides again.
        linearLayoutProgress = view.findViewById(R.id.linearLayoutProgress);

        return view;


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the bundle after a configuration change. onResume runs later and reloads
        // activBackground, mCameraPosition and mCenterOnLocation from PrefsManager, replacing
        // those values.
        if (savedInstanceState != null) {
            // Update the value of activBackground from the Bundle.
            activBackground = savedInstanceState.getInt(BUNDLE_ACTIV_BACKGROUND, GoogleMap.MAP_TYPE_SATELLITE);
            if (savedInstanceState.getParcelable(KEY_LOCATION) != null) {
                mLastKnownLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }
            if (savedInstanceState.getParcelable(KEY_CAMERA_POSITION) != null) {
                mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
            }
            if (savedInstanceState.getParcelable(KEY_LOCATION_TARGET) != null ) {
                locationTarget = savedInstanceState.getParcelable(KEY_LOCATION_TARGET);
            }
            mCenterOnLocation = savedInstanceState.getBoolean(KEY_CENTER_ON_LOCATION, false);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady arrives asynchronously, so mMap stays null until then and methods that use it
        // check for null or for mapReady.
        mapFragment.getMapAsync(this);

        mRequestingLocationUpdates = false;

        // Get LocationManager object from System Service LOCATION_SERVICE

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Placeholder shown until the first target figures are computed. Characters 10 to 12 are
        // the "NM" unit, shrunk to 78.7% to match the span formatTargetData applies.
        SpannableString spannableStringTopDashes = new SpannableString("---° ---,-NM --h-- --:--");
        spannableStringTopDashes.setSpan(new RelativeSizeSpan(0.787f), 10, 12, 0);
        mTargetHdgDistTimeTextView.setText(spannableStringTopDashes);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Location updates run only while the fragment is resumed; onResume registers them again.
        stopLocationUpdates();

        //save settings
        prefsManager = new PrefsManager(getContext());
        prefsManager.setCenterOnLocation(mCenterOnLocation);
        // Map state is saved only once onMapReady has run, because saveMapState reads from mMap.
        if (mapReady) prefsManager.saveMapState(mMap, mbTilesPath);

    }

    @Override
    public void onResume() {
        super.onResume();

        //load settings
        prefsManager = new PrefsManager(getContext());
        // The saved MBTiles path decides both the window title and the tile source opened in
        // onMapReady.
        mbTilesPath = prefsManager.getsavedMBTilesPath();
        getActivity().setTitle(findMapNameByFilePath(mbTilesPath));
        mCameraPosition = prefsManager.getSavedCameraPosition();
        mCenterOnLocation = prefsManager.getSavedCenterOnLocation();
        // Icons are decoded and scaled to the dimension resources each time the fragment resumes,
        // before any marker uses them.
        int iconSize = (int) getResources().getDimension(R.dimen.my_location_icon);
        bitmapMyLocation = resizeIcon(R.drawable.icon_aircraft, iconSize, iconSize);
        iconSize = (int) getResources().getDimension(R.dimen.target_icon);
        bitmapTarget = resizeIcon(R.drawable.icon_target, iconSize, iconSize);


        if (mMap == null) {
            linearLayoutProgress.setVisibility(View.VISIBLE);
        }


        // Starts updates when not already running and permission is held; without permission it
        // asks for it, and the result arrives later through onRequestPermissionsResult.
        if (!mRequestingLocationUpdates && checkPermissions()) {
            mLocationPermissionGranted = true;
            startLocationUpdates();
        } else if (!checkPermissions()) {
            requestPermissions();
        }

        // Redraws with the last known fix right away when the map already exists, as after
        // returning from pause.
        if (mMap != null) updateLocationUI(mCurrentLocation);

        activBackground = prefsManager.getSavedMapType();

        //init date and time formatting
        sdfTimeToTarget = new SimpleDateFormat("H'h'mm");
        sdfTimeToTarget.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdfTimeAtTarget = new SimpleDateFormat("HH:mm");
        sdfTimeAtTarget.setTimeZone(TimeZone.getDefault());
        dateToTarget = new Date();
        dateAtTarget = new Date();

        // Minutes with two integer digits and one decimal, so 5.25 prints as 05.2 (half-even
        // rounding) and 30 as 30.0.
        dfMinutes = new DecimalFormat("00.0");

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Map type and camera are stored only when both the map and a camera position exist;
        // location, target and following are stored on their own.
        if (mMap != null && mCameraPosition != null) {
            savedInstanceState.putInt(BUNDLE_ACTIV_BACKGROUND, mMap.getMapType());
            savedInstanceState.putParcelable(KEY_CAMERA_POSITION, mCameraPosition);
        }
        if (mCurrentLocation != null) {
            savedInstanceState.putParcelable(KEY_LOCATION, mCurrentLocation);
        }
        if (locationTarget != null) {
            savedInstanceState.putParcelable(KEY_LOCATION_TARGET, locationTarget);
        }

        savedInstanceState.putBoolean(KEY_CENTER_ON_LOCATION, mCenterOnLocation);
    }

    /**
     * Looks up the display name for a tile file. The path must contain "/maps/", or lastIndexOf
     * returns -1 and substring throws. For "/x/maps/a.mbtiles" the code is "/maps/a.mbtiles", and
     * null comes back when no entry matches.
     */
    private String findMapNameByFilePath(String filePath) {
        String code = filePath.substring(filePath.lastIndexOf("/maps/"));
        // Entries are "|"-separated: field 4 is the map path code, field 1 the map name
        for (String s : MainActivity.mapsIdNameCodeUrlStorage) {
            String regex = "\\|";
            if (s.split(regex)[4].equals(code)) return s.split(regex)[1];
        }
        return null;
    }


    @Override
    public void onMapReady(final GoogleMap map) {
        mapReady = true;
        mMap = map;

        //if cameraposition is set, go directly there
        if (mCameraPosition != null) {
            // Jumps without animation and seeds the zoom and bearing memory, so later recentring
            // keeps this view.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
            mLastZoomValue = mCameraPosition.zoom;
            mLastBearingValue = mCameraPosition.bearing;
        }

        if (mCenterOnLocation) {
            mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_enabled);
        } else {
            mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_disabled);
        }

        // The panel shows only when a target survived from the bundle; otherwise it appears after
        // the first map click.
        if (locationTarget == null) {
            mTargetDataLinearLayout.setVisibility(View.INVISIBLE);
        } else {
            mTargetDataLinearLayout.setVisibility(View.VISIBLE);
        }

        // The fragment handles all of these camera, click and marker events itself.
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.getUiSettings().setMapToolbarEnabled(false); //Disabling maps apps appearing when clicking the target icon

        // Disabling the zoom button of the maps App
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);

        //remove loading screen
        linearLayoutProgress.setVisibility(View.INVISIBLE);

        /* local mbtiles */
        try {
            // If the file cannot be opened, a dialog is shown and the method returns before the
            // overlay, the info window adapter and the map type are set.
            motp = new MapBoxOfflineTileProvider(new File(mbTilesPath));
        } catch (Exception e) {
            MyAlertDialog.newInstance("Erreur", getString(R.string.error_opening_mbtiles_file)).show(getActivity().getSupportFragmentManager(), "Erreur");
            return;
        }
        // Removes any earlier overlay so that repeated calls do not stack tile layers.
        if (tileOverlay != null) tileOverlay.remove();
        this.tileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(motp));
        mMap.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater()));

        // Applies the map type chosen in onResume or through setActivBackground.
        mMap.setMapType(activBackground);

    }

    /**
     * Updates the UI displaying the location data,
     * the position marker and the target data.
     */

    public void updateLocationUI(Location location) {
        // Returns before storing the location when the map is not ready; a null location is stored
        // but nothing is drawn.
        if (mMap == null) return;
        mCurrentLocation = location;
        if (mCurrentLocation != null) {
            mLatLonTextView.setBackgroundColor(getResources().getColor(R.color.colorCartaBossyBlue));
            // Stops the blink that startLocationUpdates starts while waiting for a fix, and the
            // blue background shows that a fix is present.
            mLatLonTextView.setAnimation(null);

            mLatLonTextView.setText(convertToDegreesMinutesDecimal(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude()));

            // Heading is truncated to whole degrees and padded to three digits, so 7.9° prints as
            // 007°.
            mHeadingTextView.setText(String.format(Locale.ENGLISH, "%03d°", (int) mCurrentLocation.getBearing()));

            mSpeedTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            mSpeedTextView.setText(String.format(Locale.ENGLISH, "%d kt", (int) (mCurrentLocation.getSpeed() * ONE_KNOT)));

            // Centres on the fix at the remembered zoom only while following is on.
            if (mCenterOnLocation)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), mLastZoomValue));


            if (markerLocation != null) markerLocation.remove();
            // The position marker is rebuilt on every fix, centred on its icon with anchor
            // 0.5/0.5.
            markerLocation = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmapMyLocation)).anchor(0.5f, 0.5f).position(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())));
            // Marker rotation is relative to the screen, so the camera bearing is subtracted: a
            // heading of 90° on a map turned to 30° rotates the icon 60°.
            markerLocation.setRotation(mCurrentLocation.getBearing() - mMap.getCameraPosition().bearing);

            markerLocation.setZIndex(2f);

            if (locationTarget != null) {
                // Draws the target marker when a target restored from the bundle has no marker
                // yet; the line and the figures are refreshed on every fix.
                if (markerTarget == null) {
                    drawTargetMarker();
                }
                generatePolylinePositionToTarget();
                mTargetHdgDistTimeTextView.setText(formatTargetData());
            }
        }
    }

    /**
     * Builds a label such as "S12°15.0'   E002°30.0'" for -12.25, 2.5. Latitude gets two degree
     * digits and longitude three. The hemisphere letter comes from the sign and the digits from
     * the absolute value.
     */
    private String convertToDegreesMinutesDecimal(double latitude, double longitude) {
        StringBuilder temp = new StringBuilder();

        //Convert latitude to degrees and decimal minutes, add N or S depending on hemisphere
        if (latitude < 0) {
            temp.append("S");
        } else {
            temp.append("N");
        }
        // Location.convert with FORMAT_MINUTES returns "degrees:minutes", so splitting on ':'
        // gives the two parts; for 12.25 that is "12" and "15".
        String[] latitudeTemp = Location.convert(Math.abs(latitude),Location.FORMAT_MINUTES).split(":");
        temp.append(String.format("%02d",Integer.valueOf(latitudeTemp[0])));
        temp.append("°");
        // convert can write a comma decimal separator in some locales, so it is changed to a dot
        // before Float.valueOf parses it.
        temp.append(dfMinutes.format(Float.valueOf(latitudeTemp[1].replace(',','.'))));
        temp.append ("'   ");

        if (longitude < 0) {
            temp.append("W");
        } else {
            temp.append("E");
        }
        String[] longitudeTemp = Location.convert(Math.abs(longitude),Location.FORMAT_MINUTES).split(":");
        temp.append(String.format("%03d",Integer.valueOf(longitudeTemp[0])));
        temp.append("°");
        temp.append (dfMinutes.format(Float.valueOf(longitudeTemp[1].replace(',','.'))));
        temp.append ("'");

        return temp.toString();
    }


    /**
     * Decodes a drawable resource and scales it to the given width and height.
     */

    public Bitmap resizeIcon(int drawable, int width, int height) {
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), drawable);
        // Scales without filtering, which keeps the icon edges sharp.
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);

    }

    /**
     * Returns the GoogleMap instance, or null if the map is not ready yet.
     */
    public GoogleMap getMap() {
        return mMap;
    }


    @Override
    public void onCameraMoveStarted(int reason) {
        // The moveCamera calls that follow the location report another reason than a gesture
        userGesture = reason == REASON_GESTURE;
    }

    @Override
    public void onCameraIdle() {
        // Records the zoom after every movement, so the camera moves that follow the location keep
        // the zoom the user chose.
        mLastZoomValue = mMap.getCameraPosition().zoom;
    }

    // implements SeekBar.OnSeekBarChangeListener


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is taken as a percentage, so 40 gives transparency 0.4. Before the overlay
        // exists the value is only stored.
        transparency = (float) progress / 100;
        if (tileOverlay != null) tileOverlay.setTransparency(transparency);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    /**
     * Requests location updates from the LocationManager once the location permission is granted.
     */

    private void startLocationUpdates() {
        // Asks for permission when it is missing, but proceeds only if mLocationPermissionGranted
        // is already true from an earlier check or result.
        if (!checkPermissions())
            requestPermissions();

        if (mLocationPermissionGranted) {
            animBlink = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
            // The lat/lon label blinks until updateLocationUI receives a non-null fix and clears
            // the animation.
            mLatLonTextView.setAnimation(animBlink);

            Criteria criteria = new Criteria();
            // Passing false lets getBestProvider pick a provider even if it is disabled; the
            // matching last known location may be null.
            provider = locationManager.getBestProvider(criteria, false);
            mLastKnownLocation = locationManager.getLastKnownLocation(provider);
            locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_IN_MILLISECONDS, UPDATE_INTERVAL_IN_METERS, this);
            mRequestingLocationUpdates = true;

            //---get the current location---
            onLocationChanged(mLastKnownLocation);
        }
        if (mMap !=null && mCurrentLocation != null) {
            updateLocationUI (mCurrentLocation);
        }
    }

    private void stopLocationUpdates() {
        // Returns early when nothing is registered, so removeUpdates runs only after a matching
        // requestLocationUpdates.
        if (!mRequestingLocationUpdates) {
            return;
        }

        locationManager.removeUpdates(this);
        mRequestingLocationUpdates = false;
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        int locationPermissionState = ActivityCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Only fine location is checked; coarse alone counts as not granted.
        return locationPermissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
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
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }


    private void showSnackbar(final int mainTextStringId, final int actionStringId, View.OnClickListener listener) {
        // LENGTH_INDEFINITE keeps the rationale on screen until the user taps the action or it is
        // replaced.
        Snackbar.make(
                getActivity().findViewById(android.R.id.content),
                getString(mainTextStringId), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(actionStringId), listener).show();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // Accepts only a single-permission result for fine location. The flag is only set
            // here; updates start on the next startLocationUpdates call, as in onResume.
            if (permissions.length == 1 &&
                    Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                mLocationPermissionGranted = true;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // updateLocationUI stores the location too; both run here so the field is current even
        // when the map is not ready.
        mCurrentLocation = location;
        updateLocationUI(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(getContext(), "Enabled new provider " + provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(getContext(), "Disabled provider " + provider, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onCameraMove() {
        // Keeps the icon heading correct while the map rotates; with no fix the icon just
        // counter-rotates against the camera.
        if (markerLocation != null) {
            if (mCurrentLocation != null)
                markerLocation.setRotation(mCurrentLocation.getBearing() - mMap.getCameraPosition().bearing);
            else           markerLocation.setRotation(-mMap.getCameraPosition().bearing);
        }

        // A gesture without zoom or bearing change is a pan: stop following the location
        if (userGesture && mMap.getCameraPosition().zoom == mLastZoomValue && mMap.getCameraPosition().bearing == mLastBearingValue) {
            // The button icon changes together with the flag, so it always shows whether the map
            // follows the fix.
            mCenterOnLocation = false;
            mFloatingButtonCenterOnLocation.setImageResource(R.drawable.custom_center_on_location_disabled);
        }

        //save last bearing and zoom
        mLastBearingValue = mMap.getCameraPosition().bearing;
        mLastZoomValue = mMap.getCameraPosition().zoom;

        // The compass counter-rotates to point north and is hidden only when the bearing is
        // exactly 0.
        ibCompass.setRotation(-mLastBearingValue);
        if (mLastBearingValue == 0) {
            //set compass invisible
            ibCompass.setVisibility(View.INVISIBLE);
            ivShadowCompass.setVisibility(View.INVISIBLE);
        } else {
            //set compass visible
            ibCompass.setVisibility(View.VISIBLE);
            ivShadowCompass.setVisibility(View.VISIBLE);
        }


    }

    public GoogleMap getmMap() {
        return mMap;
    }


    public void setActivBackground(int activBackground) {

        // Only stored here; onMapReady applies it, and onResume overwrites it with the saved map
        // type.
        this.activBackground = activBackground;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Targets can only be placed once a fix exists, because the line and the figures need a
        // start point.
        if (mCurrentLocation == null) return; // GPS not fixed or not permitted...
        locationTarget = new Location("target");
        locationTarget.setLatitude(latLng.latitude);
        locationTarget.setLongitude(latLng.longitude);

        // The target figures text is not set here; it updates on the next fix through
        // formatTargetData.
        drawTargetMarker();
        generatePolylinePositionToTarget();

        mTargetDataLinearLayout.setVisibility(View.VISIBLE);

    }

    private float computeTargetDistance() {
        // For example 9260 m divided by 1852 gives 5.0 NM.
        return mCurrentLocation.distanceTo(locationTarget) / ONE_NAUTICAL_MILE;
    }

    private int computeTargetBearing() {
        // bearingTo returns degrees in -180..180 and the cast truncates; a negative value is moved
        // into 0..359, so -90 becomes 270.
        int temp = (int) mCurrentLocation.bearingTo(locationTarget);
        if (temp < 0) {
            return temp + 360;
        }
        else return temp;
    }

    private String computeTimeToTarget() {
        // Shows dashes when standing still or before onResume has built the formatters, which also
        // avoids dividing by a zero speed.
        if (dateToTarget == null || sdfTimeToTarget == null || mCurrentLocation.getSpeed() <= 0) return "--h--m";
        // Seconds are truncated before scaling to milliseconds: 9260 m at 5 m/s gives 1852 s, that
        // is 1852000 ms, formatted in UTC as "0h30".
        long timeToTargetMillis = (long) (mCurrentLocation.distanceTo(locationTarget) / mCurrentLocation.getSpeed()) * 1000L;
        dateToTarget.setTime(timeToTargetMillis);
        return sdfTimeToTarget.format(dateToTarget);
    }

    private String computeTimeAtTarget() {
        if (dateAtTarget == null || sdfTimeAtTarget == null || mCurrentLocation.getSpeed() <= 0) return "--:--";
        long timeToTargetMillis = (long) (mCurrentLocation.distanceTo(locationTarget) / mCurrentLocation.getSpeed()) * 1000L;
        // Adds the travel time to now and formats in the local zone; for example 1852 s from 14:00
        // prints 14:30.
        dateAtTarget.setTime(timeToTargetMillis + System.currentTimeMillis());
        return sdfTimeAtTarget.format(dateAtTarget);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Clicking the own-location marker only toggles the target panel while a target exists.
        // A click on any other marker removes it and clears the target.
        if (marker.equals(markerLocation) && locationTarget != null) { //Marker clicked is "myLocation"
            if (mTargetDataLinearLayout.getVisibility() == View.VISIBLE) mTargetDataLinearLayout.setVisibility(View.INVISIBLE);
            else mTargetDataLinearLayout.setVisibility(View.VISIBLE);
            // Returning true consumes the click, so the map does not open an info window or move
            // the camera for it.
            return true;
        }
        // Without a target, a click on the own marker is consumed and does nothing else.
        if (marker.equals(markerLocation)) return true;
        // Any other marker is taken as the target: it and the route line are removed, and
        // locationTarget becomes null, so later fixes skip the target drawing.
        marker.remove();
        if (polylineDirectRoute != null) polylineDirectRoute.remove();
        locationTarget = null;
        mTargetDataLinearLayout.setVisibility(View.INVISIBLE);
        return true;
    }

    // Add a polyline from Source to Destination
    private void generatePolylinePositionToTarget() {
        if (locationTarget != null) {
            // The line runs from the current fix to the target, so mCurrentLocation must be
            // non-null here; onMapClick and updateLocationUI make sure of that.
            polylineOptionsDirectRoute = new PolylineOptions()
                    .add(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                    .add(new LatLng(locationTarget.getLatitude(), locationTarget.getLongitude()));

            if (polylineDirectRoute != null) polylineDirectRoute.remove();
            polylineDirectRoute = mMap.addPolyline(polylineOptionsDirectRoute);
            polylineDirectRoute.setZIndex(10);
            // ARGB colour with alpha 0x99, about 60% opaque, drawn above the markers at z-index 10
            // and with a rounded end cap.
            polylineDirectRoute.setColor(0x99FF00FF);
            polylineDirectRoute.setEndCap(new RoundCap());
            polylineDirectRoute.setClickable(true);
        }
    }

    private SpannableString formatTargetData() {

        // set bearing
        String targetData = String.format("%03d° ", computeTargetBearing());
        // set distance
        targetData += String.format("%.1fNM ", computeTargetDistance());
        // time to target
        targetData += computeTimeToTarget() + " ";
        //time at target
        targetData += computeTimeAtTarget();

        SpannableString spannableString = new SpannableString(targetData);
        // Shrinks the "NM" unit to 78.7%, as in the placeholder set in onViewCreated.
        spannableString.setSpan(new RelativeSizeSpan(0.787f), targetData.indexOf("NM"), targetData.indexOf("NM")+2, 0);
        return spannableString;
    }

    private void drawTargetMarker() {
        // Replaces any earlier target marker so only one target shows, centred on its icon.
        if (markerTarget != null) markerTarget.remove();
        markerTarget = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bitmapTarget)).anchor(0.5f, 0.5f).position(new LatLng(locationTarget.getLatitude(), locationTarget.getLongitude())));
    }

}
