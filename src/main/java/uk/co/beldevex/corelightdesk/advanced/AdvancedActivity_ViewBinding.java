/*
 * Fills and clears the @BindView fields of AdvancedActivity; this is the binding that
 * ButterKnife.bind uses for that activity. Each lookup needs the id to exist with the stated view
 * type. Otherwise it fails with an exception that carries the quoted field description.
 */
package uk.co.beldevex.corelightdesk.advanced;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.beldevex.corelightdesk.R;

public class AdvancedActivity_ViewBinding implements Unbinder {
  private AdvancedActivity target;

  @UiThread
  public AdvancedActivity_ViewBinding(AdvancedActivity target) {
    // Searches the window's decor view, so setContentView must already have run for the ids to be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AdvancedActivity_ViewBinding(AdvancedActivity target, View source) {
    this.target = target;
    target.messages = Utils.findRequiredViewAsType(source, R.id.messages, "field 'messages'", TextView.class);
    target.connectAndDisconnectAction = Utils.findRequiredViewAsType(source, R.id.connect_and_disconnect_action, "field 'connectAndDisconnectAction'", Button.class);
    target.checkFirmwareVersion = Utils.findRequiredViewAsType(source, R.id.check_fw_action, "field 'checkFirmwareVersion'", Button.class);
    target.firmwareVersionValue = Utils.findRequiredViewAsType(source, R.id.firmware_version_value, "field 'firmwareVersionValue'", TextView.class);
    target.firmwareSelectFileAction = Utils.findRequiredViewAsType(source, R.id.select_file_action, "field 'firmwareSelectFileAction'", Button.class);
    target.firmwareFileSelectedValue = Utils.findRequiredViewAsType(source, R.id.file_selected_name_value, "field 'firmwareFileSelectedValue'", TextView.class);
    target.firmwareOneLineAction = Utils.findRequiredViewAsType(source, R.id.one_line_action, "field 'firmwareOneLineAction'", Button.class);
    target.firmwareAllLinesAction = Utils.findRequiredViewAsType(source, R.id.all_lines_action, "field 'firmwareAllLinesAction'", Button.class);
    target.firmwareCancelAction = Utils.findRequiredViewAsType(source, R.id.firmware_updating_cancel_action, "field 'firmwareCancelAction'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AdvancedActivity target = this.target;
    // target is cleared before the fields, so unbind works only once. A second call finds null and
    // throws instead of touching the activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messages = null;
    target.connectAndDisconnectAction = null;
    target.checkFirmwareVersion = null;
    target.firmwareVersionValue = null;
    target.firmwareSelectFileAction = null;
    target.firmwareFileSelectedValue = null;
    target.firmwareOneLineAction = null;
    target.firmwareAllLinesAction = null;
    target.firmwareCancelAction = null;
  }
}
