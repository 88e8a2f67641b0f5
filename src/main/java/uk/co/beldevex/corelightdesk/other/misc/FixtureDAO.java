/*
 * Saves Fixture objects as Gson JSON in a private SharedPreferences file, one entry per fixture.
 * The key is the decimal text of the fixture id. store serialises the fixture and writes it;
 * retrieve reads the same key back and deserialises it. Any instance built over the same context
 * reads the same file, so one instance sees what another stored.
 */
package uk.co.beldevex.corelightdesk.other.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import uk.co.beldevex.corelightdesk.home.model.Fixture;

/**
 * Keeps each fixture as Gson JSON in shared preferences, under its id.
 */
public class FixtureDAO {

    /**
     * Every FixtureDAO built from the same context opens this file, so separate instances share
     * their entries.
     */
    private static final String PREFERENCES_NAME = "fixtures";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public FixtureDAO(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A fixture that was never stored comes back as a new one with that id.
     */
    public Fixture retrieve(int id) {
        // Fixture 7 is read from the key "7"; the null default is how an id that was never stored
        // is detected.
        String json = preferences.getString(String.valueOf(id), null);
        return json == null ? new Fixture(id) : gson.fromJson(json, Fixture.class);
    }

    public void store(Fixture fixture) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // retrieve right after sees the new JSON. Storing the same id again replaces the old
        // entry.
        preferences.edit().putString(String.valueOf(fixture.getId()), gson.toJson(fixture)).apply();
    }
}
