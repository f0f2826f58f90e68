/*
 * Covers the one-key order tab of MainActivity: choosing a place through
 * AppointDestinationActivity, booking it, and the prompt for a blank phone. openOneKeyTab logs in,
 * starts MainActivity, switches to the tab and returns the fragment's view, storing the activity
 * in main for what follows. The picker is driven by hand and its result passed back with
 * receiveResult. Then the order request, the stub's driver assignment and the CurrentOrderActivity
 * list are checked.
 */
package com.taltanix.daijia.consumer.client365.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.view.activity.AppointDestinationActivity;
import com.taltanix.daijia.consumer.client365.view.activity.CurrentOrderActivity;
import com.taltanix.daijia.consumer.client365.view.activity.MainActivity;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class OneKeyOrderFragmentTest extends AppTestCase {
    /**
     * Set by openOneKeyTab, which every test calls before using it.
     */
    private MainActivity main;

    /** A place picked through AppointDestinationActivity is booked; the nearest free driver there takes it. */
    @Test
    public void ordersAtChosenPlaceWithNearestFreeDriver() {
        View tab = openOneKeyTab();
        tab.findViewById(R.id.one_key_address).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // A request started from a fragment carries the fragment's index in its upper 16 bits, so
        // masking leaves the code the fragment passed.
        assertEquals(MainActivity.ONE_KEY_REQUESTCODE, request.requestCode & 0xffff);
        final AppointDestinationActivity appoint =
                Robolectric.buildActivity(AppointDestinationActivity.class, request.intent).setup().get();
        final AutoCompleteTextView search = (AutoCompleteTextView) appoint.findViewById(R.id.appoint_search);
        search.setText("湖滨");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // One suggestion for "湖滨" shows the search reply has reached the adapter.
                return search.getAdapter().getCount() == 1;
            }
        });
        search.showDropDown(); // the suggestion tapped in the drop-down list
        // The drop-down list is taken from the field's private mPopup through reflection.
        ListView drop = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
        // Idling lays out the popup rows before child 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        drop.performItemClick(drop.getChildAt(0), 0, 0);
        // Tapping a suggestion finishes the picker with its result.
        assertTrue(appoint.isFinishing());
        // Passes the picker's result code and intent back to MainActivity, so the tab receives the
        // chosen place.
        shadowOf(main).receiveResult(request.intent, shadowOf(appoint).getResultCode(),
                shadowOf(appoint).getResultIntent());
        assertEquals("湖滨银泰in77", ((TextView) tab.findViewById(R.id.one_key_address)).getText().toString());
        // The phone field is filled from the login.
        assertEquals(PHONE, ((EditText) tab.findViewById(R.id.one_key_phone)).getText().toString());

        tab.findViewById(R.id.one_key_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "下单成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Map<String, String> sent = server.requests("oneKeyOrder").get(0);
        // The chosen place's coordinates are sent as strings with four decimals.
        assertEquals("30.2586", sent.get("latitude"));
        assertEquals("120.1651", sent.get("longitude"));
        assertEquals("湖滨银泰in77", sent.get("address"));
        assertEquals(PHONE, sent.get("orderPhone"));
        // The stub gave order 203 to driver 6 and set that driver's status to 1, which is not the
        // free value 0.
        assertEquals(Long.valueOf(6), server.order(203).orderDriverId); // 刘强, nearest free driver there
        assertEquals(1, server.driver(6).driverStatus);

        Intent next = shadowOf(main).getNextStartedActivity();
        final CurrentOrderActivity current = Robolectric.buildActivity(CurrentOrderActivity.class, next).setup().get();
        final ListView list = (ListView) current.findViewById(R.id.current_order_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count less header and footer gives three orders.
                return list.getCount() - 2 == 3;
            }
        });
        View row = list.getChildAt(1); // newest first
        assertEquals("司机：刘强", ((TextView) row.findViewById(R.id.item_order_driver)).getText().toString());
        assertEquals("预约地址：湖滨银泰in77",
                ((TextView) row.findViewById(R.id.item_order_destination)).getText().toString());
    }

    /** Suggestions narrowed by the field's own filter (typing on while a search is on its way) give the place tapped. */
    @Test
    public void placeTappedInNarrowedSuggestionsComesBack() {
        openOneKeyTab().findViewById(R.id.one_key_address).performClick();
        AppointDestinationActivity appoint = Robolectric.buildActivity(AppointDestinationActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        final AutoCompleteTextView search = (AutoCompleteTextView) appoint.findViewById(R.id.appoint_search);
        search.setText("广场");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // "广场" yields three suggestions before the local filter is applied.
                return search.getAdapter().getCount() == 3;
            }
        });
        ((Filterable) search.getAdapter()).getFilter().filter("吴山"); // leaves 吴山广场, the third place, alone
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return search.getAdapter().getCount() == 1;
            }
        });
        search.showDropDown();
        ListView drop = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
        shadowOf(Looper.getMainLooper()).idle();
        drop.performItemClick(drop.getChildAt(0), 0, 0);
        // The picker's result intent carries the tapped place's address and coordinates as extras.
        Intent data = shadowOf(appoint).getResultIntent();
        assertEquals("吴山广场", data.getStringExtra("address"));
        // A missing lat extra would return the default 0 and fail this check.
        assertEquals(30.2449, data.getDoubleExtra("lat", 0), 1e-9);
    }

    /** A blank phone gets the prompt and sends nothing. */
    @Test
    public void blankPhoneIsPromptedAndNothingSent() {
        View tab = openOneKeyTab();
        ((EditText) tab.findViewById(R.id.one_key_phone)).setText(" ");
        tab.findViewById(R.id.one_key_btn).performClick();
        assertEquals("请输入手机号码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Lets pending work run so a request sent late would still be counted.
        settle();
        assertEquals(0, server.requests("oneKeyOrder").size());
    }

    private View openOneKeyTab() {
        login(PHONE);
        main = start(MainActivity.class);
        main.findViewById(R.id.main_one_key).performClick();
        // Runs the tab switch at once so findFragmentById returns the one-key fragment and not the
        // one shown before.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame).getView();
    }
}
