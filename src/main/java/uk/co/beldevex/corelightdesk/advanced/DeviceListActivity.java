package uk.co.beldevex.corelightdesk.advanced;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.beldevex.corelightdesk.R;
import uk.co.beldevex.corelightdesk.bt.BtcAndBleScannerController;

/**
 * Lists the devices found by a BLE scan and a classic discovery, each once. A tap returns the
 * device's address in the String extra BluetoothDevice.EXTRA_DEVICE.
 */
public class DeviceListActivity extends Activity implements BtcAndBleScannerController.Callback, AdapterView.OnItemClickListener {

    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> devicesAdapter;
    private BtcAndBleScannerController scannerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list_activity);
        devicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView devicesList = findViewById(R.id.devices);
        devicesList.setAdapter(devicesAdapter);
        devicesList.setOnItemClickListener(this);

        scannerController = new BtcAndBleScannerController(this, this);
        // onFailedToInitialiseBtManager has already finished the activity when there is no adapter.
        if (isFinishing()) {
            return;
        }
        scannerController.getBleScannerController().startScan();
        scannerController.getBtcScannerController().startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        if (!devices.contains(device)) {
            devices.add(device);
            devicesAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        scannerController.getBleScannerController().stopScan();
        scannerController.getBtcScannerController().stopDiscovery();
        setResult(RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, devices.get(position).getAddress()));
        finish();
    }

    @Override
    public void onFailedToInitialiseBtManager() {
        finish();
    }

    @Override
    public void onBleDeviceFound(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        addDevice(bluetoothDevice);
    }

    @Override
    public void onDiscoveryDeviceFound(BluetoothDevice bluetoothDevice, int rssi) {
        addDevice(bluetoothDevice);
    }

    @Override
    public void onBleStopScan() {
    }

    @Override
    public void onDiscoveryStop() {
    }
}
