/*
 * Lets the user unlock a map by typing its access code, optionally records a contact e-mail, then
 * starts MapDownloadService to fetch the map and reports progress and outcome. Map records are
 * pipe-separated strings from MainActivity.mapsIdNameCodeUrlStorage, read by position: field 0 is
 * saved as the activated map, 1 is the shown name, 2 the typed code, 3 the download URL and 4 the
 * destination path. Typing a code picks a record directly or through a list dialog whose answer
 * comes back as a fragment result, and the download button then starts the service. Progress and
 * completion arrive as broadcasts to a receiver registered in onResume and unregistered in
 * onPause, and a successful download also fires a statistics counter request.
 */
package com.jaldalio.cartabossy;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FragDownloadMaps extends Fragment {

    /**
     * Full record of the chosen map, set by onChosenMap. The download button reads fields 1, 3 and
     * 4 from it, and the button is enabled only through onChosenMap, so this is set whenever a
     * click can happen.
     */
    private String activatedMap;

    private PrefsManager prefsManager;

    private EditText etEMail;
    private EditText etPassword;
    private CheckBox cbxEmailContactApproval;
    private TextView tvActivatedMapName;
    private Button btnDownload;
    private ProgressBar pbarDownload;

    /**
     * Read once in onCreate; when false, a click passes the code, e-mail and running-service
     * checks and then returns without starting anything.
     */
    private boolean permissionInternet;
    /**
     * Becomes true when the storage write permission is already held or is granted through
     * requestPermissionLauncher; on devices below API 23 it keeps its default of false.
     */
    private boolean permissionStorage;

    private Intent intentDownload;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestPermissionLauncher is a field initializer, so it is registered at construction,
        // before this point, as registerForActivityResult requires.
        handlePermissionStorage();
        permissionInternet = Utils.checkInternetPermissionGranted((AppCompatActivity) getActivity());

        // Created here because onCreateView reads the saved e-mail and approval flag from it;
        // onResume replaces it with a fresh instance.
        prefsManager = new PrefsManager(getContext());


        // Registered with this fragment as lifecycle owner; a result whose "bundleKey" is "ok"
        // resets the progress bar to 0.
        getParentFragmentManager().setFragmentResultListener(DIALOG_DOWNLOAD_OK, this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                        String result = bundle.getString("bundleKey");
                        if (result.equals("ok")) {
                            pbarDownload.setProgress(0);
                        }
                    }
                });


        // The "mapName" value is a full pipe-separated record, not just a name, since onChosenMap
        // splits it by field.
        getParentFragmentManager().setFragmentResultListener(DIALOG_CHOSEN_MAP, this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                        String result = bundle.getString("mapName");
                        if (!result.equals(null)) {
                            onChosenMap(bundle.getString("mapName"));
                        }
                    }
                });

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @NonNull ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_download_maps, container, false);


        etEMail = rootView.findViewById(R.id.etEmail);
        // Pre-fills the address saved by an earlier successful click.
        etEMail.setText(prefsManager.getEmailAddress());

        pbarDownload = rootView.findViewById(R.id.pbarDownload);

        btnDownload = rootView.findViewById(R.id.btnDownload);
        // Checks run in order: valid code, e-mail (only when approval is ticked), no download
        // already running, internet permission, then the service start. The e-mail step comes
        // before the running-service check, so an address is saved and posted even when the
        // download is then refused.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Used here only as a check that some record has this code; the download itself
                // uses activatedMap, which can be a different record sharing the same code when
                // the list dialog chose it.
                String mapID = findMapByCode(etPassword.getText().toString());
                if (mapID == null) {
                    Toast.makeText(getContext(), R.string.code_is_invalid, Toast.LENGTH_LONG).show();
                    return;
                }

                if (prefsManager.getEmailContactApproval()) {
                    if (!isValidEmailAdress(etEMail.getText())) {
                        Toast.makeText(getContext(), R.string.insert_valid_email_adress, Toast.LENGTH_LONG).show();
                        return;
                    }
                    prefsManager.saveEmailAddress(etEMail.getText().toString());
                    // PostMail runs on the shared AsyncTask thread pool with a single empty
                    // argument.
                    new PostMail(getContext(), etEMail.getText().toString()).
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }

                // Blocks a second download while MapDownloadService still appears among running
                // services.
                if (isMyServiceRunning(MapDownloadService.class)) {
                    Toast.makeText(getContext(), R.string.wait_for_current_download_to_end, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!permissionInternet) {
                    return;
                }

                intentDownload = new Intent(getActivity(), MapDownloadService.class);
                // For a record "id|Name|abc|U|P", split gives Name at index 1, U at index 3 and P
                // at index 4 for the three extras.
                intentDownload.putExtra(MapDownloadService.MAP_NAME, activatedMap.split("\\|")[1]);
                intentDownload.putExtra(MapDownloadService.URL, activatedMap.split("\\|")[3]);
                intentDownload.putExtra(MapDownloadService.DESTINATION_PATH, activatedMap.split("\\|")[4]);
                getActivity().startService(intentDownload);

                // Freezes the code so the selection cannot change mid-download; the receiver
                // re-enables it when a final broadcast arrives.
                etPassword.setEnabled(false);
            }
        });


        etPassword = rootView.findViewById(R.id.etPassword);
        // Runs on every edit, including the setText("") in the receiver, which normally yields no
        // matches and so clears the shown map and disables the button.
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                // Exact matches on field 2. One match selects immediately, none clears, and two or
                // more records with the same code open a chooser listing their full records.
                String[] mapCodes = findMapsByCode(s.toString());
                switch (mapCodes.length) {
                    case 1:
                        // The code corresponds to a single map
                        onChosenMap(mapCodes[0]);
                        break;
                    case 0:
                        // The code does not correspond to any map
                        setActivatedMapName(null);
                        break;
                    default:
                        // The code corresponds to multiple maps
                        // Show a selection dialog
                        MyListDialog listDialog = MyListDialog.newInstance(getString(R.string.choose_a_map), mapCodes);
                        listDialog.show(getActivity().getSupportFragmentManager(), "choose_map_dialog");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });


        tvActivatedMapName = rootView.findViewById(R.id.tvActivatedMap);


        cbxEmailContactApproval = rootView.findViewById(R.id.cbxMailContactApproval);
        cbxEmailContactApproval.setChecked(prefsManager.getEmailContactApproval());
        // Persists the approval at once, so the button handler reads the current state from
        // prefsManager rather than from the checkbox.
        cbxEmailContactApproval.setOnCheckedChangeListener((compoundButton, b) -> {
            prefsManager.saveEmailContactApproval(cbxEmailContactApproval.isChecked());
        });


        getActivity().setTitle(R.string.download);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // requireContext throws if the fragment is detached instead of handing PrefsManager a null
        // context.
        prefsManager = new PrefsManager(requireContext());

        // Both branches register with the not-exported flag so the receiver gets only broadcasts
        // sent from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(receiver, new IntentFilter(MapDownloadService.NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(requireActivity(), receiver, new IntentFilter(MapDownloadService.NOTIFICATION), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; broadcasts sent while paused are missed,
        // including a final result, which leaves the code field disabled.
        getActivity().unregisterReceiver(receiver);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Progress broadcasts only move the bar. A final broadcast shows a success or failure dialog,
     * sends the counter request on success, then resets the input so another map can be chosen.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle b = intent.getExtras();
            if (b != null) {

                String path = b.getString(MapDownloadService.FILEPATH);

                // The early return skips the reset at the end, keeping the code field disabled
                // while the download is still running.
                if (b.getBoolean(MapDownloadService.IS_PROGRESS, false)) {
                    int progressInfo = b.getInt(MapDownloadService.PROGRESS_VAL);
                    pbarDownload.setProgress(progressInfo);
                    return;
                } else {
                    int result = b.getInt(MapDownloadService.RESULT);
                    if (result == Activity.RESULT_OK) {
                        pbarDownload.setProgress(100);

                        MyAlertDialog infoDialog = MyAlertDialog.newInstance(null, getString(R.string.download_complete));
                        infoDialog.show(getActivity().getSupportFragmentManager(), "Information");

                        // The piece keeps its leading slash: for path "/a/b/m.x" it is "/m.x",
                        // which is then matched by substring against field 4 of each record.
                        String filename = path.substring(path.lastIndexOf("/"));
                        // Field 0 of the record whose destination contains that file name selects
                        // the counter below.
                        String mapCode = findMapByFilename(filename).split("\\|")[0];
                        String urlStats = null;
                        // Codes not listed leave urlStats null, so no counter request is made for
                        // them.
                        switch (mapCode) {
                            case "cbfr2018std":
                                urlStats = "/compteurs/compteur2018.php";
                                break;
                            case "cbfr2019std":
                                urlStats = "/compteurs/compteur2019.php";
                                break;
                            case "cbfr2020std":
                                urlStats = "/compteurs/compteur2020.php";
                                break;
                            case "cbfr2021std":
                                urlStats = "/compteurs/compteur2021.php";
                                break;
                            case "cbfr2021std500k":
                                urlStats = "/compteurs/compteur2021_500k.php";
                                break;
                            case "cbfr2022std":
                                urlStats = "/compteurs/compteur2022.php";
                                break;
                            case "cbfr2023std":
                                urlStats = "/compteurs/compteur2023.php";
                                break;
                            case "cbfr2025std":
                                urlStats = "/compteurs/compteur2025.php";
                                break;

                            case "cbfr2018fds":
                                urlStats = "/compteurs/compteur2018we.php";
                                break;
                            case "cbfr2019fds":
                                urlStats = "/compteurs/compteur2019we.php";
                                break;
                            case "cbfr2020fds":
                                urlStats = "/compteurs/compteur2020we.php";
                                break;
                            case "cbfr2021fds":
                                urlStats = "/compteurs/compteur2021we.php";
                                break;
                            case "cbfr2021fds500k":
                                urlStats = "/compteurs/compteur2021we_500k.php";
                                break;
                            case "cbfr2022fds":
                                urlStats = "/compteurs/compteur2022we.php";
                                break;
                            case "cbfr2023fds":
                                urlStats = "/compteurs/compteur2023we.php";
                                break;
                            case "cbfr2025fds":
                                urlStats = "/compteurs/compteur2025we.php";
                                break;
                        }
                        // The constructor starts the request itself, so the new object is not
                        // kept.
                        if (urlStats != null) new UpdateDownloadStats(urlStats);

                    } else {
                        MyAlertDialog warningDialog = MyAlertDialog.newInstance("Attention !", getString(R.string.download_failed));
                        warningDialog.show(getActivity().getSupportFragmentManager(), "Information");
                    }
                }
            }
            // Runs after any broadcast that is not a progress update, success or failure alike;
            // clearing the text also re-runs the watcher.
            etPassword.setEnabled(true);
            etPassword.setText("");
            setActivatedMapName(null);
        }
    };


    /**
     * The only place the download button's enabled state changes: a name shows it and enables the
     * button, null hides it, blanks it and disables the button.
     */
    private void setActivatedMapName(String text) {
        if (text != null) {
            tvActivatedMapName.setVisibility(View.VISIBLE);
            tvActivatedMapName.setText(text);
            btnDownload.setEnabled(true);
        } else {
            tvActivatedMapName.setVisibility(View.INVISIBLE);
            tvActivatedMapName.setText("");
            btnDownload.setEnabled(false);
        }
    }


    /**
     * Linear scan with exact, case-sensitive comparison of field 2; returns the first matching
     * record in list order or null.
     */
    private String findMapByCode(String code) {
        for (String map : MainActivity.mapsIdNameCodeUrlStorage) {
            if (code.equals(map.split("\\|")[2])) {
                return map;
            }
        }
        return null;
    }


    /**
     * Same test as findMapByCode but collects every match in list order; returns an empty array
     * when nothing matches.
     */
    private String[] findMapsByCode(String code) {
        List<String> mapNames = new ArrayList<>();
        for (String map : MainActivity.mapsIdNameCodeUrlStorage) {
            if (code.equals(map.split("\\|")[2])) {
                mapNames.add(map);
            }
        }
        return mapNames.toArray(new String[0]);
    }

    /**
     * Substring test on field 4, so the file name "/m.x" matches a destination ending in "/m.x";
     * returns the first hit or null.
     */
    private String findMapByFilename(String filename) {
        for (String map : MainActivity.mapsIdNameCodeUrlStorage) {
            if (map.split("\\|")[4].contains(filename)) {
                return map;
            }
        }
        return null;
    }


    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; matching is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Null gives false; otherwise the whole text must match the platform e-mail pattern, not just
     * a part of it.
     */
    private boolean isValidEmailAdress(CharSequence text) {
        if (text == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(text).matches();
        }
    }


    /**
     * Saves field 0 as the activated map, keeps the full record for the download button, shows
     * field 1 and enables the button, then hides the keyboard from the code field.
     */
    public void onChosenMap(String chosenMap) {

        prefsManager.saveActivatedMap(chosenMap.split("\\|")[0]);
        activatedMap = chosenMap;
        setActivatedMapName(chosenMap.split("\\|")[1]);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
    }


    private void handlePermissionStorage() {

        // On API 23 and above, a missing permission triggers a system request whose answer arrives
        // in requestPermissionLauncher's callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If we have the WRITE_EXTERNAL_STORAGE permission, no requesting has to be done
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                permissionStorage = true;
            } else {
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }


    // Register a callback for requesting permissions outside an activity
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                // A refusal shows an explanatory dialog; permissionStorage then stays false.
                if (isGranted) {
                    permissionStorage = true;
                } else {
                    MyAlertDialog rationaleDialog = MyAlertDialog.newInstance(null, getString(R.string.permission_storage_rationale));
                    rationaleDialog.show(getActivity().getSupportFragmentManager(), "Information");
                }
            });


    /**
     * Each instance creates its own single-thread executor for one request, shut down once it is
     * queued.
     */
    private class UpdateDownloadStats {

        /**
         * Each instance is used for exactly one task, after which the executor is shut down.
         */
        private ExecutorService executor = Executors.newSingleThreadExecutor();

        public UpdateDownloadStats(final String urlPath) {
            fireAsynchronousRequest(urlPath);
        }

        private void fireAsynchronousRequest(final String urlPath) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    fireSynchronousRequest(urlPath);
                }
            };
            executor.execute(runnable);
            // shutdown still lets the already queued runnable run; it only stops new tasks from
            // being accepted.
            executor.shutdown();
        }

        /**
         * Sends a GET with a 15 s connect timeout and a 10 s read timeout, logs only the response
         * code and disconnects; any IOException is logged and ignored.
         */
        private void fireSynchronousRequest(String urlPath) {

            HttpURLConnection urlCon;
            try {
                urlCon = (HttpURLConnection) new URL("http://stats.example" + urlPath).openConnection();
                urlCon.setReadTimeout(10 * 1000);
                urlCon.setConnectTimeout(15 * 1000);
                urlCon.setRequestMethod("GET");
                urlCon.setDoInput(true);
                urlCon.connect();

                Log.d("COUNTER", "The response is: " + urlCon.getResponseCode());
                urlCon.disconnect();

            } catch (IOException e) {
                Log.d("ERROR", "Problème de connexion avec le serveur");
            }

        }

    }

    /**
     * Request keys for fragment results: this one carries the chosen record under "mapName".
     */
    public static final String DIALOG_CHOSEN_MAP = "dialog_chosen_map";
    /**
     * This key carries "ok" under "bundleKey" to reset the progress bar.
     */
    public static final String DIALOG_DOWNLOAD_OK = "dialog_download_ok";

}
