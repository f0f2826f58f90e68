package com.taltanix.daijia.consumer.client365.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.data.Driver;
import com.taltanix.daijia.consumer.client365.db.AppTelsInfoEntityManager;
import com.taltanix.daijia.consumer.client365.view.activity.MainActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NearDriverFragmentTest extends AppTestCase {

    /** The fix centres the map, the label is geocoded, 8 drivers as markers and, switched, as list rows. */
    @Test
    public void showsFixAddressAndDriversOnMapAndList() {
        MainActivity main = startNearby();
        View root = main.getWindow().getDecorView();
        BaiduMap map = ((MapView) main.findViewById(R.id.driver_map)).getMap();
        assertEquals(LAT, map.getMapStatus().target.latitude, 1e-9);
        assertEquals(LNG, map.getMapStatus().target.longitude, 1e-9);
        assertEquals(LAT, map.getLocationData().latitude, 1e-9);
        assertEquals(LNG, map.getLocationData().longitude, 1e-9);
        assertEquals("当前位置：西湖区省府路8号", text(root, R.id.near_map_address));
        assertEquals("当前位置：西湖区省府路8号", text(root, R.id.near_list_address));

        List<View> markers = markers(main);
        assertEquals(8, markers.size());
        for (View marker : markers) {
            Driver d = (Driver) marker.getTag();
            assertEquals(d.driverStatus == 0 ? R.drawable.map__free_maker_bg : R.drawable.map__busy_maker_bg,
                    shadowOf(marker.getBackground()).getCreatedFromResId());
        }
        assertEquals("张伟", text(markers.get(2), R.id.map_drive_name)); // third nearest: 3.5 stars, busy
        assertEquals("***½-", stars(markers.get(2), R.id.map_overlay_start01));

        main.findViewById(R.id.near_driver_list).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.driver_map_detail).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.driver_list_detail).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        XListView list = (XListView) main.findViewById(R.id.driver_list);
        assertEquals(8, list.getAdapter().getCount() - 2); // less the header and footer
        View row = list.getChildAt(1);
        assertEquals("王建国", text(row, R.id.near_name));
        assertEquals("空闲中", text(row, R.id.near_state));
        assertEquals("*****", stars(row, R.id.near_star_01));
        list.scrollListBy(list.getChildAt(2).getBottom()); // the third row comes into sight (a recycled one)
        shadowOf(Looper.getMainLooper()).idle();
        row = list.getChildAt(3 - list.getFirstVisiblePosition());
        assertEquals("张伟", text(row, R.id.near_name));
        assertEquals("忙碌中", text(row, R.id.near_state));
        assertEquals("***½-", stars(row, R.id.near_star_01));
    }

    /** Far from every driver (Beijing) the no-driver panel shows, whichever view is picked. */
    @Test
    public void emptyResultShowsNoDriverPanel() {
        setLocation(39.915, 116.404);
        MainActivity main = startNearby();
        assertEquals(0, markers(main).size());
        for (int tab : new int[]{R.id.near_driver_list, R.id.near_driver_map}) {
            main.findViewById(tab).performClick();
            assertEquals(View.VISIBLE, main.findViewById(R.id.not_driver).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.driver_map_detail).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.driver_list_detail).getVisibility());
        }
    }

    /** Plus and minus zoom a level at a time, no further than the map's maximum and minimum. */
    @Test
    public void zoomIsClampedAtMaxAndMin() {
        MainActivity main = startNearby();
        BaiduMap map = ((MapView) main.findViewById(R.id.driver_map)).getMap();
        assertEquals(12, map.getMapStatus().zoom, 0); // fitted to the farthest driver, 3.6 km
        main.findViewById(R.id.plus).performClick();
        assertEquals(13, map.getMapStatus().zoom, 0);
        for (int i = 0; i < 10; i++) {
            main.findViewById(R.id.plus).performClick();
        }
        assertEquals(map.getMaxZoomLevel(), map.getMapStatus().zoom, 0);
        for (int i = 0; i < 20; i++) {
            main.findViewById(R.id.prep).performClick();
        }
        assertEquals(map.getMinZoomLevel(), map.getMapStatus().zoom, 0);
    }

    /** The refresh button, the relocate button and a pull on the list each query again, markers replaced. */
    @Test
    public void refreshRelocateAndPullQueryAgain() {
        MainActivity main = startNearby();
        main.findViewById(R.id.refresh_deiver).performClick();
        waitForQueries(main, 2);
        main.findViewById(R.id.location).performClick();
        waitForQueries(main, 3);
        main.findViewById(R.id.near_driver_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View list = main.findViewById(R.id.driver_list);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 100 : 300, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // onRefresh waits 2 s
        waitForQueries(main, 4);
    }

    /** A refresh failing on the network after the tab is left is dropped, not a crash. */
    @Test
    public void dropsNetworkFailureAfterLeavingTheTab() throws Exception {
        login(PHONE);
        MainActivity main = startNearby();
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); // takes, never answers
        System.setProperty("server.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
        main.findViewById(R.id.refresh_deiver).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the fix arrives and the query goes out
        main.findViewById(R.id.main_set_up).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        silent.close(); // the query fails on the network
        settle();
    }

    /** Back on the screen once the numbers are stored, the company button dials the number it shows. */
    @Test
    public void companyButtonDialsTheChosenNumber() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new AppTelsInfoEntityManager(main).findAll().size() == 3;
            }
        });
        controller.pause().stop().restart().start().resume();
        main.findViewById(R.id.company_phone).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0571-88886666", call.getDataString());
        login(PHONE); // Logged in, the member's company's number in the located city, not the main one
        controller.pause().stop().restart().start().resume();
        main.findViewById(R.id.company_phone).performClick();
        assertEquals("tel:0571-88886666", shadowOf(main).getNextStartedActivity().getDataString());
    }

    private void waitForQueries(final MainActivity main, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.requests("queryNearDrivers").size() == count && markers(main).size() == 8;
            }
        });
    }

    /** The driver marker views placed on the MapView (its first child is the zoom control). */
    private static List<View> markers(MainActivity main) {
        ViewGroup mapView = (ViewGroup) main.findViewById(R.id.driver_map);
        List<View> markers = new ArrayList<View>();
        for (int i = 1; i < mapView.getChildCount(); i++) {
            markers.add(mapView.getChildAt(i));
        }
        return markers;
    }

    /** The five star images from the first one: * bright, ½ half, - none. */
    private static String stars(View parent, int firstId) {
        StringBuilder s = new StringBuilder();
        ViewGroup row = (ViewGroup) parent.findViewById(firstId).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            ImageView star = (ImageView) row.getChildAt(i);
            int res = star.getDrawable() == null ? 0 : shadowOf(star.getDrawable()).getCreatedFromResId();
            s.append(res == R.drawable.map_info_bright_star ? "*" : res == R.drawable.map_info_ban_star ? "½" : "-");
        }
        return s.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
