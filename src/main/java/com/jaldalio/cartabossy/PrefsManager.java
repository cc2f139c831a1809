package com.jaldalio.cartabossy;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;
import java.util.Set;

public class PrefsManager {
    public static final String PREFS_NAME = "com.jaldalio.cartabossy.prefs";
    private static final String PREFS_CAMERA_LONGITUDE = "longitude";
    private static final String PREFS_CAMERA_LATITUDE = "latitude";
    private static final String PREFS_CAMERA_ZOOM = "zoom";
    private static final String PREFS_CAMERA_BEARING = "bearing";
    private static final String PREFS_CENTER_ON_LOCATION = "center_on_location";
    private static final float DEFAULT_CAMERA_LONGITUDE = 3f;
    private static final float DEFAULT_CAMERA_LATITUDE = 47f;
    private static final float DEFAULT_CAMERA_ZOOM = 6f;
    private static final String PREFS_MBTILES_PATH = "mbtiles_path";
    private static final String PREFS_ACTIVATED_MAPS = "activated_maps";
    private static final String PREFS_EMAIL_CONTACT_APPROVAL = "email_contact_approval";
    private static final String PREFS_EMAIL_ADRESS = "email_adress";
    private static final String MAPTYPE = "map_type";
    private SharedPreferences mapStatePrefs;
    private boolean centerOnLocation;

    //Constructor
    public PrefsManager (Context ctx) {
        // Every getter and setter shares this one private preferences file.
        mapStatePrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ***Set***

    //Save map state
    public void saveMapState(GoogleMap map, String mbtilesPath) {
        SharedPreferences.Editor editor = mapStatePrefs.edit();

        // get the current camera target (latitude-longitude), the zoom level and the camera orientation
        final CameraPosition cp = map.getCameraPosition();
        // save values to SharedPreferences
        editor.putFloat(PREFS_CAMERA_LATITUDE, (float) cp.target.latitude);
        // Like the latitude above, this is stored as a float, which keeps about seven significant
        // digits, so 2.3522219 comes back only approximately.
        editor.putFloat(PREFS_CAMERA_LONGITUDE, (float) cp.target.longitude);
        editor.putFloat(PREFS_CAMERA_ZOOM, cp.zoom);
        editor.putFloat(PREFS_CAMERA_BEARING, cp.bearing);
        // Writes this instance's flag. It starts false and changes only through
        // setCenterOnLocation; it is not read back from storage first.
        editor.putBoolean(PREFS_CENTER_ON_LOCATION, centerOnLocation);
        editor.putInt(MAPTYPE, map.getMapType());

        // commit all changes
        editor.commit();
    }

    //Save MBTiles path
    public void saveMBTilesPath(String mbtilesPath){
        SharedPreferences.Editor editor = mapStatePrefs.edit();
        editor.putString(PREFS_MBTILES_PATH, mbtilesPath);
        // commit writes synchronously and blocks until the file is written, unlike apply in
        // saveActivatedMap.
        editor.commit();
    }

    //Save activated map
    public void saveActivatedMap(String mapId){
        //Get current list
        Set<String> currentActivatedMaps = mapStatePrefs.getStringSet(PREFS_ACTIVATED_MAPS,null);

        //Initiate an empty set if no map was already activated
        if (currentActivatedMaps==null){
            currentActivatedMaps = new HashSet<String>();
        } else {
            //Copy the stored set, which must not be modified in place
            currentActivatedMaps = new HashSet<String>(currentActivatedMaps);
        }
        //Add activated map to currentList
       currentActivatedMaps.add(mapId);


        //Add the list to SharedPreferences
        SharedPreferences.Editor editor = mapStatePrefs.edit();
        // An id already stored is not added twice, since this is a set.
        editor.putStringSet(PREFS_ACTIVATED_MAPS, currentActivatedMaps);
        // apply returns at once and writes in the background.
        editor.apply();
    }

    // ***Get***

    //Retrieve MBTiles path
    public String getsavedMBTilesPath(){
        // Returns null until a path has been saved.
        return mapStatePrefs.getString(PREFS_MBTILES_PATH, null);
    }

    //Retrieve camera position
    public CameraPosition getSavedCameraPosition(){
        // Missing values fall back to latitude 47, longitude 3, zoom 6 and bearing 0.
        double latitude = mapStatePrefs.getFloat(PREFS_CAMERA_LATITUDE, DEFAULT_CAMERA_LATITUDE);
        double longitude = mapStatePrefs.getFloat(PREFS_CAMERA_LONGITUDE, DEFAULT_CAMERA_LONGITUDE);
        LatLng target = new LatLng(latitude, longitude);
        float zoom = mapStatePrefs.getFloat(PREFS_CAMERA_ZOOM, DEFAULT_CAMERA_ZOOM);
        float bearing = mapStatePrefs.getFloat(PREFS_CAMERA_BEARING, 0);
        // Tilt is never saved, so it always comes back as 0.
        return new CameraPosition(target, zoom, 0, bearing);
    }

    //Retrieve Map type
    public int getSavedMapType(){
        return mapStatePrefs.getInt(MAPTYPE, GoogleMap.MAP_TYPE_SATELLITE);  // Satellite = default
    }

    //Retrieve CenterOnLocation
    public boolean getSavedCenterOnLocation(){
        // Defaults to true until a state has been saved.
        return mapStatePrefs.getBoolean(PREFS_CENTER_ON_LOCATION, true);
    }

    //Set CenterOnLocation
    public void setCenterOnLocation(boolean b){
        centerOnLocation = b;
    }

    //Retrieve activated maps
    public Set<String> getActivatedMaps(){
        // Returns null when no map was ever activated. The returned set must not be modified,
        // which is why saveActivatedMap copies it.
        return mapStatePrefs.getStringSet(PREFS_ACTIVATED_MAPS, null);
    }

    //Save emailContactApproval
    public void saveEmailContactApproval (boolean b){
        SharedPreferences.Editor editor = mapStatePrefs.edit();
        editor.putBoolean(PREFS_EMAIL_CONTACT_APPROVAL, b);
        editor.commit();

    }

    //Retrieve EmailContactApproval
    public boolean getEmailContactApproval(){
        // Approval defaults to true when never saved.
        return mapStatePrefs.getBoolean(PREFS_EMAIL_CONTACT_APPROVAL, true);
    }

    //Save email address
    public void saveEmailAddress(String s){
        SharedPreferences.Editor editor = mapStatePrefs.edit();
        editor.putString(PREFS_EMAIL_ADRESS, s);
        editor.commit();
    }

    //Retrieve email address
    public String getEmailAddress(){
        // Returns null until an address is saved.
        return mapStatePrefs.getString(PREFS_EMAIL_ADRESS, null);
    }

}
