/*
 * Hosts the advanced screen, which connects to a Bluetooth LE device, requests its firmware
 * version and uploads a chosen firmware file line by line. ButterKnife binds the views in
 * onCreate, and each button is then wired to a call on AdvancedPresenter, which owns the
 * connection and the transfer state. The presenter reports back through the AdvancedContract.View
 * methods. These append status lines to the messages log, switch the connect button between scan
 * and disconnect, and enable or disable the upload buttons. The results of the device picker and
 * of the Bluetooth enable request come back through onActivityResult and are passed on to the
 * presenter.
 */
package uk.co.beldevex.corelightdesk.advanced;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obsez.android.lib.filechooser.ChooserDialog;

import org.apache.commons.lang3.StringUtils;

import uk.co.beldevex.corelightdesk.R;

public class AdvancedActivity extends Activity implements View.OnClickListener, AdvancedContract.View {

    /**
     * A scrolling log that the device and transfer callbacks append to. Each message adds its own
     * trailing newline.
     */
    @BindView(R.id.messages)
    TextView messages;
    @BindView(R.id.connect_and_disconnect_action)
    Button connectAndDisconnectAction;
    @BindView(R.id.check_fw_action)
    Button checkFirmwareVersion;
    @BindView(R.id.firmware_version_value)
    TextView firmwareVersionValue;

    @BindView(R.id.select_file_action)
    Button firmwareSelectFileAction;
    @BindView(R.id.file_selected_name_value)
    TextView firmwareFileSelectedValue;

    @BindView(R.id.one_line_action)
    Button firmwareOneLineAction;
    @BindView(R.id.all_lines_action)
    Button firmwareAllLinesAction;
    @BindView(R.id.firmware_updating_cancel_action)
    Button firmwareCancelAction;

    /**
     * Created in onCreate after binding. Its constructor binds the serial port service, and it
     * uses this activity both as its view and as its context.
     */
    AdvancedPresenter presenter;

