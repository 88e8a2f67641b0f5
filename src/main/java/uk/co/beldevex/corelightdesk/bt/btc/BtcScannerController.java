/*
 * Runs classic Bluetooth device discovery and passes its broadcasts on to a listener.
 * startDiscovery registers a receiver only when the adapter accepts the request. The receiver
 * reports each found device with its signal strength. On the discovery-finished broadcast, it
 * tells the listener and then unregisters itself.
 */
package uk.co.beldevex.corelightdesk.bt.btc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import uk.co.beldevex.corelightdesk.other.misc.Logger;

public class BtcScannerController {

    public static String TAG = "BtcScannerController";

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BtcScannerControllerListener mBtcScannerControllerListener;

    public BtcScannerController(Context context, BtcScannerControllerListener btcScannerControllerListener, BluetoothAdapter bluetoothAdapter) {

        if (context == null || btcScannerControllerListener == null) {
            throw new NullPointerException("Activity or BtcScannerControllerListener object passed is NULL");
        }

        mContext = context;
        mBtcScannerControllerListener = btcScannerControllerListener;
        // The adapter is not checked for null, and every discovery method dereferences it.
        mBluetoothAdapter = bluetoothAdapter;
    }

    public boolean isDiscovering() {
        return mBluetoothAdapter.isDiscovering();
    }

    public boolean startDiscovery() {

        Logger.debugMsg("startDiscovery", TAG, Logger.getDebugMessageVisibility());

        boolean discovering = mBluetoothAdapter.startDiscovery();

        // A false return leaves the receiver unregistered, so no events reach the listener for
        // that attempt.
        if (discovering) {
            registerReceiver();
        }

        return discovering;
    }

    public boolean stopDiscovery() {

        Logger.debugMsg("stopDiscovery", TAG, Logger.getDebugMessageVisibility());

        // This only cancels the scan. The receiver stays registered until a discovery-finished
        // broadcast arrives.
        return mBluetoothAdapter.cancelDiscovery();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mReceiver, filter);
    }

    private void unregisterReceiver() {
        mContext.unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Discovery-started is included in the filter but is not handled.
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                mBtcScannerControllerListener.onDiscoveryStop();
                // Unregistering here, after the listener is told, pairs with the registration made
                // on each successful start.
                unregisterReceiver();

            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // rssi is 0 when the intent carries no RSSI extra, and it is widened from short to
                // int in this call.
                mBtcScannerControllerListener.onDiscoveryDeviceFound(device, rssi);
            }
        }
    };

    /**
     * Both methods are called from the receiver's onReceive, which runs on the main thread because
     * no handler is given at registration.
     */
    public interface BtcScannerControllerListener {
        void onDiscoveryStop();

        void onDiscoveryDeviceFound(BluetoothDevice bluetoothDevice, int rssi);
    }
}
