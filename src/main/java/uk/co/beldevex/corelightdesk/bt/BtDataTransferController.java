/*
 * Sends a fixture's lighting commands to a light controller over one of two transports, chosen by
 * the runtime type of the injected LightControllerInterface. A LightControllerClient gets
 * carriage-return-terminated text commands written into its FIFO. Any other implementation is cast
 * to LightControllerServer and gets an 18-byte binary payload through sendData. Each public entry
 * point reloads the fixture from FixtureDAO by id, so the values sent are whatever is stored at
 * call time. A static replay counter, shared by every instance, stamps each binary payload.
 */
package uk.co.beldevex.corelightdesk.bt;

import android.content.Context;

import uk.co.beldevex.corelightdesk.bt.ble.central.LightControllerClient;
import uk.co.beldevex.corelightdesk.bt.ble.peripheral.LightControllerServer;
import uk.co.beldevex.corelightdesk.home.model.Fixture;
import uk.co.beldevex.corelightdesk.home.ui.MainActivity;
import uk.co.beldevex.corelightdesk.other.misc.AppUtil;
import uk.co.beldevex.corelightdesk.other.misc.FixtureDAO;

public class BtDataTransferController {
    private final Context                   context;
    private final LightControllerInterface  lightControllerInterface;
    private final BluetoothChecker          bluetoothChecker;
    /**
     * Shared by all instances and bumped after every binary send; each send first resets it to 0
     * if it has reached 255, so only 0..254 are ever sent (after 254 it becomes 255, then the next
     * send uses 0).
     */
    private static int                      REPLAY_COUNTER = 0;

    public BtDataTransferController(Context context, LightControllerInterface lightControllerInterface, BluetoothChecker bluetoothChecker) {
        this.context = context;
        this.lightControllerInterface = lightControllerInterface;
        this.bluetoothChecker = bluetoothChecker;
    }

    /**
     * A client that is not connected gets nothing, with no error or retry. The text command is
     * "send 128 ", then the fixture's channel and the UID as hex, then "\r".
     */
    public void enableChannel(int fixtureId) {
        FixtureDAO fixtureDAO = new FixtureDAO(context);
        Fixture fixture = fixtureDAO.retrieve(fixtureId);
        // Anything that is not a client is treated as a LightControllerServer by
        // enableChannelByAdvertising, so the interface must be one of these two types.
        if(lightControllerInterface instanceof LightControllerClient) {
            LightControllerClient lightControllerInterface = (LightControllerClient)this.lightControllerInterface;
            if(lightControllerInterface.isConnected()){
                lightControllerInterface.writeToFifo("send 128 "+ AppUtil.toHexByte2(fixture.getType().getChannelToConnect(fixtureId))+ MainActivity.UID_IN_HEX +"\r");
            }
        } else {
            enableChannelByAdvertising(fixture);
        }
    }

