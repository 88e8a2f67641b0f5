/*
 * Runs BLE discovery through BluetoothAdapter's LE scan calls and reports each advertisement to a
 * listener, optionally keeping only devices whose advertised service UUIDs include one from a
 * given set. Every successful start arms a one-shot timeout that calls stopScan. Periodic mode
 * also stops and restarts the adapter scan after each interval until stopScan clears the periodic
 * flag and both handlers. The interval and timeout are static, so setting them affects every
 * instance and only delays scheduled afterwards.
 */
package uk.co.beldevex.corelightdesk.bt.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.UUID;

import uk.co.beldevex.corelightdesk.other.misc.AppUtil;
import uk.co.beldevex.corelightdesk.other.misc.Logger;

public class BleScannerController {
    public interface BleScannerControllerListener {
        void onBleDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

        void onBleStopScan();
    }

    public static String TAG = "BleScannerController";

    /**
     * Milliseconds between restarts in periodic mode; with the defaults a periodic scan restarts
     * about 20 times before the 20000 ms timeout stops it.
     */
    private static long BLE_SCAN_PERIODICAL_INTERVAL = 1000;

    private static long BLE_SCAN_TIMEOUT = 20000;

    private Context mContext;
    /**
     * Separate handlers so stopScan can cancel the timeout and the restart chain independently of
     * other messages.
     */
    private final Handler mBleScanTimeout = new Handler();
    private final Handler mBleScanPeriodicalTimeout = new Handler();

    private BleScannerControllerListener mBleScannerControllerListener;

    private boolean mIsBleScanning = false;

    private boolean mIsBleScanningPeriodically = false;

    /**
     * Read on every scan result; set by the filtered startScan and cleared by stopScan or by a
     * failed filtered start.
     */
    private boolean mIsFilterFoundDevices = false;

    private UUID[] mSearchForDevicesWithSpecificUuidServices;

