/*
 * Shows and edits one lighting fixture's colour, white level, dim level and type, passing each
 * user change to a presenter that calls back through the FixtureViewContract.View methods to
 * redraw. onCreate builds the presenter, onCreateView inflates and binds the views, and
 * onViewCreated picks fixture 1, wires listeners and asks the presenter to restore and configure
 * the UI. Values go to the presenter only when a gesture ends (seekbar release, picker lift,
 * button tap), not on every move. onDestroyView unbinds the views.
 */
package uk.co.beldevex.corelightdesk.home.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import uk.co.beldevex.corelightdesk.R;
import uk.co.beldevex.corelightdesk.home.concrete_implementation.AdapterViewOnItemSelectedListener;
import uk.co.beldevex.corelightdesk.home.concrete_implementation.OnSeekBarChangeListener;
import uk.co.beldevex.corelightdesk.home.enums.FixtureType;
import uk.co.beldevex.corelightdesk.home.model.Fixture;
import uk.co.beldevex.corelightdesk.home.presenter.FixtureViewContract;
import uk.co.beldevex.corelightdesk.home.presenter.FixtureViewPresenter;
import uk.co.beldevex.corelightdesk.other.LockableScrollView;
import uk.co.beldevex.corelightdesk.other.misc.AppUtil;
import uk.co.beldevex.corelightdesk.other.misc.UIUtils;

public class FixtureFragment extends Fragment implements FixtureViewContract.View {

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and set back to null by
     * unbind in onDestroyView, so they are usable only between those two calls.
     */
    @BindView(R.id.scroll_view)
    LockableScrollView lockableScrollView;
    @BindView(R.id.color_picker_view)
    AppColorPickerView appColorPickerView;
    @BindView(R.id.colour_indicator)
    ImageView colourIndicator;
    @BindView(R.id.color_buttons_container)
    ViewGroup colorButtonsContainer;
    @BindView(R.id.fixture_id)
    TextView fixtureIdTv;
    @BindView(R.id.connect)
    ImageView connectAction;
    @BindView(R.id.color_text)
    TextView RGBTextValues;
    @BindView(R.id.white_channel_label)
    TextView whiteChannelLabel;
    @BindView(R.id.white_channel_seekbar)
    SeekBar whiteChannelSeekbar;
    @BindView(R.id.brightness_channel_seekbar)
    SeekBar brightnessChannelSeekbar;
    @BindView(R.id.type)
    Spinner typeSpinner;
    @BindView(R.id.paste_action)
    TextView pasteAction;

    /**
     * Created in onCreate, so it exists before any view callback uses it.
     */
    private FixtureViewContract.Presenter presenter;
    private Unbinder unbinder;

    public static FixtureFragment newInstance() {
        return new FixtureFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPresenter(new FixtureViewPresenter(getContext(), this));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fixture_fragment, container, false);
        // Kept so onDestroyView can release the bound view fields.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fixture must be chosen first because restoreUiState and configureUiBasedOnType act
        // on the current fixture.
        presenter.setFixture(1);
        // Seekbar listeners react only in onStopTrackingTouch, so the setProgress calls made while
        // restoring state send nothing back to the presenter.
        setupWhite();
        setupDim();
        presenter.restoreUiState();
        presenter.configureUiBasedOnType();
        // onColorChanged is left empty so a drag across the picker sends one colour on lift
        // instead of one per move. Touch down turns off page scrolling so a vertical drag moves
        // the picker cursor rather than the scroll view, and lift turns it back on.
        appColorPickerView.setOnColorChangedListener(new AppColorPickerView.AppOnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
            }

            @Override
            public void onColorPickerTouchDown() {
                lockableScrollView.setScrollingEnabled(false);
            }

