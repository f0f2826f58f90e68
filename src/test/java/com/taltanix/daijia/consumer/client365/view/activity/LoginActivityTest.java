package com.taltanix.daijia.consumer.client365.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.taltanix.daijia.consumer.client365.AppTestCase;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.db.MemberEntityManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestCase {

    /** From a tab that needs a login, get a code (countdown shown), log in, back to MainActivity. */
    @Test
    public void logsInFromTabAndBindsDeviceOnce() {
        MainActivity main = start(MainActivity.class);
        // While logged out, the one-key tab starts LoginActivity; the login screen is built from
        // that recorded intent.
        main.findViewById(R.id.main_one_key).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        requestCode(login);
        TextView time = (TextView) login.findViewById(R.id.login_code_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_code_btn).getVisibility());
        // One second after the code is sent, the countdown reads 119; the code button stays hidden
        // meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("119", time.getText().toString());
        type(login, R.id.login_code, server.lastCode(PHONE));
        login.findViewById(R.id.login_btn).performClick();
        // Waiting on bindDevice covers both the login reply and the bind request that follows it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getBoolean("bindDevice", false);
            }
        });
        assertEquals(PHONE, prefs().getString("phone", ""));
        assertEquals(1L, prefs().getLong("memberID", 0));
        assertEquals(2L, prefs().getLong("compantID", 0));
        assertTrue(prefs().getBoolean("login", false));
        assertNotNull(new MemberEntityManager(login).findOne(1L));
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // a second login binds no more
        login = start(LoginActivity.class);
        requestCode(login);
        type(login, R.id.login_code, server.lastCode(PHONE));
        login.findViewById(R.id.login_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "登录成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        settle();
        List<Map<String, String>> binds = server.requests("bindDevice");
        assertEquals(1, binds.size());
        // The bind carries the push SDK's client id as cid.
        assertEquals(PushManager.getInstance().getClientid(login), binds.get(0).get("cid"));
    }

    /** Blank phone and blank code are prompted; a wrong code is refused. */
    @Test
    public void promptsForBlankInputsAndRefusesWrongCode() {
        LoginActivity login = start(LoginActivity.class);
        // With no phone typed, asking for a code shows an alert.
        login.findViewById(R.id.login_code_btn).performClick();
        assertEquals("请输入手机号码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        requestCode(login);
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入验证码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        String code = server.lastCode(PHONE);
        // Picks a code that is sure to differ from the one sent: 2222 if the real code is 1111,
        // else 1111.
        type(login, R.id.login_code, code.equals("1111") ? "2222" : "1111");
        login.findViewById(R.id.login_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "验证码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(!prefs().getBoolean("login", false));
    }

    /**
     * An incoming SMS with a 4-digit code fills the code field and logs in by itself, once however often the
     * message changes; once the screen is gone, an SMS logs in no more.
     */
    @Test
    public void smsCodeFillsFieldAndLogsIn() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        requestCode(login);
        String code = server.lastCode(PHONE);
        sms(login, "您的验证码是" + code + "，请勿泄露。");
        // A second notification for the same message must not send a second login; the count is
        // checked after settle.
        login.getContentResolver().notifyChange(Uri.parse("content://sms/"), null); // marked read
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getBoolean("login", false);
            }
        });
        assertEquals(code, ((EditText) login.findViewById(R.id.login_code)).getText().toString());
        settle();
        assertEquals(1, server.requests("login").size());
        // Once the screen is destroyed, a new SMS must not log in, so the login count stays at
        // one.
        controller.pause().stop().destroy();
        sms(login, "您的验证码是0000");
        settle();
        assertEquals(1, server.requests("login").size());
    }

    /** A bind refused with a non-200 status is sent again a second later, the main thread not held. */
    @Test
    public void bindRefusedIsSentAgainLater() {
        PushManager.getInstance().initialize(app());
        // Only the next bind reply is a 503.
        server.answerNext("bindDevice", 503, "");
        login(PHONE);
        // The two settle calls let the refusal land and give an immediate resend time to show up,
        // and the count must still be one.
        settle(); // the refusal
        settle(); // a retry sent at once would arrive here
        assertEquals(1, server.requests("bindDevice").size());
        // Moving the main looper on by a second releases the delayed resend; it becomes the second
        // bind request, and its success sets bindDevice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getBoolean("bindDevice", false);
            }
        });
        assertEquals(2, server.requests("bindDevice").size());
    }

    private static void sms(LoginActivity login, String body) {
        ContentValues sms = new ContentValues();
        sms.put("body", body);
        sms.put("address", "10690000");
        sms.put("date", System.currentTimeMillis());
        login.getContentResolver().insert(Uri.parse("content://sms/"), sms);
    }

    /**
     * Types PHONE and asks for a code, returning only after the success toast, so the server has a
     * code for PHONE by then.
     */
    private void requestCode(LoginActivity login) {
        type(login, R.id.login_phone, PHONE);
        login.findViewById(R.id.login_code_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "短信发送成功，请注意查看你的短信记录".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /** The phone's SMS store: rows in SQLite, queried as the app asks, a change notified on insert. */
    public static class SmsProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) makes an in-memory database, so every provider instance
         * starts with an empty sms table.
         */
        private SQLiteDatabase db;

        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table sms(body text, address text, person text, date integer)");
            return true;
        }

        /**
         * The uri is ignored, so any path under the authority queries the one table with the
         * caller's projection, selection and sort order.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return db.query("sms", columns, where, args, null, null, order);
        }

        public Uri insert(Uri uri, ContentValues values) {
            db.insert("sms", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        /**
         * getType, delete and update do nothing: no MIME type, and 0 rows changed.
         */
        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
