// Stand-in for the RangeBar library's listener (com.bikcrum), which no reachable registry serves.
package com.bikcrum.widget.interfaces;

import com.bikcrum.widget.RangeBar;

public interface OnRangeChangeListener {

    void onRangeChanged(RangeBar rangeBar, int leftPinValue, int rightPinValue, boolean isFromUser);

    void onStartTrackingTouch(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);

    void onStopTrackingTouch(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
}
