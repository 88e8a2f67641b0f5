package uk.co.beldevex.corelightdesk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import uk.co.beldevex.corelightdesk.advanced.AdvancedActivity;
import uk.co.beldevex.corelightdesk.advanced.BLeSerialPortService;
import uk.co.beldevex.corelightdesk.advanced.DeviceListActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AdvancedActivityTest {
    private static final String LINE_1 = ":10000000000102030405060708090A0B";
    private static final String LINE_2 = ":00000001FF";

    private AdvancedActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The host's part: binding reaches the real service.
        BLeSerialPortService service = Robolectric.buildService(BLeSerialPortService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLeSerialPortService.class), service.onBind(null));
        activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        idle();
    }

    /**
     * Runs what the main thread and the presenter's background thread have queued.
     */
    private static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent clickScan() {
        assertEquals("Scan", text(R.id.connect_and_disconnect_action));
        click(R.id.connect_and_disconnect_action);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
        return picker;
    }

    private VspPeer connect(String address, boolean offersVsp) {
        VspPeer peer = new VspPeer(address, offersVsp);
        shadowOf(activity).receiveResult(clickScan(), Activity.RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, address));
        peer.connected();
        idle();
        return peer;
    }

    private void chooseFirmwareFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "firmware.hex");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(LINE_1 + "\n" + LINE_2 + "\n");
        }
        click(R.id.select_file_action);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf("firmware.hex"));
        idle();
        assertEquals(file.getAbsolutePath(), text(R.id.file_selected_name_value));
    }

    private static void reply(VspPeer peer, String data) {
        peer.notify(peer.tx, data.getBytes(StandardCharsets.UTF_8));
        idle();
    }

    private static String line(String line) {
        return String.format("%02X", line.length()) + "11" + line;
    }

    private static String written(VspPeer peer) {
        return new String(peer.written(), StandardCharsets.UTF_8);
    }

    @Test
    public void scanListsEachDeviceOnceThenConnectsAndDisconnects() {
        Intent picker = clickScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice lamp = adapter.getRemoteDevice("00:11:22:33:55:01");
        BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:55:02");
        shadowOf(lamp).setName("Lamp");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, picker).setup().get();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(lamp, -40, new byte[0]);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(lamp, -41, new byte[0]);
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic));
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, lamp));
        idle();
        ListView devices = list.findViewById(R.id.devices);
        assertEquals(2, devices.getAdapter().getCount());
        assertEquals("Lamp\n00:11:22:33:55:01", devices.getAdapter().getItem(0));

        VspPeer peer = new VspPeer(lamp.getAddress(), true);
        devices.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertTrue(text(R.id.messages).contains("Connecting..."));
        peer.connected();
        idle();
        assertTrue(text(R.id.messages).contains("Connected"));
        assertEquals("Disconnect", text(R.id.connect_and_disconnect_action));

        click(R.id.connect_and_disconnect_action);
        peer.connectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(text(R.id.messages).contains("Disconnected"));

        connect("00:11:22:33:55:03", false);
        assertTrue(text(R.id.messages).endsWith("Failed to connect\n"));
        assertEquals("Scan", text(R.id.connect_and_disconnect_action));
    }

    @Test
    public void checkFirmwareSendsTheCommandUnchangedAndShowsTheVersion() {
        VspPeer peer = connect("00:11:22:33:55:04", true);
        click(R.id.check_fw_action);
        assertArrayEquals(new byte[]{0x07, 0x11, 0x55, 0x55, 0x00, 0x02, (byte) 0xFE, 0x04, 0, 0}, peer.written());

        reply(peer, "abcd\u0000x\u0002\u0001");
        assertEquals(" v1.2", text(R.id.firmware_version_value));
    }

    @Test
    public void uploadSendsLinePerAckAndEndsOnLastAckNakOrCancel() throws Exception {
        VspPeer peer = connect("00:11:22:33:55:05", true);
        // With no file chosen nothing is sent.
        click(R.id.all_lines_action);
        assertEquals("Please select a file first", ShadowToast.getTextOfLatestToast());
        click(R.id.one_line_action);
        assertEquals(0, peer.writes.size());

        chooseFirmwareFile();
        click(R.id.all_lines_action);
        assertFalse(activity.findViewById(R.id.all_lines_action).isEnabled());
        assertEquals(line(LINE_1), written(peer));
        for (byte[] write : peer.writes) {
            assertTrue(write.length <= 20);
        }
        reply(peer, "ACK");
        assertEquals(line(LINE_1) + line(LINE_2), written(peer));
        reply(peer, "ACK");
        assertTrue(text(R.id.messages).endsWith("Firmware uploaded successfully\n"));
        assertTrue(activity.findViewById(R.id.all_lines_action).isEnabled());
        assertFalse(activity.findViewById(R.id.firmware_updating_cancel_action).isEnabled());

        peer.writes.clear();
        click(R.id.all_lines_action);
        reply(peer, "NAK");
        assertTrue(text(R.id.messages).endsWith("Transfer Failed\n"));
        assertTrue(activity.findViewById(R.id.all_lines_action).isEnabled());

        peer.writes.clear();
        click(R.id.all_lines_action);
        click(R.id.firmware_updating_cancel_action);
        reply(peer, "ACK");
        assertTrue(text(R.id.messages).endsWith("Transfer cancelled\n"));
        assertEquals(line(LINE_1), written(peer));

        // A cancel that no reply answered does not stop the next upload.
        click(R.id.all_lines_action);
        click(R.id.firmware_updating_cancel_action);
        peer.writes.clear();
        click(R.id.all_lines_action);
        reply(peer, "ACK");
        assertEquals(line(LINE_1) + line(LINE_2), written(peer));
    }

    @Test
    public void locationAndStoragePermissionsAreAskedInOneRequest() {
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void oneLineSendsTheDebugFrameAndType2RepliesShowAsHex() throws Exception {
        VspPeer peer = connect("00:11:22:33:55:06", true);
        chooseFirmwareFile();
        click(R.id.one_line_action);
        assertArrayEquals(new byte[]{0x0b, 0x11, 0x55, 0x55, 0x02, 0x02, 0, 0, 0, 0x02, (byte) 0xFA, 0x04, 0, 0, 0, 0, 0, 0, 0, 0}, peer.written());

        reply(peer, "abcd\u0002K");
        assertTrue(text(R.id.messages).endsWith("0x61 0x62 0x63 0x64 0x02 0x4B \n"));

        // A reply of another type is ignored.
        String before = text(R.id.messages);
        reply(peer, "abcd\u0003K");
        assertEquals(before, text(R.id.messages));
        // So is one too short to have a type.
        reply(peer, "OK");
        assertEquals(before, text(R.id.messages));
    }
}
