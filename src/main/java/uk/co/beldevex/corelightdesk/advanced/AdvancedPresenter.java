/*
 * Drives the Bluetooth serial link and the firmware upload for the advanced screen. It binds
 * BLeSerialPortService when constructed, receives the service through mServiceConnection and
 * registers itself for the service's callbacks. An upload sends one file line at a time from a
 * background thread, and each ACK from the device triggers the next line. A NAK, or any read or
 * send exception, ends the upload as failed, and end of file ends it as finished. The line index
 * and the cancel flag are shared by the main thread, the background thread and the receive
 * callback.
 */
package uk.co.beldevex.corelightdesk.advanced;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

import uk.co.beldevex.corelightdesk.other.AppThreads;
import uk.co.beldevex.corelightdesk.other.misc.AppUtil;

public class AdvancedPresenter implements AdvancedContract.Presenter, BLeSerialPortService.Callback {
    private final Context context;
    private final AppThreads appThreads;
    private AdvancedContract.View view;

    ///////////////////////////
    //Constants
    ///////////////////////////
    public static final int REQUEST_ENABLE_BT = 2;
    /**
     * Both codes are matched in AdvancedActivity.onActivityResult. REQUEST_DEVICE marks the result
     * of the device picker.
     */
    public static final int REQUEST_DEVICE = 3;
    ///////////////////////////
    //Constants
    ///////////////////////////

    private BLeSerialPortService serialPort;

    /**
     * A running total of chars received across all notifications, used only in the log line.
     * Nothing in this class resets it.
     */
    private int receivedCharCount = 0;


    private File file;
    /**
     * Index of the next file line to send. It is reset to 0 when an upload starts, and on end of
     * file, failure, NAK and cancel. It is written from both the background thread and the main
     * thread.
     */
    private int lineNumberForSendingDataLineByLineManually = 0;
    /**
     * Set by cancelFirmwareUpdate and read on the next ACK, which clears it and stops the chain
     * instead of sending another line.
     */
    private boolean shouldCancelFirmwareUpdate = false;

