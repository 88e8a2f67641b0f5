/*
 * Keeps the fixture shown on the editing screen. Every change is stored through FixtureDAO,
 * mirrored to the view and announced on the EventBus as a sticky event. setFixture must run first,
 * because most methods dereference the current fixture. Level and colour edits announce after a
 * 150 ms delay, while paste announces at once; connect posts a separate event only for a real
 * type. Fixture ids wrap within 1 to 63, and a copied fixture stays in memory until it is pasted
 * over another id.
 */
package uk.co.beldevex.corelightdesk.home.presenter;

import android.content.Context;
import android.os.Handler;

import org.greenrobot.eventbus.EventBus;

import uk.co.beldevex.corelightdesk.home.enums.FixtureType;
import uk.co.beldevex.corelightdesk.home.event.OnFixtureConnectionClickEvent;
import uk.co.beldevex.corelightdesk.home.event.OnFixtureNewValuesEvent;
import uk.co.beldevex.corelightdesk.home.model.Fixture;
import uk.co.beldevex.corelightdesk.other.misc.AppUtil;
import uk.co.beldevex.corelightdesk.other.misc.FixtureDAO;

public class FixtureViewPresenter implements FixtureViewContract.Presenter {

    private static final int INITIAL_FIXTURE_UNIT_ID = 1;
    private static final int TOTAL_FIXTURE_UNITS = 63;
    /**
     * Slider bounds: off and on set dim to these, and clear zeroes dim and white with them.
     */
    private static final int MINIMUM_SEEKBAR_VALUE = 0;
    private static final int MAXIMUM_SEEKBAR_VALUE = 255;
    private static final int ADVERTISE_FIXTURE_DATA_DELAY_MILLIS = 150;

    private final FixtureViewContract.View view;
    private final FixtureDAO fixtureDAO;
    private Fixture fixture;
    private Fixture copiedFixture;
    private final Context context;
    /**
     * Created on the constructing thread, so that thread must have a Looper; the delayed posts run
     * on it.
     */
    private Handler handler = new Handler();

    public FixtureViewPresenter(Context context, FixtureViewContract.View view) {
        this.view = view;
        this.context = context;
        fixtureDAO = new FixtureDAO(context);
    }

    /**
     * Replaces the current fixture with the DAO's stored record for that id; edits are stored as
     * they happen, so switching loses none.
     */
    public void setFixture(int id) {
        fixture = fixtureDAO.retrieve(id);
    }

    /**
     * Store first, so a later reload by setFixture sees the new value, then refresh the view, then
     * schedule the delayed announcement; updateWhite and updateRGB follow the same order.
     */
    public void updateDim(int value) {
        fixture.setDim(value);
        fixtureDAO.store(fixture);
        view.colorChanged(fixture.getColor(),
                fixture.getRed(), fixture.getGreen(),
                fixture.getBlue(),
                fixture.getWhite(),
                fixture.getDim());
        sendFixtureNewValuesEventWithDelay();
    }

    public void updateWhite(int value) {
        fixture.setWhite(value);
        fixtureDAO.store(fixture);
        view.colorChanged(fixture.getColor(),
                fixture.getRed(), fixture.getGreen(),
                fixture.getBlue(),
                fixture.getWhite(),
                fixture.getDim());
        sendFixtureNewValuesEventWithDelay();
    }

    public void updateRGB(int color) {
        fixture.setColor(color);
        fixtureDAO.store(fixture);
        // getColor rebuilds an opaque colour from the stored components, so the view never
        // receives the argument's alpha.
        view.colorChanged(fixture.getColor(),
                fixture.getRed(), fixture.getGreen(),
                fixture.getBlue(), fixture.getWhite(),
                fixture.getDim());
        sendFixtureNewValuesEventWithDelay();
    }

    public void sendFixtureDataWithoutDelay() {
        // Posts at once and cancels nothing; a delayed post scheduled earlier by an edit still
        // fires afterwards.
        EventBus.getDefault().postSticky(new OnFixtureNewValuesEvent(fixture.getId()));
    }