    ///////////////////////////
    //Android Activity Methods
    ///////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_activity);
        // Must run before the presenter is created and before setListeners, because it fills every
        // @BindView field they use. Until this call those fields are null.
        ButterKnife.bind(this);
        presenter = new AdvancedPresenter(this, this);
        setListeners();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions go in one request, since a second request made while the first is
            // still pending is rejected. The request code is not checked anywhere in this class, so
            // the outcome is not acted on here.
            //请求存取SD card的权限
            this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE}, 456); //Any number
        }
        // Lets the messages TextView scroll once the appended lines grow past its height.
        messages.setMovementMethod(new ScrollingMovementMethod());
    }

    private void setListeners() {
        checkFirmwareVersion.setOnClickListener(checkFirmwareVersionListener);
        firmwareCancelAction.setOnClickListener(firmwareCancelActionListener);
        firmwareSelectFileAction.setOnClickListener(firmwareSelectFileActionListener);
        firmwareOneLineAction.setOnClickListener(firmwareOneLineActionListener);
        firmwareAllLinesAction.setOnClickListener(firmwareAllLinesActionListener);
        connectAndDisconnectAction.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            //
            //Lock the screen to portrait at runtime.
            //
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            //
        }
        // Runs on every resume, so the Bluetooth enable prompt appears again each time the screen
        // returns while the adapter is off.
        presenter.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The presenter calls stopSelf on the serial port service here. onDestroy later unbinds
        // it.
        presenter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    ///////////////////////////
    //Android Activity Methods
    ///////////////////////////

    ///////////////////////////
    //Form Listeners
    ///////////////////////////
    private View.OnClickListener checkFirmwareVersionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.checkFirmwareVersion();
        }
    };

    private View.OnClickListener firmwareCancelActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.cancelFirmwareUpdate();
        }
    };

    private View.OnClickListener firmwareSelectFileActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens a file picker. When a file is chosen, its path is shown in a toast and in the
            // file name label, and the File goes to the presenter for later uploads and debug
            // sends.
            new ChooserDialog()
                    .with(AdvancedActivity.this)
                    .withStartFile(null)
                    .withChosenListener((s, file) -> {
                        Toast.makeText(AdvancedActivity.this, "FILE: " + s, Toast.LENGTH_SHORT).show();
                        firmwareFileSelectedValue.setText(s);
                        presenter.setFile(file);
                    })
                    .build()
                    .show();
        }
    };

    private View.OnClickListener firmwareOneLineActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.sendOneLineForDebugOnly();
        }
    };

    private View.OnClickListener firmwareAllLinesActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.updateFirmware();
        }
    };

    @Override
    public void onClick(View view) {
        // The cast assumes that only Buttons use this listener. setListeners registers it only on
        // the connect/disconnect button.
        Button button = (Button) view;
        if (view.getId() == R.id.connect_and_disconnect_action) {
            // The action depends on the button's current label. onDeviceConnected sets the label
            // to disconnect, and onDeviceDisconnected and onDeviceConnectFailed set it back to
            // scan. Any other label does nothing.
            if (button.getText().toString().equalsIgnoreCase(getResources().getString(R.string.disconnect))) {
                presenter.disconnect();
            }
            if (button.getText().toString().equalsIgnoreCase(getResources().getString(R.string.scan))) {
                presenter.startScan();
            }

        }
    }
    ///////////////////////////
    //Form Listeners
    ///////////////////////////


    ///////////////////////////
    //View Methods
    ///////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes come from AdvancedPresenter, which starts these activities through
        // getActivity().
        switch (requestCode) {
            case AdvancedPresenter.REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                }
                break;
            case AdvancedPresenter.REQUEST_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The picker returns the device address as a string extra. It is turned back
                    // into a BluetoothDevice on the default adapter before the presenter connects.
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                    presenter.connect(device);
                    // Only writes the device name to the log. showMessage skips a null or blank
                    // name.
                    showMessage(device.getName());
                }
                break;
            default:
                break;
        }
    }

    private void showMessage(String msg) {
        if (StringUtils.isBlank(msg)) {
            return;
        }
        Log.e(AdvancedActivity.class.getSimpleName(), msg);
    }

    /**
     * Used while an upload runs. Only cancel stays enabled, so the buttons for a new file, a
     * version check or another send are off until the upload ends.
     */
    public void disableUploadingDataActions() {
        firmwareCancelAction.setEnabled(true);
        firmwareSelectFileAction.setEnabled(false);
        checkFirmwareVersion.setEnabled(false);
        firmwareOneLineAction.setEnabled(false);
        firmwareAllLinesAction.setEnabled(false);
    }

    /**
     * The exact inverse of disableUploadingDataActions. The presenter calls it when an upload
     * finishes, fails or is cancelled.
     */
    public void enableUploadingDataActions() {
        firmwareCancelAction.setEnabled(false);
        firmwareSelectFileAction.setEnabled(true);
        checkFirmwareVersion.setEnabled(true);
        firmwareOneLineAction.setEnabled(true);
        firmwareAllLinesAction.setEnabled(true);
    }


    @Override
    public void onDeviceConnecting() {
        messages.append("Connecting...");
        messages.append("\n");
    }

    @Override
    public void onDeviceConnected() {
        // Changing the label here is what makes the next click call disconnect instead of
        // startScan.
        connectAndDisconnectAction.setText(R.string.disconnect);
        messages.append("Connected");
        messages.append("\n");
    }

    @Override
    public void onDeviceDisconnected() {
        connectAndDisconnectAction.setText(R.string.scan);

        messages.append("Disconnected");
        messages.append("\n");
    }

    @Override
    public void onDeviceConnectFailed() {
        connectAndDisconnectAction.setText(R.string.scan);
        messages.append("Failed to connect");
        messages.append("\n");
    }

    @Override
    public void bluetoothIsNotSupported() {
        // Closes the screen when the presenter's onResume finds no Bluetooth adapter.
        finish();
    }

    @Override
    public void onDataTransferStart() {
        messages.append("uploading firmware...");
        messages.append("\n");
    }

    @Override
    public void onDataTransferCancelled() {
        messages.append("Transfer cancelled");
        messages.append("\n");
    }

    @Override
    public void onDataTransferFailed() {
        messages.append("Transfer Failed");
        messages.append("\n");
    }

    @Override
    public void onDataTransferFinishedSuccessfully() {
        messages.append("Firmware uploaded successfully");
        messages.append("\n");
    }

    @Override
    public void pushHexToMessages(String s) {
        // Maps a 4-bit value to its uppercase hex digit.
        final char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int length = s.length();
        char[] b = s.toCharArray();
        // Each char is shown as two hex digits taken from its low 8 bits. For 'A' (0x41): 0x41 >>
        // 4 = 4 and 0x41 & 0x0f = 1, which gives "0x41 ". Higher bits are dropped, and the whole
        // dump ends with one newline.
        for (int i = 0; i < length; i++) {
            messages.append("0x");
            messages.append(String.valueOf(hexChar[(b[i] >> 4) & 0x0f]));
            messages.append(String.valueOf(hexChar[b[i] & 0x0f]));
            messages.append(" ");
        }
        messages.append("\n");
    }

    /**
     * Needs at least 8 chars, with raw values at index 7 (before the dot) and index 6 (after it).
     * Adding '0' turns a value from 0 to 9 into its digit char, so b[7] = 1 and b[6] = 2 show "
     * v1.2". A value above 9 gives a non-digit char, and a shorter string throws
     * ArrayIndexOutOfBoundsException.
     */
    public void showFirmwareVerion(String s) {
        char[] b = s.toCharArray();
        b[7] += '0';
        b[6] += '0';
        String version = String.valueOf(b[7]) + ".";
        version = version + String.valueOf(b[6]);
        firmwareVersionValue.setText(" v" + version);
    }

    /**
     * Gives the presenter the Activity it needs for startActivityForResult and runOnUiThread.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
    ///////////////////////////
    //View Methods
    ///////////////////////////

}
