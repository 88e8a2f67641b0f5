/*
 * Defines the two sides of the advanced screen. View is what the presenter calls to show
 * connection and transfer state. Presenter is what the activity calls for user actions and
 * lifecycle events. AdvancedActivity implements View and AdvancedPresenter implements Presenter.
 */
package uk.co.beldevex.corelightdesk.advanced;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import java.io.File;

public class  AdvancedContract {

    public interface View{
        void onDeviceConnecting();
        void onDeviceConnected();
        void onDeviceDisconnected();
        void onDeviceConnectFailed();

        void bluetoothIsNotSupported();

        void onDataTransferStart();
        void onDataTransferCancelled();
        void onDataTransferFailed();
        void onDataTransferFinishedSuccessfully();

        void pushHexToMessages(String s);
        void showFirmwareVerion(String data);

        void enableUploadingDataActions();
        void disableUploadingDataActions();

        /**
         * Exposes the hosting Activity so the presenter can start activities for a result and run
         * code on the UI thread.
         */
        Activity getActivity();

    }

    public interface Presenter{
        void startScan();
        void disconnect();
        void connect(BluetoothDevice mDevice);
        void onDestroy();
        void onStop();
        void onResume();

        void cancelFirmwareUpdate();
        void setFile(File file);

        void sendOneLineForDebugOnly();

        void checkFirmwareVersion();

        void updateFirmware();
    }

}
