// Stand-in for BluetoothKit's SearchResponse (library not served): search events.
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

public interface SearchResponse {

    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    void onSearchStopped();

    /** The search could not start (Bluetooth off or another search running). */
    void onSearchCanceled();
}
