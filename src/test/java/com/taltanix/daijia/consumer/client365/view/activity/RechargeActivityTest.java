/*
 * Drives RechargeActivity under Robolectric against the stub server kept by AppTestCase. It checks
 * the member details loaded on opening, the confirm-then-pay flow through the Alipay prepay
 * request, the local checks on a typed amount, and blank fields when the member reply leaves them
 * out. confirmAndWaitFor clicks recharge, checks and accepts the newest dialog, then waits on the
 * newest toast, so each payment step relies on that click having just opened its own dialog.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RechargeActivityTest extends AppTestCase {

    /** The member shown; 300 picked and confirmed: prepay, then unpaid; 150 typed: paid, and on to my account. */
    @Test
    public void showsMemberPrepaysAndReportsThePayment() {
        // Builds the screen from the intent that the personal centre's recharge item starts, and
        // setup() runs it through create, start and resume.
        final RechargeActivity screen = Robolectric.buildActivity(RechargeActivity.class,
                openFromPersonalCentre(R.id.item_recharge)).setup().get();
        // Member info arrives asynchronously; the account field reading PHONE shows the reply has
        // been applied, so name and balance can then be read directly.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(screen, R.id.recharge_account).equals(PHONE);
            }
        });
        assertEquals("姓名 :张三", text(screen, R.id.recharge_member_name));
        assertEquals("200.0元", text(screen, R.id.recharge_account_balance));

        // The confirm question that follows reads 300.0, so this preset button fills in 300 as the
        // amount.
        screen.findViewById(R.id.recharge_btn2).performClick();
        // No payment outcome is primed yet, so this attempt ends in the cancel toast, but the
        // prepay request has already gone out, as the next lines check.
        confirmAndWaitFor(screen, "你确认要使用支付宝支付：300.0元吗?", "您取消了支付操作");
        // requests(path) gives the recorded parameter maps in send order: index 0 is this 300
        // prepay and index 1 the later 150 one.
        Map<String, String> prepay = server.requests("pay/alipay/prepay").get(0);
        assertEquals(PHONE, prepay.get("phone"));
        assertEquals("android", prepay.get("deviceType"));
        assertEquals("300.0", prepay.get("money"));

        // Primes the stubbed PayTask so the following payment succeeds; without it the second
        // attempt would end cancelled as well.
        PayTask.succeedNextPayment();
        // The typed text replaces the preset amount; the question shows it with one decimal, so
        // "150" appears as 150.0.
        type(screen, "150");
        confirmAndWaitFor(screen, "你确认要使用支付宝支付：150.0元吗?", "充值成功");
        assertEquals("150.0", server.requests("pay/alipay/prepay").get(1).get("money"));
        // A successful payment moves on to MyAccountActivity.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyAccountActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A typed amount: empty, not digits or under 100 is refused with its message, and nothing is asked. */
    @Test
    public void refusesBadAmounts() {
        login(PHONE);
        RechargeActivity screen = start(RechargeActivity.class);
        // Each pair is the typed text and its toast: empty, a decimal refused as not digits, and
        // 99, one below the 100 minimum.
        String[][] cases = {{"", "请输入要充值的金额"}, {"1.5", "充值的金额只能输入数字"}, {"99", "最少需要充值100元"}};
        for (String[] c : cases) {
            type(screen, c[0]);
            // An invalid amount gets a toast at this click instead of the confirm dialog.
            screen.findViewById(R.id.recharge_btn).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); // login's progress dialog, if any
        // Passing shows no confirm dialog is open, so none of the three amounts reached the
        // question.
        assertTrue(dialog == null || !dialog.isShowing());
    }

    /** A member reply lacking the account and the name shows them blank. */
    @Test
    public void showsMemberLackingAccountAndName() {
        login(PHONE);
        // Overrides only the next memberInfo reply: a 200 with code 0 whose data holds the balance
        // alone.
        server.answerNext("memberInfo", 200, "{\"code\":0,\"message\":\"\",\"data\":{\"memberBalance\":50}}");
        final RechargeActivity screen = start(RechargeActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting on the balance makes sure this reply was applied before the blank fields
                // are checked.
                return text(screen, R.id.recharge_account_balance).equals("50元");
            }
        });
        assertEquals("", text(screen, R.id.recharge_account));
        // The label prefix stays with nothing after it.
        assertEquals("姓名 :", text(screen, R.id.recharge_member_name));
    }

    private static void type(RechargeActivity screen, String amount) {
        EditText money = (EditText) screen.findViewById(R.id.recharge_money);
        money.requestFocus();
        money.setText(amount);
    }

    /**
     * getLatestAlertDialog returns the newest dialog, so if this click opened none, an older
     * dialog would be checked and clicked instead.
     */
    private void confirmAndWaitFor(RechargeActivity screen, String question, final String toast) {
        screen.findViewById(R.id.recharge_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Reads any TextView on the screen as a plain String for comparison.
     */
    private static String text(RechargeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
