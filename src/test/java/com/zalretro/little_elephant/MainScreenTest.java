/*
 * Starts the main screen with no Bluetooth setup and checks the bottom navigation. The pager opens
 * on item 2, the NowFragment. Clicking each of the five radio buttons in turn must move the pager
 * to that button's index and show the matching fragment class, visible and attached directly to
 * the pager.
 */
package com.zalretro.little_elephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.zalretro.little_elephant.app.XXApplication;
import com.zalretro.little_elephant.ui.activity.MainV2Activity;
import com.zalretro.little_elephant.ui.fragment.ControlFragment;
import com.zalretro.little_elephant.ui.fragment.HistoryFragment;
import com.zalretro.little_elephant.ui.fragment.MyFragment;
import com.zalretro.little_elephant.ui.fragment.NowFragment;
import com.zalretro.little_elephant.ui.fragment.ParamsFragment;
import com.zalretro.little_elephant.view.MyViewPager;
import com.zalretro.little_elephant.view.PublicFragmentAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherOpensOnNowTabAndEachBottomButtonShowsItsTab() {
        // Robolectric builds the application from the manifest; the test requires it to be the
        // app's XXApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof XXApplication);
        MainV2Activity main = Robolectric.buildActivity(MainV2Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
        MyViewPager pager = main.findViewById(R.id.vp_user_home);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(shown(pager) instanceof NowFragment);

        int[] buttons = {R.id.rbt_m_home_bottom1, R.id.rbt_m_home_bottom2, R.id.rbt_m_home_bottom3,
                R.id.rbt_m_home_bottom4, R.id.rbt_m_home_bottom5};
        Class<?>[] tabs = {HistoryFragment.class, ControlFragment.class, NowFragment.class,
                ParamsFragment.class, MyFragment.class};
        // Buttons and fragment classes are matched by index. After each click, a second of looper
        // time lets the page change settle before the current item and the shown fragment are
        // checked.
        for (int i = 0; i < buttons.length; i++) {
            ((RadioButton) main.findViewById(buttons[i])).performClick();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(i, pager.getCurrentItem());
            Fragment tab = shown(pager);
            assertTrue(tabs[i].isInstance(tab));
            assertTrue(tab.getView().isShown() && tab.getView().getParent() == pager);
        }
    }

    /**
     * Reads the fragment from the adapter at the current item, not from the view hierarchy.
     */
    private static Fragment shown(MyViewPager pager) {
        return ((PublicFragmentAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }
}
