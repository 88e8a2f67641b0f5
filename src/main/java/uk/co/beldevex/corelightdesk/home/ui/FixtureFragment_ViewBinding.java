/*
 * Connects a FixtureFragment to the views in its layout. The constructor looks up each view by id,
 * assigns it to the fragment's fields, and attaches a click listener to each action view that
 * calls the matching fragment method. unbind reverses this, clearing the fragment's fields and
 * removing every listener, and may run only once per binding. The constructor must run on the main
 * thread.
 */
package uk.co.beldevex.corelightdesk.home.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import uk.co.beldevex.corelightdesk.R;
import uk.co.beldevex.corelightdesk.other.LockableScrollView;

public class FixtureFragment_ViewBinding implements Unbinder {
  /**
   * Set back to null by unbind, which then also marks the binding as cleared.
   */
  private FixtureFragment target;

  /**
   * Each of these fields holds one view that has a click listener, so unbind can detach it later;
   * of these views, only the paste action is also a fragment field.
   */
  private View view2131296431;

  private View view2131296443;

  private View view2131296369;

  private View view2131296295;

  private View view2131296423;

  private View view2131296440;

  private View view2131296420;

  private View view2131296421;

  private View view2131296309;

  private View view2131296323;

  private View view2131296365;

  private View view2131296363;

  @UiThread
  public FixtureFragment_ViewBinding(final FixtureFragment target, View source) {
    this.target = target;

    View view;
    target.lockableScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'lockableScrollView'", LockableScrollView.class);
    target.appColorPickerView = Utils.findRequiredViewAsType(source, R.id.color_picker_view, "field 'appColorPickerView'", AppColorPickerView.class);
    target.colourIndicator = Utils.findRequiredViewAsType(source, R.id.colour_indicator, "field 'colourIndicator'", ImageView.class);
    target.colorButtonsContainer = Utils.findRequiredViewAsType(source, R.id.color_buttons_container, "field 'colorButtonsContainer'", ViewGroup.class);
    target.fixtureIdTv = Utils.findRequiredViewAsType(source, R.id.fixture_id, "field 'fixtureIdTv'", TextView.class);
    target.connectAction = Utils.findRequiredViewAsType(source, R.id.connect, "field 'connectAction'", ImageView.class);
    target.RGBTextValues = Utils.findRequiredViewAsType(source, R.id.color_text, "field 'RGBTextValues'", TextView.class);
    target.whiteChannelLabel = Utils.findRequiredViewAsType(source, R.id.white_channel_label, "field 'whiteChannelLabel'", TextView.class);
    target.whiteChannelSeekbar = Utils.findRequiredViewAsType(source, R.id.white_channel_seekbar, "field 'whiteChannelSeekbar'", SeekBar.class);
    target.brightnessChannelSeekbar = Utils.findRequiredViewAsType(source, R.id.brightness_channel_seekbar, "field 'brightnessChannelSeekbar'", SeekBar.class);
    target.typeSpinner = Utils.findRequiredViewAsType(source, R.id.type, "field 'typeSpinner'", Spinner.class);
    // The paste view is both a field and a click target, so it is found once and then cast, rather
    // than looked up twice.
    view = Utils.findRequiredView(source, R.id.paste_action, "field 'pasteAction' and method 'onPasteActionClick'");
    target.pasteAction = Utils.castView(view, R.id.paste_action, "field 'pasteAction'", TextView.class);
    view2131296431 = view;
    // DebouncingOnClickListener drops a further click until the main thread runs its posted reset,
    // so a quick double tap calls the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPasteActionClick(p0);
      }
    });
    // All eight colour and power buttons forward to onColorButtonClick, which decides what to do
    // by view id.
    view = Utils.findRequiredView(source, R.id.red_btn, "method 'onColorButtonClick'");
    view2131296443 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onColorButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.green_btn, "method 'onColorButtonClick'");
    view2131296369 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onColorButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.blue_btn, "method 'onColorButtonClick'");
    view2131296295 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onColorButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.orange_btn, "method 'onColorButtonClick'");
    view2131296423 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onColorButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.purple_btn, "method 'onColorButtonClick'");
    view2131296440 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onColorButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.off_btn, "method 'onColorButtonClick'");
    view2131296420 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onColorButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.on_btn, "method 'onColorButtonClick'");
    view2131296421 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onColorButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.clear_btn, "method 'onColorButtonClick'");
    view2131296309 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onColorButtonClick(p0);
      }
    });
    // The copy, increase and decrease views are click targets only, with no matching fragment
    // field.
    view = Utils.findRequiredView(source, R.id.copy_action, "method 'onCopyActionClick'");
    view2131296323 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCopyActionClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fixture_increase_action, "method 'onFixtureIncreaseActionClick'");
    view2131296365 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFixtureIncreaseActionClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fixture_decrease_action, "method 'onFixtureDecreaseActionClick'");
    view2131296363 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFixtureDecreaseActionClick(p0);
      }
    });
  }

  /**
   * A second call throws IllegalStateException because target has already been cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    FixtureFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the rest means the check above catches any repeated unbind.
    this.target = null;

    // The fragment must not use these fields after onDestroyView, because they are null from here
    // on.
    target.lockableScrollView = null;
    target.appColorPickerView = null;
    target.colourIndicator = null;
    target.colorButtonsContainer = null;
    target.fixtureIdTv = null;
    target.connectAction = null;
    target.RGBTextValues = null;
    target.whiteChannelLabel = null;
    target.whiteChannelSeekbar = null;
    target.brightnessChannelSeekbar = null;
    target.typeSpinner = null;
    target.pasteAction = null;

    // The anonymous listeners capture the fragment, so removing them stops these views from
    // keeping the fragment alive.
    view2131296431.setOnClickListener(null);
    view2131296431 = null;
    view2131296443.setOnClickListener(null);
    view2131296443 = null;
    view2131296369.setOnClickListener(null);
    view2131296369 = null;
    view2131296295.setOnClickListener(null);
    view2131296295 = null;
    view2131296423.setOnClickListener(null);
    view2131296423 = null;
    view2131296440.setOnClickListener(null);
    view2131296440 = null;
    view2131296420.setOnClickListener(null);
    view2131296420 = null;
    view2131296421.setOnClickListener(null);
    view2131296421 = null;
    view2131296309.setOnClickListener(null);
    view2131296309 = null;
    view2131296323.setOnClickListener(null);
    view2131296323 = null;
    view2131296365.setOnClickListener(null);
    view2131296365 = null;
    view2131296363.setOnClickListener(null);
    view2131296363 = null;
  }
}
