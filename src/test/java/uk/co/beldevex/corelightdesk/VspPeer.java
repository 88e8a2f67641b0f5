/*
 * VspPeer simulates a Bluetooth LE device for the tests on top of Robolectric's shadows. The
 * service it offers has two notifying characteristics, TX and modem-out, and a write-only RX. When
 * the app opens a GATT connection to the device, the interceptor keeps the new BluetoothGatt and
 * offers it either that service or a Battery service. It also lets notifications be enabled on TX
 * and modem-out, and wraps the app's callback so that each characteristic write is recorded before
 * being passed on. The tests then drive connection changes and notifications through the small
 * helper methods, which need gatt to be set first.
 */
package uk.co.beldevex.corelightdesk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import uk.co.beldevex.corelightdesk.bt.ble.misc.BleDefinedUUIDs;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a device offering the VSP service (or none) through Robolectric's Bluetooth shadows, and
 * records every write to its RX characteristic.
 */
class VspPeer {
    final BluetoothDevice device;
    /**
     * Iterating a synchronized list needs the list's own lock, so written() takes that lock while
     * it copies.
     */
    final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    final BluetoothGattCharacteristic tx = notifying(BleDefinedUUIDs.Characteristic.VSP_TX);
    final BluetoothGattCharacteristic modemOut = notifying(BleDefinedUUIDs.Characteristic.VSP_MODEM_OUT);
    /**
     * This stays null until the app connects to the device, so notify() can only be used after
     * that.
     */
    BluetoothGatt gatt;

    VspPeer(String address, boolean offersVsp) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothGattService service = new BluetoothGattService(BleDefinedUUIDs.Service.VSP, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(tx);
        service.addCharacteristic(modemOut);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleDefinedUUIDs.Characteristic.VSP_RX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
            // A device without the VSP service offers another one (Battery).
            shadowGatt.addDiscoverableService(offersVsp ? service
                    : new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            // Without these allowances the shadow refuses the app's request to enable
            // notifications on the two characteristics.
            shadowGatt.allowCharacteristicNotification(tx);
            shadowGatt.allowCharacteristicNotification(modemOut);
            // The app's callback is fetched before it is replaced, so the wrapper can forward to
            // it.
            BluetoothGattCallback app = shadowGatt.getGattCallback();
            // Only the five callbacks overridden here reach the app; any other callback goes to
            // BluetoothGattCallback's empty defaults.
            shadowGatt.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    app.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                    app.onCharacteristicChanged(g, characteristic);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                    // The value is copied because the next chunk overwrites the characteristic's
                    // value. It is recorded before forwarding, so a chunk the app writes from
                    // inside this callback lands after it in the list.
                    writes.add(characteristic.getValue().clone());
                    app.onCharacteristicWrite(g, characteristic, status);
                }
            });
        });
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The client configuration descriptor lets the app write to it to turn notifications on,
        // and tests fetch it by this UUID.
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleDefinedUUIDs.Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR, 0));
        return characteristic;
    }

    void connectionChange(int status, int newState) {
        // The shadow reports the change through the GATT callback, meaning the wrapper and then
        // the app, on the calling thread.
        shadowOf(device).simulateGattConnectionChange(status, newState);
    }

    void connected() {
        connectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        // The callback is called directly on the test thread, with no looper step in between.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    byte[] written() {
        // Writes are joined in the order they were made; for example, a 20-byte chunk and a 9-byte
        // chunk give back the single 29-byte line.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        synchronized (writes) {
            for (byte[] write : writes) {
                all.write(write, 0, write.length);
            }
        }
        return all.toByteArray();
    }
}
