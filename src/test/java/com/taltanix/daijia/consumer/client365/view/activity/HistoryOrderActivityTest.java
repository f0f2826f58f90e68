/*
 * Drives the history-order screens end to end under Robolectric against the test server from
 * AppTestCase. Each test opens the order list from the personal centre and taps the newest order
 * into its detail. From there it opens the rating screen. It then checks what the server received
 * and what each screen shows. openList, called directly or through openEvaluation, must run first
 * in every test, because it sets the controller and list fields that every later helper reads. The
 * list's count less two is the number of orders, since a header and a load-more footer surround
 * them.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.data.Order;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HistoryOrderActivityTest extends AppTestCase {
    /**
     * Set by openList; pause().stop().restart().resume() on it plays the user coming back to the
     * list, which makes the screen ask for page 0 again.
     */
    private ActivityController<HistoryOrderActivity> controller;
    /**
     * Position 0 is the header and the last position is the footer; positions in between are Order
     * items, newest first.
     */
    private ListView list;

    /** The newest order (113, unrated) rated with stars and a comment; then two pages, load more off at the last. */
    @Test
    public void ratesAnOrderAndPages() {
        // openEvaluation has already asserted that the detail screen showed the order as unrated
        // and that tapping rate finished it.
        final EvaluationDriverActivity eva = openEvaluation();
        assertEquals("王建国", text(eva, R.id.eva_driver_name));
        ((RatingBar) eva.findViewById(R.id.eva_driver_bar)).setRating(4);
        ((EditText) eva.findViewById(R.id.eve_advice)).setText("准时安全");
        // A rating of 4 with a non-blank comment passes both checks exercised in the second test,
        // so the request goes out.
        eva.findViewById(R.id.eva_driver_btn).performClick();
        // The rating screen finishes only after the server's reply, so the toast and request
        // checks wait for it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return eva.isFinishing();
            }
        });
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> rate = server.requests("rate").get(0);
        // The RatingBar's float rating is sent in its string form, so 4 becomes "4.0".
        assertEquals("4.0", rate.get("starLevel"));
        assertEquals("准时安全", rate.get("content"));
        assertTrue(server.order(113).orderIsRate);

        // This reload is historyOrder request 1 for page 0; the wait ends when its ten orders are
        // back and the first order row (position 1) is marked rated.
        controller.pause().stop().restart().resume(); // back on the list, which reloads
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() - 2 == 10 && ((Order) list.getAdapter().getItem(1)).orderIsRate;
            }
        });
        HistoryOrderDetailActivity detail = openDetail();
        assertEquals("已评价", text(detail, R.id.evaluation_detail));
        assertEquals(View.GONE, detail.findViewById(R.id.history_eva_btn).getVisibility());

        // Load more is request 2, for page "1". It brings three orders, 10 + 3 = 13, and the
        // footer's button is then hidden because that page was the last.
        View more = loadMore();
        waitFor(rows(13, 3));
        assertEquals("1", server.requests("historyOrder").get(2).get("page"));
        assertEquals(View.GONE, more.getVisibility());
    }

    /** A blank comment is prompted; the server refuses 0 stars and the screen stays, as after an unreadable reply. */
    @Test
    public void blankCommentPromptedAndNoStarsRefused() {
        EvaluationDriverActivity eva = openEvaluation();
        // With the comment still empty, the tap shows an alert, and the request count proves that
        // nothing was sent.
        eva.findViewById(R.id.eva_driver_btn).performClick();
        assertEquals("请输评论内容", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, server.requests("rate").size());
        ((EditText) eva.findViewById(R.id.eve_advice)).setText("很好");
        // The stars were never set, so 0 goes out; the server's refusal shows as a toast and
        // leaves the screen open and the order unrated.
        eva.findViewById(R.id.eva_driver_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "请为司机打分".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(eva.isFinishing());
        assertFalse(server.order(113).orderIsRate);
        // The next rate reply is a 200 whose body is not JSON. The wait ends once the latest
        // dialog stops showing, and the screen must still be open.
        server.answerNext("rate", 200, "not json");
        eva.findViewById(R.id.eva_driver_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertFalse(eva.isFinishing());
    }

    /** A load-more lost on the network asks for the same page again; coming back shows each order once. */
    @Test
    public void failedLoadMoreAsksSamePageAndReturnShowsNoDuplicates() {
        openList();
        // This request never reaches the test server, so it adds nothing to its historyOrder
        // count.
        System.setProperty("server.url", "http://127.0.0.1:1/"); // nothing listens there
        loadMore();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "请检查您的网络连接".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the base URL is restored, the retry is historyOrder request 1 and must ask for
        // page "1" again, because the failed attempt did not move the page on.
        System.setProperty("server.url", server.baseUrl());
        loadMore();
        waitFor(rows(13, 2));
        assertEquals("1", server.requests("historyOrder").get(1).get("page"));
        // Reloading replaces the rows rather than appending them: the count falls back to 10 on
        // request 2, so no page-0 order shows twice.
        controller.pause().stop().restart().resume(); // back from an order's detail
        waitFor(rows(10, 3));
    }

    /** From the personal centre: the first page, then order 113's detail and its rate button. */
    private EvaluationDriverActivity openEvaluation() {
        openList();
        HistoryOrderDetailActivity detail = openDetail();
        assertEquals("王建国", text(detail, R.id.serving_driver_name));
        assertEquals("未评价", text(detail, R.id.evaluation_detail));
        detail.findViewById(R.id.history_eva_btn).performClick();
        // Robolectric only records the started activity, so the recorded intent is used to build
        // the rating screen.
        assertTrue(detail.isFinishing());
        Intent intent = shadowOf(detail).getNextStartedActivity();
        return Robolectric.buildActivity(EvaluationDriverActivity.class, intent).setup().get();
    }

    /**
     * Sets controller and list for the other helpers, then waits for page 0: ten orders from
     * exactly one historyOrder request.
     */
    private void openList() {
        controller = Robolectric.buildActivity(HistoryOrderActivity.class,
                openFromPersonalCentre(R.id.item_history_order)).setup();
        list = (ListView) controller.get().findViewById(R.id.history_order_list);
        waitFor(rows(10, 1));
    }

    /** Taps the footer's 查看更多: the next page is asked for 2 s later. */
    private View loadMore() {
        // The footer sits at the adapter's last position, and its first child is taken as the
        // load-more button; it is clicked directly, without any layout or scroll.
        View more = ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
        more.performClick();
        // The request is posted 2 s after the tap, so the main looper's clock is moved past that
        // before the caller waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return more;
    }

    /** Taps the first row: the newest order, 113. */
    private HistoryOrderDetailActivity openDetail() {
        shadowOf(Looper.getMainLooper()).idle(); // the list is told of its new rows,
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // which a frame binds
        // Child 0 is the header, so child 1 is the first order row.
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        HistoryOrderDetailActivity detail =
                Robolectric.buildActivity(HistoryOrderDetailActivity.class, intent).setup().get();
        assertEquals("订单号：  DJ202506180113", text(detail, R.id.order_number));
        return detail;
    }

    /**
     * Builds a wait condition that holds once exactly the given number of historyOrder requests
     * were made and the list holds count orders; for example, rows(13, 2) means page 0 plus one
     * load more of three.
     */
    private Callable<Boolean> rows(final int count, final int requests) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return server.requests("historyOrder").size() == requests && list.getCount() - 2 == count;
            }
        };
    }

    /**
     * Throws ClassCastException if id is not a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
