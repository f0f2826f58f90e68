/*
 * Drives the account-records screen under Robolectric. Its XListView of payment records loads more
 * when pulled up at its end and refreshes when pulled down at its top. The pull helper sends each
 * pull as real touch events. Requests to pagePaymentsByMember are counted and their page parameter
 * read. So the tests pin how many requests each gesture makes, which page a retry asks for after a
 * failure, and that resuming the screen reloads page 0. Record rows start at child 1, with child 0
 * being the header.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MyAccountActivityTest extends AppTestCase {

    /** Two pages of records (load more, then load off), refresh, and a payment's and a recharge's detail. */
    @Test
    public void pagesRefreshesAndOpensRecords() {
        final MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class,
                openFromPersonalCentre(R.id.item_my_account)).setup().get();
        final XListView list = (XListView) account.findViewById(R.id.item_account_detail);
        // Page 0 holds ten records.
        waitForRecords(list, 10);

        pull(list, 300, 100); // at the end: load more
        waitForRecords(list, 13);
        // Request 1 asked for page "1" and brought three more, 13 in all.
        assertEquals("1", server.requests("pagePaymentsByMember").get(1).get("page"));
        pull(list, 300, 100); // the last page turned load off
        // A pull after the last page sends no request, so the count stays at two.
        assertEquals(2, server.requests("pagePaymentsByMember").size());

        pull(list, 100, 300); // at the top: refresh
        waitForRecords(list, 10);
        // The refresh asks for page "0" and replaces the rows, so the count falls back to ten.
        assertEquals("0", server.requests("pagePaymentsByMember").get(2).get("page"));

        // newest first: a recharge (record 13, signed), then a payment (record 12)
        assertDetail(account, list, 1, "+100.0", "流  水 号:", "20250702080000000013", "充值金额：");
        assertDetail(account, list, 2, "64.0", "订  单 号:", "DJ202506180113", "支付金额：");
    }

    /** A refused refresh ends its pull; a failed load more asks for its page again; coming back reloads page 0. */
    @Test
    public void endsFailedPullsAndReloadsTheFirstPageOnReturn() {
        ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class,
                openFromPersonalCentre(R.id.item_my_account)).setup();
        XListView list = (XListView) controller.get().findViewById(R.id.item_account_detail);
        waitForRecords(list, 10);
        // A 200 reply with code -1 is a refusal; the header text going back to its pull-down
        // prompt shows that the pull was ended.
        server.answerNext("pagePaymentsByMember", 200, "{\"code\":-1,\"message\":\"x\",\"data\":null}");
        pull(list, 100, 300);
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("下拉刷新"));

        // The next load more gets a 500, and the second pull sends it again; it must ask for page
        // "1", because the failure did not move the page on.
        server.answerNext("pagePaymentsByMember", 500, "");
        pull(list, 300, 100);
        pull(list, 300, 100);
        waitForRecords(list, 13);
        // Requests so far: 0 the first page, 1 the refused refresh, 2 the failed load more, 3 its
        // retry.
        assertEquals("1", server.requests("pagePaymentsByMember").get(3).get("page"));

        controller.pause().stop().restart().resume(); // back from a record's detail (restart starts it)
        // Resuming makes request 4, for page "0", and the list falls back to ten records.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests("pagePaymentsByMember").size() == 5;
            }
        });
        assertEquals("0", server.requests("pagePaymentsByMember").get(4).get("page"));
        waitForRecords(list, 10);
    }

    private void waitForRecords(final XListView list, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() - 2 == count; // less the header and footer lines
            }
        });
    }

    /** Scrolls to the end the finger pulls from (up: the end, down: the top), pulls, then waits out the 2 s delay. */
    private static void pull(XListView list, float from, float to) {
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolls in steps of 100 px toward the end being pulled from: for a pull up (from > to)
        // until the last row shows, otherwise until the first row shows.
        while (from > to ? list.getLastVisiblePosition() < list.getCount() - 1 : list.getFirstVisiblePosition() > 0) {
            list.scrollListBy(from > to ? 100 : -100);
        }
        long t = SystemClock.uptimeMillis();
        // Down, move and up, 50 ms apart at x = 100, form one drag of |from − to| = 200 px; for
        // example, pull(list, 300, 100) drags up from y 300 to y 100.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, to, 0));
        // The load or refresh is posted 2 s after release, so the clock is moved on before settle
        // lets the request and its reply go through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
    }

    /**
     * Checks the amount on a row, taps it, builds the detail screen from the recorded intent and
     * checks its titles and number through its decor view.
     */
    private static void assertDetail(MyAccountActivity account, XListView list, int child, String amount,
                                     String numberTitle, String number, String amountTitle) {
        // Idles the looper so that the rows are bound before a child is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(amount, text(list.getChildAt(child), R.id.item_account_amount));
        list.getChildAt(child).performClick();
        Intent intent = shadowOf(account).getNextStartedActivity();
        MyAccountDetailActivity detail = Robolectric.buildActivity(MyAccountDetailActivity.class, intent).setup().get();
        View view = detail.getWindow().getDecorView();
        assertEquals(numberTitle, text(view, R.id.account_detail_number_title));
        assertEquals(number, text(view, R.id.account_detail_number));
        assertEquals(amountTitle, text(view, R.id.account_detail_amount_title));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
