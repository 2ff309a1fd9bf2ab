// Stand-in for BluetoothKit's SearchResult (library not served): a device found by a search.
package com.inuker.bluetooth.library.search;

public class SearchResult {

    private final String name;
    private final String address;
    private final int rssi;

    public SearchResult(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }
}
