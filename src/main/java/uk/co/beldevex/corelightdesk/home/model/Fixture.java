/*
 * Holds one fixture's state: id, type, dimmer, white level and separate red, green and blue
 * components. Colour is also exposed as one packed int, which is built from or split into the
 * three component fields, while dim and white stay separate. getDeepCopy makes an independent
 * instance through a Gson JSON round trip, and the presenter relies on it for copy and paste.
 */
package uk.co.beldevex.corelightdesk.home.model;

import android.graphics.Color;

import com.google.gson.Gson;

import uk.co.beldevex.corelightdesk.home.enums.FixtureType;

public class Fixture {
    private int id;
    private int dim;
    private int red;
    private int green;
    private int blue;
    private int white;

    private FixtureType fixtureType;

    public Fixture(int id) {
        this.id = id;
        // A new fixture starts as TABLE_POINT_COLOUR, not SELECT_TYPE, and with all levels at 0.
        fixtureType = FixtureType.TABLE_POINT_COLOUR;
    }

    public int getId() {
        return id;
    }

    public int getDim() {
        return dim;
    }

    public String getIdInText() {
        return "" + id;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    public FixtureType getType() {
        return fixtureType;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getWhite() {
        return white;
    }

    public void setType(FixtureType fixtureType) {
        this.fixtureType = fixtureType;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public void setWhite(int white) {
        this.white = white;
    }

    public int getColor() {
        // Color.rgb always sets alpha to fully opaque, whatever colour was last set.
        return Color.rgb(red, green, blue);
    }

    /**
     * Only the red, green and blue bytes of the argument are kept; its alpha is dropped.
     */
    public void setColor(int color) {
        setRed(Color.red(color));
        setGreen(Color.green(color));
        setBlue(Color.blue(color));
    }

    public Fixture getDeepCopy() {
        Gson gson = new Gson();

        String objectString = gson.toJson(this);

        // Gson writes every non-transient field, including the enum by name, and parses them into
        // a new object, so later edits to the copy never reach this instance.
        return gson.fromJson(objectString, Fixture.class);
    }

    public void setId(int id) {
        this.id = id;
    }

}
