/*
 * Implements SeekBar.OnSeekBarChangeListener with all three callbacks empty, so a subclass can
 * override only the callbacks it needs.
 */
package uk.co.beldevex.corelightdesk.home.concrete_implementation;

import android.widget.SeekBar;

public class OnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
