package uk.co.beldevex.corelightdesk.bt.ble.central.vsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import uk.co.beldevex.corelightdesk.bt.ble.BleDeviceController;
import uk.co.beldevex.corelightdesk.bt.ble.misc.BleDefinedUUIDs;

/**
 * A remote device offering the virtual serial port service. The GATT work is done by a
 * BleDeviceController; this class finds the VSP service, enables TX and then ModemOut
 * notifications, and reports each step to its listener.
 */
public class VspDevice implements BleDeviceController.BleDeviceControllerListener {

    public interface VirtualSerialPortDeviceListener extends BleDeviceController.OnDeviceListener {
        void onVspService(BluetoothGatt gatt, boolean found);

        void onVspRxTxChars(BluetoothGatt gatt, boolean found);

        void onVspCharTxEnableNotifications(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        void onVspCharModemOutEnableNotifications(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        void onVspSendData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onVspReceiveData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Called on each ModemOut notification with the device's buffer state before it and now.
         */
        void onVspIsBufferSpaceAvailable(boolean wasBufferSpaceAvailable, boolean isBufferSpaceAvailable);
    }

    private final BleDeviceController mBleDeviceController;
    private final VirtualSerialPortDeviceListener mListener;

    private BluetoothGattService mVspService;
    private BluetoothGattCharacteristic mRxCharacteristic;
    private BluetoothGattCharacteristic mTxCharacteristic;
    private BluetoothGattCharacteristic mModemOutCharacteristic;
    /**
     * True until the device's ModemOut says its buffer is full.
     */
    private boolean mIsBufferSpaceAvailable = true;

    public VspDevice(Context context, VirtualSerialPortDeviceListener listener) {
        mListener = listener;
        mBleDeviceController = new BleDeviceController(this, context);
    }

    public boolean isConnected() { return mBleDeviceController.isConnected(); }

    public boolean isConnecting() { return mBleDeviceController.isConnecting(); }

    public boolean isDisconnecting() { return mBleDeviceController.isDisconnecting(); }

    public void connect(BluetoothDevice bluetoothDevice, boolean autoConnect) { mBleDeviceController.connect(bluetoothDevice, autoConnect); }

    public void disconnect() { mBleDeviceController.disconnect(); }

    public BluetoothGatt getBluetoothGatt() { return mBleDeviceController.getBluetoothGatt(); }

    public void closeGatt() {
        if (getBluetoothGatt() != null) {
            mBleDeviceController.closeGatt();
        }
    }

    public boolean isBufferSpaceAvailable() { return mIsBufferSpaceAvailable; }

    public boolean isValidVspDevice() {
        return mVspService != null && mRxCharacteristic != null && mTxCharacteristic != null;
    }

    public boolean sendData(String data) {
        return sendData(data.getBytes());
    }

    /**
     * Writes the RX characteristic; onVspSendData follows when the write completes. Returns false
     * when the write could not be started.
     */
    public boolean sendData(byte[] data) {
        if (!isValidVspDevice() || getBluetoothGatt() == null) {
            return false;
        }
        mRxCharacteristic.setValue(data);
        return getBluetoothGatt().writeCharacteristic(mRxCharacteristic);
    }

    @Override
    public void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mVspService = null;
            mRxCharacteristic = null;
            mTxCharacteristic = null;
            mModemOutCharacteristic = null;
            mIsBufferSpaceAvailable = true;
        }
        mListener.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onBleServicesDiscovered(BluetoothGatt gatt, int status) {
        mVspService = gatt.getService(BleDefinedUUIDs.Service.VSP);
        mListener.onVspService(gatt, mVspService != null);
        if (mVspService == null) {
            return;
        }
        mRxCharacteristic = mVspService.getCharacteristic(BleDefinedUUIDs.Characteristic.VSP_RX);
        mTxCharacteristic = mVspService.getCharacteristic(BleDefinedUUIDs.Characteristic.VSP_TX);
        mModemOutCharacteristic = mVspService.getCharacteristic(BleDefinedUUIDs.Characteristic.VSP_MODEM_OUT);
        mListener.onVspRxTxChars(gatt, isValidVspDevice());
        if (isValidVspDevice()) {
            mBleDeviceController.setCharacteristicNotificationOrIndication(mTxCharacteristic, true);
        }
    }

    @Override
    public void onBleDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // TX notifications are enabled first; ModemOut follows once that descriptor is written,
        // since only one GATT operation may be in flight.
        if (descriptor.getCharacteristic() == mTxCharacteristic) {
            mListener.onVspCharTxEnableNotifications(gatt, descriptor, status);
            if (mModemOutCharacteristic != null) {
                mBleDeviceController.setCharacteristicNotificationOrIndication(mModemOutCharacteristic, true);
            }
        } else if (descriptor.getCharacteristic() == mModemOutCharacteristic) {
            mListener.onVspCharModemOutEnableNotifications(gatt, descriptor, status);
        }
    }

    @Override
    public void onBleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == mTxCharacteristic) {
            mListener.onVspReceiveData(gatt, characteristic);
        } else if (characteristic == mModemOutCharacteristic) {
            boolean wasBufferSpaceAvailable = mIsBufferSpaceAvailable;
            byte[] value = characteristic.getValue();
            mIsBufferSpaceAvailable = value != null && value.length > 0 && (value[0] & 0x01) != 0;
            mListener.onVspIsBufferSpaceAvailable(wasBufferSpaceAvailable, mIsBufferSpaceAvailable);
        }
    }

    @Override
    public void onBleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic == mRxCharacteristic) {
            mListener.onVspSendData(gatt, characteristic, status);
        }
    }

    @Override
    public void onBleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onBleDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onBonded() {
    }

    @Override
    public void onBonding() {
    }

    @Override
    public void notBonded() {
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // BleDeviceController reports connection changes through onBleConnectionStateChange.
    }
}
