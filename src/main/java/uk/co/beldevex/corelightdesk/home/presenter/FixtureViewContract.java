/*
 * Pairs the view and presenter interfaces for the single-fixture editing screen. The presenter
 * takes user actions: level and colour changes, type changes, copy and paste, stepping between
 * fixtures, and on, off and clear. It answers through View: colorChanged after a value change,
 * restoreUiState when the current fixture is replaced, and the two enable-state setters when the
 * type decides which controls apply.
 */
package uk.co.beldevex.corelightdesk.home.presenter;

import uk.co.beldevex.corelightdesk.home.enums.FixtureType;
import uk.co.beldevex.corelightdesk.home.model.Fixture;

public class FixtureViewContract {

    public interface View {

        /**
         * rgb is the packed colour; the other five are the individual component and level values.
         */
        void colorChanged(int rgb, int red, int green, int blue, int white, int dim);

        void restoreUiState(Fixture fixture);

        void copyFixture();

        void invalidFixtureType();

        void updateWhiteChannelViewsEnabledState(boolean enable);

        void updateColorViewsEnabledState(boolean enable);
    }

    public interface Presenter {

        void setFixture(int id);

        void updateDim(int value);

        void updateWhite(int value);

        void updateRGB(int color);

        void sendFixtureDataWithoutDelay();

        void connect();

        void restoreUiState();

        void copyFixture();

        void pasteFixture();

        void fixtureIncrease();

        void fixtureDecrease();

        void off();

        void on();

        void clear();

        void updateType(FixtureType fixtureType);

        void configureUiBasedOnType();
    }
}
