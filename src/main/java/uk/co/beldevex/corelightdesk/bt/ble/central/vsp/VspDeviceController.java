/*
 * Drives data transfer to a connected virtual-serial-port BLE device. Outgoing strings are queued
 * in a TX FIFO, then sent in chunks of at most 20 characters, each staged in a StringBuilder
 * before VspDevice.sendData. The VspDevice reports GATT events back through the listener methods
 * here, which update a transfer-state field and then forward each event to the owning
 * VspDeviceControllerListener. While the state is SENDING, write-completion and buffer-space
 * callbacks pull the next chunk, so one started transfer keeps draining the FIFO. A disconnect
 * resets the state to IDLE and empties both FIFOs.
 */
package uk.co.beldevex.corelightdesk.bt.ble.central.vsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.annotation.NonNull;

import uk.co.beldevex.corelightdesk.bt.ble.BleDeviceController;
import uk.co.beldevex.corelightdesk.other.misc.FifoQueue;
import uk.co.beldevex.corelightdesk.other.misc.Logger;

public class VspDeviceController implements VspDevice.VirtualSerialPortDeviceListener
{
    private static final String TAG = VspDeviceController.class.getSimpleName();


    /**
     * Owns the TX and RX FIFOs and their StringBuilder staging areas; it is created once per
     * controller and exposed to callers through getVspBuffersController.
     */
    private VspBuffersController mVspBuffersController;


    public static int SEND_DATA_DELAY = 1060;
    /**
     * Transfer state: it starts IDLE, becomes CONNECTION_ESTABLISHED once the RX/TX
     * characteristics are found, SENDING when a transfer starts, and FAILED if the link drops
     * mid-transfer. Only SENDING lets callbacks send further chunks.
     */
    private OTAManagerState mOTAManagerState;

    private VspDevice mVSPDevice;
    // the methods relating to the VspDeviceController Should generally be a facade for things on the VspDevice
    private VspDeviceControllerListener mVspDeviceControllerListener;

    public VspDeviceController(Context context, VspDeviceControllerListener VspDeviceControllerListener)
    {
        this.mVspDeviceControllerListener = VspDeviceControllerListener;
        mVspBuffersController = new VspBuffersController();
        // The device gets this controller as its listener, so its GATT callbacks arrive here
        // before they reach mVspDeviceControllerListener.
        this.mVSPDevice = new VspDevice(context, this);
        mOTAManagerState = OTAManagerState.IDLE;
    }

    ///////////////////////////////////////// Facade Methods For VspDevice /////////////////////////////////////////

    public VspBuffersController getVspBuffersController() { return this.mVspBuffersController; }

    public boolean isConnected() { return mVSPDevice.isConnected(); }

    public boolean isConnecting() { return mVSPDevice.isConnecting(); }

    public void disconnect() { mVSPDevice.disconnect(); }

    public void connect( BluetoothDevice bluetoothDevice, boolean automaticConnection ) { mVSPDevice.connect( bluetoothDevice, automaticConnection ); }

    public boolean isValidVspDevice() { return mVSPDevice.isValidVspDevice(); }

    public boolean isDisconnecting() { return mVSPDevice.isDisconnecting(); }



    //////////////////////////////////////// VspDevice.VirtualSerialPortDeviceListener Callbacks /////////////////////////////////////////


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
         // Non-success statuses are ignored, except for a disconnect, so the state and buffers
         // change only on a successful transition or a lost link.
         if( status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED ) {

            switch (newState)
            {
                case BluetoothProfile.STATE_CONNECTED:
                {
                    // A fresh connection always starts IDLE, dropping any state left over from a
                    // previous link.
                    mOTAManagerState = OTAManagerState.IDLE;
                } break;

                case BluetoothProfile.STATE_DISCONNECTED:
                {
                    // Only a transfer in progress is reported as failed, and onUploadingFailed
                    // reaches the listener before the state-change callback below.
                    if( mOTAManagerState == OTAManagerState.SENDING ) {
                        onUploadingFailed(  "Connection lost while transferring data");
                    }

                    // This overwrites the FAILED set by onUploadingFailed, so after a disconnect
                    // the state is always IDLE.
                    mOTAManagerState = OTAManagerState.IDLE;

                    // Both FIFOs are emptied on every disconnect, so queued data is never carried
                    // into the next connection.
                    flushBuffers();

                } break;
            }
        }
        // Forwarded for every status, including the failures ignored above.
        mVspDeviceControllerListener.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onVspService(BluetoothGatt gatt, boolean status)
    {
        mVspDeviceControllerListener.onVspService(gatt, status);
    }

