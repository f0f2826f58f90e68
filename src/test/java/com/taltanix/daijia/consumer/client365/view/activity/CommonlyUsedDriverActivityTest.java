package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.data.Driver;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommonlyUsedDriverActivityTest extends AppTestCase {

    /** The usual drivers 2 and 6; a swipe shows delete, which deletes on the server and reloads; a tap (a touch moving under 40 px) opens the driver. */
    @Test
    public void listsSwipesToDeleteAndOpensDriver() {
        CommonlyUsedDriverActivity screen = Robolectric.buildActivity(CommonlyUsedDriverActivity.class,
                openFromPersonalCentre(R.id.item_comm_driver)).setup().get();
        final XListView list = (XListView) screen.findViewById(R.id.comm_used_driver_list);
        waitForDrivers(list, 2);
        String first = name(list.getChildAt(1)), second = name(list.getChildAt(2));
        assertTrue(Arrays.asList("李明,刘强", "刘强,李明").contains(first + "," + second));

        View row = list.getChildAt(1);
        View delete = row.findViewById(R.id.item_comm_driver_delete);
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // forget the starts before this screen (login's MainActivity)
        }
        swipe(list, row, 60); // 40 to 80 px: neither a swipe nor a tap
        assertEquals(View.GONE, delete.getVisibility());
        assertNull(shadowOf(screen).getNextStartedActivity());
        swipe(list, row, 200);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        waitForDrivers(list, 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(first.equals("李明") ? 6L : 2L), server.member(PHONE).usualDrivers);

        swipe(list, list.getChildAt(1), 10); // under 40 px it is a tap
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(second, ((Driver) intent.getSerializableExtra("driver")).driverName);
        TheDriverDetailActivity detail = Robolectric.buildActivity(TheDriverDetailActivity.class, intent).setup().get();
        assertEquals(second, ((TextView) detail.findViewById(R.id.driver_detail_name)).getText().toString());
    }

    /** A pull whose answer fails (status 500, then code -1) still stops the header; a row reloaded with a lower rating shows it. */
    @Test
    public void refreshStopsOnFailedAnswersAndShowsNewStars() {
        CommonlyUsedDriverActivity screen = Robolectric.buildActivity(CommonlyUsedDriverActivity.class,
                openFromPersonalCentre(R.id.item_comm_driver)).setup().get();
        final XListView list = (XListView) screen.findViewById(R.id.comm_used_driver_list);
        waitForDrivers(list, 2);
        server.answerNext("getUsuallyDriver", 500, "");
        pullAndWait(list, 2);
        server.answerNext("getUsuallyDriver", 200, "{\"code\":-1,\"message\":\"x\",\"data\":null}");
        pullAndWait(list, 3);
        server.driver(2).driverStar = 2.0; // as a low rating leaves it
        pullAndWait(list, 4);
        View row = name(list.getChildAt(1)).equals("李明") ? list.getChildAt(1) : list.getChildAt(2);
        assertEquals("**---", stars(row));
    }

    /** A load while the refresh waits leaves no dialog behind; leaving the screen cancels the refresh. */
    @Test
    public void refreshWaitingMeetsAnotherLoadOrLeaving() {
        ActivityController<CommonlyUsedDriverActivity> controller = Robolectric.buildActivity(
                CommonlyUsedDriverActivity.class, openFromPersonalCentre(R.id.item_comm_driver)).setup();
        final XListView list = (XListView) controller.get().findViewById(R.id.comm_used_driver_list);
        waitForDrivers(list, 2);
        final int shown = ShadowDialog.getShownDialogs().size();
        pull(list);
        synchronized (server) { // a slow server: it answers neither load before both have started
            controller.pause().stop().restart().resume(); // back from a driver's page: onStart loads at once
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size())) {
                    if (d.isShowing()) {
                        return false;
                    }
                }
                return server.requests("getUsuallyDriver").size() == 3;
            }
        });
        pull(list);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals(3, server.requests("getUsuallyDriver").size());
    }

    /** Pulls the list down from its top, then waits until the count-th load has answered and the header stopped. */
    private void pullAndWait(final XListView list, final int count) {
        pull(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // onRefresh waits 2 s
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests("getUsuallyDriver").size() == count
                        && !((TextView) list.getChildAt(0)).getText().toString().startsWith("正在刷新");
            }
        });
    }

    private static void pull(XListView list) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 10 : 210, 0));
        }
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().startsWith("正在刷新"));
    }

    /** The row's five stars: * bright, ½ half, - none. */
    private static String stars(View row) {
        StringBuilder s = new StringBuilder();
        ViewGroup stars = (ViewGroup) row.findViewById(R.id.item_comm_driver_star_01).getParent();
        for (int i = 0; i < stars.getChildCount(); i++) {
            ImageView star = (ImageView) stars.getChildAt(i);
            int res = star.getDrawable() == null ? 0 : shadowOf(star.getDrawable()).getCreatedFromResId();
            s.append(res == R.drawable.map_info_bright_star ? "*" : res == R.drawable.map_info_ban_star ? "½" : "-");
        }
        return s.toString();
    }

    private void waitForDrivers(final XListView list, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() - 2 == count && list.getChildCount() == count + 2
                        && server.requests("getUsuallyDriver").size() == 3 - count;
            }
        });
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.item_comm_driver_name)).getText().toString();
    }

    /** A finger drawn right to left across the row by dx px, as the row's touch listener measures it. */
    private static void swipe(XListView list, View row, float dx) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250 - dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
