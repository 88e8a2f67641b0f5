/*
 * Wraps one Android GATT connection to a BLE device and passes each GATT event on to the single
 * listener given at construction. connect opens the link with an internal callback that keeps the
 * connected, connecting and disconnecting flags, and those flags gate disconnect and the periodic
 * RSSI reads. A characteristic or descriptor read or write can fail for lack of authentication or
 * encryption while the device is not bonded. In that case the operation kind and its target are
 * stored and a bond-state receiver is registered. When bonding completes, the operation is
 * reissued before onBonded is reported. closeGatt releases the GATT object and relies on connect
 * having created it.
 */
package uk.co.beldevex.corelightdesk.bt.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import uk.co.beldevex.corelightdesk.bt.ble.misc.BleDefinedUUIDs;
import uk.co.beldevex.corelightdesk.other.misc.Logger;

public class BleDeviceController {
    /**
     * Receives every GATT event the controller sees plus bonding progress; onBonding, onBonded and
     * notBonded arrive only after an authentication or encryption failure has caused the bond
     * receiver to be registered.
     */
    public interface BleDeviceControllerListener extends OnDeviceListener {
        void onBonded();
        void onBonding();
        void notBonded();
        void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState);

        void onBleServicesDiscovered(BluetoothGatt gatt, int status);

        void onBleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onBleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onBleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onBleDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        void onBleDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    /**
     * Super-interface, so every controller listener must also implement onConnectionStateChange;
     * this class reports connection changes through onBleConnectionStateChange.
     */
    public interface OnDeviceListener {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }
    // Enum describing the operation waiting to be retried once bonding completes.
    private enum OperationState {
        NONE, // There is no current operation performed.
        READ_CHARACTERISTIC, // Read characteristic operation.
        WRITE_CHARACTERISTIC, // Write characteristic operation.
        READ_DESCRIPTOR, // Read descriptor operation.
        WRITE_DESCRIPTOR // Write descriptor operation
    }
    /**
     * Used to open the GATT connection and to register and unregister the bond-state receiver.
     */
    protected Context mContext;

    /**
     * Called from every callback without a null check, so the constructor must be given a non-null
     * listener.
     */
    private BleDeviceControllerListener mBleDeviceControllerListener = null;
    /**
     * Null until connect runs and again after closeGatt; disconnect, the bond retry and the
     * descriptor writes all dereference it.
     */
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Set by connect; the bond-failure branches and the bond receiver compare against it, so they
     * rely on connect having run first.
     */
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * These three flags are changed only by connect and by the GATT connection callback, never by
     * disconnect itself.
     */
    private boolean mIsConnected = false;
    private boolean mIsConnecting = false;
    private boolean mIsDisconnecting = false; // A variable holding a state of the BleDeviceController, whether it is on its way of disconnecting or not.

    /**
     * True while an RSSI polling chain should keep rescheduling itself.
     */
    private boolean mRssiTimerEnabled = false;
    /**
     * Created with the no-argument constructor, so it binds to the constructing thread's Looper
     * and the RSSI runnables run on that thread.
     */
    private Handler mRssiTimerHandler = new Handler();

    /**
     * NONE except between an authentication failure on an unbonded device and the next BOND_BONDED
     * broadcast, which reissues the stored operation.
     */
    private OperationState mOperationState;

