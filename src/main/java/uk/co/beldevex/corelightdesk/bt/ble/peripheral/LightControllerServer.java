/*
 * Broadcasts a byte array as a short, non-connectable BLE advertisement under one fixed
 * manufacturer id, using a BleAdvertiserWrapper built in the constructor. sendData rebuilds the
 * settings and payload on each call and then starts advertising. Payloads longer than 23 bytes are
 * split between the advertise packet and the scan response. Start, failure and stop events go to
 * the callback the caller supplies.
 */
package uk.co.beldevex.corelightdesk.bt.ble.peripheral;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.le.AdvertiseSettings;

import uk.co.beldevex.corelightdesk.bt.BluetoothChecker;
import uk.co.beldevex.corelightdesk.bt.LightControllerInterface;
import uk.co.beldevex.corelightdesk.other.misc.Logger;

public class LightControllerServer implements LightControllerInterface {

    private static final String TAG = "LightControllerServer";
    /**
     * Passed as the advertise timeout, which the platform reads in milliseconds, so each broadcast
     * lasts about half a second unless it is stopped sooner.
     */
    public static int ADVERTISE_TIME = 500;

    private BleAdvertiserWrapper mBleAdvertiserWrapper;
    protected BleAdvertiserWrapper.BleAdvertiserWrapperCallback callback;
    protected BluetoothChecker bluetoothChecker;
    protected Activity activity;

    public BleAdvertiserWrapper getBleAdvertiserWrapper() {
        return mBleAdvertiserWrapper;
    }

    public LightControllerServer(Activity activity, BluetoothChecker bluetoothChecker, BleAdvertiserWrapper.BleAdvertiserWrapperCallback bleAdvertiserWrapperCallback) {

        if (activity == null) {
            throw new NullPointerException("Activity parameter passed is NULL");
        }

        if (bleAdvertiserWrapperCallback == null) {
            throw new NullPointerException("bluetoothLeAdvertiserWrapperCallback parameter passed is NULL");
        }

        this.bluetoothChecker = bluetoothChecker;
        this.callback = bleAdvertiserWrapperCallback;
        // The wrapper constructor throws NullPointerException for a null checker or callback, so
        // the checker, which is not tested above, is still validated here.
        this.mBleAdvertiserWrapper = new BleAdvertiserWrapper(this.bluetoothChecker, this.callback);
        this.activity = activity;
    }

    /**
     * data must not be null, because the logging loop dereferences it before any Bluetooth check.
     */
    @TargetApi(21)
    public void sendData(byte[] data){

        byte[] advData;
        byte[] advDataScan;

        for(int i = 0; i < data.length; i++){
            Logger.logInfoMsgWithSpecialCharacters("data: " + data[i], TAG, Logger.getDebugMessageVisibility());
        }

        // With Bluetooth off, only a toast is shown. No wrapper callback fires, and any earlier
        // advertisement is left as it was.
        if (bluetoothChecker.isEnabled() == false) {
            Logger.toastMsgShortDuration(activity, "BT must be enabled");
            return;
        }

        mBleAdvertiserWrapper.setAdvertiseSettings(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY,false,ADVERTISE_TIME, AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);

        // Data that doesn't fit into the advertise packet goes into the scan response
        if(data.length > 23){
            // For example, 30 bytes give 23 advertise bytes (indexes 0 to 22) and 7 scan response
            // bytes (indexes 23 to 29). Exactly 23 bytes takes the else branch and uses no scan
            // response.
            advData = new byte[23];
            System.arraycopy(data,0,advData,0,advData.length);

            advDataScan = new byte[data.length-advData.length];
            System.arraycopy(data,advData.length,advDataScan,0,advDataScan.length);

            mBleAdvertiserWrapper.setAdvertiseData(34305,advData,false, false);
            mBleAdvertiserWrapper.setScanResponseData(34305,advDataScan);

            Logger.logInfoMsgWithSpecialCharacters("AdvertiseData: " + advData.toString(), TAG, Logger.getDebugMessageVisibility());
            // valueAt(0) reads back the only manufacturer entry the builder was given, so the
            // logged size equals the split length.
            Logger.logInfoMsgWithSpecialCharacters("AdvertiseData size: " + mBleAdvertiserWrapper.getAdvertiseData().getManufacturerSpecificData().valueAt(0).length, TAG, Logger.getDebugMessageVisibility());
            Logger.logInfoMsgWithSpecialCharacters("scanResponseData: " + advDataScan.toString(), TAG, Logger.getDebugMessageVisibility());
            Logger.logInfoMsgWithSpecialCharacters("scanResponseData size: " + mBleAdvertiserWrapper.getScanResponseData().getManufacturerSpecificData().valueAt(0).length, TAG, Logger.getDebugMessageVisibility());

            // Each start first calls stopAdvertising, which reports
            // onBleAdvertiseStoppedOrTimeout, so every send replaces the previous broadcast.
            mBleAdvertiserWrapper.startAdvertisingWithScanResponseData();
        } else{
            mBleAdvertiserWrapper.setAdvertiseData(34305,data,false, false);

            Logger.logInfoMsgWithSpecialCharacters("AdvertiseData: " + data.toString(), TAG, Logger.getDebugMessageVisibility());
            Logger.logInfoMsgWithSpecialCharacters("AdvertiseData size: " + mBleAdvertiserWrapper.getAdvertiseData().getManufacturerSpecificData().valueAt(0).length, TAG, Logger.getDebugMessageVisibility());

            mBleAdvertiserWrapper.startAdvertising();
        }
    }
}
