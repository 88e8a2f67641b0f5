/*
 * Robolectric tests that drive MainActivity's light-controller Bluetooth link against a simulated
 * VspPeer, plus direct checks of FifoQueue. Each connection goes through the Connect menu, the
 * device picker result and a simulated GATT connect. The tests then press buttons and compare the
 * bytes the peer recorded, or they push notifications and compare the toasts that result. The
 * activity is built fresh for every test, and idle() must run after any step whose effects are
 * posted to the main looper.
 */
package uk.co.beldevex.corelightdesk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import uk.co.beldevex.corelightdesk.advanced.DeviceListActivity;
import uk.co.beldevex.corelightdesk.bt.ble.central.LightControllerClient;
import uk.co.beldevex.corelightdesk.bt.ble.misc.BleDefinedUUIDs;
import uk.co.beldevex.corelightdesk.home.ui.MainActivity;
import uk.co.beldevex.corelightdesk.other.misc.FifoQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class VspControllerTest {
    /**
     * These are ids of options-menu items; clickMenuItem returns false when no item has the id,
     * and the assertTrue around it then fails.
     */
    private static final int MENU_CONNECT = 1;
    private static final int MENU_DISCONNECT = 2;

    private MainActivity activity;

    @Before
    public void setUp() {
        // Bluetooth is switched on before the activity is built, so the activity's setup already
        // sees an enabled adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void idle() {
        // This runs every main-looper task due within the next 200 ms, so that posted callbacks
        // such as toasts or further writes have happened before the asserts read them.
        shadowMainLooper().idleFor(Duration.ofMillis(200));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Picks the peer in the device list started by the menu's Connect, and lets it accept the
     * connection.
     */
    private VspPeer connect(String address, boolean offersVsp) {
        VspPeer peer = new VspPeer(address, offersVsp);
        // The Connect item must start DeviceListActivity for a result; the address string returned
        // under EXTRA_DEVICE stands for the device the user picked.
        assertTrue(shadowOf(activity).clickMenuItem(MENU_CONNECT));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, address));
        // This has to come after receiveResult, because the app's connect opens the GATT, which
        // fires the peer's interceptor and sets peer.gatt.
        peer.connected();
        idle();
        return peer;
    }

    private static String text(VspPeer peer) {
        return new String(peer.written(), StandardCharsets.UTF_8);
    }

    private static void assertChunksOfAtMost20(VspPeer peer) {
        for (byte[] write : peer.writes) {
            assertTrue(write.length <= 20);
        }
    }

    @Test
    public void connectingSendsTheCompanyId() {
        VspPeer peer = connect("00:11:22:33:44:01", true);
        // The only thing written right after connecting is this one carriage-return-terminated
        // command.
        assertEquals("advcmpid 0x8601\r", text(peer));
    }

    @Test
    public void valuesAndEnableChannelAreWrittenAsLinesInChunks() {
        VspPeer peer = connect("00:11:22:33:44:02", true);
        // Dropping the company-id write leaves only the bytes caused by the button press.
        peer.writes.clear();

        click(R.id.red_btn);
        assertEquals("send 1 FF00000000000000" + MainActivity.UID_IN_HEX + "\r", text(peer));
        // The fixed part of the line alone is 23 bytes, so with chunks of at most 20 bytes, two
        // writes mean the whole line is between 21 and 40 bytes long.
        assertEquals(2, peer.writes.size());
        assertChunksOfAtMost20(peer);

        peer.writes.clear();
        click(R.id.connect);
        assertEquals("send 128 0001" + MainActivity.UID_IN_HEX + "\r", text(peer));
    }

    @Test
    public void receivedLinesAreDeliveredWhole() {
        VspPeer peer = connect("00:11:22:33:44:03", true);
        // Toasts from connecting are counted as a baseline so that only the toasts for received
        // lines are compared.
        int toasts = ShadowToast.shownToastCount();

        peer.notify(peer.tx, "OK\r".getBytes());
        idle();
        assertEquals("OK\r", ShadowToast.getTextOfLatestToast());

        peer.notify(peer.tx, "A\rB\rha".getBytes());
        idle();
        // The three new toasts are "OK\r", "A\r" and "B\r"; the trailing "ha" has no carriage
        // return, so it is held back and shown nothing.
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertEquals("B\r", ShadowToast.getTextOfLatestToast());

        peer.notify(peer.tx, "lf\r".getBytes());
        idle();
        // The held "ha" is joined with the next notification to make one whole line.
        assertEquals("half\r", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterDisconnectOrWithoutTheVspServiceNothingIsWritten() {
        VspPeer peer = connect("00:11:22:33:44:04", true);
        assertTrue(shadowOf(activity).clickMenuItem(MENU_DISCONNECT));
        peer.connectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Only the simulated DISCONNECTED state change makes the client report the loss; clicking
        // the menu item alone does not bring the toast.
        idle();
        assertEquals("Light controller: DISCONNECTED", ShadowToast.getTextOfLatestToast());
        peer.writes.clear();
        click(R.id.red_btn);
        assertEquals("", text(peer));

        // This peer offers only a Battery service, so the VSP characteristics are never found and
        // button presses write nothing.
        VspPeer other = connect("00:11:22:33:44:05", false);
        click(R.id.red_btn);
        assertEquals("", text(other));
    }

    @Test
    public void fullDeviceBufferPausesTheChunkChainUntilItHasSpace() {
        VspPeer peer = connect("00:11:22:33:44:06", true);
        peer.writes.clear();
        // A modem-out value of 0 marks the device buffer as full before anything is sent.
        peer.notify(peer.modemOut, new byte[]{0});

        click(R.id.red_btn);
        assertEquals(1, peer.writes.size());

        // The test expects the remaining chunk to be written right inside this notification,
        // without running the looper.
        peer.notify(peer.modemOut, new byte[]{1});
        assertEquals("send 1 FF00000000000000" + MainActivity.UID_IN_HEX + "\r", text(peer));
    }

    @Test
    public void aLinkLostWhileSendingLeavesNothingQueuedForTheNextConnection() {
        VspPeer lost = new VspPeer("00:11:22:33:44:07", true);
        // The client is built directly, with no activity menus or picker, so that its queue can be
        // checked across two connections.
        LightControllerClient client = new LightControllerClient(activity, activity);
        client.connect(lost.device, false);
        lost.connected();
        lost.notify(lost.modemOut, new byte[]{0});
        // This line stays queued because the buffer was marked full just before.
        client.writeToFifo("send 1 FF00000000000000" + MainActivity.UID_IN_HEX + "\r");
        lost.connectionChange(8, BluetoothProfile.STATE_DISCONNECTED); // link supervision timeout

        VspPeer next = new VspPeer("00:11:22:33:44:08", true);
        client.connect(next.device, false);
        next.connected();
        client.writeToFifo("x\r");
        // Only "x\r" may reach the new peer; any leftover from the lost link would show up in
        // front of it.
        assertEquals("x\r", text(next));
    }

    private static long bondReceivers() {
        // This counts the application's registered receivers whose filter includes the
        // bond-state-change action.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getIntentFilter().hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)).count();
    }

    @Test
    public void failedBondingAfterAnAuthenticationFailureUnregistersTheBondReceiver() {
        VspPeer peer = connect("00:11:22:33:44:09", true);
        BluetoothGattDescriptor cccd = peer.tx.getDescriptor(BleDefinedUUIDs.Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
        // An authentication failure on the TX notification descriptor write makes the client
        // register a receiver for bond-state changes.
        shadowOf(peer.gatt).getGattCallback().onDescriptorWrite(peer.gatt, cccd, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        assertEquals(1, bondReceivers());

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, peer.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        idle();
        // The bond failing (BOND_NONE for this device) must take that receiver away again.
        assertEquals(0, bondReceivers());
    }

    @Test
    public void fifoQueueReadsChunksAndWholeLines() {
        FifoQueue queue = new FifoQueue();
        StringBuilder dest = new StringBuilder();
        queue.write("abc");
        // Without a carriage return, read(dest) takes nothing and returns 0, leaving all 3
        // characters queued.
        assertEquals(0, queue.read(dest));
        assertEquals(3, queue.getSize());

        queue.write("\rdef\r");
        // Once "\r" arrives, read(dest) moves exactly the first line, "abc\r" (4 characters), and
        // leaves "def\r" queued.
        assertEquals(4, queue.read(dest));
        assertEquals("abc\r", dest.toString());

        dest.setLength(0);
        // read(dest, n) ignores line ends and takes up to n characters: 2 here, then the 2 that
        // are left even though 20 were allowed, then 0 once the queue is empty.
        assertEquals(2, queue.read(dest, 2));
        assertEquals(2, queue.read(dest, 20));
        assertEquals("def\r", dest.toString());
        assertEquals(0, queue.read(dest, 20));

        queue.write("x\r");
        // flush drops queued data, even a complete line.
        queue.flush();
        assertEquals(0, queue.getSize());
    }
}
