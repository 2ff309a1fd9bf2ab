// Stand-in for BluetoothKit's Constants (library not served): result codes of its responses.
package com.inuker.bluetooth.library;

public class Constants {

    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;
}