    private void sendFixtureNewValuesEventWithDelay() {
        int fixtureId = fixture.getId();
        // Each call schedules its own post, and calls are not merged. The id is read now, so a
        // fixture switch within 150 ms still announces the edited fixture. postSticky replaces
        // the previous sticky event of the same class.
        handler.postDelayed(() -> EventBus.getDefault().postSticky(new OnFixtureNewValuesEvent(fixtureId)), ADVERTISE_FIXTURE_DATA_DELAY_MILLIS);
    }

    public void connect() {
        // SELECT_TYPE has no channel, so the view is told the type is invalid and no connection
        // event is sent.
        if (fixture.getType() == FixtureType.SELECT_TYPE) {
            view.invalidFixtureType();
            return;
        }
        EventBus.getDefault().postSticky(new OnFixtureConnectionClickEvent(fixture.getId()));
    }

    public void restoreUiState() {
        view.restoreUiState(fixture);
    }

    public void copyFixture() {
        copiedFixture = fixture.getDeepCopy();
        view.copyFixture();
    }

    public void pasteFixture() {
        if (copiedFixture == null) {
            return;
        }
        // Only dim, white and colour come from the copy; the id and type stay the current
        // fixture's. For example, copying fixture 4 and pasting onto 9 stores fixture 9 with its
        // own type and 4's levels.
        copiedFixture.setId(fixture.getId());
        copiedFixture.setType(fixture.getType());
        fixtureDAO.store(copiedFixture);
        // Reloads from the DAO before announcing and redrawing, so the event and the view both
        // reflect the stored pasted record.
        setFixture(fixture.getId());
        sendFixtureDataWithoutDelay();
        restoreUiState();
    }

    @Override
    public void fixtureIncrease() {
        // Steps forward with wrap-around: 62 goes to 63, and 63 goes back to 1.
        int fixtureId = fixture.getId() < TOTAL_FIXTURE_UNITS
                ? fixture.getId() + 1
                : INITIAL_FIXTURE_UNIT_ID;
        setFixture(fixtureId);
        restoreUiState();
    }

    @Override
    public void fixtureDecrease() {
        // Steps back with wrap-around: 2 goes to 1, and 1, or any id below it, goes to 63.
        int fixtureId = fixture.getId() <= INITIAL_FIXTURE_UNIT_ID
                ? TOTAL_FIXTURE_UNITS
                : fixture.getId() - 1;
        setFixture(fixtureId);
        restoreUiState();
    }

    public void off() {
        updateDim(MINIMUM_SEEKBAR_VALUE);
    }

    public void on() {
        updateDim(MAXIMUM_SEEKBAR_VALUE);
    }

    public void clear() {
        // These are three separate updates, so they produce three stores, three colorChanged calls
        // and three delayed posts, each 150 ms after its own call.
        updateDim(MINIMUM_SEEKBAR_VALUE);
        updateWhite(MINIMUM_SEEKBAR_VALUE);
        updateRGB(AppUtil.getColor(context, android.R.color.black));
    }

    @Override
    public void updateType(FixtureType fixtureType) {
        fixture.setType(fixtureType);
        fixtureDAO.store(fixture);
        configureUiBasedOnType();
    }

    @Override
    public void configureUiBasedOnType() {
        // SELECT_TYPE matches no case, so the controls keep whatever enabled state they already
        // had.
        switch (fixture.getType()) {
            case COLOUR_POINT_MINI:
            case TABLE_POINT_COLOUR:
                view.updateColorViewsEnabledState(true);
                view.updateWhiteChannelViewsEnabledState(true);
                break;
            case PIN_POINT_WHITE:
            case TABLE_POINT_WHITE:
                view.updateColorViewsEnabledState(false);
                view.updateWhiteChannelViewsEnabledState(false);
                break;
        }
    }
}
