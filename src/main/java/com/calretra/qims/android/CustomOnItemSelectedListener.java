package com.calretra.qims.android;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener of the new-form picker spinner in FormActivity. The Select button reads the chosen
 * item itself, so a selection needs no work here.
 */
public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
