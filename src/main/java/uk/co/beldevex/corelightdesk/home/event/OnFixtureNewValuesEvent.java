/*
 * Carries only the id of a fixture whose values were just changed; FixtureViewPresenter posts it
 * as a sticky event.
 */
package uk.co.beldevex.corelightdesk.home.event;

public class OnFixtureNewValuesEvent {

    private int fixtureId;

    public OnFixtureNewValuesEvent(int fixtureId) {
        this.fixtureId = fixtureId;
    }

    public int getFixtureId() {
        return fixtureId;
    }
}
