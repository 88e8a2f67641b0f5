package uk.co.beldevex.corelightdesk.bt.ble.peripheral;

import android.annotation.SuppressLint;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import uk.co.beldevex.corelightdesk.bt.BluetoothChecker;

/**
 * Callers are notified through BleAdvertiserWrapperCallback. isAdvertising only turns true once
 * the system confirms a start, not when a start is requested.
 */
@SuppressLint("NewApi")
public class BleAdvertiserWrapper {

    private BluetoothChecker bluetoothChecker;

    private AdvertiseSettings advertiseSettings;
    private AdvertiseData advertiseData;
    private AdvertiseData scanResponseData;

    private boolean isAdvertising = false;

    private BleAdvertiserWrapperCallback bluetoothLeAdvertiserWrapperCallback;

    /**
     * Constructor
     * @param bluetoothChecker Bluetooth checker helper object
     * @param bluetoothLeAdvertiserWrapperCallback Interface to report back
     */
    public BleAdvertiserWrapper(BluetoothChecker bluetoothChecker,
                                BleAdvertiserWrapperCallback bluetoothLeAdvertiserWrapperCallback){
        // Both dependencies are required up front, so later calls never need their own null
        // checks.
        if(bluetoothChecker == null)
        {
            throw new NullPointerException("bluetoothChecker parameter is null");
        }

        if(bluetoothLeAdvertiserWrapperCallback == null)
        {
            throw new NullPointerException("bluetoothLeAdvertiserWrapperCallback parameter is null");
        }

        this.bluetoothChecker = bluetoothChecker;
        this.bluetoothLeAdvertiserWrapperCallback = bluetoothLeAdvertiserWrapperCallback;
    }

    /**
     * Get bluetooth le advertise
     * @return the bluetooth le advertise
     */
    public BluetoothLeAdvertiser getBluetoothLeAdvertiser(){
        // Not cached, because Android returns null from this while Bluetooth is off or LE
        // advertising is unavailable. The result can change between calls.
        return bluetoothChecker.getBluetoothAdapter().getBluetoothLeAdvertiser();
    }

    /**
     * Get advertise settings
     * @return Advertise settings
     */
    public AdvertiseSettings getAdvertiseSettings(){
        return advertiseSettings;
    }

    /**
     * Get advertise data
     * @return Advertise data
     */
    public AdvertiseData getAdvertiseData(){
        return advertiseData;
    }

    /**
     * Get scan response data
     * @return Scan response data
     */
    public AdvertiseData getScanResponseData(){
        return scanResponseData;
    }

    /**
     * Start advertising
     */
    public void startAdvertising(){

        // With no advertiser there is nothing to start, so the caller is told through
        // onBleAdvertiseIsNull instead.
        if(getBluetoothLeAdvertiser() == null)
        {
            bluetoothLeAdvertiserWrapperCallback.onBleAdvertiseIsNull();
            return;
        }

        // Any running advertisement is stopped first so the single bleAdvertiseCallback instance
        // can be reused. Android refuses a second start on a callback already in use. This also
        // fires onBleAdvertiseStoppedOrTimeout before every start.
        stopAdvertising();

        // Uses whatever setAdvertiseSettings and setAdvertiseData last built, so both must be
        // called first.
        getBluetoothLeAdvertiser().startAdvertising(advertiseSettings, advertiseData, bleAdvertiseCallback);
    }

    /**
     * Start advertising with scan response data
     */
    public void startAdvertisingWithScanResponseData(){

        if(getBluetoothLeAdvertiser() == null)
        {
            bluetoothLeAdvertiserWrapperCallback.onBleAdvertiseIsNull();
            return;
        }

        stopAdvertising();

        // Same as startAdvertising, but the second packet is sent to scanning devices that request
        // it. setScanResponseData must have been called first.
        getBluetoothLeAdvertiser().startAdvertising(advertiseSettings, advertiseData, scanResponseData,
                bleAdvertiseCallback);
    }

    /**
     * Get is advertising
     * @return is advertising
     */
    public boolean isAdvertising(){
        return isAdvertising;
    }

    /**
     * Stop advertising
     */
    public void  stopAdvertising(){
        // Cleared here and in onStartFailure. Only onStartSuccess sets it.
        isAdvertising = false;

        // The advertisement is identified by the callback instance, which is why that instance is
        // a single final field.
        // With Bluetooth off there is no advertiser and nothing left to stop.
        if (getBluetoothLeAdvertiser() != null) {
            getBluetoothLeAdvertiser().stopAdvertising(bleAdvertiseCallback);
        }

        bluetoothLeAdvertiserWrapperCallback.onBleAdvertiseStoppedOrTimeout();
    }

