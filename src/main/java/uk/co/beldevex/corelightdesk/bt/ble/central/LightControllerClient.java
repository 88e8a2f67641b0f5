/*
 * Wraps a VSP device controller so callers can connect to a BLE device, query its connection state
 * and queue or send string data, while this class also acts as the controller's callback target.
 * Calls made from outside are handed straight to the controller. Callbacks coming back are turned
 * into UI listener calls: connection changes are mapped to a three-value state and passed on
 * directly on the calling thread, while service, characteristic, send and receive events are
 * re-posted to the main looper. Incoming text goes through the controller's rx buffer, which is
 * drained into a shared builder one read at a time before each piece is delivered.
 */
package uk.co.beldevex.corelightdesk.bt.ble.central;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import uk.co.beldevex.corelightdesk.bt.LightControllerInterface;
import uk.co.beldevex.corelightdesk.bt.ble.central.vsp.VspDeviceController;

public class LightControllerClient implements LightControllerInterface, VspDeviceController.VspDeviceControllerListener {

    public static final String COMPANY_ID_CORE_LIGHTING = "0x8601";
    public static final String COMPANY_ID_DEAD = "0xADDE";

    /**
     * CONNECTION_FAILURE arises only when a disconnect is reported together with a non-success
     * GATT status.
     */
    public enum LightControllerClientState {
        CONNECTED,
        DISCONNECTED,
        CONNECTION_FAILURE
    }

    /**
     * Every onUi method except onUiConnectionStateChange is invoked from a Runnable posted to the
     * main looper.
     */
    public interface LightControllerClientListener extends VspDeviceController.FifoAndVspUiBindingCallback {
        void onUiConnectionStateChange(BluetoothGatt gatt, LightControllerClientState state);

        void onUiReceiveData(String receivedData);

        void onUiSendData(String sendData, int status);

        public abstract void onUiVspService(BluetoothGatt gatt, boolean isBinded);

        public abstract void onUiVspRxTxChars(BluetoothGatt gatt, boolean isBinded);

        public abstract void onUiVspCharModemOutEnableNotifications(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    }

    private VspDeviceController mVspDeviceController;
    private LightControllerClientListener mLightControllerClientListener;
    /**
     * Holds null until the first connection callback and is left unchanged for states other than
     * connected or disconnected.
     */
    private LightControllerClientState mLightControllerClientState;

    /**
     * Throws NullPointerException if either argument is null, before any field is assigned.
     */
    public LightControllerClient(Context context, LightControllerClientListener lightControllerClientListener) {
        if (context == null || lightControllerClientListener == null) {
            throw new NullPointerException("Context or LightControllerClientListener parameter is NULL");
        }

        mLightControllerClientListener = lightControllerClientListener;

        // The listener field is set first, so it already exists when the controller is built with
        // this object as its callback.
        mVspDeviceController = new VspDeviceController(context, this);
    }

    /**
     * The receive path also goes through this accessor to reach the rx buffer and its destination
     * builder.
     */
    public VspDeviceController.VspBuffersController getVspBuffersController() {
        return mVspDeviceController.getVspBuffersController();
    }

    public void writeToFifoAndUploadDataToRemoteDevice(String data) {
        mVspDeviceController.writeToFifoAndUploadDataToRemoteDevice(data);
    }

    public void writeToFifo(String data) {
        mVspDeviceController.writeToFifo(data);
    }

    public boolean isConnected() {
        return mVspDeviceController.isConnected();
    }

    public boolean isConnecting() {
        return mVspDeviceController.isConnecting();
    }

    public void disconnect() {
        mVspDeviceController.disconnect();
    }

    public void connect(BluetoothDevice bluetoothDevice, boolean autoConnect) {
        mVspDeviceController.connect(bluetoothDevice, autoConnect);
    }

    public boolean isValidVspDevice() {
        return mVspDeviceController.isValidVspDevice();
    }

    public boolean isDisconnecting() {
        return mVspDeviceController.isDisconnecting();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    mLightControllerClientState = LightControllerClientState.CONNECTED;
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    mLightControllerClientState = LightControllerClientState.DISCONNECTED;
                    break;

                default:
                    break;
            }
        } else {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    mLightControllerClientState = LightControllerClientState.CONNECTED;
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    mLightControllerClientState = LightControllerClientState.CONNECTION_FAILURE;
                    break;

                default:
                    break;
            }
        }

        // Not posted to the main looper, so it runs on whichever thread delivered the GATT
        // callback. For an intermediate state such as connecting, it resends the previous value,
        // which is null if no connect or disconnect has been seen yet.
        mLightControllerClientListener.onUiConnectionStateChange(bluetoothGatt, mLightControllerClientState);
    }

    @Override
    public void onVspService(final BluetoothGatt bluetoothGatt, final boolean isBinded) {
        // The parameters are final so the Runnable can capture them, and the listener is then
        // called on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLightControllerClientListener.onUiVspService(bluetoothGatt, isBinded);
            }
        });
    }

    @Override
    public void onVspIsBufferSpaceAvailable(boolean rxIsSpaceAvailable, boolean txIsSpaceAvailable) {

    }

    @Override
    public void onUploadingFailed(String dataFailedToUpload) {

    }

    @Override
    public void onVspRxTxChars(final BluetoothGatt bluetoothGatt, final boolean isBinded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLightControllerClientListener.onUiVspRxTxChars(bluetoothGatt, isBinded);
            }
        });
    }

    @Override
    public void onVspCharModemOutEnableNotifications(final BluetoothGatt bluetoothGatt, final BluetoothGattDescriptor descriptor, final int status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLightControllerClientListener.onUiVspCharModemOutEnableNotifications(bluetoothGatt, descriptor, status);
            }
        });
    }

    @Override
    public void onVspCharTxEnableNotifications(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onVspSendData(final BluetoothGatt bluetoothGatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // Read now, since the next write changes the characteristic's value before the post runs.
        final String sentData = characteristic.getStringValue(0);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLightControllerClientListener.onUiSendData(sentData, status);
            }
        });
    }

    @Override
    public void onVspReceiveData(final BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        getVspBuffersController().getRxBuffer().write(characteristic.getStringValue(0));

        while (true) {
            // The loop ends only when a read from the rx buffer into rxDest reports 0.
            if (mVspDeviceController.getVspBuffersController().getRxBuffer().read(mVspDeviceController.getVspBuffersController().getRxDest()) == 0) return;

            // A separate String is taken because the posted Runnable runs later, after rxDest has
            // been cleared and possibly refilled.
            final String received = getVspBuffersController().getRxDest().toString();
            // Clearing the shared builder keeps the next read from repeating text that was already
            // delivered.
            getVspBuffersController().getRxDest().delete(0, getVspBuffersController().getRxDest().length());

            //deliver each read string to the listener on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mLightControllerClientListener.onUiReceiveData(received);
                }
            });
        }
    }
}
