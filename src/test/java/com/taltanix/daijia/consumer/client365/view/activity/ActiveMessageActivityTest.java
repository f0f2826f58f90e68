/*
 * Tests the notice screen in two ways. Opened with the intent the personal centre starts, it lists
 * member 1's three notices from the stub server. A NEW_NOTICE_ARRIVED broadcast shows an alert
 * over MainActivity, and that alert's positive button starts ActiveMessageActivity.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.utils.DateFormatUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActiveMessageActivityTest extends AppTestCase {

    /** From the personal centre, the member's notices, newest first, with title, text and time. */
    @Test
    public void listsSeededNotices() {
        // Building from the intent the personal-centre item started gives the screen the same
        // extras the app passes.
        ActiveMessageActivity notices = Robolectric.buildActivity(ActiveMessageActivity.class,
                openFromPersonalCentre(R.id.item_activce_message)).setup().get();
        final ListView list = (ListView) notices.findViewById(R.id.active_message_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == 3;
            }
        });
        // The first activeNotices request recorded by the server carried memberId 1, the id of the
        // member who logged in.
        assertEquals("1", server.requests("activeNotices").get(0).get("memberId"));
        // Idling lets the list lay out its rows, so getChildAt returns the filled-in views.
        shadowOf(Looper.getMainLooper()).idle();
        View first = list.getChildAt(0);
        assertEquals("充值活动", text(first, R.id.item_active_title));
        assertEquals("充值满300元送50元，活动截止本月底。", text(first, R.id.item_active_content));
        // The expected time is formatted with the app's own DateFormatUtils. Both sides then use
        // the same default time zone.
        assertEquals(DateFormatUtils.format(1750413600000L, "yyyy-MM-dd HH:mm"), text(first, R.id.item_active_time));
        // Child 2 is the third and oldest notice.
        assertEquals("端午节代驾优惠", text(list.getChildAt(2), R.id.item_active_title));
    }

    /** A pushed notice shows its dialog over the open screen; OK opens the notice list. */
    @Test
    public void newNoticeBroadcastShowsDialogWhoseOkOpensList() {
        MainActivity main = start(MainActivity.class);
        app().sendBroadcast(new Intent(BaseActivity.NEW_NOTICE_ARRIVED)
                .putExtra("title", "国庆优惠").putExtra("message", "国庆期间每单立减15元。"));
        // Idling delivers the broadcast to the open screen's receiver, which shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("国庆优惠", shadowOf(dialog).getTitle());
        assertEquals("国庆期间每单立减15元。", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the button's handler run, so the start of the notice list is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActiveMessageActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
