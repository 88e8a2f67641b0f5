/*
 * Carries only the id of the fixture whose connect action was chosen; FixtureViewPresenter.connect
 * posts it as a sticky event.
 */
package uk.co.beldevex.corelightdesk.home.event;

public class OnFixtureConnectionClickEvent {
    
    private int fixtureId;

    public OnFixtureConnectionClickEvent(int fixtureId) {
        this.fixtureId = fixtureId;
    }

    public int getFixtureId() {
        return fixtureId;
    }
}
