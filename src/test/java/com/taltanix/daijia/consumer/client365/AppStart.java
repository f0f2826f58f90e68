/*
 * Starts MainActivity under Robolectric against the stub server that AppTestCase starts, then
 * waits until the driver list holds rows from the server. It prints the tab label, the address
 * line and one line for each Driver in the list.
 */
package com.taltanix.daijia.consumer.client365;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.data.Driver;
import com.taltanix.daijia.consumer.client365.view.activity.MainActivity;

import java.util.concurrent.Callable;

import me.maxwin.view.XListView;

import org.junit.Test;

/**
 * Starts the app as its launcher would: MainActivity, hosted by Robolectric, against the stub server
 * (the README's start command; not part of `mvn test`). Prints what the start screen shows.
 */
public class AppStart extends AppTestCase {

    @Test
    public void run() {
        final MainActivity main = start(MainActivity.class);
        final XListView list = (XListView) main.findViewById(R.id.driver_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list's count includes its header and footer views, so this holds only once
                // at least one data row has arrived. An adapter with only a header and a footer
                // has a count equal to their sum and keeps the wait going.
                return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
                        + list.getFooterViewsCount();
            }
        });
        System.out.println("Tab: " + ((TextView) main.findViewById(R.id.main_near_driver)).getText());
        System.out.println("Address: " + ((TextView) main.findViewById(R.id.near_map_address)).getText());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Header and footer items are not Driver objects, so they are skipped here. A
            // driverStatus of 0 prints as idle (空闲中) and any other value as busy (忙碌中).
            if (adapter.getItem(i) instanceof Driver) {
                Driver d = (Driver) adapter.getItem(i);
                System.out.println("Driver: " + d.driverName + " (" + d.driverUserName + ") "
                        + (d.driverStatus == 0 ? "空闲中" : "忙碌中") + " " + d.driverStar + "星 " + d.driverDistance);
            }
        }
    }
}
