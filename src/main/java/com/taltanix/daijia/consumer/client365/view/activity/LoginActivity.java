/*
 * Logs a user in with a phone number and a 4-digit SMS code. Tapping the code button posts getCode
 * with the phone and any saved location. On success, a 120-second countdown replaces the button. A
 * content observer on the SMS provider copies a code from the newest recent message into the field
 * and, with a phone entered, starts the login itself through handler message 2. A successful login
 * stores the phone and ids in preferences, creates or updates the local Member row, binds the push
 * client id once, and then opens MainActivity through message 1.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.Member;
import com.taltanix.daijia.consumer.client365.db.MemberEntityManager;
import com.taltanix.daijia.consumer.client365.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.droidparts.util.L;
import org.json.JSONObject;

/**
 * The lint check is silenced because some editors from getPreferencesEditor are passed to
 * applyPreferenceChanges instead of being committed where they are obtained.
 */
@SuppressLint("CommitPrefEdits")
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Button login_btn;
    private EditText login_phone;
    private EditText login_code;
    private ImageButton login_code_btn;

    private MemberEntityManager memberEntityManager;

    /**
     * It handles no messages. It only gives SmsObserver a thread: created on the main thread, it
     * makes onChange run there, so getSmsFromPhone can touch the views.
     */
    public Handler smsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    private LoginCallBack loginCallBack;
    private GetCodeCallBack getCodeCallBack;

    private ProgressDialog progressDialog;
    /**
     * Seconds the resend countdown lasts; handler message 0 copies it into current and counts down
     * to 0.
     */
    private static final int TIME_LONG = 120;
    private int current;

    private TextView login_code_time;
    // 4位数字验证码
    private String codeRegex = "(?<!\\d)\\d{4}(?!\\d)";
    // 内容观察者
    private Uri SMS_INBOX = Uri.parse("content://sms/");
    /**
     * Registered in onCreate and unregistered in onDestroy, so observing lasts exactly as long as
     * the activity.
     */
    private SmsObserver smsObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AppManager.getAppManager().addActivity(this);
        // Both callbacks are created once and reused for every getCode and login request.
        getCodeCallBack = new GetCodeCallBack();
        loginCallBack = new LoginCallBack();
        memberEntityManager = new MemberEntityManager(this);
        login_btn = (Button) findViewById(R.id.login_btn);
        login_btn.setOnClickListener(this);

        login_phone = (EditText) findViewById(R.id.login_phone);
        login_code = (EditText) findViewById(R.id.login_code);
        login_code_time = (TextView) findViewById(R.id.login_code_time);
        login_code_btn = (ImageButton) findViewById(R.id.login_code_btn);
        login_code_btn.setOnClickListener(this);

        smsObserver = new SmsObserver(this, smsHandler);
        // With notifyForDescendants set to true, a change to any single message URI under the SMS
        // root also triggers onChange, not only changes to the root itself.
        getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
    }

    /**
     * 内容观察者：监听短信变化
     */
    class SmsObserver extends ContentObserver {

        /**
         * The context is not kept; only the handler reaches the superclass and decides the
         * dispatch thread.
         */
        public SmsObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Every change to any SMS row re-runs the query. Repeated calls overwrite the code
            // field; message 2 is sent again only for a code not already in it.
            getSmsFromPhone();
        }

    }

    /**
     * 获取短信内容
     */
    public void getSmsFromPhone() {
        // 非异步请求
        ContentResolver cr = getContentResolver();
        // 信息主体内容
        String[] projection = new String[]{"body", "address", "person"};
        // 限定时间
        String where = " date >  " + (System.currentTimeMillis() - 10 * 60 * 1000);
        // 最后结果
        Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");

        // The query keeps messages newer than now minus 600000 ms (10 minutes), sorted newest
        // first. So only the first row is examined. If it has no 4-digit code, patternCode returns
        // null and the field is cleared. A blank code, or the code already in the field (the same
        // message changed again, say marked read), then blocks the automatic login.
        if (null != cur && cur.moveToNext()) {
            String body = cur.getString(cur.getColumnIndex("body"));
            body = patternCode(body);
            // This comparison must come before setText. Otherwise the field would always equal the
            // new code and message 2 could never be sent.
            boolean filled = TextUtils.equals(body, login_code.getText().toString());
            login_code.setText(body);
            String phoneNumber = login_phone.getText().toString();
            phoneNumber = StringUtils.trimToEmpty(phoneNumber);
            String code = login_code.getText().toString();
            code = StringUtils.trimToEmpty(code);
            if (!filled && !StringUtils.isBlank(code) && !StringUtils.isBlank(phoneNumber)) {
                // The login is queued on the handler instead of calling loginNow directly, so it
                // runs after this observer callback returns.
                handler.sendEmptyMessage(2);
            }
        }
        // The close is outside the row check, so the cursor is released even when the query
        // matched no message.
        if (null != cur) {
            cur.close();
        }
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * 匹配短信中是否含有验证码，4位数字
     */
    private String patternCode(String patternContent) {
        if (TextUtils.isEmpty(patternContent)) {
            return null;
        }
        // The lookarounds reject longer runs of digits. In "123456" nothing matches, while in
        // "code 4821." the result is "4821". Only the first match is returned.
        Pattern p = Pattern.compile(codeRegex);
        Matcher matcher = p.matcher(patternContent);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Both fields are read and trimmed once, before the switch, and both branches share the
        // result.
        String phoneNumber = login_phone.getText().toString();
        phoneNumber = StringUtils.trimToEmpty(phoneNumber);
        String code = login_code.getText().toString();
        code = StringUtils.trimToEmpty(code);
        switch (v.getId()) {
            case R.id.login_code_btn:
                if (StringUtils.isBlank(phoneNumber)) {
                    new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入手机号码").setPositiveButton("确定", null).show();
                } else {
                    // The dialog is indeterminate and not cancelable, so it stays until a
                    // GetCodeCallBack method dismisses it.
                    progressDialog = ProgressDialog.show(this, "提示", "正在发送短信", true, false);

                    SharedPreferences sp = getMyPreferences();
                    // -1 is the default when no location was saved, and coordinates are sent only
                    // when both differ from it. With lat 31.2 and lng -1, only the phone is
                    // posted.
                    float lat = sp.getFloat("lat", -1);
                    float lng = sp.getFloat("lng", -1);

                    String url = HttpSender.getTargetV3URL("getCode");
                    List<NameValuePair> params = new LinkedList<NameValuePair>();
                    params.add(new BasicNameValuePair("phone", phoneNumber));
                    if (lat != -1 && lng != -1) {
                        params.add(new BasicNameValuePair("latitude", String.valueOf(lat)));
                        params.add(new BasicNameValuePair("longitude", String.valueOf(lng)));
                    }

                    HttpSender.me().httpPost(url, params, getCodeCallBack);

                }
                break;
            case R.id.login_btn:
                // Only the code is checked before login; a blank phone number is still posted.
                if (StringUtils.isBlank(code)) {
                    new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入验证码").setPositiveButton("确定", null).show();
                } else {
                    //登录
                    progressDialog = ProgressDialog.show(this, "提示", "正在核对验证码", true, false);
                    // This is the same request loginNow builds, and both deliver the reply to
                    // loginCallBack.
                    String url = HttpSender.getTargetV3URL("login");
                    List<NameValuePair> params = new LinkedList<NameValuePair>();
                    params.add(new BasicNameValuePair("phone", phoneNumber));
                    params.add(new BasicNameValuePair("code", code));
                    params.add(new BasicNameValuePair("appversion", getVersionName()));
                    params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
                    params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
                    // The token is computed from the list as it stands. It must therefore come
                    // after the other five parameters and be appended last.
                    String token = SecurityUtils.getToken(params);
                    params.add(new BasicNameValuePair("token", token));

                    HttpSender.me().httpPost(url, params, loginCallBack);
                }
                break;
        }

    }

    /**
     * Builds the same signed login request as the login button, but with no blank-code check and
     * no progress dialog. It runs only from handler message 2, which getSmsFromPhone sends once
     * phone and code are both non-blank.
     */
    private void loginNow() {
        String phoneNumber = login_phone.getText().toString();
        phoneNumber = StringUtils.trimToEmpty(phoneNumber);
        String code = login_code.getText().toString();
        code = StringUtils.trimToEmpty(code);
        String url = HttpSender.getTargetV3URL("login");
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", phoneNumber));
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("appversion", getVersionName()));
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        String token = SecurityUtils.getToken(params);
        params.add(new BasicNameValuePair("token", token));

        HttpSender.me().httpPost(url, params, loginCallBack);
    }


    /**
     * Handles the getCode reply. The dialog is always dismissed first. Only HTTP 200 with JSON
     * code 0 shows the toast and starts the countdown through message 0. Other statuses and codes
     * stay silent, and parse errors are only printed.
     */
    class GetCodeCallBack implements HttpSender.HttpCallback {

        @Override
        public void onResponse(HttpResponse response) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (response.getStatusLine().getStatusCode() == 200) {
                try {
                    String content = IoUtils.readInputStream(response.getEntity().getContent());
                    JSONObject jo = new JSONObject(content);
                    if (jo.optInt("code") == 0) {
                        Toast.makeText(LoginActivity.this, "短信发送成功，请注意查看你的短信记录", Toast.LENGTH_SHORT).show();
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onException(Exception ex) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(LoginActivity.this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Dispatches on msg.what: 0 starts the resend countdown, 1 completes a successful login, and 2
     * logs in with an auto-filled code. Returning false lets Handler fall through to its default
     * handleMessage, which does nothing.
     */
    Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    login_code_btn.setVisibility(View.GONE);
                    login_code_time.setVisibility(View.VISIBLE);

                    // For example, current starts at 120. Each tick one second later decrements
                    // and shows it, so the label reads 119 down to 0. At 0 the button returns, and
                    // the next tick finds current not above 0 and stops rescheduling.
                    current = TIME_LONG;
                    // Each countdown gets its own local Handler and runnable. The button is hidden
                    // while one runs, so a new one starts only after the previous countdown ends.
                    final Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            if (current > 0) {
                                current--;
                                login_code_time.setText(String.valueOf(current));
                                if (current == 0) {
                                    login_code_btn.setVisibility(View.VISIBLE);
                                    login_code_time.setVisibility(View.GONE);
                                }
                                handler.postDelayed(this, 1000);
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1000);

                    break;

                case 1:
                    // Only the login flag is written here. Phone and ids were already committed by
                    // LoginCallBack before it sent message 1.
                    SharedPreferences.Editor editor = getPreferencesEditor();
                    editor.putBoolean("login", true);
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                // 自动填入验证码后登录
                case 2:
                    loginNow();
                    break;
            }
            return false;
        }

    });

    /**
     * Handles the login reply. The dialog is dismissed first. A non-200 status shows a network
     * error. For HTTP 200, JSON code 0 stores the member and continues the login, -6 means a wrong
     * code, and any other code shows the server message.
     */
    class LoginCallBack implements HttpSender.HttpCallback {

        @Override
        public void onResponse(HttpResponse response) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (response.getStatusLine().getStatusCode() == 200) {
                try {
                    String content = IoUtils.readInputStream(response.getEntity().getContent());
                    final JSONObject jo = new JSONObject(content);
                    if (jo.optInt("code") == 0) {
                        JSONObject data = jo.optJSONObject("data");
                        // On success, the member built from the reply's data object supplies the
                        // ids saved below and the row stored locally.
                        Member member = Member.fromJson(data, getApplicationContext());
                        String phoneNumber = login_phone.getText().toString();
                        phoneNumber = StringUtils.trimToEmpty(phoneNumber);
                        SharedPreferences.Editor editor = getPreferencesEditor();
                        editor.putString("phone", phoneNumber);
                        editor.putString("orderPhone", phoneNumber);
                        editor.putLong("memberID", member.memberID);
                        editor.putLong("compantID", member.memberCompanyId);
                        editor.commit();
                        // Member id decides create or update. For an existing row, its local
                        // primary id is copied into the new Member, so update overwrites that row
                        // instead of adding a second one.
                        Member storedMember = memberEntityManager.findOne(member.memberID);
                        if (storedMember == null) {
                            memberEntityManager.create(member);
                        } else {
                            member.id = storedMember.id;
                            memberEntityManager.update(member);
                        }
                        // Binding is attempted only if the push SDK already has a client id. When
                        // it is null, this login does not try again.
                        String clientId = PushManager.getInstance().getClientid(LoginActivity.this);
                        if (clientId != null) {
                            bindDevice(clientId);
                        }
                        // Sent after the preference commit and the database write, so MainActivity
                        // starts with both in place.
                        handler.sendEmptyMessage(1);
                    } else if (jo.optInt("code") == -6) {
                        Toast.makeText(LoginActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                    } else {
                        String message = jo.optString("message");
                        // A blank server message falls back to a fixed server-error text, so a
                        // toast is always shown.
                        if (StringUtils.isBlank(message)) {
                            message = "内部服务器错误";
                        }
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                    // Read or parse failures are logged and shown as a server error. The dialog is
                    // already dismissed.
                    L.e(e);
                    Toast.makeText(LoginActivity.this, "内部服务器错误", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onException(Exception ex) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(LoginActivity.this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
        }

    }

    public void backAction(View view) {
        finish();
    }

    private String getVersionName() {
        PackageManager packageManager = getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo = null;
        try {
            // Flag 0 requests no extra package details; only versionName is read for the login
            // request.
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packInfo.versionName;
    }

    /**
     * Registers the push client id with the server once. The bindDevice preference is set after a
     * reply with JSON code 0 and makes later calls skip the request. The phone is read from
     * preferences, so this must run after LoginCallBack has committed it.
     */
    private void bindDevice(final String clientId) {
        // 绑定设备
        SharedPreferences sp = getMyPreferences();
        String phone = sp.getString("phone", "");
        boolean bindDevice = sp.getBoolean("bindDevice", false);
        if (!bindDevice) {
            String url = HttpSender.getTargetV3URL("bindDevice");
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("phone", phone));
            params.add(new BasicNameValuePair("deviceType", "3"));
            params.add(new BasicNameValuePair("cid", clientId));
            params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
            params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
            String token = SecurityUtils.getToken(params);
            params.add(new BasicNameValuePair("token", token));
            HttpSender.me().httpPost(url, params, new HttpSender.HttpCallback() {

                @Override
                public void onResponse(HttpResponse response) {
                    // Success depends on both HTTP 200 and JSON code 0. Only then is the
                    // bindDevice preference set.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        try {
                            String content = IoUtils.readInputStream(response.getEntity().getContent());
                            JSONObject jo = new JSONObject(content);
                            if (jo.optInt("code") == 0) {
                                // 绑定设备成功
                                SharedPreferences.Editor editor = getPreferencesEditor();
                                editor.putBoolean("bindDevice", true);
                                ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any non-200 status calls bindDevice again 1 s later, through the handler
                        // so the main thread is not held, with no retry limit. A 200 with a nonzero
                        // code does not retry.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                bindDevice(clientId);
                            }
                        }, 1000);
                    }
                }

                @Override
                public void onException(Exception ex) {
                    // A network exception only shows a toast and is not retried, unlike a non-200
                    // status.
                    Toast.makeText(LoginActivity.this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Page statistics are paired: onPageStart and onResume here, onPageEnd and onPause in onPause,
     * under the same page name.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Removing the observer registered in onCreate stops SMS changes from calling
        // getSmsFromPhone after the activity is gone.
        getContentResolver().unregisterContentObserver(smsObserver);
    }

}
