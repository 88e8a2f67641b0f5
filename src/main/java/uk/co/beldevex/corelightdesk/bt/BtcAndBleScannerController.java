/*
 * Creates a scanner controller for BLE and one for classic Bluetooth, both sharing one
 * BluetoothAdapter taken from the system BluetoothManager. The manager and adapter are held in
 * static fields, so once found they are reused by every later instance instead of being looked up
 * again. A failed lookup is reported through the Callback and logged to Crashlytics, but
 * construction still goes on. Callback merges the listener interfaces of both scanners with that
 * failure notice, so one object receives all scanner events.
 */
package uk.co.beldevex.corelightdesk.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import uk.co.beldevex.corelightdesk.bt.ble.BleScannerController;
import uk.co.beldevex.corelightdesk.bt.btc.BtcScannerController;
import uk.co.beldevex.corelightdesk.other.misc.Logger;

public class BtcAndBleScannerController {
    public static String                        TAG = "BtcAndBleScannerController";
    private Context                             mContext;
    private static BluetoothManager             mBluetoothManager;
    private static BluetoothAdapter             mBluetoothAdapter;
    private BleScannerController                mBleScannerController;
    private BtcScannerController                mBtcScannerController;
    public BtcAndBleScannerController(Context mContext, Callback callback) {
        // Both arguments are checked before anything else, so a null throws before any Bluetooth
        // lookup or callback.
        if(mContext == null || callback == null){
            throw new NullPointerException("Activity or Callback object passed is NULL");
        }
        this.mContext = mContext;
        // Failure does not stop construction: both scanners below are still built with whatever
        // adapter is held, which may be null.
        if(!initialise()){
            callback.onFailedToInitialiseBtManager();
            Crashlytics.log("BT adapter could not be initialised");
        }

        mBleScannerController   = new BleScannerController(mContext, callback, mBluetoothAdapter);
        mBtcScannerController   = new BtcScannerController(mContext, callback, mBluetoothAdapter);

    }

    public BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public BleScannerController getBleScannerController(){
        return mBleScannerController;
    }

    public BtcScannerController getBtcScannerController(){
        return mBtcScannerController;
    }

    /**
     * Dereferences the adapter directly, so it needs initialise to have succeeded.
     */
    public boolean isEnabled() {
        return getBluetoothAdapter().isEnabled();
    }

    /**
     * Returns false when the system gives no BluetoothManager or the manager gives no adapter. A
     * null manager is not stored, so the next instance tries the lookup again; a stored adapter
     * skips every lookup.
     */
    private boolean initialise() {
        Logger.debugMsg("initialise", TAG, Logger.getDebugMessageVisibility());
        boolean initialised = false;
        if(mBluetoothManager == null){
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if(mBluetoothManager == null){
                return initialised;
            }
        }

        if(mBluetoothAdapter == null){
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }

        if(mBluetoothAdapter != null){
            initialised = true;
        }

        return initialised;
    }

    public interface Callback extends BleScannerController.BleScannerControllerListener, BtcScannerController.BtcScannerControllerListener{
        void onFailedToInitialiseBtManager();
    }
}
