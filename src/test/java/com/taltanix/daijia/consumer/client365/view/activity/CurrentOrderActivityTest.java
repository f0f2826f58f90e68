/*
 * Tests the today's-orders screen and the screens reached from it, using the stub server's orders
 * 201 and 202. openList opens the screen from the personal centre and sets the fields current and
 * list, which the other helpers read, so it runs first in each test. pull sends a pull-down
 * gesture and idles two seconds, so the delayed refresh is sent. openDetail taps the row whose
 * number matches a server order and builds CurrentOrderDetailActivity from the intent that tap
 * starts. openCancel and confirm carry a cancel through CancelTheOrderActivity. Counts of requests
 * recorded by the server show when each load has been sent.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.data.CurrentOrder;
import com.taltanix.daijia.consumer.client365.db.CurrentOrderEntityManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CurrentOrderActivityTest extends AppTestCase {
    private CurrentOrderActivity current;
    private ListView list;

    /** Today's orders cached and refreshed; order 201's detail, route, call, and a cancel with a chosen reason. */
    @Test
    public void listsOrdersAndCancelsWithChosenReason() {
        openList();
        // The first load stores the orders in the local table. The sum 403 accepts the two ids in
        // either order.
        List<CurrentOrder> cached = new CurrentOrderEntityManager(current).findAll();
        assertEquals(2, cached.size());
        assertEquals(201 + 202, cached.get(0).orderID + cached.get(1).orderID);
        pull();
        // The second todayOrder request is the pull's refresh; the first was sent when the screen
        // opened.
        waitFor(requests("todayOrder", 2));
        waitFor(twoRows());

        final CurrentOrderDetailActivity detail = openDetail(201, "张伟");
        assertEquals("(HZ1003)", text(detail, R.id.accept_order_driver_number));
        assertEquals("距离：1.15KM", text(detail, R.id.current_distance));
        // time() gives a leading space followed by hour and minute, matching how the screen writes
        // both times.
        assertEquals(time(server.order(201).orderBookTime), text(detail, R.id.current_order_time));
        assertEquals(time(server.order(201).orderDriverAccept), text(detail, R.id.current_accept_time));
        // Order 201 shows no arrive time, so that line is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.current_arrive_time).getVisibility());
        final MapView map = (MapView) detail.findViewById(R.id.current_service_driver_map);
        // The route is drawn after the screen opens, so the wait runs until exactly one overlay is
        // on the map.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return map.getMap().getOverlays().size() == 1;
            }
        });
        assertTrue(map.getMap().getOverlays().get(0) instanceof DrivingRouteOverlay);
        // The refresh button sends a second orderInfo request; the first was sent when the detail
        // opened.
        detail.findViewById(R.id.current_order_refresh).performClick();
        waitFor(requests("orderInfo", 2));
        detail.findViewById(R.id.call_appoint_driver).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the phone number of order 201's driver.
        assertEquals("tel:13900000003", call.getDataString());

        CancelTheOrderActivity cancel = openCancel(detail);
        // The second preset reason is chosen, and confirm then checks that it reached the server
        // as the reason.
        cancel.findViewById(R.id.cancle_btn_02).performClick();
        confirm(cancel);
        assertEquals("司机迟迟未到", server.order(201).cancelReason);
    }

    /** Refreshes the server fails (status 500, then a body that is not JSON) end and keep the cached orders. */
    @Test
    public void failedRefreshesKeepCachedOrders() {
        openList();
        // The next todayOrder request is answered with status 500 and an empty body. The two
        // cached rows must still show afterwards.
        server.answerNext("todayOrder", 500, "");
        pull();
        waitFor(requests("todayOrder", 2));
        waitFor(twoRows());
        // A 200 answer whose body is not JSON is the second failure case.
        server.answerNext("todayOrder", 200, "not json");
        pull(); // taken only if the last refresh ended
        waitFor(requests("todayOrder", 3));
        waitFor(twoRows());
    }

    /** A driver already arrived (202): only a message. Cancelling 201 with a typed reason (an unreadable reply keeps the screen); blank is prompted. */
    @Test
    public void laterStatusRefusedAndTypedReasonCancels() {
        openList();
        CurrentOrderDetailActivity detail = openDetail(202, "陈海涛");
        // Order 202 is past the stage where it can be cancelled. The tap only shows a toast and
        // leaves the detail open.
        detail.findViewById(R.id.cancle_current_oreder).performClick();
        assertEquals("司机已接单，请耐心等候", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());

        CancelTheOrderActivity cancel = openCancel(openDetail(201, "张伟"));
        // The fourth choice is the typed reason. With its text still blank, the next step only
        // shows a prompt and sends no customerCancel request.
        cancel.findViewById(R.id.cancle_btn_04).performClick();
        nextStep(cancel).performClick();
        assertEquals("请自定义输入或选择取消订单缘由", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, server.requests("customerCancel").size());
        ((EditText) cancel.findViewById(R.id.cancle_order_text_04)).setText("临时有事");
        cancel.findViewById(R.id.cancle_btn_04).performClick();
        // The next customerCancel answer cannot be parsed. The waiting dialog must close and the
        // screen stay open, so the confirm that follows sends the request again and succeeds.
        server.answerNext("customerCancel", 200, "not json");
        nextStep(cancel).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertFalse(cancel.isFinishing());
        confirm(cancel);
        assertEquals("临时有事", server.order(201).cancelReason);
    }

    private void openList() {
        current = Robolectric.buildActivity(CurrentOrderActivity.class,
                openFromPersonalCentre(R.id.item_current_order)).setup().get();
        list = (ListView) current.findViewById(R.id.current_order_list);
        waitFor(twoRows());
    }

    /** Pulls down at the top: a refresh, asked for 2 s later. */
    private void pull() {
        long t = SystemClock.uptimeMillis();
        // Goes down at y 100, moves to y 300 within 100 ms and lifts. The screen asks for the
        // refresh only after a delay, so idleFor advances the looper's clock two seconds to send
        // it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Callable<Boolean> twoRows() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() - 2 == 2; // less the header and footer lines
            }
        };
    }

    /** Taps the order's row and waits for its detail to load. */
    private CurrentOrderDetailActivity openDetail(long orderId, final String driver) {
        // Idling lays out the rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        String number = "订单号：" + server.order(orderId).orderNumber;
        // Starting at 1 and stopping before the last child skips the header and footer views. If
        // no row matches, nothing starts, and the next line fails with a NullPointerException.
        for (int i = 1; i < list.getChildCount() - 1; i++) {
            if (number.equals(text(list.getChildAt(i), R.id.item_order_number))) {
                list.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(current).getNextStartedActivity();
        assertEquals(orderId, intent.getLongExtra("orderId", 0));
        final CurrentOrderDetailActivity detail =
                Robolectric.buildActivity(CurrentOrderDetailActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The driver's name appears once the detail request has been answered.
                return driver.equals(text(detail, R.id.accept_order_driver_name));
            }
        });
        assertEquals(number, text(detail, R.id.current_order_numeber));
        return detail;
    }

    private CancelTheOrderActivity openCancel(CurrentOrderDetailActivity detail) {
        detail.findViewById(R.id.cancle_current_oreder).performClick();
        // Tapping cancel on order 201 finishes the detail screen and starts the cancel screen for
        // that order.
        assertTrue(detail.isFinishing());
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(201L, intent.getLongExtra("orderId", 0));
        return Robolectric.buildActivity(CancelTheOrderActivity.class, intent).setup().get();
    }

    /** Taps 确认取消: the order is cancelled on the server and its driver is free again. */
    private void confirm(final CancelTheOrderActivity cancel) {
        nextStep(cancel).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cancel.isFinishing();
            }
        });
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // After cancelling, the server holds order 201 in status 5. Its driver, number 3, is back
        // at status 0.
        assertEquals(5, server.order(201).orderStatus);
        assertEquals(0, server.driver(3).driverStatus);
    }

    private static View nextStep(CancelTheOrderActivity cancel) {
        // Two levels up from the fourth reason button is the page, whose last child is the
        // next-step button.
        ViewGroup page = (ViewGroup) cancel.findViewById(R.id.cancle_btn_04).getParent().getParent();
        return page.getChildAt(page.getChildCount() - 1);
    }

    private Callable<Boolean> requests(final String endpoint, final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return server.requests(endpoint).size() == count;
            }
        };
    }

    private static String time(long millis) {
        return new SimpleDateFormat(" HH:mm", Locale.CHINESE).format(new Date(millis));
    }

    private static String text(Object root, int id) {
        // Takes either a row View or an Activity; for an Activity, it searches the window's decor
        // view.
        View v = root instanceof View ? (View) root : ((Activity) root).getWindow().getDecorView();
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
