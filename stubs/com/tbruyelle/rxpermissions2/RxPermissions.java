// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, library not served): the app only
// creates it and sets its logging flag (BaseActivity / BaseFragment.getRxPermissions), so that is all
// it holds.
package com.tbruyelle.rxpermissions2;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class RxPermissions {

    private boolean logging;

    public RxPermissions(FragmentActivity activity) {
    }

    public RxPermissions(Fragment fragment) {
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }
}