    @Override
    public void onVspRxTxChars(BluetoothGatt gatt, boolean status)
    {
        if( status )
        {
            // Marks the link as ready for data. A false status leaves the previous state
            // unchanged.
            mOTAManagerState = OTAManagerState.CONNECTION_ESTABLISHED;
        }

        mVspDeviceControllerListener.onVspRxTxChars(gatt, status);
    }

    @Override
    public void onVspCharTxEnableNotifications(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        mVspDeviceControllerListener.onVspCharTxEnableNotifications(gatt, descriptor, status);
    }

    @Override
    public void onVspCharModemOutEnableNotifications(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        mVspDeviceControllerListener.onVspCharModemOutEnableNotifications(gatt, descriptor, status);
    }

    @Override
    public void onVspSendData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // Each completed write triggers the next chunk, which keeps a transfer going after
        // startDataTransfer sends the first one. Outside SENDING, nothing more is sent from here.
        switch (mOTAManagerState) // TODO: Handle other state in here
        {
            case SENDING:
            {
                if( mVSPDevice.isBufferSpaceAvailable() )
                {
                    uploadNextDataFromFifoToRemoteDevice();
                }
            } break;

            default: {

            } break;

        }
        mVspDeviceControllerListener.onVspSendData(gatt, characteristic, status);
    }

    @Override
    public void onVspReceiveData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        mVspDeviceControllerListener.onVspReceiveData(gatt, characteristic);
    }

    @Override
    public void onVspIsBufferSpaceAvailable(boolean txCharBufferSpaceAvailable, boolean rxBluetoothDeviceBufferSpaceAvailable)
    {

        switch (mOTAManagerState) // TODO: Handle other state in here
        {
            case SENDING:
            {
                // A chunk is sent only when the first flag is false and the second is true. Every
                // other combination, and any state but SENDING, sends nothing here.
                if( !txCharBufferSpaceAvailable )
                {
                    if( rxBluetoothDeviceBufferSpaceAvailable )
                    {
                        uploadNextDataFromFifoToRemoteDevice();
                    }
                }
            } break;

            default: {

            } break;

        }

        mVspDeviceControllerListener.onVspIsBufferSpaceAvailable(txCharBufferSpaceAvailable, rxBluetoothDeviceBufferSpaceAvailable);
    }

    //////////////////////////////////////// Event Trigger Functions  /////////////////////////////////////////

    private void onUploadingFailed( String msg )
    {
        // FAILED stops the callback-driven sends, since only SENDING sends further chunks, and the
        // flush drops whatever was still queued.
        mOTAManagerState = OTAManagerState.FAILED;
        flushBuffers();
        mVspDeviceControllerListener.onUploadingFailed( msg );
    }


    ///////////////////////////////////////////// Flow Control  ///////////////////////////////////////////

    private void flushBuffers()
    {
        // RX is cleared as well as TX, so received data still queued is lost too.
        mVspBuffersController.getRxBuffer().flush();
        mVspBuffersController.getTxBuffer().flush();
    }

    /**
     * Callers write to the TX FIFO first and then call this. It sends only the first chunk, and
     * the callbacks send the rest.
     */
    private void startDataTransfer()
    {
        mOTAManagerState = OTAManagerState.SENDING;
        uploadNextDataFromFifoToRemoteDevice(); // Sends first packet of data
    }

    public void uploadNextDataFromFifoToRemoteDevice()
    {
        // Without a GATT handle or an active link, nothing is read, so queued data stays in the
        // FIFO for a later call.
        if( mVSPDevice.getBluetoothGatt() == null || !mVSPDevice.isConnected() )
        {
            return;
        }

        // The count returned by read decides whether a write is issued. Zero means nothing was
        // moved into the TX staging builder, so no data is sent and the chain of sends ends.
        int num = (mVspBuffersController.getTxBuffer().read(mVspBuffersController.getTxDest(), VspBuffersController.MAX_DATA_TO_READ_FROM_BUFFER));

        if( num != 0 )
        {
            String value = getAndRemoveDataFromTxDest();

            Logger.logInfoMsgWithSpecialCharacters(  "uploadNextDataFromFifoToRemoteDevice: " + value, TAG, Logger.getDebugMessageVisibility() );
            Logger.errorMsg( "uploadNextDataFromFifoToRemoteDevice: " + value, "activity", true );

            mVSPDevice.sendData(value);
        }
    }


    @NonNull
    private String getAndRemoveDataFromTxDest() {
        // The whole builder is taken as the chunk and then cleared. StringBuilder.delete clamps
        // the end index to the length, so with 12 characters staged, delete(0, 20) removes all 12.
        String value = mVspBuffersController.getTxDest().toString();
        mVspBuffersController.getTxDest().delete(0, VspBuffersController.MAX_DATA_TO_READ_FROM_BUFFER);
        return value;
    }

    ///////////////////////////////////////////// Interfaces  ///////////////////////////////////////////



    public enum OTAManagerState
    {
        IDLE,
        CONNECTION_ESTABLISHED,
        SENDING,
        SENDING_COMPLETE,
        STOPPED,
        FAILED
    }


