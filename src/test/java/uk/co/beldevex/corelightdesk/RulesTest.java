package uk.co.beldevex.corelightdesk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import uk.co.beldevex.corelightdesk.home.enums.FixtureType;
import uk.co.beldevex.corelightdesk.home.model.Fixture;
import uk.co.beldevex.corelightdesk.other.misc.AppUtil;
import uk.co.beldevex.corelightdesk.other.misc.FixtureDAO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void hexAndByteConversions() {
        assertEquals("FF", AppUtil.toHexByte1(255));
        assertEquals("0A", AppUtil.toHexByte1(10));
        assertEquals("000D", AppUtil.toHexByte2(13));
        assertEquals("ABCD", AppUtil.toHexByte2(0xABCD));
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, AppUtil.intToByteArray(0x12345678, 4));
        assertArrayEquals(new byte[]{0x56, 0x78}, AppUtil.intToByteArray(0x12345678, 2));
        assertArrayEquals(new byte[]{(byte) 0xFE}, AppUtil.intToByteArray(254, 1));
    }

    @Test
    public void checksumIsTheSixteenBitSumOfTheChars() {
        assertEquals('a' + 'b' + 1, AppUtil.calcChecksum("ab\u0001"));
        assertEquals(0x0001, AppUtil.calcChecksum("\uFFFF\u0002"));
        assertEquals(0, AppUtil.calcChecksum(""));
    }

    @Test
    public void parseUuidsReadsSixteenAndOneHundredTwentyEightBitLists() {
        byte[] record = {
                0x02, 0x01, 0x06,                       // flags, skipped
                0x05, 0x03, 0x0F, 0x18, 0x0A, 0x18,     // 16-bit: 0x180F, 0x180A
                0x11, 0x07,                             // 128-bit, least significant byte first
                0x7c, 0x16, (byte) 0xa5, 0x5e, (byte) 0xba, 0x11, (byte) 0xcb, (byte) 0x92,
                0x0c, 0x49, 0x7f, (byte) 0xb8, 0x01, 0x11, (byte) 0x9a, 0x56,
                0x00, 0x03, 0x0F, 0x18};                // a zero length ends the record
        assertEquals(Arrays.asList(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c")), AppUtil.parseUuids(record));

        assertEquals(Collections.emptyList(), AppUtil.parseUuids(new byte[]{0x02, 0x01, 0x06, 0x00}));
    }

    @Test
    public void fixtureTypeChannelsAndPositionFallback() {
        assertEquals(1, FixtureType.TABLE_POINT_COLOUR.getChannelToConnect(1));
        assertEquals(17, FixtureType.COLOUR_POINT_MINI.getChannelToConnect(3));
        assertEquals(13, FixtureType.PIN_POINT_WHITE.getChannelToConnect(2));
        assertEquals(-1, FixtureType.SELECT_TYPE.getChannelToConnect(1));
        for (FixtureType type : FixtureType.values()) {
            assertEquals(type, FixtureType.getTypeByPosition(type.getPosition()));
        }
        assertEquals(FixtureType.SELECT_TYPE, FixtureType.getTypeByPosition(9));
    }

    @Test
    public void fixtureDaoStoresAndRetrievesAndDefaultsUnstoredIds() {
        FixtureDAO dao = new FixtureDAO(RuntimeEnvironment.getApplication());
        Fixture fixture = new Fixture(7);
        fixture.setColor(0x102030);
        fixture.setWhite(4);
        fixture.setDim(5);
        fixture.setType(FixtureType.PIN_POINT_WHITE);
        dao.store(fixture);

        Fixture stored = new FixtureDAO(RuntimeEnvironment.getApplication()).retrieve(7);
        assertEquals(Arrays.asList(7, 0x10, 0x20, 0x30, 4, 5, FixtureType.PIN_POINT_WHITE),
                Arrays.asList(stored.getId(), stored.getRed(), stored.getGreen(), stored.getBlue(), stored.getWhite(), stored.getDim(), stored.getType()));

        Fixture unstored = dao.retrieve(8);
        assertEquals(Arrays.asList(8, 0, 0, 0, 0, 0, FixtureType.TABLE_POINT_COLOUR),
                Arrays.asList(unstored.getId(), unstored.getRed(), unstored.getGreen(), unstored.getBlue(), unstored.getWhite(), unstored.getDim(), unstored.getType()));
    }
}