    ///////////////////////////
    //Constructors
    ///////////////////////////
    public AdvancedPresenter(AdvancedContract.View view, Context context) {
        this.view = view;
        this.context = context;
        // serialPort stays null until the bind completes in mServiceConnection, so any method that
        // uses it needs the service bound first. BIND_AUTO_CREATE creates the service if it is not
        // already running.
        Intent serviceBleIntent = new Intent(context, BLeSerialPortService.class);
        context.bindService(serviceBleIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        appThreads = new AppThreads();
    }
    ///////////////////////////
    //Constructors
    ///////////////////////////


    ///////////////////////////
    //Event Listeners
    ///////////////////////////

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public void updateFirmware() {
        // Returns with a toast when no file has been picked, leaving the buttons and the line
        // index as they were.
        if (file == null) {
            Toast.makeText(context, "Please select a file first", Toast.LENGTH_SHORT).show();
            return;
        }
        // A new upload starts from the first line, and a cancel left from an earlier one is dropped.
        lineNumberForSendingDataLineByLineManually = 0;
        shouldCancelFirmwareUpdate = false;
        // The view switches to its uploading state before the first line is posted, so only cancel
        // is active while the chain runs.
        view.onDataTransferStart();
        view.disableUploadingDataActions();
        continueFileTransfer();
    }

    private void continueFileTransfer() {
        appThreads.postToBackgroundThread(() -> {
            try (FileInputStream fis = new FileInputStream(file);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
                for (int i = 0; i < lineNumberForSendingDataLineByLineManually; i++) {
                    reader.readLine();
                }

                String line = reader.readLine();
                if (line == null) {
                    Toast.makeText(context, "Finished Uploading", Toast.LENGTH_LONG).show();
                    // At end of file the index resets, so a later upload starts over, and the
                    // finish updates to the view run on the main thread.
                    lineNumberForSendingDataLineByLineManually = 0;
                    appThreads.postToMainThread(() -> {
                        view.onDataTransferFinishedSuccessfully();
                        view.enableUploadingDataActions();
                    });
                    return;
                }
                // The frame is the line's length as formatted by AppUtil.toHexByte1, then "11",
                // then the raw line text. The length is measured before the prefix is added.
                line = AppUtil.toHexByte1(line.length()) + "11" + line;
                Log.d("line: ", line);
                serialPort.send(line);
                // The index moves on only after send returns. If send throws, the index still
                // points at the same line until the catch resets it to 0.
                lineNumberForSendingDataLineByLineManually++;
            } catch (Exception io) {
                // Any exception, including a file that cannot be opened, ends the upload as
                // failed, and the view is reset on the main thread.
                io.printStackTrace();
                appThreads.postToMainThread(() -> {
                    lineNumberForSendingDataLineByLineManually = 0;
                    view.onDataTransferFailed();
                    view.enableUploadingDataActions();
                });
            }
        });
    }

    @Override
    public void startScan() {
        Intent newIntent = new Intent(context, DeviceListActivity.class);
        // The chosen device comes back through the activity's onActivityResult with
        // REQUEST_DEVICE, which then calls connect.
        view.getActivity().startActivityForResult(newIntent, REQUEST_DEVICE);
    }

    @Override
    public void onDestroy() {
        // Pairs with the bindService call in the constructor.
        context.unbindService(mServiceConnection);
    }

    @Override
    public void onStop() {
        serialPort.stopSelf();
    }

    @Override
    public void disconnect() {
        serialPort.disconnect();
    }

    @Override
    public void checkFirmwareVersion() {
        // Only 8 of the 10 bytes are filled; the last two stay 0, Java's default. Any reply
        // arrives through onReceive.
        byte[] data = new byte[10];
        data[0] = 0x07;
        data[1] = 0x11;
        data[2] = 0x55;
        data[3] = 0x55;
        data[4] = 0x00;
        data[5] = 0x02;
        data[6] = (byte) 0xFE;
        data[7] = 0x04;
        serialPort.send(data);
    }

    @Override
    public void sendOneLineForDebugOnly() {
        if (file == null) {
            Toast.makeText(context, "Please select a file first", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sends a fixed 12-byte frame in a 20-byte buffer, so bytes 12 to 19 go out as 0.
        byte[] data = new byte[20];
        data[0] = 0x0b;
        data[1] = 0x11;
        data[2] = 0x55;
        data[3] = 0x55;
        data[4] = 0x02;
        data[5] = 0x02;
        data[6] = 0x00;
        data[7] = 0x00;
        data[8] = 0x00;
        data[9] = 0x02;
        data[10] = (byte) 0xFA;
        data[11] = 0x04;
        serialPort.send(data);
    }

    @Override
    public void connect(BluetoothDevice mDevice) {
        // The view logs the attempt before connect is issued. The outcome comes back through
        // onConnected or onConnectFailed.
        view.onDeviceConnecting();
        serialPort.connect(mDevice);
    }

    @Override
    public void onResume() {
        // A null default adapter means there is no Bluetooth hardware, and the view closes.
        // Otherwise a disabled adapter brings up the system enable prompt, whose result returns to
        // the activity as REQUEST_ENABLE_BT.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            view.bluetoothIsNotSupported();
            return;
        }

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            view.getActivity().startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void cancelFirmwareUpdate() {
        // The view is reset at once. The flag stays set until the next ACK, which then clears it
        // and reports cancel again instead of sending the next line.
        shouldCancelFirmwareUpdate = true;


        appThreads.postToMainThread(() -> {
            lineNumberForSendingDataLineByLineManually = 0;
            view.onDataTransferCancelled();
            view.enableUploadingDataActions();
        });
    }
    ///////////////////////////
    //Event Listeners
    ///////////////////////////

    //
    //Note: Messages are only logged; nothing is shown in the view.
    //
    private void writeLine(final CharSequence text) {
        Log.v("kiki", text + "");

        view.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    //////////////////////////
    //BLeSerialPortService Callback
    ///////////////////////////////

    @Override
    public void onConnected(Context context) {
        writeLine("Connected!");
        // View updates go through runOnUiThread, so they run on the UI thread whichever thread the
        // service calls back on.
        view.getActivity().runOnUiThread(() -> {
            view.onDeviceConnected();
        });
    }

    @Override
    public void onConnectFailed(Context context) {
        writeLine("Error connecting to device!");
        view.getActivity().runOnUiThread(() -> {
            view.onDeviceConnectFailed();
        });
    }

    @Override
    public void onDisconnected(Context context) {
        writeLine("Disconnected!");
        view.getActivity().runOnUiThread(() -> {
            view.onDeviceDisconnected();
        });
    }

    @Override
    public void onCommunicationError(int status, String message) {
        // Only statuses of zero or below are logged; positive ones are ignored.
        if (status <= 0) {
            writeLine("send error status = " + status);
        }
    }

    @Override
    public void onReceive(Context context, BluetoothGattCharacteristic characteristic) {
        // The value is decoded as a string from offset 0. The count is updated and logged before
        // the blank check, so blank notifications still add to it.
        final String data = characteristic.getStringValue(0);
        receivedCharCount += data.length();
        writeLine("> " + receivedCharCount + ":" + data);

        if (StringUtils.isBlank(data)) {
            return;
        }

        // ACK and NAK match in any letter case. An ACK either ends a cancelled upload or sends the
        // next line, which is how the upload moves forward one line per acknowledgement.
        if ("ACK".equalsIgnoreCase(data)) {
            if (shouldCancelFirmwareUpdate) {
                shouldCancelFirmwareUpdate = false;
                appThreads.postToMainThread(() -> {
                    lineNumberForSendingDataLineByLineManually = 0;
                    view.onDataTransferCancelled();
                    view.enableUploadingDataActions();
                });
                return;
            }
            continueFileTransfer();
        } else if ("NAK".equalsIgnoreCase(data)) {
            // A NAK stops the upload at the current line. The index resets, so a retry starts from
            // the first line.
            appThreads.postToMainThread(() -> {
                lineNumberForSendingDataLineByLineManually = 0;
                view.onDataTransferFailed();
                view.enableUploadingDataActions();
            });
        } else if (data.length() > 4) {
            // Other replies are typed by the char at index 4: 2 shows a hex dump, 0 shows the
            // firmware version, and anything else is ignored. A reply shorter than 5 chars has no
            // type and is ignored.
            char[] rData = data.toCharArray();
            switch (rData[4]) {
                case 0x0003:
                    break;
                case 0x0002: {
                    appThreads.postToMainThread(() -> {
                        view.pushHexToMessages(data);
                    });
                }
                break;
                case 0x0000: {
                    appThreads.postToMainThread(() -> {
                        view.showFirmwareVerion(data);
                    });
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when a device has been found on the network
     *
     * @param device The found device.
     */
    @Override
    public void onDeviceFound(final BluetoothDevice device) {

        writeLine("Found device : " + device.getAddress());
        writeLine("Waiting for a connection ...");
    }

    /**
     * Called when the device info is available, call getDeviceInfo() to obtain valid string
     * representing the device.
     */
    @Override
    public void onDeviceInfoAvailable() {
        writeLine(serialPort.getDeviceInfo());
    }
    //////////////////////////
    //BLeSerialPortService Callback
    ///////////////////////////////

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast assumes the service returns its LocalBinder. setContext and
            // registerCallback both return the service, so the chain stores it in serialPort and
            // subscribes this presenter to its callbacks.
            BLeSerialPortService.LocalBinder binder = (BLeSerialPortService.LocalBinder) iBinder;
            serialPort = binder.getService().setContext(context).registerCallback(AdvancedPresenter.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Unregisters this presenter and closes the port when the connection to the service is
            // lost.
            serialPort.unregisterCallback(AdvancedPresenter.this).close();
        }
    };
}