////////////////////////////////////// VspDeviceControllerListener //////////////////////////////////////

    public interface VspDeviceControllerListener extends BleDeviceController.OnDeviceListener
    {
        /**
         * These mirror the VspDevice callbacks, each forwarded unchanged by this controller, plus
         * onUploadingFailed, which only this controller raises.
         */
        void onVspService(BluetoothGatt gatt, boolean status);

        void onVspRxTxChars(BluetoothGatt gatt, boolean status);

        void onVspCharTxEnableNotifications(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        void onVspCharModemOutEnableNotifications(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        void onVspSendData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onVspReceiveData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onVspIsBufferSpaceAvailable(boolean txCharBufferSpaceAvailable, boolean rxBluetoothDeviceBufferSpaceAvailable);


        void onUploadingFailed( String message );
    }

    //////////////////////////////////// FifoAndVspUiBindingCallback ///////////////////////////////////////

    public interface FifoAndVspUiBindingCallback
    {
        void onUiUploaded();
    }

    ///////////////////////////////////////////// VspBuffersController ////////////////////////////////////////////

    public static class VspBuffersController {

        /**
         * Upper limit, in characters, on each chunk taken from the TX FIFO for one BLE write.
         */
        private static int MAX_DATA_TO_READ_FROM_BUFFER = 20;

        /**
         * mTxDest holds one chunk between reading the FIFO and sending it. mRxDest is only exposed
         * through getRxDest here.
         */
        private StringBuilder mTxDest;
        private StringBuilder mRxDest;

        private FifoQueue mTxBuffer;                    // The buffer used for storing data to send out to this device
        private FifoQueue mRxBuffer;


        VspBuffersController() {
            mTxDest = new StringBuilder(); // An intermediary for reading to before sending over BT
            mRxDest = new StringBuilder();

            mTxBuffer = new FifoQueue();
            mRxBuffer = new FifoQueue();
        }

        public FifoQueue getTxBuffer(){return mTxBuffer;}

        public FifoQueue getRxBuffer(){return mRxBuffer;}


        /**
         * Package-private, so only this package can reach the TX staging builder that
         * getAndRemoveDataFromTxDest clears.
         */
        StringBuilder getTxDest(){return mTxDest;}

        public StringBuilder getRxDest(){return mRxDest;}
    }

    /**
     * Queues msg and always starts a send at once, whether or not earlier data is still queued,
     * unlike writeToFifo.
     */
    public void writeToFifoAndUploadDataToRemoteDevice(String msg)
    {
        mVspBuffersController.getTxBuffer().write(msg); // Write it to the Buffer Queue
        startDataTransfer();
    }

    public void writeToFifo(String msg)
    {

        //////// BATCH WRITES ////////
        if( mVspBuffersController.getTxBuffer().getSize() > 0 )
        {
            mVspBuffersController.getTxBuffer().write(msg); // Write it to the Buffer Queue
        }
        else
        {
            mVspBuffersController.getTxBuffer().write(msg); // Write it to the Buffer Queue
            startDataTransfer();
        }
        //////// BATCH WRITES ////////

    }


}
