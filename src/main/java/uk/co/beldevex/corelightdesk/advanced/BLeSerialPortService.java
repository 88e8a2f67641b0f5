package uk.co.beldevex.corelightdesk.advanced;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import uk.co.beldevex.corelightdesk.bt.ble.central.vsp.VspDevice;

/**
 * A bound service that talks to a BLE serial device through its VSP service. Data is written to
 * RX in chunks of at most 20 bytes, each after the previous write completes; TX notifications are
 * handed to the registered callbacks.
 */
public class BLeSerialPortService extends Service implements VspDevice.VirtualSerialPortDeviceListener {

    private static final int MAX_CHUNK_LENGTH = 20;

    public interface Callback {
        void onConnected(Context context);

        void onConnectFailed(Context context);

        void onDisconnected(Context context);

        void onCommunicationError(int status, String message);

        void onReceive(Context context, BluetoothGattCharacteristic characteristic);

        void onDeviceFound(BluetoothDevice device);

        void onDeviceInfoAvailable();
    }

    public class LocalBinder extends Binder {
        public BLeSerialPortService getService() {
            return BLeSerialPortService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<Callback> callbacks = new ArrayList<>();
    /**
     * Chunks waiting to be written; the head is the one being written.
     */
    private final Queue<byte[]> chunks = new ArrayDeque<>();
    private Context context;
    private VspDevice vspDevice;
    private BluetoothDevice device;

    @Override
    public void onCreate() {
        super.onCreate();
        vspDevice = new VspDevice(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public BLeSerialPortService setContext(Context context) {
        this.context = context;
        return this;
    }

    public BLeSerialPortService registerCallback(Callback callback) {
        callbacks.add(callback);
        return this;
    }

    public BLeSerialPortService unregisterCallback(Callback callback) {
        callbacks.remove(callback);
        return this;
    }

    public void connect(BluetoothDevice device) {
        this.device = device;
        for (Callback callback : callbacks) {
            callback.onDeviceFound(device);
        }
        vspDevice.connect(device, false);
    }

    public void disconnect() {
        vspDevice.disconnect();
    }

    public void close() {
        vspDevice.closeGatt();
    }

    public String getDeviceInfo() {
        return device == null ? "" : device.getName() + " " + device.getAddress();
    }

    public void send(String data) {
        send(data.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void send(byte[] data) {
        boolean idle = chunks.isEmpty();
        for (int start = 0; start < data.length; start += MAX_CHUNK_LENGTH) {
            chunks.add(Arrays.copyOfRange(data, start, Math.min(data.length, start + MAX_CHUNK_LENGTH)));
        }
        if (idle) {
            writeNextChunk();
        }
    }

    private synchronized void writeNextChunk() {
        if (!chunks.isEmpty() && !vspDevice.sendData(chunks.peek())) {
            chunks.clear();
            for (Callback callback : callbacks) {
                callback.onCommunicationError(BluetoothGatt.GATT_FAILURE, "Write could not be started");
            }
        }
    }

    @Override
    public synchronized void onVspSendData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            chunks.clear();
            for (Callback callback : callbacks) {
                callback.onCommunicationError(status, "Write failed");
            }
            return;
        }
        chunks.poll();
        writeNextChunk();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        synchronized (this) {
            chunks.clear();
        }
        for (Callback callback : callbacks) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onDisconnected(context);
            } else {
                callback.onConnectFailed(context);
            }
        }
    }

    @Override
    public void onVspService(BluetoothGatt gatt, boolean found) {
        if (!found) {
            connectFailed();
        }
    }

    @Override
    public void onVspRxTxChars(BluetoothGatt gatt, boolean found) {
        if (!found) {
            connectFailed();
        }
    }

    private void connectFailed() {
        for (Callback callback : callbacks) {
            callback.onConnectFailed(context);
        }
        vspDevice.disconnect();
    }

    @Override
    public void onVspCharTxEnableNotifications(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        for (Callback callback : callbacks) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onConnected(context);
                callback.onDeviceInfoAvailable();
            } else {
                callback.onConnectFailed(context);
            }
        }
    }

    @Override
    public void onVspCharModemOutEnableNotifications(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onVspReceiveData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (Callback callback : callbacks) {
            callback.onReceive(context, characteristic);
        }
    }

    @Override
    public void onVspIsBufferSpaceAvailable(boolean wasBufferSpaceAvailable, boolean isBufferSpaceAvailable) {
    }
}
