/*
 * Lists nearby Wi-Fi networks whose SSID starts with TIOT and joins the one the user taps, then
 * opens DeviceWebViewActivity and finishes once the phone holds an address on that network.
 * Start-up runs from onCreate to a permission check, a delayed scan and, 3 seconds after the scan
 * starts, a read of the results into two parallel lists that back the on-screen list. A tap runs
 * connectToWifi, which picks a join path: a configuration the system already holds, a password
 * stored in SharedPreferences, a password typed into a dialog, or an open network. Each path that
 * gets a network enabled ends in startConnectionCheck, which polls every 2 seconds for up to 20
 * seconds. On timeout it removes the configuration it added and forgets a stored password that
 * failed. Delayed steps are posted to one Handler that runs them on the main thread.
 */
package com.example.tiot;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DirectConnectionActivity extends AppCompatActivity {
    private ListView lvWifiList;
    private TextView tvStatus;
    private Button btnScanWifi;
    /**
     * Shows wifiNames; after that list changes, notifyDataSetChanged must be called or the list
     * view keeps showing old rows.
     */
    private ArrayAdapter<String> adapter;
    /**
     * Row labels such as "TIOT-01 - WPA2", kept at the same index as the matching ScanResult in
     * wifiList so a tapped row maps straight to its network; it may instead hold only the
     * placeholder row.
     */
    private ArrayList<String> wifiNames;
    /**
     * Null until the first results are read; a new list replaces it on each read.
     */
    private List<ScanResult> wifiList;
    private WifiManager wifiManager;
    /**
     * Echoed back in onRequestPermissionsResult so the activity recognises its own request.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 100;
    private static final String TAG = "DirectConnAct";

    // Handler for timeouts and delayed operations
    private Handler mainHandler = new Handler();
    /**
     * The latest posted result read; each successful scan start replaces it.
     */
    private Runnable scanRunnable;
    /**
     * The one pending poll of startConnectionCheck; a new check cancels the old one before
     * replacing it.
     */
    private Runnable connectionCheckRunnable;
    // Set while a configuration the system already held is tried, so that a timeout leaves it in place.
    private boolean usingExistingConfig = false;
    /**
     * Guards startAutoScan so that a second call posts no further automatic scan.
     */
    private boolean autoScanStarted = false;

    // SharedPreferences for storing passwords
    private static final String PREFS_NAME = "WifiPrefs";
    /**
     * Holds one string per network in the form ssid:password, for example TIOT-01:secret.
     */
    private static final String KEY_SAVED_PASSWORDS = "saved_wifi_passwords";
    private SharedPreferences sharedPreferences;
    /**
     * In-memory copy of the stored set; each update builds a new HashSet, writes it and then swaps
     * it in here, so lookups never need to read storage again.
     */
    private Set<String> savedPasswords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_connection);

        // Initialize SharedPreferences
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The empty default covers a first run; later updates work on copies because a set
        // returned by getStringSet must not be changed in place.
        savedPasswords = sharedPreferences.getStringSet(KEY_SAVED_PASSWORDS, new HashSet<>());

        // Initialize views
        initViews();

        // Setup WiFi manager
        setupWifiManager();

        // Check permissions and start scanning automatically
        checkPermissions();
    }

    /**
     * Binds the views and wires two listeners: the button runs a manual scan and a row tap starts
     * a connection.
     */
    private void initViews() {
        lvWifiList = findViewById(R.id.lvWifiList);
        tvStatus = findViewById(R.id.tvStatus);
        btnScanWifi = findViewById(R.id.btnScanWifi);

        wifiNames = new ArrayList<>();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, wifiNames);
        lvWifiList.setAdapter(adapter);

        // Button click listener for manual scan
        btnScanWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanWifiNetworks();
            }
        });

        // List item click listener
        lvWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rejects a tap before any results were read (wifiList null), an out-of-range row
                // and the placeholder row, which has no ScanResult; position indexes wifiList
                // directly because processScanResults fills both lists in the same order.
                if (wifiList != null && position < wifiList.size() &&
                        !wifiNames.get(position).equals("No TIOT networks found")) {
                    ScanResult selectedWifi = wifiList.get(position);
                    Log.d(TAG, "Clicked on network: " + selectedWifi.SSID);
                    connectToWifi(selectedWifi);
                }
            }
        });
    }

    private void setupWifiManager() {
        wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Requests only the location permissions not yet granted; when none are missing it goes
     * straight to the automatic scan, otherwise the scan waits for onRequestPermissionsResult.
     */
    private void checkPermissions() {
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        List<String> permissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsNeeded.toArray(new String[0]),
                    PERMISSIONS_REQUEST_CODE);
        } else {
            startAutoScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Starts true, so an empty grantResults array also leads to startAutoScan;
            // performWifiScan still checks fine location itself before scanning.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                startAutoScan();
            } else {
                // No scan starts here; the scan button stays usable, and performWifiScan then
                // shows its own permission message.
                Toast.makeText(this, "Permissions are required for WiFi scanning",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The 500 ms delay runs the first scan as a later message, after onCreate has returned and the
     * views are set up.
     */
    private void startAutoScan() {
        if (!autoScanStarted) {
            autoScanStarted = true;
            // Start scanning automatically with a small delay
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanWifiNetworks();
                }
            }, 500);
        }
    }

    /**
     * Shared by the automatic and the manual scan; when Wi-Fi is off it asks to enable it and
     * waits a fixed 2000 ms before scanning, otherwise it scans at once.
     */
    private void scanWifiNetworks() {
        if (wifiManager == null) {
            Toast.makeText(this, "WiFi manager not available", Toast.LENGTH_SHORT).show();
            return;
        }

        // Enable WiFi if needed
        if (!wifiManager.isWifiEnabled()) {
            // The return value is ignored; the scan runs after the delay whether or not Wi-Fi came
            // on.
            wifiManager.setWifiEnabled(true);
            tvStatus.setText("Enabling WiFi...");

            // Wait for WiFi to enable, then start scan
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performWifiScan();
                }
            }, 2000);
        } else {
            // WiFi is already enabled, start scan
            performWifiScan();
        }
    }

    /**
     * Results are read on a timer: 3000 ms after a successful startScan, processScanResults takes
     * whatever the system then holds, without waiting for a scan-finished broadcast.
     */
    private void performWifiScan() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Location permission required for WiFi scanning",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Start WiFi scan
        if (wifiManager.startScan()) {
            tvStatus.setText("Scanning for WiFi networks...");
            // The rows are emptied while the scan runs, but wifiList keeps the previous results
            // until processScanResults replaces it.
            wifiNames.clear();
            adapter.notifyDataSetChanged();

            // Set a timeout to process results
            scanRunnable = new Runnable() {
                @Override
                public void run() {
                    processScanResults();
                }
            };
            // If the button is pressed again before this fires, both reads run; each rebuilds the
            // lists from scratch, so the later one just repeats the work.
            mainHandler.postDelayed(scanRunnable, 3000);
        } else {
            tvStatus.setText("Failed to start WiFi scan");
        }
    }

    /**
     * Rebuilds both lists from the latest system results, keeping only SSIDs that start with TIOT
     * at matching indexes; returns with nothing changed if fine location has been revoked in the
     * meantime.
     */
    private void processScanResults() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        List<ScanResult> scanResults = wifiManager.getScanResults();
        wifiList = new ArrayList<>();
        wifiNames.clear();

        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                // Filter to only get networks starting with "TIOT"
                if (result.SSID != null && result.SSID.startsWith("TIOT")) {
                    wifiList.add(result);
                    String securityType = getSecurityType(result);
                    String networkInfo = result.SSID + " - " + securityType;
                    wifiNames.add(networkInfo);
                }
            }
        }

        // The placeholder row has no entry in wifiList, which is why the click listener also
        // compares the row text.
        if (wifiNames.isEmpty()) {
            wifiNames.add("No TIOT networks found");
            tvStatus.setText("No TIOT networks found");
        } else {
            // The row count equals the number of kept results here, since each kept result adds
            // exactly one row.
            tvStatus.setText("Found " + wifiNames.size() + " TIOT networks");
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Labels a network by the first match in its capabilities string: WEP, then WPA2 before WPA
     * because "WPA2" also contains "WPA", then EAP, else Open. For example [WPA2-PSK-CCMP][ESS]
     * gives WPA2, and [WPA2-EAP-CCMP] also gives WPA2, because the WPA2 test comes before the EAP
     * one.
     */
    private String getSecurityType(ScanResult result) {
        String capabilities = result.capabilities;
        if (capabilities.contains("WEP")) {
            return "WEP";
        } else if (capabilities.contains("WPA2")) {
            return "WPA2";
        } else if (capabilities.contains("WPA")) {
            return "WPA";
        } else if (capabilities.contains("EAP")) {
            return "Enterprise";
        } else {
            return "Open";
        }
    }

    /**
     * Picks one join path in a fixed order: already connected, then a configuration the system
     * holds, then a stored password, then the password dialog for secured networks, and last the
     * open-network path. A stored password is consulted only when the system holds no
     * configuration for the SSID.
     */
    private void connectToWifi(ScanResult wifi) {
        // Check if network is secured
        String capabilities = wifi.capabilities;
        // A network counts as secured when its capabilities mention WEP, PSK or EAP; for example
        // [WPA2-PSK-CCMP] is secured and [ESS] is open.
        boolean isSecure = capabilities.contains("WEP") ||
                capabilities.contains("PSK") ||
                capabilities.contains("EAP");

        Log.d(TAG, "Attempting to connect to: " + wifi.SSID);
        Log.d(TAG, "Is secure network: " + isSecure);

        // First check if already connected
        if (isConnectedToWifi(wifi.SSID)) {
            Log.d(TAG, "Already connected to this network, navigating to device page");
            navigateToDeviceWebView();
            return;
        }

        // Try to find existing configuration first
        WifiConfiguration existingConfig = findExistingNetwork(wifi.SSID);

        if (existingConfig != null) {
            Log.d(TAG, "Existing configuration found, attempting to connect");
            connectUsingExistingConfiguration(wifi.SSID, existingConfig);
        } else {
            Log.d(TAG, "No existing configuration found");

            // Check for saved password
            String savedPassword = getSavedPassword(wifi.SSID);

            if (isSecure && savedPassword != null) {
                Log.d(TAG, "Saved password found, attempting connection");
                attemptConnectionWithSavedPassword(wifi, savedPassword);
            } else if (isSecure) {
                Log.d(TAG, "No saved password, showing password dialog");
                showPasswordDialog(wifi);
            } else {
                Log.d(TAG, "Open network, connecting without password");
                connectToOpenWifi(wifi);
            }
        }
    }

    /**
     * Disconnecting first drops the current link; enableNetwork with true as its second argument
     * disables the other saved networks so this one is chosen, and reconnect starts the join.
     */
    private void connectUsingExistingConfiguration(String ssid, WifiConfiguration config) {
        Log.d(TAG, "Connecting using existing configuration for: " + ssid);

        // Disconnect from current network
        wifiManager.disconnect();

        // Enable the saved network
        wifiManager.enableNetwork(config.networkId, true);
        wifiManager.reconnect();

        tvStatus.setText("Connecting to " + ssid + " (using saved configuration)...");

        // Start connection check
        usingExistingConfig = true;
        // The flag must be set just before this call: startConnectionCheck copies it into
        // keepConfig and clears it, so on timeout this configuration, which the system already
        // held, is not removed. No password is passed, so nothing is saved.
        startConnectionCheck(ssid, false, null);
    }

    /**
     * Passes false for saving because the password is already stored; if it does not connect
     * within the 20-second check, the timeout drops it from storage.
     */
    private void attemptConnectionWithSavedPassword(ScanResult wifi, String savedPassword) {
        Log.d(TAG, "Attempting connection with saved password for: " + wifi.SSID);

        // Try to create new connection with saved password
        createNewWifiConnection(wifi, savedPassword, false);

        // Show a toast to inform user we're using saved password
        Toast.makeText(this, "Using saved password for " + wifi.SSID,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a dialog with a password field and a save box; Connect with text starts
     * createNewWifiConnection, Connect with an empty field only shows a message, and Cancel does
     * nothing.
     */
    private void showPasswordDialog(ScanResult wifi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Password for " + wifi.SSID);

        // Create layout with EditText and CheckBox
        View dialogView = View.inflate(this, R.layout.dialog_password, null);
        final EditText input = dialogView.findViewById(R.id.etPassword);
        final CheckBox cbSavePassword = dialogView.findViewById(R.id.cbSavePassword);

        builder.setView(dialogView);

        builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = input.getText().toString();
                if (!password.isEmpty()) {
                    // The box is read when Connect is clicked, but the password is stored only
                    // once the connection succeeds, inside startConnectionCheck.
                    createNewWifiConnection(wifi, password, cbSavePassword.isChecked());
                } else {
                    Toast.makeText(DirectConnectionActivity.this,
                            "Password cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Returns the first system configuration whose SSID equals the scan SSID wrapped in quotes,
     * the form that stored configurations use; for TIOT-01 it compares against "TIOT-01" with the
     * quote characters. Gives null when the permission is missing, the list is null, nothing
     * matches or the call throws.
     */
    private WifiConfiguration findExistingNetwork(String ssid) {
        try {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration config : configuredNetworks) {
                    // Check if SSID matches (with quotes)
                    if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                        Log.d(TAG, "Found existing network config for: " + ssid +
                                " with networkId: " + config.networkId);
                        return config;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error finding existing network", e);
        }
        return null;
    }

    /**
     * Runs in this order: build a configuration, remove entries with the same SSID, add the new
     * one, then enable it and poll. When addNetwork fails it uses an entry the system still lists,
     * or else hands over to attemptAlternativeConnection.
     */
    private void createNewWifiConnection(ScanResult wifi, String password, boolean savePassword) {
        tvStatus.setText("Creating connection to " + wifi.SSID + "...");
        Log.d(TAG, "Creating new WiFi connection for: " + wifi.SSID);

        // Create WiFi configuration
        WifiConfiguration config = createWifiConfig(wifi, password);
        if (config == null) {
            Toast.makeText(this, "Unsupported security type", Toast.LENGTH_SHORT).show();
            return;
        }

        // First, try to remove any old network with the same SSID
        removeOldNetworks(wifi.SSID);

        // Try to add network
        int networkId = wifiManager.addNetwork(config);

        // -1 means the network was not added; this lookup runs after removeOldNetworks, so it
        // finds only an entry that removal left in place.
        if (networkId == -1) {
            // If adding fails, check if config already exists
            WifiConfiguration existingConfig = findExistingNetwork(wifi.SSID);
            if (existingConfig != null) {
                Log.d(TAG, "Network exists but couldn't add, trying with existing config");

                wifiManager.disconnect();
                wifiManager.enableNetwork(existingConfig.networkId, true);
                wifiManager.reconnect();

                tvStatus.setText("Connecting to " + wifi.SSID + "...");
                // usingExistingConfig is not set on this path, so on timeout this configuration is
                // removed.
                startConnectionCheck(wifi.SSID, savePassword, password);
            } else {
                // Fall back to the alternative connection method
                Toast.makeText(this, "Failed to create network. Trying alternative method...",
                        Toast.LENGTH_SHORT).show();

                // That method repeats the lookup first, then falls back to a bare WPA-PSK entry.
                attemptAlternativeConnection(wifi, password, savePassword);
            }
        } else {
            // Successfully added, now enable and connect
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();

            tvStatus.setText("Connecting to " + wifi.SSID + "...");

            // Start connection check
            startConnectionCheck(wifi.SSID, savePassword, password);
        }
    }

    /**
     * Returns null only when the capabilities show EAP without WEP or PSK. Quoting the key
     * marks it as an ASCII passphrase rather than a hex key. For example, password abc becomes
     * "\"abc\"".
     */
    private WifiConfiguration createWifiConfig(ScanResult wifi, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // Configuration SSIDs are quoted, so TIOT-01 is stored as "TIOT-01" with quotes, the same
        // form findExistingNetwork and removeOldNetworks compare against.
        config.SSID = "\"" + wifi.SSID + "\"";
        config.status = WifiConfiguration.Status.ENABLED;

        String capabilities = wifi.capabilities;

        // WEP is tested first, so a capabilities string that mentions WEP takes this branch
        // whatever else it lists.
        if (capabilities.contains("WEP")) {
            // WEP network
            config.wepKeys[0] = "\"" + password + "\"";
            // The key sits in slot 0 and that slot is used for sending; allowing both 40- and
            // 104-bit WEP lets either key length work.
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        } else if ((capabilities.contains("WPA") || capabilities.contains("WPA2")) &&
                !capabilities.contains("EAP") || capabilities.contains("PSK")) {
            // WPA/WPA2 network
            config.preSharedKey = "\"" + password + "\"";
            // This branch is taken when the capabilities show WPA or WPA2 without EAP, or PSK
            // anywhere, since && binds before ||; so [WPA2-EAP-CCMP] skips it and [WPA2-PSK-CCMP]
            // takes it. Allowing both the WPA and RSN protocols with TKIP and CCMP lets one entry
            // fit WPA and WPA2 access points.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        } else if (capabilities.contains("EAP")) {
            // Enterprise network
            Toast.makeText(this, "Enterprise networks not supported",
                    Toast.LENGTH_SHORT).show();
            // Returning null makes createNewWifiConnection stop and show its own message, so two
            // messages appear.
            return null;
        } else {
            // Open network
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        return config;
    }
    /**
     * Removes every configuration whose quoted SSID matches, not only the first, then calls
     * saveConfiguration once whenever the list was read, even if nothing matched; errors are
     * logged and otherwise ignored. It runs both before a new entry is added and after an attempt
     * times out.
     */
    private void removeOldNetworks(String ssid) {
        try {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration config : configuredNetworks) {
                    if (config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {
                        Log.d(TAG, "Removing old network: " + ssid +
                                " with networkId: " + config.networkId);
                        wifiManager.removeNetwork(config.networkId);
                    }
                }
                wifiManager.saveConfiguration();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error removing old networks", e);
        }
    }

    /**
     * Last fallback: an existing configuration if the system lists one, else a bare entry with
     * only the quoted key and WPA-PSK key management. That entry is built whatever the scan
     * showed, so a WEP network whose full entry failed to add also gets a WPA-PSK entry here.
     */
    private void attemptAlternativeConnection(ScanResult wifi, String password, boolean savePassword) {
        tvStatus.setText("Attempting alternative connection...");
        Log.d(TAG, "Attempting alternative connection for: " + wifi.SSID);

        // Try using existing configuration first
        WifiConfiguration existingConfig = findExistingNetwork(wifi.SSID);
        if (existingConfig != null) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(existingConfig.networkId, true);
            wifiManager.reconnect();

            tvStatus.setText("Connecting to existing network " + wifi.SSID + "...");
            startConnectionCheck(wifi.SSID, savePassword, password);
        } else {
            // Try simple configuration as last resort
            WifiConfiguration simpleConfig = new WifiConfiguration();
            simpleConfig.SSID = "\"" + wifi.SSID + "\"";
            simpleConfig.preSharedKey = "\"" + password + "\"";
            simpleConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            int networkId = wifiManager.addNetwork(simpleConfig);
            if (networkId != -1) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(networkId, true);
                wifiManager.reconnect();

                tvStatus.setText("Connecting with simple configuration...");
                startConnectionCheck(wifi.SSID, savePassword, password);
            } else {
                // Both attempts failed, so no check starts and the status stays at failure.
                Toast.makeText(this, "Cannot connect to this network. Please check password.",
                        Toast.LENGTH_LONG).show();
                tvStatus.setText("Connection failed");
            }
        }
    }

    /**
     * Reuses an existing entry or adds one with key management NONE, then uses the no-password
     * form of startConnectionCheck, so nothing is saved; usingExistingConfig is not set here, so a
     * timeout removes even a reused entry.
     */
    private void connectToOpenWifi(ScanResult wifi) {
        // Try to find existing configuration first
        WifiConfiguration existingConfig = findExistingNetwork(wifi.SSID);

        if (existingConfig != null) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(existingConfig.networkId, true);
            wifiManager.reconnect();

            tvStatus.setText("Connecting to " + wifi.SSID + "...");
            startConnectionCheck(wifi.SSID);
        } else {
            // Create new open network configuration
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + wifi.SSID + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int networkId = wifiManager.addNetwork(config);
            if (networkId != -1) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(networkId, true);
                wifiManager.reconnect();

                tvStatus.setText("Connecting to " + wifi.SSID + "...");
                startConnectionCheck(wifi.SSID);
            } else {
                Toast.makeText(this, "Failed to connect to open network",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Strips the quotes from the reported SSID before comparing, so "TIOT-01" with quotes matches
     * TIOT-01; an IP address of 0 means no address yet and counts as not connected. A missing
     * permission, missing connection info or any exception gives false.
     */
    private boolean isConnectedToWifi(String targetSsid) {
        try {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getSSID() != null) {
                String connectedSsid = wifiInfo.getSSID().replace("\"", "");
                boolean isConnected = connectedSsid.equals(targetSsid) &&
                        wifiInfo.getIpAddress() != 0;

                Log.d(TAG, "Checking connection - Connected SSID: " + connectedSsid +
                        ", Target SSID: " + targetSsid +
                        ", Is connected: " + isConnected);

                return isConnected;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking WiFi connection", e);
        }
        return false;
    }

    /**
     * Replaces the stored entry for an SSID: entries beginning with ssid: are dropped,
     * ssid:password is added, and the set is written with apply, which saves in the background.
     * For example, saving TIOT-01 with pw2 turns {TIOT-01:pw1} into {TIOT-01:pw2}.
     */
    private void savePassword(String ssid, String password) {
        Set<String> updatedPasswords = new HashSet<>(savedPasswords);
        // Remove any existing password for this SSID
        Set<String> toRemove = new HashSet<>();
        for (String passwordEntry : updatedPasswords) {
            if (passwordEntry.startsWith(ssid + ":")) {
                toRemove.add(passwordEntry);
            }
        }
        updatedPasswords.removeAll(toRemove);

        // Add new password
        updatedPasswords.add(ssid + ":" + password);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(KEY_SAVED_PASSWORDS, updatedPasswords);
        editor.apply();

        // The in-memory set is swapped right after the write is queued, so getSavedPassword sees
        // the new value at once.
        savedPasswords = updatedPasswords;
        Log.d(TAG, "Password saved for: " + ssid);
        Toast.makeText(this, "Password saved for " + ssid, Toast.LENGTH_SHORT).show();
    }

    /**
     * Splits each entry at the first colon only, so a password may contain colons: TIOT-01:a:b
     * gives a:b. Returns the first match, or null when there is none.
     */
    private String getSavedPassword(String ssid) {
        for (String passwordEntry : savedPasswords) {
            String[] parts = passwordEntry.split(":", 2);
            if (parts.length == 2 && parts[0].equals(ssid)) {
                Log.d(TAG, "Found saved password for: " + ssid);
                return parts[1];
            }
        }
        Log.d(TAG, "No saved password found for: " + ssid);
        return null;
    }

    /**
     * For joins that have no password to store.
     */
    private void startConnectionCheck(final String targetSsid) {
        startConnectionCheck(targetSsid, false, null);
    }

    /**
     * Polls every 2 seconds, starting 2 seconds after the call, until the target is connected or
     * 20 seconds have passed since the call; with those delays about ten checks run, the last near
     * the 20-second mark.
     */
    private void startConnectionCheck(final String targetSsid, final boolean savePassword, final String password) {
        final long startTime = System.currentTimeMillis();
        final long timeout = 20000; // 20 seconds timeout
        // Copied and cleared in one step, so the flag applies only to this check and any later
        // check starts from false.
        final boolean keepConfig = usingExistingConfig;
        usingExistingConfig = false;

        Log.d(TAG, "Starting connection check for: " + targetSsid);

        // Remove any previous connection check
        if (connectionCheckRunnable != null) {
            // Only one poll runs at a time; a new connection attempt cancels the pending check of
            // the previous one.
            mainHandler.removeCallbacks(connectionCheckRunnable);
        }

        connectionCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (isConnectedToWifi(targetSsid)) {
                    Log.d(TAG, "Successfully connected to: " + targetSsid);

                    // Save password if requested and connected successfully
                    if (savePassword && password != null) {
                        // Only the dialog path can pass true here, so a password is stored only
                        // after it has actually connected.
                        savePassword(targetSsid, password);
                    }

                    navigateToDeviceWebView();
                } else if (System.currentTimeMillis() - startTime < timeout) {
                    // Reposting this same Runnable keeps connectionCheckRunnable pointing at the
                    // pending poll, so a later check or onDestroy can still cancel it.
                    Log.d(TAG, "Still trying to connect to: " + targetSsid);
                    // Check again in 2 seconds
                    mainHandler.postDelayed(this, 2000);
                } else {
                    // The timeout work is posted as a separate message on the same handler.
                    Log.d(TAG, "Connection timeout for: " + targetSsid);
                    // Timeout reached
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tvStatus.setText("Connection timeout");
                            Toast.makeText(DirectConnectionActivity.this,
                                    "Could not connect to " + targetSsid, Toast.LENGTH_SHORT).show();
                            // Remove the failed network configuration, unless the system already held it
                            if (!keepConfig) {
                                removeOldNetworks(targetSsid);
                            }
                            // A saved password that did not connect is forgotten, so the next tap asks again
                            if (password != null && password.equals(getSavedPassword(targetSsid))) {
                                // Removes the exact ssid:password pair that failed; a typed
                                // password that was never stored does not equal getSavedPassword's
                                // result and leaves storage unchanged.
                                Set<String> updatedPasswords = new HashSet<>(savedPasswords);
                                updatedPasswords.remove(targetSsid + ":" + password);
                                sharedPreferences.edit()
                                        .putStringSet(KEY_SAVED_PASSWORDS, updatedPasswords).apply();
                                savedPasswords = updatedPasswords;
                            }
                        }
                    });
                }
            }
        };

        mainHandler.postDelayed(connectionCheckRunnable, 2000);
    }

    /**
     * runOnUiThread runs the block at once when already on the main thread; finish closes this
     * activity, so Back from the device page does not return to the list.
     */
    private void navigateToDeviceWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStatus.setText("Connected! Opening device page...");
                Toast.makeText(DirectConnectionActivity.this,
                        "Successfully connected!", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(DirectConnectionActivity.this,
                        DeviceWebViewActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean up all handlers and runnables
        if (mainHandler != null) {
            // A null token removes every pending callback and message on this handler, including
            // the automatic scan, the result reads, the polls and the timeout work, so none of
            // them runs after the activity is destroyed.
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (scanRunnable != null) {
            mainHandler.removeCallbacks(scanRunnable);
        }
        if (connectionCheckRunnable != null) {
            mainHandler.removeCallbacks(connectionCheckRunnable);
        }
    }

    @Override
    public void onBackPressed() {
        // Clean up handlers before going back
        if (mainHandler != null) {
            // Cancels pending scans and polls before leaving, so none of them can still change the
            // status or open the device page.
            mainHandler.removeCallbacksAndMessages(null);
        }
        super.onBackPressed();
    }
}
