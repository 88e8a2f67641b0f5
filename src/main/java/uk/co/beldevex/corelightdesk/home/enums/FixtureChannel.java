/*
 * Lists the eight channels of one fixture unit, each with its 1-based offset inside that unit's
 * block.
 */
package uk.co.beldevex.corelightdesk.home.enums;

public enum FixtureChannel {
    RED(1),
    GREEN(2),
    BLUE(3),
    WHITE(4),
    DIMMER(5),
    EFFECT(6),
    LEE_COLOUR(7),
    SPEED_CONTROL(8);

    private int id;

    FixtureChannel(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }


}
