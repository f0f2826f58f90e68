package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;

public class ManuallyLocateActivityTest extends AppTestCase {
    private MainActivity main;
    private ShadowActivity.IntentForResult request;

    /** The address label opens the screen; typed text suggests places; the picked one comes back, drivers queried there. */
    @Test
    public void pickedPlaceComesBackAndDriversAreQueriedThere() {
        final ManuallyLocateActivity locate = openFromLabel(R.id.near_map_address);
        final AutoCompleteTextView search = (AutoCompleteTextView) locate.findViewById(R.id.location_search);
        search.setText("广场"); // places named so, nearest first
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return search.getAdapter().getCount() == 3;
            }
        });
        // Robolectric keeps the window's visibility GONE, so the field can't open its dropdown itself
        search.showDropDown();
        settle();
        ListView dropDown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        assertEquals("武林广场", text(dropDown.getChildAt(0), R.id.search_result));
        assertEquals("吴山广场", text(dropDown.getChildAt(2), R.id.search_result));
        // Typing on while a search is on its way, the field's own filter leaves the second alone
        ((Filterable) search.getAdapter()).getFilter().filter("西湖");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return search.getAdapter().getCount() == 1;
            }
        });
        search.showDropDown();
        settle();
        dropDown.performItemClick(dropDown.getChildAt(0), 0, 0);
        assertTrue(locate.isFinishing());
        Intent data = shadowOf(locate).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(locate).getResultCode());
        assertEquals("西湖文化广场", data.getStringExtra("address"));
        assertEquals(30.2812, data.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(120.1652, data.getDoubleExtra("lng", 0), 1e-9);

        Map<String, String> query = backToMain(data, "当前位置：西湖文化广场");
        assertEquals("30.2812", query.get("latitude"));
        assertEquals("120.1652", query.get("longitude"));
    }

    /** The current position (shown from the stored fix) can be picked; backing out queries nothing. */
    @Test
    public void currentPositionComesBackAndBackingOutChangesNothing() {
        ManuallyLocateActivity locate = openFromLabel(R.id.near_list_address);
        locate.onBackPressed();
        shadowOf(main).receiveResult(request.intent, shadowOf(locate).getResultCode(), shadowOf(locate).getResultIntent());
        settle();
        assertEquals(1, server.requests("queryNearDrivers").size());

        locate = openFromLabel(R.id.near_list_address);
        locate.findViewById(R.id.current_position).performClick();
        Intent data = shadowOf(locate).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(locate).getResultCode());
        Map<String, String> query = backToMain(data, "当前位置：省府路8号");
        assertEquals(LAT, Double.parseDouble(query.get("latitude")), 1e-5);
        assertEquals(LNG, Double.parseDouble(query.get("longitude")), 1e-5);
    }

    /** Taps the label on the nearby tab; the screen it starts for NEAR_DRIVER_REQUESTCODE, showing the current position. */
    private ManuallyLocateActivity openFromLabel(int label) {
        if (main == null) {
            main = startNearby();
        }
        main.findViewById(label).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ManuallyLocateActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(MainActivity.NEAR_DRIVER_REQUESTCODE, request.requestCode & 0xffff); // support-v4 keeps the fragment's index in the upper bits
        final ManuallyLocateActivity locate = Robolectric.buildActivity(ManuallyLocateActivity.class, request.intent)
                .setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(locate, R.id.current_position).equals("当前位置：省府路8号");
            }
        });
        return locate;
    }

    /** Delivers the result to MainActivity; the driver query it makes once the label shows the address. */
    private Map<String, String> backToMain(Intent data, final String label) {
        final int before = server.requests("queryNearDrivers").size();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, data);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests("queryNearDrivers").size() == before + 1 && text(main, R.id.near_map_address).equals(label);
            }
        });
        assertEquals(label, text(main, R.id.near_list_address));
        return server.requests("queryNearDrivers").get(before);
    }

    private static String text(Object root, int id) {
        View v = root instanceof View ? ((View) root).findViewById(id) : ((Activity) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