    private BluetoothAdapter mBluetoothAdapter;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            Logger.debugMsg("onLeScan", TAG, Logger.getDebugMessageVisibility());
            if (!mIsFilterFoundDevices) {
                mBleScannerControllerListener.onBleDeviceFound(bluetoothDevice, rssi, scanRecord);
            } else {

                // Filtering relies only on the UUIDs parsed from the advertisement, without
                // connecting to the device.
                List<UUID> uuids = AppUtil.parseUuids(scanRecord);
                for (UUID uuidAdvertisedByRemoteDevice : uuids) {
                    Logger.errorMsg("UUID advertised by remote device without connecting: " + uuidAdvertisedByRemoteDevice, TAG, Logger.getDebugMessageVisibility());
                }

                // Each wanted UUID found triggers its own report, so a device advertising two of
                // the wanted UUIDs is reported twice for one advertisement.
                for (int i = 0; i < mSearchForDevicesWithSpecificUuidServices.length; i++) {

                    if (uuids.contains(mSearchForDevicesWithSpecificUuidServices[i])) {
                        mBleScannerControllerListener.onBleDeviceFound(bluetoothDevice, rssi, scanRecord);
                    }
                }

            }
        }
    };

    /**
     * The adapter is not checked here, but every scan call dereferences it, so it must be non-null
     * too.
     */
    public BleScannerController(Context context, BleScannerControllerListener bleScannerControllerListener, BluetoothAdapter bluetoothAdapter) {
        // Check that the context and listener passed to constructor are not null
        if (context == null || bleScannerControllerListener == null) {
            throw new NullPointerException("Activity, BleScannerControllerListener or BluetoothAdapter object passed is NULL");
        }

        mContext = context;
        mBleScannerControllerListener = bleScannerControllerListener;
        mBluetoothAdapter = bluetoothAdapter;
    }

    public boolean isBleScanning() {
        return mIsBleScanning;
    }

    public long getBleScanTimeout() {
        return BLE_SCAN_TIMEOUT;
    }

    public long getBleScanPeriodicalInterval() {
        return BLE_SCAN_PERIODICAL_INTERVAL;
    }

    public void setBleScanTimeout(long scanTimeout) {
        BLE_SCAN_TIMEOUT = scanTimeout;
    }

    public void setBleScanPeriodicalInterval(long scanPeriodicalInterval) {
        BLE_SCAN_PERIODICAL_INTERVAL = scanPeriodicalInterval;
    }

    /**
     * Acts only while scanning: stops the adapter scan, resets all flags, cancels the timeout and
     * the restart chain, and then notifies the listener.
     */
    public void stopScan() {
        Logger.debugMsg("stopScan", TAG, Logger.getDebugMessageVisibility());
        if (isBleScanning()) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);

            mIsBleScanning = false;
            mIsBleScanningPeriodically = false;
            mIsFilterFoundDevices = false;

            mBleScanTimeout.removeCallbacksAndMessages(null);
            mBleScanPeriodicalTimeout.removeCallbacksAndMessages(null);
            mBleScannerControllerListener.onBleStopScan();
        } else {
            Logger.debugMsg("BLE Scanning has already been stopped!", TAG, Logger.getDebugMessageVisibility());
        }
    }

    /**
     * Does not check for a scan already running; each successful call arms another timeout, and
     * the earliest one stops the scan, which cancels the rest.
     */
    public boolean startScan() {
        Logger.debugMsg("startScan", TAG, Logger.getDebugMessageVisibility());
        boolean success = mBluetoothAdapter.startLeScan(mLeScanCallback);
        if (success) {
            mIsBleScanning = true;
            stopScanTimeout();
        }

        return success;
    }

    public boolean startScan(UUID[] searchForDevicesWithSpecificUuidServices) {
        Logger.debugMsg("startScan, scan for devices with specific UUIDs", TAG, Logger.getDebugMessageVisibility());
        // The filter is set before the adapter starts, so even the first results are filtered; it
        // is rolled back if the start fails.
        mSearchForDevicesWithSpecificUuidServices = searchForDevicesWithSpecificUuidServices;
        mIsFilterFoundDevices = true;
        boolean success = mBluetoothAdapter.startLeScan(mLeScanCallback);
        if (success) {
            mIsBleScanning = true;
            stopScanTimeout();
        } else {
            mIsFilterFoundDevices = false;
            mSearchForDevicesWithSpecificUuidServices = null;
        }

        return success;
    }

    public boolean startScanPeriodically() {
        Logger.debugMsg("startScanPeriodically", TAG, Logger.getDebugMessageVisibility());

        boolean success = startScan();
        if (success) {
            // The restart chain is armed only after the first start succeeds, so a failed start
            // leaves no periodic work behind.
            initiateStopAndStartScanPeriodically();
        }
        return success;
    }

    public boolean startScanPeriodically(UUID[] searchForDevicesWithSpecificUuidServices) {
        Logger.debugMsg("startScanPeriodically", TAG, Logger.getDebugMessageVisibility());

        boolean success = startScan(searchForDevicesWithSpecificUuidServices);
        if (success) {
            initiateStopAndStartScanPeriodically(searchForDevicesWithSpecificUuidServices);
        }
        return success;
    }

    private void stopScanTimeout() {
        mBleScanTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debugMsg("stopScan after timeout of BLE scanning", TAG, Logger.getDebugMessageVisibility());
                stopScan();
            }
        }, BLE_SCAN_TIMEOUT);
    }

    /**
     * Each cycle stops the adapter scan, then restarts it and schedules the next cycle; a failed
     * restart ends everything through stopScan.
     */
    private void initiateStopAndStartScanPeriodically() {
        mIsBleScanningPeriodically = true;
        mBleScanPeriodicalTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {

                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // Guards a cycle that runs after the periodic flag was cleared; the adapter scan
                // is stopped in that case but no restart follows.
                if (mIsBleScanningPeriodically) {
                    if (mBluetoothAdapter.startLeScan(mLeScanCallback)) {
                        initiateStopAndStartScanPeriodically();
                    } else {
                        stopScan();
                    }
                }
            }
        }, BLE_SCAN_PERIODICAL_INTERVAL);
    }

    /**
     * Identical to the other overload; the array is only passed on to the next cycle, while
     * filtering keeps using the UUIDs stored by the filtered startScan.
     */
    private void initiateStopAndStartScanPeriodically(final UUID[] searchForDevicesWithSpecificUuidServices) {
        mIsBleScanningPeriodically = true;
        mBleScanPeriodicalTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {

                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if (mIsBleScanningPeriodically) {
                    // Restarted scans are filtered in onLeScan only, which matches any of the UUIDs;
                    // the adapter's filter would require all of them.
                    if (mBluetoothAdapter.startLeScan(mLeScanCallback)) {
                        initiateStopAndStartScanPeriodically(searchForDevicesWithSpecificUuidServices);
                    } else {
                        stopScan();
                    }
                }
            }
        }, BLE_SCAN_PERIODICAL_INTERVAL);
    }
}