            @Override
            public void onColorPickerTouchUp() {
                lockableScrollView.setScrollingEnabled(true);
                // The picker's current colour is read on lift and passed on as a single RGB
                // update.
                presenter.updateRGB(appColorPickerView.getColor());
            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterViewOnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getTypeByPosition turns a spinner index into a FixtureType, the reverse of the
                // getPosition call restoreUiState uses to select the spinner item.
                presenter.updateType(FixtureType.getTypeByPosition(position));
            }

        });

        connectAction.setOnClickListener(view1 -> presenter.connect());
    }

    /**
     * Presenter callback; the white seekbar and its label are always enabled or disabled together.
     */
    @Override
    public void updateWhiteChannelViewsEnabledState(boolean enabled) {
        whiteChannelSeekbar.setEnabled(enabled);
        UIUtils.enableDisableView(whiteChannelLabel, enabled);
    }

    @Override
    public void updateColorViewsEnabledState(boolean enabled) {
        UIUtils.enableDisableView(appColorPickerView, enabled);
        UIUtils.enableDisableView(colourIndicator, enabled);
        UIUtils.enableDisableViewGroup(colorButtonsContainer, enabled);
        UIUtils.enableDisableView(RGBTextValues, enabled);
    }

    /**
     * Redraws every colour control from values the presenter has computed. Because the picker's
     * onColorChanged listener is empty, the setColor call here sends nothing back to the
     * presenter.
     */
    @Override
    public void colorChanged(int argbColor, int red, int green, int blue, int white, int dim) {
        setRGBTextValues(red, green, blue);
        colourIndicator.setBackgroundColor(argbColor);
        appColorPickerView.setColor(argbColor);
        whiteChannelSeekbar.setProgress(white);
        brightnessChannelSeekbar.setProgress(dim);
    }

    /**
     * Sends the brightness value only when the finger leaves the seekbar; progress changes during
     * the drag are ignored.
     */
    private void setupDim() {

        brightnessChannelSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                presenter.updateDim(seekBar.getProgress());

            }
        });
    }

    /**
     * Same pattern as setupDim: the white value reaches the presenter only on release.
     */
    private void setupWhite() {

        whiteChannelSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                presenter.updateWhite(seekBar.getProgress());

            }
        });
    }

    /**
     * For red 255, green 128 and blue 0 this shows "R: 255 G: 128 B: 0".
     */
    private void setRGBTextValues(int red, int green, int blue) {
        RGBTextValues.setText("R: " + red + " G: " + green + " B: " + blue);
    }

    /**
     * Sets every control from the stored fixture; the spinner index comes from the type's
     * getPosition.
     */
    @Override
    public void restoreUiState(Fixture fixture) {

        fixtureIdTv.setText(fixture.getIdInText());
        typeSpinner.setSelection(fixture.getType().getPosition());
        updateColorSelectionActionInitialValue(fixture);
        whiteChannelSeekbar.setProgress(fixture.getWhite());
        brightnessChannelSeekbar.setProgress(fixture.getDim());
    }

    /**
     * The text is built from the separate channel values, while the picker and the swatch both use
     * the fixture's combined colour.
     */
    private void updateColorSelectionActionInitialValue(Fixture fixture) {
        setRGBTextValues(fixture.getRed(), fixture.getGreen(), fixture.getBlue());
        appColorPickerView.setColor(fixture.getColor());
        colourIndicator.setBackgroundColor(fixture.getColor());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * onCreate calls this, so a presenter set from outside before onCreate is replaced there.
     */
    public void setPresenter(FixtureViewContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * One handler serves all eight buttons and dispatches on the view id. Color.RED, GREEN and
     * BLUE are opaque full-channel colours, for example Color.RED is 0xFFFF0000; orange and purple
     * come from colour resources.
     */
    @OnClick({
            R.id.red_btn,
            R.id.green_btn,
            R.id.blue_btn,
            R.id.orange_btn,
            R.id.purple_btn,
            R.id.off_btn,
            R.id.on_btn,
            R.id.clear_btn,
    })
    public void onColorButtonClick(View view) {
        switch (view.getId()) {
            case R.id.red_btn:
                presenter.updateRGB(Color.RED);
                break;
            case R.id.green_btn:
                presenter.updateRGB(Color.GREEN);
                break;
            case R.id.blue_btn:
                presenter.updateRGB(Color.BLUE);
                break;
            case R.id.orange_btn:
                presenter.updateRGB(AppUtil.getColor(getContext(), R.color.orange));
                break;
            case R.id.purple_btn:
                presenter.updateRGB(AppUtil.getColor(getContext(), R.color.purple));
                break;
            // Off, on and clear pass no colour; what they change is left to the presenter.
            case R.id.off_btn:
                presenter.off();
                break;
            case R.id.on_btn:
                presenter.on();
                break;
            case R.id.clear_btn:
                presenter.clear();
                break;
        }
    }

    @OnClick(R.id.copy_action)
    public void onCopyActionClick(View view) {
        presenter.copyFixture();
    }

    @Override
    public void copyFixture() {
        pasteAction.setEnabled(true);
        Toast.makeText(getContext(), R.string.copy_instructions, Toast.LENGTH_LONG)
                .show();
    }

    @OnClick(R.id.paste_action)
    public void onPasteActionClick(View view) {
        presenter.pasteFixture();
        // This toast is shown on every paste tap, whatever the presenter does with it.
        Toast.makeText(getContext(), "Paste", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void invalidFixtureType() {
        // Presenter callback used to reject a fixture type.
        Toast.makeText(getContext(), R.string.invalid_fixture_type, Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.fixture_increase_action)
    public void onFixtureIncreaseActionClick(View view) {
        // The presenter moves to the next or previous fixture; the increase and decrease handlers
        // differ only in the call they make.
        presenter.fixtureIncrease();
    }

    @OnClick(R.id.fixture_decrease_action)
    public void onFixtureDecreaseActionClick(View view) {
        presenter.fixtureDecrease();
    }
}
