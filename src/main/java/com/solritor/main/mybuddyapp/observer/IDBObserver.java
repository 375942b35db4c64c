/*
 * A callback that takes an event type string; ChatManager reacts to "timeout".
 */
package com.solritor.main.mybuddyapp.observer;

import java.io.IOException;

public interface IDBObserver  {
    void update(String type) throws IOException;
}
