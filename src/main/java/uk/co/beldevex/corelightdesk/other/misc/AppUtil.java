package uk.co.beldevex.corelightdesk.other.misc;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AppUtil {

    /**
     * Two upper-case hex digits, for example 255 gives "FF".
     */
    public static String toHexByte1(int value) {
        return String.format(Locale.US, "%02X", value & 0xFF);
    }

    /**
     * Four upper-case hex digits, for example 13 gives "000D".
     */
    public static String toHexByte2(int value) {
        return String.format(Locale.US, "%04X", value & 0xFFFF);
    }

    /**
     * The lowest length bytes of value, most significant first.
     */
    public static byte[] intToByteArray(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * (length - 1 - i)));
        }
        return bytes;
    }

    /**
     * The 16-bit sum of the string's char values.
     */
    public static int calcChecksum(String data) {
        int sum = 0;
        for (int i = 0; i < data.length(); i++) {
            sum += data.charAt(i);
        }
        return sum & 0xFFFF;
    }

    /**
     * The 16- and 128-bit service UUIDs listed in an advertisement record. Each AD structure is a
     * length byte (covering the type and the data), a type byte and the data; a zero length ends
     * the record.
     */
    public static List<UUID> parseUuids(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<>();
        int offset = 0;
        while (offset + 1 < scanRecord.length) {
            int length = scanRecord[offset] & 0xFF;
            if (length == 0) {
                break;
            }
            int type = scanRecord[offset + 1];
            int end = Math.min(offset + 1 + length, scanRecord.length);
            ByteBuffer data = ByteBuffer.wrap(scanRecord, offset + 2, end - offset - 2).order(ByteOrder.LITTLE_ENDIAN);
            switch (type) {
                case 0x02: // Incomplete list of 16-bit service UUIDs
                case 0x03: // Complete list of 16-bit service UUIDs
                    while (data.remaining() >= 2) {
                        uuids.add(UUID.fromString(String.format(Locale.US, "%08x-0000-1000-8000-00805f9b34fb", data.getShort() & 0xFFFF)));
                    }
                    break;
                case 0x06: // Incomplete list of 128-bit service UUIDs
                case 0x07: // Complete list of 128-bit service UUIDs
                    while (data.remaining() >= 16) {
                        long leastSignificantBits = data.getLong();
                        uuids.add(new UUID(data.getLong(), leastSignificantBits));
                    }
                    break;
            }
            offset = end;
        }
        return uuids;
    }

    public static int getColor(Context context, int resId) {
        return context.getResources().getColor(resId, context.getTheme());
    }
}