    // Current characteristic on which the operation is being performed (read, write, ...)
    private BluetoothGattCharacteristic mCurrentCharacteristic;
    // Current descriptor on which the operation is being performed (read, write, ...)
    private BluetoothGattDescriptor mCurrentDescriptor;
    /**
     * A BluetoothGatt callback method to receive results of the Bluetooth operations.
     *
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        // Keeps the state flags in step with the link and then always forwards the raw status and
        // new state to the listener.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debugMsg("onConnectionStateChange Status: " + status + "New State: " + newState, "BleDeviceController", Logger.getDebugMessageVisibility());
            // Only a successful status lets the flags follow newState; any error status is treated
            // as a lost link below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        mIsConnected = true;
                        mIsConnecting = false;
                        mIsDisconnecting = false;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        mIsConnected = false;
                        mIsConnecting = false;
                        mIsDisconnecting = false;
                        break;
                    // mIsConnecting is left as is here, because connect already set it before this
                    // state can be reported.
                    case BluetoothProfile.STATE_CONNECTING:
                        mIsConnected = false;
                        mIsDisconnecting = false;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        mIsDisconnecting = true;
                        mIsConnecting = false;
                        break;
                }
            } else {
                // disconnect reads the flags, so it must run before they are cleared; clearing
                // them first would turn it into a no-op.
                if (isConnected()) {
                    disconnect();
                }
                mIsConnected = false;
                mIsConnecting = false;
                mIsDisconnecting = false;
            }
            // The listener is called after the flags are updated, so isConnected() called from
            // inside the listener already reflects newState.
            mBleDeviceControllerListener.onBleConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            mBleDeviceControllerListener.onBleServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            mBleDeviceControllerListener.onBleCharacteristicChanged(gatt, characteristic);
        }

        // Success and unrelated errors go straight to the listener; an authentication or
        // encryption error is held back for a retry only when the device is not yet bonded.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                mBleDeviceControllerListener.onBleCharacteristicRead(gatt, characteristic, status);
            } else if (BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status ||
                       BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status) {

                Logger.errorMsg("onCharacteristicRead Authentication or Encryption failure Status: " + status, "BleDeviceController", Logger.getDebugMessageVisibility());
                // The device is already bonded, so bonding again cannot help and the failure is
                // reported at once.
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {

                    mBleDeviceControllerListener.onBleCharacteristicRead(gatt, characteristic, status);
                } else {
                    // Only one pending operation is kept; a second failure before bonding finishes
                    // overwrites this one and registers the receiver again.
                    mOperationState = OperationState.READ_CHARACTERISTIC;
                    mCurrentCharacteristic = characteristic;
                    registerBondStateChangedReceiver();
                }
            } else {

                mBleDeviceControllerListener.onBleCharacteristicRead(gatt, characteristic, status);
            }
        }

        // Same three-way split as the characteristic read, storing WRITE_CHARACTERISTIC for the
        // retry; the characteristic's value at failure time is what gets written again.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                mBleDeviceControllerListener.onBleCharacteristicWrite(gatt, characteristic, status);
            } else if (BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status ||
                       BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status) {

                Logger.errorMsg("onCharacteristicWrite Authentication or Encryption failure Status: " + status, "BleDeviceController", Logger.getDebugMessageVisibility());
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {

                    mBleDeviceControllerListener.onBleCharacteristicWrite(gatt, characteristic, status);
                } else {
                    mOperationState = OperationState.WRITE_CHARACTERISTIC;
                    mCurrentCharacteristic = characteristic;
                    registerBondStateChangedReceiver();
                }
            } else {

                mBleDeviceControllerListener.onBleCharacteristicWrite(gatt, characteristic, status);
            }
        }

        // Same pattern as the characteristic callbacks, but the target is kept in
        // mCurrentDescriptor.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBleDeviceControllerListener.onBleDescriptorRead(gatt, descriptor, status);
            } else if (BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status ||
                       BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status) {

                Logger.errorMsg("onDescriptorRead Authentication or Encryption failure Status: " + status, "BleDeviceController", Logger.getDebugMessageVisibility());
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    mBleDeviceControllerListener.onBleDescriptorRead(gatt, descriptor, status);
                } else {
                    mOperationState = OperationState.READ_DESCRIPTOR;
                    mCurrentDescriptor = descriptor;
                    registerBondStateChangedReceiver();
                }
            } else {
                mBleDeviceControllerListener.onBleDescriptorRead(gatt, descriptor, status);
            }
        }

        // Same pattern again, storing WRITE_DESCRIPTOR so the descriptor's current value is
        // rewritten after bonding.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mBleDeviceControllerListener.onBleDescriptorWrite(gatt, descriptor, status);
            } else if (BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status ||
                       BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status) {

                Logger.errorMsg("onDescriptorWrite Authentication or Encryption failure Status: " + status, "BleDeviceController", Logger.getDebugMessageVisibility());
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    mBleDeviceControllerListener.onBleDescriptorWrite(gatt, descriptor, status);
                } else {
                    mOperationState = OperationState.WRITE_DESCRIPTOR;
                    mCurrentDescriptor = descriptor;
                    registerBondStateChangedReceiver();
                }
            } else {
                mBleDeviceControllerListener.onBleDescriptorWrite(gatt, descriptor, status);
            }
        }

    };

    /**
     * A broadcast receiver which receives an intent action when bonding process state changes.
     * It is registered after an authentication or encryption failure and unregisters itself
     * once the device is bonded, retrying the pending operation, or once bonding fails.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles bond-state broadcasts from the system; the receiver stays registered through
        // BOND_BONDING and is removed on BOND_BONDED or BOND_NONE.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Only this controller's device's bonding is of interest.
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    && mBluetoothDevice.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                // A broadcast without a bond-state extra yields ERROR, which matches no case and
                // is ignored.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                switch (state) {
                    case BluetoothDevice.BOND_BONDED:
                        Logger.debugMsg("On Bonded", "BleDeviceController", Logger.getDebugMessageVisibility());
                        // Unregistered before the retry, so later broadcasts for this device are
                        // no longer handled.
                        mContext.unregisterReceiver(mReceiver);
                        // Performs last started operation on the characteristic of the device.
                        switch (mOperationState) {
                            // With mOperationState at NONE no case matches and nothing is
                            // reissued; the result of a reissued operation arrives later through
                            // the GATT callback above.
                            case READ_CHARACTERISTIC:
                                mBluetoothGatt.readCharacteristic(mCurrentCharacteristic);
                                break;
                            case WRITE_CHARACTERISTIC:
                                mBluetoothGatt.writeCharacteristic(mCurrentCharacteristic);
                                break;
                            case READ_DESCRIPTOR:
                                mBluetoothGatt.readDescriptor(mCurrentDescriptor);
                                break;
                            case WRITE_DESCRIPTOR:
                                mBluetoothGatt.writeDescriptor(mCurrentDescriptor);
                        }

                        // Sets an operation state of the application as done.
                        mOperationState = OperationState.NONE;

                        // Reported after the retry has been issued, not after its result.
                        mBleDeviceControllerListener.onBonded();
                        break;

                    // Intermediate state: the listener is told and the receiver stays registered
                    // for the final outcome.
                    case BluetoothDevice.BOND_BONDING:
                        Logger.debugMsg("On Bonding...", "BleDeviceController", Logger.getDebugMessageVisibility());
                        mBleDeviceControllerListener.onBonding();
                        break;

                    case BluetoothDevice.BOND_NONE:
                        Logger.debugMsg("Not Bonded", "BleDeviceController", Logger.getDebugMessageVisibility());
                        // Bonding failed or was rejected, so no retry will follow.
                        mContext.unregisterReceiver(mReceiver);
                        // mOperationState and the stored target are left as they are here; only
                        // BOND_BONDED resets the operation state.
                        mBleDeviceControllerListener.notBonded();
                        break;
                }
            }
        }
    };

    /**
     * No GATT connection exists until connect is called; the pending-operation state starts as
     * NONE.
     */
    public BleDeviceController(BleDeviceControllerListener bleDeviceControllerListener, Context context) {

        mContext = context;
        mOperationState = OperationState.NONE;
        mBleDeviceControllerListener = bleDeviceControllerListener;
    }


    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public boolean isConnecting() {
        return mIsConnecting;
    }