    /**
     * Payload layout: bytes 0-1 checksum, 2 replay counter, 3 command 128, 4-5 access channel LSB
     * first, 6-9 UID, 10-17 zero.
     */
    private void enableChannelByAdvertising(Fixture fixture){
        LightControllerServer lightControllerInterface = (LightControllerServer)this.lightControllerInterface;

        String  command         = "128";
        byte[]  payload         = null;
        byte[]  replay          = null;
        byte[]  commandBA       = null;
        byte[]  channelBA       = null;
        byte[]  uidBA           = null;
        byte[]  checksum        = null;

        if(REPLAY_COUNTER>=255){
            REPLAY_COUNTER = 0;
        }
        replay = AppUtil.intToByteArray(REPLAY_COUNTER, 1);
        commandBA = AppUtil.intToByteArray(Integer.parseInt(command), 1);
        channelBA = AppUtil.intToByteArray(fixture.getType().getChannelToConnect(fixture.getId()), 2);
        // swap the access channel bytes to put the LSB first
        byte tempByte = channelBA[0]; channelBA[0] = channelBA[1]; channelBA[1] = tempByte;
        // The UID string is parsed as a decimal int, so a non-numeric or out-of-range value throws
        // NumberFormatException before anything is sent.
        uidBA = AppUtil.intToByteArray(Integer.parseInt(MainActivity.mCurrentUID), 4);
        // A new Java byte array starts all zero, so bytes 10-17 need no explicit fill.
        payload = new byte[18];
        // The checksum input is 16 chars that mirror payload bytes 2-17 in order: the eight filled
        // bytes plus eight zeros.
        String str = ""+(char)replay[0]+(char)commandBA[0]+(char)channelBA[0]+(char)channelBA[1]+(char)uidBA[0]+(char)uidBA[1]+(char)uidBA[2]+(char)uidBA[3]+(char)0+(char)0+(char)0+(char)0+(char)0+(char)0+(char)0+(char)0;
        checksum = AppUtil.intToByteArray(AppUtil.calcChecksum(str), 2);
        System.arraycopy(checksum, 0, payload, 0, checksum.length); // checksum 16 bits
        System.arraycopy(replay, 0, payload, 2, replay.length); // replay counter 8 bits
        System.arraycopy(commandBA, 0, payload, 3, commandBA.length); // command 8 bits
        System.arraycopy(channelBA, 0, payload, 4, channelBA.length); // access channel 16 bits
        System.arraycopy(uidBA, 0, payload, 6, uidBA.length); // UID 32 bits
        lightControllerInterface.sendData(payload);
        // The counter advances only after sendData returns, so a throw earlier in the method
        // leaves it unchanged.
        REPLAY_COUNTER ++;
    }

    /**
     * Dispatches on transport type like enableChannel; a non-client interface is cast to
     * LightControllerServer.
     */
    public void sendSlidersValuesHandler(int fixtureId) {
        FixtureDAO fixtureDAO = new FixtureDAO(context);
        Fixture fixture = fixtureDAO.retrieve(fixtureId);

        if (lightControllerInterface instanceof LightControllerClient) {
            sendSlidersValuesHandlerUsingVsp((LightControllerClient)lightControllerInterface, fixture);
        } else {
            sendSlidersValuesHandlerUsingAdverts((LightControllerServer)lightControllerInterface, fixture);
        }
    }

    private void sendSlidersValuesHandlerUsingVsp(LightControllerClient lightControllerInterface, Fixture fixture){
        // All three conditions must hold or the update is dropped silently.
        if(lightControllerInterface.isValidVspDevice() && lightControllerInterface.isConnected() && !lightControllerInterface.isDisconnecting()) {
            // Eight one-byte hex fields: red, green, blue, white, dim, then three zero fillers
            // that keep the packet at a fixed width.
            StringBuilder builderPacket = new StringBuilder();
            builderPacket.append(AppUtil.toHexByte1(fixture.getRed()));
            builderPacket.append(AppUtil.toHexByte1(fixture.getGreen()));
            builderPacket.append(AppUtil.toHexByte1(fixture.getBlue()));
            builderPacket.append(AppUtil.toHexByte1(fixture.getWhite()));
            builderPacket.append(AppUtil.toHexByte1(fixture.getDim()));
            builderPacket.append(AppUtil.toHexByte1(0));
            builderPacket.append(AppUtil.toHexByte1(0));
            builderPacket.append(AppUtil.toHexByte1(0));
            // An empty TX buffer means the command is written and uploaded at once; otherwise it
            // is only appended to the FIFO, with no upload started here.
            if (lightControllerInterface.getVspBuffersController().getTxBuffer().getSize() <= 0) {
                lightControllerInterface.writeToFifoAndUploadDataToRemoteDevice("send " + fixture.getId() + " " + builderPacket.toString() + MainActivity.UID_IN_HEX + "\r");
            } else {
                lightControllerInterface.writeToFifo("send " + fixture.getId() + " " + builderPacket.toString() + MainActivity.UID_IN_HEX + "\r");
            }
        }
    }

