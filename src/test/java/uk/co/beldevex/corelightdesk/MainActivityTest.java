/*
 * Robolectric tests that drive MainActivity through its views. After each change they check three
 * things: what the screen shows, what FixtureDAO has stored, and the manufacturer-specific bytes
 * the BLE advertiser last received. A test first seeds preferences if it needs to, then calls
 * start, then clicks buttons or releases sliders. Each action is followed by a 200 ms run of the
 * main looper, so posted work finishes before the assertions. The assertion helpers decode the
 * 18-byte payload, which holds a checksum, a replay counter, the fixture values and the uid.
 */
package uk.co.beldevex.corelightdesk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import uk.co.beldevex.corelightdesk.bt.BluetoothChecker;
import uk.co.beldevex.corelightdesk.bt.BtDataTransferController;
import uk.co.beldevex.corelightdesk.bt.ble.peripheral.LightControllerServer;
import uk.co.beldevex.corelightdesk.home.enums.FixtureType;
import uk.co.beldevex.corelightdesk.home.model.Fixture;
import uk.co.beldevex.corelightdesk.home.ui.AppColorPickerView;
import uk.co.beldevex.corelightdesk.home.ui.MainActivity;
import uk.co.beldevex.corelightdesk.other.misc.AppUtil;
import uk.co.beldevex.corelightdesk.other.misc.FixtureDAO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Key into the advert's manufacturer-specific data; every payload check reads the bytes stored
     * under it.
     */
    private static final int MANUFACTURER_ID = 34305;

    private BluetoothAdapter adapter;
    private MainActivity activity;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts enabled so that changes get advertised. The Bluetooth-off test turns it
        // off itself after start.
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Kept out of setUp so a test can store fixtures before the activity is created and reads
     * them.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void idle() {
        // Moves the main looper's clock forward by 200 ms, so tasks posted with delays up to that
        // also run, not only tasks due now.
        shadowMainLooper().idleFor(Duration.ofMillis(200));
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void release(int seekBarId, int progress) {
        SeekBar seekBar = view(seekBarId);
        seekBar.setProgress(progress);
        // setProgress alone does not act like a finger being lifted, so the listener's
        // onStopTrackingTouch is called directly. The stored and advertised checks after each
        // release expect the value to have been sent at this point.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
    }

    private Fixture stored(int id) {
        // A fresh DAO reads the same preferences file, so this returns what was persisted, not the
        // activity's in-memory state.
        return new FixtureDAO(activity).retrieve(id);
    }

    private AdvertiseData lastAdvert() {
        // The shadow records the last AdvertiseData handed to the advertiser. It is null if
        // nothing has been advertised since the test began.
        return shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
    }

    private byte[] advertised() {
        return lastAdvert().getManufacturerSpecificData().get(MANUFACTURER_ID);
    }

    private static byte[] uidBytes() {
        // mCurrentUID holds decimal text. intToByteArray puts the most significant byte first, so
        // 0x12345678 becomes 12 34 56 78.
        return AppUtil.intToByteArray(Integer.parseInt(MainActivity.mCurrentUID), 4);
    }

    /**
     * Bytes 0-1 hold the checksum of bytes 2-17 as chars; the slider values are summed as their
     * int values, the other bytes as the chars of signed bytes.
     */
    private static void assertChecksum(byte[] payload, boolean hasValues) {
        int sum = 0;
        for (int i = 2; i < 18; i++) {
            // Bytes 4 to 11 are added as unsigned values when hasValues is set, so red 255 adds
            // 255. Any other negative byte becomes a char with its sign extended: (byte) 128 adds
            // 0xFF80, which is 65408.
            sum += hasValues && i >= 4 && i < 12 ? payload[i] & 0xFF : (char) payload[i];
        }
        // The sum is cut to 16 bits and compared with bytes 0 and 1 read big-endian.
        assertEquals(sum & 0xFFFF, (payload[0] & 0xFF) << 8 | payload[1] & 0xFF);
    }

    private void assertValuesAdvertised(int id, int red, int green, int blue, int white, int dim) {
        byte[] payload = advertised();
        // 18 bytes is below the 23-byte limit at which sendData moves the rest into the scan
        // response, so the whole payload sits in the advertise data.
        assertEquals(18, payload.length);
        byte[] uid = uidBytes();
        // Index 2 is the replay counter and is skipped because it changes on every send. Index 3
        // is the id, then red, green, blue, white and dim. Indexes 9 to 11 are zero, 12 to 15 hold
        // the uid, and 16 to 17 are zero.
        assertArrayEquals(new byte[]{(byte) id, (byte) red, (byte) green, (byte) blue, (byte) white, (byte) dim, 0, 0, 0,
                uid[0], uid[1], uid[2], uid[3], 0, 0}, Arrays.copyOfRange(payload, 3, 18));
        assertChecksum(payload, true);
    }

    private void assertShown(int red, int green, int blue, int white, int dim) {
        assertEquals("R: " + red + " G: " + green + " B: " + blue, text(R.id.color_text));
        // Fails with a ClassCastException if the indicator's background is not a ColorDrawable.
        assertEquals(Color.rgb(red, green, blue), ((ColorDrawable) view(R.id.colour_indicator).getBackground()).getColor());
        assertEquals(white, ((SeekBar) view(R.id.white_channel_seekbar)).getProgress());
        assertEquals(dim, ((SeekBar) view(R.id.brightness_channel_seekbar)).getProgress());
    }

    private void assertStored(int id, int red, int green, int blue, int white, int dim) {
        Fixture fixture = stored(id);
        // Comparing two lists makes one assertion whose failure message shows all five values.
        assertEquals(Arrays.asList(red, green, blue, white, dim),
                Arrays.asList(fixture.getRed(), fixture.getGreen(), fixture.getBlue(), fixture.getWhite(), fixture.getDim()));
    }

    @Test
    public void startShowsFixtureOneWithItsStoredState() {
        Fixture fixture = new Fixture(1);
        fixture.setColor(Color.rgb(10, 20, 30));
        fixture.setWhite(40);
        fixture.setDim(50);
        fixture.setType(FixtureType.TABLE_POINT_WHITE);
        // Written with the application context before start, to the same file the activity later
        // reads.
        new FixtureDAO(RuntimeEnvironment.getApplication()).store(fixture);

        start();

        assertEquals("1", text(R.id.fixture_id));
        // The spinner index is taken from FixtureType.getPosition, so the check follows the enum's
        // positions.
        assertEquals(FixtureType.TABLE_POINT_WHITE.getPosition(), ((Spinner) view(R.id.type)).getSelectedItemPosition());
        assertShown(10, 20, 30, 40, 50);
    }

    @Test
    public void fixtureIncreaseAndDecreaseWrapAndRestoreEachFixture() {
        Fixture last = new Fixture(63);
        // The white value 63 tells fixture 63 apart from a default fixture once the id wraps.
        last.setWhite(63);
        new FixtureDAO(RuntimeEnvironment.getApplication()).store(last);
        start();

        // Decreasing from fixture 1 wraps to 63, and increasing from 63 wraps back to 1. Fixture 1
        // was never stored here, so it shows all zeros.
        click(R.id.fixture_decrease_action);
        assertEquals("63", text(R.id.fixture_id));
        assertShown(0, 0, 0, 63, 0);

        click(R.id.fixture_increase_action);
        assertEquals("1", text(R.id.fixture_id));
        assertShown(0, 0, 0, 0, 0);
    }

    @Test
    public void typeIsStoredAndEnablesOrDisablesColourAndWhiteViews() {
        start();
        Spinner type = view(R.id.type);

        type.setSelection(FixtureType.PIN_POINT_WHITE.getPosition());
        idle();
        assertEquals(FixtureType.PIN_POINT_WHITE, stored(1).getType());
        assertFalse(view(R.id.color_picker_view).isEnabled());
        assertFalse(view(R.id.red_btn).isEnabled());
        assertFalse(view(R.id.white_channel_seekbar).isEnabled());

        type.setSelection(FixtureType.COLOUR_POINT_MINI.getPosition());
        idle();
        assertEquals(FixtureType.COLOUR_POINT_MINI, stored(1).getType());
        assertTrue(view(R.id.color_picker_view).isEnabled());
        assertTrue(view(R.id.red_btn).isEnabled());
        assertTrue(view(R.id.white_channel_seekbar).isEnabled());
    }

    @Test
    public void colourPresetsAndPickerAreStoredShownAndAdvertised() {
        start();
        // Read from resources, so the expected preset colours follow the colour values in the
        // resources.
        int orange = activity.getColor(R.color.orange);
        int purple = activity.getColor(R.color.purple);
        int[][] presets = {
                {R.id.red_btn, Color.RED}, {R.id.green_btn, Color.GREEN}, {R.id.blue_btn, Color.BLUE},
                {R.id.orange_btn, orange}, {R.id.purple_btn, purple}};
        for (int[] preset : presets) {
            click(preset[0]);
            // For example, Color.RED splits into r 255, g 0, b 0, which must match the screen, the
            // stored fixture and the advert.
            int r = Color.red(preset[1]), g = Color.green(preset[1]), b = Color.blue(preset[1]);
            assertShown(r, g, b, 0, 0);
            assertStored(1, r, g, b, 0, 0);
            assertValuesAdvertised(1, r, g, b, 0, 0);
        }

        AppColorPickerView picker = view(R.id.color_picker_view);
        // A down and up at (60, 60) picks a colour. The test only needs that colour to differ from
        // purple, the last preset, to prove the picker changed it.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 60, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 60, 0));
        idle();
        int picked = picker.getColor();
        assertNotEquals(purple, picked);
        assertShown(Color.red(picked), Color.green(picked), Color.blue(picked), 0, 0);
        assertValuesAdvertised(1, Color.red(picked), Color.green(picked), Color.blue(picked), 0, 0);
    }

    @Test
    public void whiteDimOnOffAndClearAreStoredShownAndAdvertised() {
        start();
        // Red is set first so the slider checks also prove the colour survives changes to white
        // and dim.
        click(R.id.red_btn);

        release(R.id.white_channel_seekbar, 120);
        assertStored(1, 255, 0, 0, 120, 0);
        assertValuesAdvertised(1, 255, 0, 0, 120, 0);

        release(R.id.brightness_channel_seekbar, 77);
        assertStored(1, 255, 0, 0, 120, 77);
        assertValuesAdvertised(1, 255, 0, 0, 120, 77);

        // On shows and advertises dim 255 and Off shows and advertises dim 0; white 120 and red
        // stay as they were.
        click(R.id.on_btn);
        assertShown(255, 0, 0, 120, 255);
        assertValuesAdvertised(1, 255, 0, 0, 120, 255);

        click(R.id.off_btn);
        assertShown(255, 0, 0, 120, 0);
        assertValuesAdvertised(1, 255, 0, 0, 120, 0);

        click(R.id.on_btn);
        // Clear runs after On, so it is seen resetting a dim of 255 as well as the colour and
        // white.
        click(R.id.clear_btn);
        assertShown(0, 0, 0, 0, 0);
        assertStored(1, 0, 0, 0, 0, 0);
        assertValuesAdvertised(1, 0, 0, 0, 0, 0);
    }

    @Test
    public void pasteCopiesValuesOntoAnotherFixtureKeepingItsIdAndType() {
        start();
        // Fixture 2 is given COLOUR_POINT_MINI so the paste can be checked to keep that type
        // rather than copy fixture 1's.
        click(R.id.fixture_increase_action);
        ((Spinner) view(R.id.type)).setSelection(FixtureType.COLOUR_POINT_MINI.getPosition());
        idle();
        // Paste is disabled before any copy, and a paste then changes nothing.
        assertFalse(view(R.id.paste_action).isEnabled());
        click(R.id.paste_action);
        assertStored(2, 0, 0, 0, 0, 0);

        click(R.id.fixture_decrease_action);
        click(R.id.blue_btn);
        release(R.id.white_channel_seekbar, 9);
        release(R.id.brightness_channel_seekbar, 200);
        // The copy is taken from fixture 1 holding blue, white 9 and dim 200.
        click(R.id.copy_action);
        assertTrue(view(R.id.paste_action).isEnabled());

        click(R.id.fixture_increase_action);
        click(R.id.paste_action);

        assertStored(2, 0, 0, 255, 9, 200);
        // After the paste, fixture 2 keeps its own id and type while taking fixture 1's five
        // values.
        assertEquals(2, stored(2).getId());
        assertEquals(FixtureType.COLOUR_POINT_MINI, stored(2).getType());
        assertEquals("2", text(R.id.fixture_id));
        assertShown(0, 0, 255, 9, 200);
        assertValuesAdvertised(2, 0, 0, 255, 9, 200);
    }

    @Test
    public void connectAdvertisesTheEnableChannelPayloadOrWarnsOfNoType() {
        start();
        click(R.id.fixture_increase_action);
        click(R.id.fixture_increase_action);
        // Two increases from fixture 1 select fixture 3, whose default type is TABLE_POINT_COLOUR.
        click(R.id.connect);
        byte[] payload = advertised();
        byte[] uid = uidBytes();
        // Fixture 3 of type TABLE_POINT_COLOUR: channel 8 * 3 - 8 + 1 = 17, least significant byte first.
        assertArrayEquals(new byte[]{(byte) 128, 17, 0, uid[0], uid[1], uid[2], uid[3], 0, 0, 0, 0, 0, 0, 0, 0},
                Arrays.copyOfRange(payload, 3, 18));
        // hasValues is false, so every byte is summed as the char of a signed byte. The 128 at
        // index 3 therefore adds 0xFF80.
        assertChecksum(payload, false);

        ((Spinner) view(R.id.type)).setSelection(FixtureType.SELECT_TYPE.getPosition());
        idle();
        AdvertiseData before = lastAdvert();
        click(R.id.connect);
        assertEquals(activity.getString(R.string.invalid_fixture_type), ShadowToast.getTextOfLatestToast());
        // assertSame proves that connect with SELECT_TYPE recorded no new AdvertiseData at all.
        assertSame(before, lastAdvert());
    }

    @Test
    public void withBluetoothOffAChangeIsNotAdvertised() {
        start();
        // Bluetooth is turned off after start, so only the click's send meets the disabled
        // adapter.
        shadowOf(adapter).setEnabled(false);
        click(R.id.red_btn);
        assertEquals("BT must be enabled", ShadowToast.getTextOfLatestToast());
        // With no advertiser there is nothing to stop.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // A server built while BLE is unavailable has no advertiser; stopAdvertising must return
        // without throwing.
        new LightControllerServer(activity, new BluetoothChecker(activity), activity).getBleAdvertiserWrapper().stopAdvertising();
        shadowOf(adapter).setEnabled(true);
        // Null proves that nothing was ever advertised in this test, including by the red click.
        assertNull(lastAdvert());
    }

    @Test
    public void replayCounterRunsFrom0To254ThenWraps() {
        start();
        // This controller and server use the same adapter, so advertised() sees the payloads they
        // send.
        BtDataTransferController controller = new BtDataTransferController(activity,
                new LightControllerServer(activity, new BluetoothChecker(activity), activity), new BluetoothChecker(activity));
        // enableChannel advertises first and gives the counter its starting value.
        controller.enableChannel(1);
        int previous = advertised()[2] & 0xFF;
        boolean wrapped = false;
        // The counter takes 255 values, 0 to 254, so 256 sends must pass 254 at least once,
        // whatever the start. For example, starting at 254, the first send gives 0.
        for (int i = 0; i < 256; i++) {
            controller.sendSlidersValuesHandler(1);
            int replay = advertised()[2] & 0xFF;
            assertTrue(replay < 255);
            assertEquals(previous == 254 ? 0 : previous + 1, replay);
            wrapped |= replay == 0;
            previous = replay;
        }
        assertTrue(wrapped);
    }

    @Test
    public void dataOver23BytesIsSplitIntoAdvertiseDataAndScanResponse() {
        start();
        LightControllerServer server = new LightControllerServer(activity, new BluetoothChecker(activity), activity);
        // The values 1 to 30 make each position recognisable. Indexes 0 to 22 should appear in the
        // advertise data and 23 to 29 in the scan response.
        byte[] data = new byte[30];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }
        server.sendData(data);
        assertArrayEquals(Arrays.copyOfRange(data, 0, 23), server.getBleAdvertiserWrapper().getAdvertiseData().getManufacturerSpecificData().get(MANUFACTURER_ID));
        assertArrayEquals(Arrays.copyOfRange(data, 23, 30), server.getBleAdvertiserWrapper().getScanResponseData().getManufacturerSpecificData().get(MANUFACTURER_ID));
    }
}