    public boolean isDisconnecting() {
        return mIsDisconnecting;
    }

    /**
     * Connect to GATT Server hosted by this device. Caller acts as GATT client.
     * If device is not connected already.
     * @param bluetoothDevice Bluetooth device.
     * @param autoConnect Whether to directly connect to the remote device (false) or to automatically connect as soon as the remote
     * device becomes available (true).
     */
    public void connect(BluetoothDevice bluetoothDevice, boolean autoConnect) {
        // Only mIsConnected is checked; the connecting flag set below is cleared later by the GATT
        // callback.
        if (!mIsConnected) {
            mBluetoothDevice = bluetoothDevice;
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
            mIsConnecting = true;
        }
    }

    /**
     * Only requests the disconnect; the flags change when the callback reports DISCONNECTED, and
     * the GATT object stays open until closeGatt.
     */
    public void disconnect() {
        if (mIsConnected || mIsConnecting) {
            Logger.debugMsg("disconnect()", "BleDeviceController", Logger.getDebugMessageVisibility());
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Schedules one RSSI read after intervalMs, and each run calls this method again, forming a
     * chain; with intervalMs 1000 reads happen roughly every second until the link drops or a call
     * passes false.
     */
    public void readRssiPeriodicaly(boolean rssiPeriodic, final int intervalMs) {

        mRssiTimerEnabled = rssiPeriodic;
        // A new call replaces any chain already running.
        mRssiTimerHandler.removeCallbacksAndMessages(null);

        if (isConnected() && mBluetoothGatt != null && mRssiTimerEnabled) {

            mRssiTimerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time because the link may have dropped during the
                    // delay; the chain then ends and the enabled flag is cleared.
                    if (mBluetoothGatt != null && isConnected()) {
                        mBluetoothGatt.readRemoteRssi();
                        readRssiPeriodicaly(mRssiTimerEnabled, intervalMs);
                    } else {
                        mRssiTimerEnabled = false;
                    }
                }
            }, intervalMs);
        } else {
            mRssiTimerEnabled = false;
        }
    }

    /**
     * Enables or disables updates both locally and on the remote device; false is returned if
     * either step fails.
     */
    public boolean setCharacteristicNotificationOrIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {

        Logger.debugMsg("setCharacteristicNotificationOrIndication", "BleDeviceController", Logger.getDebugMessageVisibility());
        // Calling this before connect, or after closeGatt, throws here.
        if (mBluetoothGatt == null) {
            throw new NullPointerException("mBluetoothGatt object is null!");
        }

        // This sets only the local routing; the remote side starts sending only after the
        // descriptor write below.
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            Logger.errorMsg("Failed to set proper notification status for characteristic with UUID: " + characteristic.getUuid(), "BleDeviceController", Logger.getDebugMessageVisibility());
            return false;
        }

        return writeDescriptorForNotificationOrIndication(characteristic, enabled);
    }

    /**
     * Dereferences the GATT object without a check, so it must not be called before connect or
     * twice in a row; afterwards getBluetoothGatt returns null.
     */
    public void closeGatt() {
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Writes the client characteristic configuration descriptor, returning false if the
     * characteristic lacks it.
     */
    private boolean writeDescriptorForNotificationOrIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleDefinedUUIDs.Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
        if (descriptor == null) {
            return false;
        }
        final int characteristicProperties = characteristic.getProperties();

        // Notification is preferred: properties with both NOTIFY and INDICATE bits set get the
        // notification value; with neither bit set the descriptor is written with whatever value
        // it already holds.
        if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        } else if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Register BroadCast Receiver to get information about device's bonding status
     *
     * @see BroadcastReceiver
     */
    private void registerBondStateChangedReceiver() {
        // The filter covers bond changes of every device; onReceive keeps only those for
        // mBluetoothDevice.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
    }
}
