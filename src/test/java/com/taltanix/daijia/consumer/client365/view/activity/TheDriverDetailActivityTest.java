/*
 * Checks that tapping a driver, either its marker on the nearby map or its row in the list, opens
 * TheDriverDetailActivity for that driver when logged in and LoginActivity when logged out.
 * assertDetail takes the next intent started by MainActivity, builds the detail screen from it,
 * waits for five evaluations and checks that the latest driverEvaluations request carried the
 * expected driver id.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TheDriverDetailActivityTest extends AppTestCase {

    /** Logged in, a map marker and a list row open that driver's detail with its evaluations. */
    @Test
    public void markerAndRowOpenDriverDetailWithEvaluations() {
        login(PHONE);
        MainActivity main = startNearby();
        marker(main).performClick(); // the nearest driver, 1
        assertDetail(main, "1", "王建国", "准时，车开得平稳");

        // Switches to the list view; idling the main looper lets the list lay out its rows before
        // getChildAt reads them.
        main.findViewById(R.id.near_driver_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) main.findViewById(R.id.driver_list)).getChildAt(2).performClick(); // the second row: driver 2
        assertDetail(main, "2", "李明", "师傅开车很稳，准时到达");
    }

    /** Logged out, the same taps open LoginActivity. */
    @Test
    public void markerAndRowOpenLoginWhenLoggedOut() {
        MainActivity main = startNearby();
        marker(main).performClick();
        // Logged out, the tap starts LoginActivity in place of the detail screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.near_driver_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) main.findViewById(R.id.driver_list)).getChildAt(1).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The first marker view on the map (child 0 is the map's zoom control). */
    private static View marker(MainActivity main) {
        return ((ViewGroup) main.findViewById(R.id.driver_map)).getChildAt(1);
    }

    private void assertDetail(MainActivity main, String driverId, String name, String newest) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TheDriverDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the started intent hands the detail screen the driver the tap chose.
        TheDriverDetailActivity detail = Robolectric.buildActivity(TheDriverDetailActivity.class, intent).setup().get();
        assertEquals(name, text(detail, R.id.driver_detail_name));
        assertEquals("空闲中", text(detail, R.id.driver_detail_state));
        final ListView evaluations = (ListView) detail.findViewById(R.id.driver_detail_eva_list);
        // Evaluations load asynchronously; five rows show the reply has reached the adapter.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return evaluations.getAdapter().getCount() == 5;
            }
        });
        // Idling lays out the list's child views so row 0 can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(newest, text(evaluations.getChildAt(0), R.id.item_eva_content));
        // The evaluator's phone is shown with its middle four digits masked.
        assertEquals("138****0000", text(evaluations.getChildAt(0), R.id.item_eva_phone));
        // The first test opens two detail screens, so it takes the last request, which belongs to
        // the screen just built.
        Map<String, String> request = server.requests("driverEvaluations").get(server.requests("driverEvaluations").size() - 1);
        assertEquals(driverId, request.get("driverId"));
    }

    private static String text(Object root, int id) {
        // Accepts a row view or the detail activity, searching from whichever is given.
        View v = root instanceof View ? ((View) root).findViewById(id) : ((TheDriverDetailActivity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
