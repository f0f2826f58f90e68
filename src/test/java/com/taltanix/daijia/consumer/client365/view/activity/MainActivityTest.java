/*
 * Checks MainActivity's tabs under Robolectric. The app opens on NearDriverFragment in main_frame.
 * The settings fetched at start land in preferences and as AppTelsInfo rows. While logged out, the
 * tabs that need a login start LoginActivity. Tapping the tab already shown keeps exactly one
 * attached view in main_frame. executePendingTransactions runs before a fragment lookup that
 * follows a tap, because support-library fragment commits are otherwise carried out later on the
 * main looper.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.data.AppTelsInfo;
import com.taltanix.daijia.consumer.client365.db.AppTelsInfoEntityManager;
import com.taltanix.daijia.consumer.client365.view.fragment.NearDriverFragment;
import com.taltanix.daijia.consumer.client365.view.fragment.PersonalCenterFragment;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {

    /** The start screen is the nearby-driver tab, and the app settings are stored. */
    @Test
    public void startsOnNearbyDriversAndStoresAppSettings() {
        final MainActivity main = start(MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(
                com.taltanix.daijia.consumer.client365.R.id.main_frame) instanceof NearDriverFragment);
        // The settings arrive asynchronously; once aboutTel is non-empty, the other values from
        // that reply are checked too.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !prefs().getString("aboutTel", "").isEmpty();
            }
        });
        assertEquals("4008001365", prefs().getString("aboutTel", ""));
        assertEquals("365代驾", prefs().getString("shareTitle", ""));
        java.util.List<AppTelsInfo> tels = new AppTelsInfoEntityManager(main).findAll();
        assertEquals(3, tels.size());
    }

    /** Logged out, the one-key, personal-centre and settings tabs open LoginActivity instead. */
    @Test
    public void tabsNeedingLoginOpenLogin() {
        MainActivity main = start(MainActivity.class);
        // getNextStartedActivity takes the recorded intent off, so each pass of the loop sees only
        // the start caused by its own tap.
        for (int tab : new int[]{R.id.main_one_key, R.id.main_personal_center, R.id.main_set_up}) {
            main.findViewById(tab).performClick();
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // None of the three taps may have swapped the fragment shown.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof NearDriverFragment);
    }

    /** Tapping the tab that is shown leaves its fragment in main_frame with its view attached. */
    @Test
    public void tappingTheShownTabKeepsItsScreen() {
        // Logging in first lets the personal-centre tab show its fragment rather than start
        // LoginActivity.
        login(PHONE);
        MainActivity main = start(MainActivity.class);
        assertShownAfterTap(main, R.id.main_near_driver, NearDriverFragment.class);
        main.findViewById(R.id.main_personal_center).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertShownAfterTap(main, R.id.main_personal_center, PersonalCenterFragment.class);
    }

    /**
     * Taps the tab, then checks that main_frame holds a fragment of that type whose view is
     * attached and is main_frame's only child. So a repeated tap neither detaches the view nor
     * adds a second one.
     */
    private static void assertShownAfterTap(MainActivity main, int tab, Class<?> type) {
        main.findViewById(tab).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        assertTrue(type.isInstance(shown));
        assertTrue(shown.getView().getParent() != null);
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.main_frame)).getChildCount());
    }
}
