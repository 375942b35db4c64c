/*
 * Callbacks that receive a Bi when one is selected, dragged and dropped with an event, recovered,
 * randomly chosen or chosen by label.
 */
package com.solritor.main.mybuddyapp.utils;

import com.solritor.main.mybuddyapp.models.Bi;

public interface ISelectedBiCallbacks {
    void onBiSelection(Bi bi);
    void onBiDragDrop(Bi bi, String event);
    void onBiRecovery(Bi bi);
    void onRandomSelection(Bi bi);
    void onLabelSelection(Bi bi);
}
