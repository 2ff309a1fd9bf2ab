// Stand-in for BluetoothKit's SearchRequest (library not served): how long a search runs.
package com.inuker.bluetooth.library.search;

public class SearchRequest {

    private final long duration;

    private SearchRequest(long duration) {
        this.duration = duration;
    }

    /** Total search time in ms. */
    public long getDuration() {
        return duration;
    }

    public static class Builder {

        private long duration;

        /** Adds times BLE scans of duration ms each. */
        public Builder searchBluetoothLeDevice(int duration, int times) {
            this.duration += (long) duration * times;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
