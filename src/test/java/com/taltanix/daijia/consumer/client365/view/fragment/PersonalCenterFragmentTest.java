/*
 * Tests the personal-centre tab of MainActivity under Robolectric. After logging in and switching
 * to the tab, it checks the header filled from the member reply and that each menu entry launches
 * its screen. It also checks that a member request failing after the tab is left raises nothing,
 * and that a VIP application succeeds once and is refused the second time. Launched screens are
 * read from the intents recorded on MainActivity's shadow; apply builds a VipApplicationActivity
 * straight from a captured intent.
 */
package com.taltanix.daijia.consumer.client365.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.view.activity.ActiveMessageActivity;
import com.taltanix.daijia.consumer.client365.view.activity.CommonlyUsedDriverActivity;
import com.taltanix.daijia.consumer.client365.view.activity.CurrentOrderActivity;
import com.taltanix.daijia.consumer.client365.view.activity.HistoryOrderActivity;
import com.taltanix.daijia.consumer.client365.view.activity.MainActivity;
import com.taltanix.daijia.consumer.client365.view.activity.MyAccountActivity;
import com.taltanix.daijia.consumer.client365.view.activity.RechargeActivity;
import com.taltanix.daijia.consumer.client365.view.activity.ThePersonalDataActivity;
import com.taltanix.daijia.consumer.client365.view.activity.VipApplicationActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PersonalCenterFragmentTest extends AppTestCase {

    /** memberInfo fills the header; the photo and the seven items open their screens. */
    @Test
    public void showsMemberAndOpensEachItem() {
        login(PHONE);
        final MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.main_personal_center).performClick();
        // Runs the tab's fragment transaction now, so the fragment's views exist for findViewById.
        main.getSupportFragmentManager().executePendingTransactions();
        // The name is filled only when the member reply arrives, so the test waits on it before
        // reading the gender, balance and type fields.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "张三".equals(text(main, R.id.personal_name_item));
            }
        });
        assertEquals("先生", text(main, R.id.personal_gender_item));
        assertEquals("余额  :200.0", text(main, R.id.personal_balance));
        // Drawables have no useful equality, so the member-type icon is identified by the resource
        // id it was created from.
        assertEquals(R.drawable.personal_hy, shadowOf(((ImageView) main.findViewById(R.id.personal_type))
                .getDrawable()).getCreatedFromResId());
        // items[i] must open screens[i]: both arrays hold eight entries in matching order, so a
        // new entry needs its screen at the same index.
        int[] items = {R.id.personal_photo, R.id.item_my_account, R.id.item_comm_driver, R.id.item_current_order,
                R.id.item_history_order, R.id.item_vip_application, R.id.item_recharge, R.id.item_activce_message};
        Class<?>[] screens = {ThePersonalDataActivity.class, MyAccountActivity.class, CommonlyUsedDriverActivity.class,
                CurrentOrderActivity.class, HistoryOrderActivity.class, VipApplicationActivity.class,
                RechargeActivity.class, ActiveMessageActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click's intent is
            // checked exactly once.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The member request failing on the network after the tab is left is dropped, not a crash. */
    @Test
    public void dropsNetworkFailureAfterLeavingTheTab() {
        login(PHONE);
        MainActivity main = startNearby();
        settle();
        // The server is stopped before the tab opens, so the member request it sends fails on the
        // network.
        server.stop();
        main.findViewById(R.id.main_personal_center).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Leaving for the settings tab before the failure is delivered; the final settle lets it
        // arrive, and the test passes if nothing is thrown.
        main.findViewById(R.id.main_set_up).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        settle();
    }

    /** The application reaches the server and the Toast tells it; a second one shows the refusal. */
    @Test
    public void vipApplicationReachesServerThenIsRefused() {
        // The same intent serves both applications, so the second comes from the same member.
        Intent intent = openFromPersonalCentre(R.id.item_vip_application);
        final VipApplicationActivity vip = apply(intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return vip.isFinishing();
            }
        });
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.vipApplications().contains(PHONE));

        // The server already holds this member's application, so it answers with a refusal and the
        // screen stays open.
        VipApplicationActivity again = apply(intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "您已提交过申请，请耐心等待审核".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(again.isFinishing());
    }

    /**
     * setup() takes the activity through its lifecycle until it is resumed, so the button exists;
     * the click only starts the request, and callers wait for the result.
     */
    private static VipApplicationActivity apply(Intent intent) {
        VipApplicationActivity vip = Robolectric.buildActivity(VipApplicationActivity.class, intent).setup().get();
        vip.findViewById(R.id.vip_application_btn).performClick();
        return vip;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