    /**
     * Payload layout: bytes 0-1 checksum, 2 replay counter, 3 fixture id (one byte), 4-11 the
     * eight slider values, 12-15 UID, 16-17 zero.
     */
    public void sendSlidersValuesHandlerUsingAdverts(LightControllerServer lightControllerInterface, Fixture fixture){
        if(REPLAY_COUNTER>=255){
            REPLAY_COUNTER = 0;
        }

        byte[]  replay          = null;
        byte[]  idByte          = null;
        byte[]  checkSum        = null;
        byte[]  uidBA           = null;
        byte[]  payload         = null;
        // Each row is replaced by a one-byte array below; the initial rows are never used.
        byte[][] sliderValues   = new byte[8][1];
        StringBuilder builderPacket = new StringBuilder();

        replay = AppUtil.intToByteArray(REPLAY_COUNTER, 1);
        idByte = AppUtil.intToByteArray(fixture.getId(), 1);
        uidBA = AppUtil.intToByteArray(Integer.parseInt(MainActivity.mCurrentUID), 4);
        payload = new byte[18];
        sliderValues[0] = AppUtil.intToByteArray(fixture.getRed(), 1);
        builderPacket.append((char)fixture.getRed());
        sliderValues[1] = AppUtil.intToByteArray(fixture.getGreen(), 1);
        builderPacket.append((char)fixture.getGreen());
        sliderValues[2] = AppUtil.intToByteArray(fixture.getBlue(), 1);
        builderPacket.append((char)fixture.getBlue());
        sliderValues[3] = AppUtil.intToByteArray(fixture.getWhite(), 1);
        builderPacket.append((char)fixture.getWhite());
        sliderValues[4] = AppUtil.intToByteArray(fixture.getDim(), 1);
        builderPacket.append((char)fixture.getDim());
        sliderValues[5] = AppUtil.intToByteArray(0, 1);
        builderPacket.append((char)0);
        sliderValues[6] = AppUtil.intToByteArray(0, 1);
        builderPacket.append((char)0);
        sliderValues[7] = AppUtil.intToByteArray(0, 1);
        builderPacket.append((char)0);
        // 16 chars mirroring payload bytes 2-17: replay, id, eight values, four UID bytes and the
        // two trailing zeros.
        String str = ""+(char)replay[0]+(char)idByte[0]+builderPacket.toString()+(char)uidBA[0]+(char)uidBA[1]+(char)uidBA[2]+(char)uidBA[3]+(char)0+(char)0;
        checkSum = AppUtil.intToByteArray(AppUtil.calcChecksum(str), 2);
        System.arraycopy(checkSum, 0, payload, 0, checkSum.length); // checksum 16 bits
        System.arraycopy(replay, 0, payload, 2, replay.length); // replay counter 8 bits
        System.arraycopy(idByte, 0, payload, 3, idByte.length); // access ID 8 bits
        // Value i lands at index i+4, so the eight values fill bytes 4-11.
        for (int i = 0; i < sliderValues.length; i ++){
            System.arraycopy(sliderValues[i], 0, payload, (i+4), sliderValues[i].length); // values 8 bits
        }
        // With eight values, sliderValues.length+4 is 12, so the UID fills bytes 12-15.
        System.arraycopy(uidBA, 0, payload, (sliderValues.length+4), uidBA.length); // UID 32 bits

        lightControllerInterface.sendData(payload);
        REPLAY_COUNTER ++;
    }

    /**
     * Only a client receives the company id, as "advcmpid <id>\r", uploaded at once and with no
     * connection check; on a server this does nothing.
     */
    public void sendCompanyID(){
        if (this.lightControllerInterface instanceof  LightControllerClient) {
            LightControllerClient mLightControllerClient = (LightControllerClient)lightControllerInterface;
            mLightControllerClient.writeToFifoAndUploadDataToRemoteDevice("advcmpid "+ MainActivity.SELECTED_COMPANY_ID +"\r");
        }
    }
}
