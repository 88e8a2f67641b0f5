/*
 * Implements AdapterView.OnItemSelectedListener with both callbacks empty, so a subclass can
 * override just the one it needs.
 */
package uk.co.beldevex.corelightdesk.home.concrete_implementation;

import android.view.View;
import android.widget.AdapterView;

public class AdapterViewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
