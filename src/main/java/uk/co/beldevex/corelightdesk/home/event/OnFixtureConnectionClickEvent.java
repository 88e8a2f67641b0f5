package uk.co.beldevex.corelightdesk.home.event;

/**
 * Posted sticky when a fixture is connected. It carries only the fixture id.
 */
public class OnFixtureConnectionClickEvent {
    
    private int mSeekbarPageId;

    public OnFixtureConnectionClickEvent(int mSeekbarPageId) {
        this.mSeekbarPageId = mSeekbarPageId;
    }

    public int getFixtureId() {
        return mSeekbarPageId;
    }
}
