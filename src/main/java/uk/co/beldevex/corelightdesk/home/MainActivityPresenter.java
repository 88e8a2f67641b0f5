/*
 * Forwards main-screen actions to a BtDataTransferController built from the view's application
 * context, the light-controller interface and the Bluetooth checker. Each public method passes its
 * argument straight through to the controller method of the same name. The controller is the only
 * collaborator the methods use.
 */
package uk.co.beldevex.corelightdesk.home;

import android.content.Context;

import uk.co.beldevex.corelightdesk.bt.BluetoothChecker;
import uk.co.beldevex.corelightdesk.bt.BtDataTransferController;
import uk.co.beldevex.corelightdesk.bt.LightControllerInterface;
import uk.co.beldevex.corelightdesk.home.model.Fixture;
import uk.co.beldevex.corelightdesk.home.ui.MainActivity;
import uk.co.beldevex.corelightdesk.other.misc.FixtureDAO;

public class MainActivityPresenter {

    private MainActivity view;
    private FixtureDAO fixtureDAO;
    private final BtDataTransferController btDataTransferController;
    private Fixture fixture;

    public MainActivityPresenter(MainActivity view, LightControllerInterface lci, BluetoothChecker checker) {
        this.view = view;
        // Both collaborators get the application context, not the activity itself.
        Context context = view.getApplicationContext();
        btDataTransferController = new BtDataTransferController(context, lci, checker);
        fixtureDAO = new FixtureDAO(context);
    }

    /**
     * Passes the fixture id straight to the controller.
     */
    public void sendSlidersValuesHandler(int fixtureId) {
        btDataTransferController.sendSlidersValuesHandler(fixtureId);
    }

    public void enableChannel(int fixtureId) {
        btDataTransferController.enableChannel(fixtureId);
    }

    public void sendCompanyID() {
        btDataTransferController.sendCompanyID();
    }

}