    /**
     * Set the AdvertiseSettings
     * @param advertiseMode Advertise mode
     * @param connectable is connectable
     * @param timeout Timeout
     * @param txPowerLevel TX power level
     */
    public void setAdvertiseSettings(int advertiseMode, boolean connectable, int timeout,
                                     int txPowerLevel) {

        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();

        builder.setAdvertiseMode(advertiseMode);
        builder.setConnectable(connectable);
        // Timeout is in milliseconds. 0 means no limit, and the builder rejects values above
        // 180000.
        builder.setTimeout(timeout);
        builder.setTxPowerLevel(txPowerLevel);

        this.advertiseSettings = builder.build();
    }

    /**
     * Set AdvertiseData
     * @param manufacturerId ManufacturerId
     * @param manufacturerData ManufacturerData
     * @param includeDeviceName Include device name
     * @param includeTxPowerLevel Include TX power level
     */
    public void setAdvertiseData(int manufacturerId, byte[] manufacturerData,
                                 boolean includeDeviceName, boolean includeTxPowerLevel) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();

        builder.addManufacturerData(manufacturerId, manufacturerData);
        builder.setIncludeDeviceName(includeDeviceName);
        builder.setIncludeTxPowerLevel(includeTxPowerLevel);

        this.advertiseData = builder.build();
    }


    /**
     * Set AdvertiseData with service
     * @param manufacturerId ManufacturerId
     * @param manufacturerData ManufacturerData
     * @param includeDeviceName  Include Device Name
     * @param includeTxPowerLevel Include TX Power Level
     * @param serviceDataUUID  Service data UUID
     * @param serviceData Service data
     * @param serviceUUID Service UUID
     */
    public void setAdvertiseDataWithService(int manufacturerId, byte[] manufacturerData,
                                            boolean includeDeviceName, boolean includeTxPowerLevel,
                                            ParcelUuid serviceDataUUID, byte[] serviceData,
                                            ParcelUuid serviceUUID) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();

        builder.addManufacturerData(manufacturerId, manufacturerData);
        builder.setIncludeDeviceName(includeDeviceName);
        builder.setIncludeTxPowerLevel(includeTxPowerLevel);
        builder.addServiceData(serviceDataUUID, serviceData);
        builder.addServiceUuid(serviceUUID);

        this.advertiseData = builder.build();
    }

    /***
     * Set scan response data
     * @param manufacturerId ManufacturerId
     * @param manufacturerData ManufacturerData
     */
    public void setScanResponseData(int manufacturerId, byte[] manufacturerData) {

        AdvertiseData.Builder builder = new AdvertiseData.Builder();

        builder.addManufacturerData(manufacturerId, manufacturerData);
        // Name and TX power are left out so the whole scan response is free for manufacturer data.
        builder.setIncludeDeviceName(false);
        builder.setIncludeTxPowerLevel(false);

        this.scanResponseData = builder.build();
    }

    /**
     * Advertise callback
     */
    private final AdvertiseCallback bleAdvertiseCallback = new AdvertiseCallback() {

        @Override
        public void onStartSuccess(AdvertiseSettings advertiseSettings) {

            // The system reports a successful start asynchronously, after startAdvertising has
            // returned.
            isAdvertising = true;

            bluetoothLeAdvertiserWrapperCallback.onBleAdvertiseStartSuccess(advertiseSettings);
        }

        @Override
        public void onStartFailure(int error) {

            isAdvertising = false;

            bluetoothLeAdvertiserWrapperCallback.onBleAdvertiseStartFailure(error);
        }
    };

    // -----------INTERFACE------------------------------------------------------------------------

    /**
     * Interface to get callbacks
     */
    public interface BleAdvertiserWrapperCallback {

        /**
         * OnStartSuccess
         * @param advertiseSettings The AdvertiseSettings
         */
        void onBleAdvertiseStartSuccess(AdvertiseSettings advertiseSettings);

        /**
         * OnStartFailure
         * @param errorCode Error code
         */
        void onBleAdvertiseStartFailure(int errorCode);

        /**
         * Also fired by every start call, because each start stops any earlier advertisement
         * first.
         */
        void onBleAdvertiseStoppedOrTimeout();

        void onBleAdvertiseIsNull();
    }
}
