/*
 * Tests the settings tab of MainActivity and the pages it opens under Robolectric. openSettings
 * logs in, starts MainActivity and waits until the city is saved and three phone entries are
 * stored. It then switches to the settings tab and returns that fragment's root view. It also sets
 * main, which open and the later steps of every test use, so each test calls it first. open clicks
 * an item, checks that the recorded intent targets the expected class and builds that activity
 * from the intent. The tests cover the hotline, feedback checks and replies, the update check,
 * exit, a late update callback and the text, about and share pages.
 */
package com.taltanix.daijia.consumer.client365.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.db.AppTelsInfoEntityManager;
import com.taltanix.daijia.consumer.client365.view.activity.AboutUsActivity;
import com.taltanix.daijia.consumer.client365.view.activity.DaijiaAgreementActivity;
import com.taltanix.daijia.consumer.client365.view.activity.FeedbackActivity;
import com.taltanix.daijia.consumer.client365.view.activity.MainActivity;
import com.taltanix.daijia.consumer.client365.view.activity.RecommendFriendsActivity;
import com.taltanix.daijia.consumer.client365.view.activity.ServicePriceActivity;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SetUpFragmentTest extends AppTestCase {
    /**
     * Expected company hotline: shown on the settings tab, dialled from it and shown again on the
     * nearby tab.
     */
    private static final String COMPANY_TEL = "0571-88886666";
    /**
     * Set by openSettings; null until it runs.
     */
    private MainActivity main;

    /** Version, the member's company number in 杭州市 (dialled), and on the nearby tab too. */
    @Test
    public void showsVersionAndCompanyHotlineAndDialsIt() {
        View set = openSettings();
        assertEquals("1.0.0", text(set, R.id.versions_code));
        assertEquals(COMPANY_TEL, text(set, R.id.service_phone));
        set.findViewById(R.id.service_hotline).performClick();
        // The click records an ACTION_CALL intent with a tel: URI; nothing is dialled.
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + COMPANY_TEL, call.getDataString());
        main.findViewById(R.id.main_near_driver).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The tab switch replaced the settings view, so the number is looked up from the window's
        // decor view.
        assertEquals(COMPANY_TEL, text(main.getWindow().getDecorView(), R.id.company_phone));
    }

    @Test
    public void feedbackPromptsWhenBlankAndReachesServer() {
        final FeedbackActivity fb = open(openSettings(), R.id.feedback, FeedbackActivity.class);
        // Submit is found as the child at index 2 of the feedback field's parent, so reordering
        // that layout breaks this lookup.
        View submit = ((ViewGroup) fb.findViewById(R.id.feedback).getParent()).getChildAt(2);
        submit.performClick();
        // A blank entry brings up an alert with this message.
        assertEquals("请输入反馈意见", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) fb.findViewById(R.id.feedback)).setText("司机很准时");
        submit.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fb.isFinishing();
            }
        });
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // Exactly one stored feedback shows that the blank click sent no request.
        assertEquals(1, server.feedbacks().size());
        assertEquals("司机很准时", server.feedbacks().get(0).get("content"));
        assertEquals(PHONE, server.feedbacks().get(0).get("phone"));
    }

    /** A feedback reply that is not JSON closes the progress dialog; the screen stays for another try. */
    @Test
    public void feedbackUnreadableReplyClosesDialog() {
        final FeedbackActivity fb = open(openSettings(), R.id.feedback, FeedbackActivity.class);
        ((EditText) fb.findViewById(R.id.feedback)).setText("司机很准时");
        // The next feedback request is answered with status 200 and a body that is not JSON.
        server.answerNext("feedback", 200, "not json");
        ((ViewGroup) fb.findViewById(R.id.feedback).getParent()).getChildAt(2).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the progress dialog is dismissed; the unfinished activity then shows
                // the user can try again.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertFalse(fb.isFinishing());
    }

    /** The update check says there is none; exit asks, then logs out and finishes every screen. */
    @Test
    public void checksForNewVersionAndExits() {
        View set = openSettings();
        set.findViewById(R.id.new_versions).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "您使用的是最新版本，不需要更新".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A second screen is opened before exit, so the test can check that exit finishes screens
        // other than main.
        ServicePriceActivity price = open(set, R.id.service_price, ServicePriceActivity.class);
        set.findViewById(R.id.exit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出系统吗?", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The default passed is true, so this passes only when "login" is stored as false.
        assertFalse(prefs().getBoolean("login", true));
        assertTrue(main.isFinishing());
        assertTrue(price.isFinishing());
    }

    /** An update check timing out after the settings tab is left is dropped, not a crash. */
    @Test
    public void dropsUpdateTimeOutAfterLeavingSettings() throws Exception {
        openSettings().findViewById(R.id.new_versions).performClick();
        // The click registers its callback in the private static field listener; reflection reads
        // it, with get(null) because the field is static.
        Field field = UmengUpdateAgent.class.getDeclaredField("listener"); // the stand-in only says "no update"
        field.setAccessible(true);
        // The nearby tab is shown before the result is delivered, so the callback runs after
        // settings was left; the test passes if it throws nothing.
        main.findViewById(R.id.main_near_driver).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        ((UmengUpdateListener) field.get(null)).onUpdateReturned(3, null);
    }

    /** The settings pages show their text and the server's about/share settings. */
    @Test
    public void pagesShowSettingsAboutDialsAndShareOffersText() {
        View set = openSettings();
        Activity page = open(set, R.id.service_price, ServicePriceActivity.class);
        // The static pages must show their string resources unchanged.
        assertEquals(page.getString(R.string.service_price_text), text(root(page), R.id.service_price_text));
        page = open(set, R.id.driving_agreement, DaijiaAgreementActivity.class);
        assertEquals(page.getString(R.string.daijia_agreement_text), text(root(page), R.id.daijia_agreement_text));
        page = open(set, R.id.about_us, AboutUsActivity.class);
        // The about page shows values from the app settings the server sent, which openSettings
        // waited for.
        assertEquals("http://www.example.com/about", text(root(page), R.id.about_web));
        assertEquals("4008001365", text(root(page), R.id.about_tel));
        page.findViewById(R.id.about_tel).performClick();
        assertEquals("tel:4008001365", shadowOf(page).getNextStartedActivity().getDataString());
        page = open(set, R.id.share_friends, RecommendFriendsActivity.class);
        String content = "酒后代驾，安全到家。下载365代驾客户端，一键呼叫附近司机。";
        assertEquals("365代驾", text(root(page), R.id.share_title));
        assertEquals(content, text(root(page), R.id.share_content));
        // Sharing wraps an ACTION_SEND intent in a chooser; EXTRA_INTENT carries the inner intent,
        // whose EXTRA_TEXT must equal the shown content.
        page.findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(content, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Logs in, lets the nearby tab find the city and the app settings arrive, then taps the settings tab. */
    private View openSettings() {
        login(PHONE);
        main = start(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The nearby tab saves the city, and three stored entries mean the app settings
                // have arrived; the hotline and about checks depend on both.
                return prefs().contains("city") && new AppTelsInfoEntityManager(main).findAll().size() == 3;
            }
        });
        main.findViewById(R.id.main_set_up).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // main_frame holds the current tab's fragment, so after the switch this is the settings
        // view.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame).getView();
    }

    private <T extends Activity> T open(View set, int item, Class<T> type) {
        set.findViewById(item).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the page through its lifecycle until it is resumed before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView, and with a NullPointerException
     * if it is absent.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
