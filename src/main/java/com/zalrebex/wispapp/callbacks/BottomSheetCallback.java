package com.zalrebex.wispapp.callbacks;

/**
 * Told which row of a bottom sheet list was picked, after the sheet dismissed itself.
 */
public interface BottomSheetCallback {

    void onItemSelected(int position);
}
