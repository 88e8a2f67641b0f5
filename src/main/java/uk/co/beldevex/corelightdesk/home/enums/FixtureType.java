/*
 * Describes the selectable fixture models. Each has a position that getTypeByPosition matches, a
 * string resource for its label, and the channel offset it connects to inside a unit's block.
 * Colour models start at the RED offset and white-only models at DIMMER. SELECT_TYPE is the
 * placeholder and has an offset of -1.
 */
package uk.co.beldevex.corelightdesk.home.enums;

import uk.co.beldevex.corelightdesk.R;

public enum FixtureType {
    SELECT_TYPE(0, R.string.select_type, -1),
    COLOUR_POINT_MINI(1, R.string.colour_point_mini, FixtureChannel.RED.getId()),
    TABLE_POINT_COLOUR(2, R.string.table_point_colour, FixtureChannel.RED.getId()),
    TABLE_POINT_WHITE(3, R.string.table_point_white, FixtureChannel.DIMMER.getId()),
    PIN_POINT_WHITE(4, R.string.pin_point_white, FixtureChannel.DIMMER.getId());

    private final int position;
    private final int labelResId;
    private final int channelNumber;

    FixtureType(int position, int labelResId, int channelNumber) {
        this.position = position;
        this.labelResId = labelResId;
        this.channelNumber = channelNumber;
    }

    public int getPosition() {
        return position;
    }

    public int getLabelResId() {
        return labelResId;
    }

    /**
     * Linear search over the constants; an unmatched position such as 7 or -1 falls back to
     * SELECT_TYPE instead of throwing.
     */
    public static FixtureType getTypeByPosition(int position) {
        FixtureType[] values = values();
        for (FixtureType value : values) {
            if (value.position == position) {
                return value;
            }
        }
        return SELECT_TYPE;
    }

    // Each unit occupies one block of channels; this type's channel is offset within the unit's block.
    public int getChannelToConnect(int unit) {
        int channelsRange = FixtureChannel.values().length;
        // The block size is the eight FixtureChannel values, and units are 1-based. For example,
        // unit 3 of TABLE_POINT_WHITE gives 8*3 - 8 + 5 = 21, and unit 1 of COLOUR_POINT_MINI
        // gives 1. SELECT_TYPE's -1 lands one below the unit's block, giving 7 for unit 2.
        return channelsRange * unit - channelsRange + channelNumber;
    }
}
