/*
 * Hosts a four-tab screen: a near-driver list, one-key ordering, a personal center and settings,
 * each shown as a fragment in R.id.main_frame. The near-driver tab loads first and is open to
 * everyone; the other three open only when the "login" preference is true, and otherwise
 * LoginActivity is started. Each time the activity becomes visible it asks the server for app
 * settings, replaces the stored phone entries and caches the about and share strings in
 * preferences. onCreate also starts the update check and the push service.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.AppTelsInfo;
import com.taltanix.daijia.consumer.client365.db.AppTelsInfoEntityManager;
import com.taltanix.daijia.consumer.client365.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.view.fragment.NearDriverFragment;
import com.taltanix.daijia.consumer.client365.view.fragment.OneKeyOrderFragment;
import com.taltanix.daijia.consumer.client365.view.fragment.PersonalCenterFragment;
import com.taltanix.daijia.consumer.client365.view.fragment.SetUpFragment;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.droidparts.util.L;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 附近代驾、一键下单、个人中心、设置
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tab buttons. resetTabs repaints all four as unchecked, and onClick then highlights only the
     * one that was tapped.
     */
    private Button                     main_near_driver, main_one_key, main_personal_center, main_set_up;
    /**
     * Each fragment stays null until its tab is first opened. initData creates the near-driver one
     * at startup, and the others are created on demand in onClick.
     */
    private NearDriverFragment         mNearDriverFragment;
    private OneKeyOrderFragment        mOneKeyOrderFragment;
    private PersonalCenterFragment     mPersonalCenterFragment;
    private SetUpFragment              mSetUpFragment;

    /**
     * Created in onCreate and used inside the getAppSetting callback. onStart always runs after
     * onCreate, so the field is set before the first request is sent.
     */
    private AppTelsInfoEntityManager   appTelsInfoEntityManager;

    public static final int            ONE_KEY_PHONE_REQUESTCODE = 0x14;
    public static final int            NEAR_DRIVER_REQUESTCODE   = 0x15;
    public static final int            ONE_KEY_REQUESTCODE       = 0x16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppManager.getAppManager().addActivity(this);
        // Puts the near-driver fragment in the frame with add, which removes nothing already
        // there. The tab highlight is left to the layout's initial state.
        initData();
        /**
         * umeng 更新
         */
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

        appTelsInfoEntityManager = new AppTelsInfoEntityManager(this);

        main_near_driver = (Button) findViewById(R.id.main_near_driver);
        main_near_driver.setOnClickListener(this);
        main_one_key = (Button) findViewById(R.id.main_one_key);
        main_one_key.setOnClickListener(this);
        main_personal_center = (Button) findViewById(R.id.main_personal_center);
        main_personal_center.setOnClickListener(this);
        main_set_up = (Button) findViewById(R.id.main_set_up);
        main_set_up.setOnClickListener(this);

        PushManager.getInstance().initialize(getApplicationContext());
        // The interval is passed as 1 * 60 = 60, in whatever unit the push library uses.
        PushManager.getInstance().setHeartbeatInterval(getApplicationContext(), 1 * 60);
    }

    private void initData() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        if (mNearDriverFragment == null) {
            mNearDriverFragment = new NearDriverFragment();
        }
        tran.add(R.id.main_frame, mNearDriverFragment);
        tran.commit();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so settings are fetched again each time the activity returns to
        // view, for example after LoginActivity closes.
        getAppSetting();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Puts every tab in its unchecked icon and black text. Callers then restyle only the selected
     * tab, so exactly one tab looks selected after a click.
     */
    private void resetTabs() {
        main_near_driver.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.comm_driver_unchecked), null, null);
        main_near_driver.setTextColor(getResources().getColor(R.color.recharg_black));
        main_one_key.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.one_key_unchecked), null, null);
        main_one_key.setTextColor(getResources().getColor(R.color.recharg_black));
        main_personal_center.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.personal_unchecked), null, null);
        main_personal_center.setTextColor(getResources().getColor(R.color.recharg_black));
        main_set_up.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.set_up_unchecked), null, null);
        main_set_up.setTextColor(getResources().getColor(R.color.recharg_black));
    }

    @Override
    public void onClick(View view) {

        // Read fresh on each click, so a login made in LoginActivity takes effect on the next tap.
        // A missing key counts as logged out.
        boolean islogin = getMyPreferences().getBoolean("login", false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A transaction is begun for every click but committed only when the fragment changes. One
        // that is never committed has no effect.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (view.getId()) {
            case R.id.main_near_driver:
                resetTabs();
                main_near_driver.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.comm_driver_checked), null, null);
                main_near_driver.setTextColor(getResources().getColor(R.color.title_bg));
                // Fragments are cached in fields, so switching back to a tab reuses the same
                // instance. The tab already shown is left in place.
                if (mNearDriverFragment == null) {
                    mNearDriverFragment = new NearDriverFragment();
                }
                if (fragmentManager.findFragmentById(R.id.main_frame) != mNearDriverFragment) {
                    transaction.replace(R.id.main_frame, mNearDriverFragment);
                    transaction.commit();
                }
                break;
            case R.id.main_one_key:
                resetTabs();
                main_one_key.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.one_key_checked), null, null);
                main_one_key.setTextColor(getResources().getColor(R.color.title_bg));
                // When logged out, the tab is still highlighted but the frame keeps the previous
                // fragment, and LoginActivity opens on top of it.
                if (islogin) {
                    if (mOneKeyOrderFragment == null) {
                        mOneKeyOrderFragment = new OneKeyOrderFragment();
                    }
                    if (fragmentManager.findFragmentById(R.id.main_frame) != mOneKeyOrderFragment) {
                        transaction.replace(R.id.main_frame, mOneKeyOrderFragment);
                        transaction.commit();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.main_personal_center:
                resetTabs();
                main_personal_center.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.personal_checked), null, null);
                main_personal_center.setTextColor(getResources().getColor(R.color.title_bg));
                // The same login gate as the one-key tab: a fresh fragment on first entry,
                // otherwise the cached instance is swapped back in.
                if (islogin) {
                    if (mPersonalCenterFragment == null) {
                        mPersonalCenterFragment = new PersonalCenterFragment();
                    }
                    if (fragmentManager.findFragmentById(R.id.main_frame) != mPersonalCenterFragment) {
                        transaction.replace(R.id.main_frame, mPersonalCenterFragment);
                        transaction.commit();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.main_set_up:
                resetTabs();
                main_set_up.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.set_up_checked), null, null);
                main_set_up.setTextColor(getResources().getColor(R.color.title_bg));
                // The same login gate again, this time for the settings tab.
                if (islogin) {
                    if (mSetUpFragment == null) {
                        mSetUpFragment = new SetUpFragment();
                    }
                    if (fragmentManager.findFragmentById(R.id.main_frame) != mSetUpFragment) {
                        transaction.replace(R.id.main_frame, mSetUpFragment);
                        transaction.commit();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 预先读取app配置信息
     */
    private void getAppSetting() {
        // Posts an empty parameter list to the "getAppSetting" endpoint. The result is handled
        // only in the callback, so nothing here blocks or returns data.
        String url = HttpSender.getTargetV3URL("getAppSetting");
        List<NameValuePair> nvps = new LinkedList<NameValuePair>();
        HttpSender.me().httpPost(url, nvps, new HttpSender.HttpCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                int code = httpResponse.getStatusLine().getStatusCode();
                // Only status 200 is parsed. The body must be JSON whose "code" is 0. optInt
                // yields 0 when the key is absent, so a body without "code" is also treated as
                // success.
                if (code == 200) {
                    try {
                        String content = IoUtils.readInputStream(httpResponse.getEntity().getContent());
                        JSONObject jo = new JSONObject(content);
                        int respCode = jo.optInt("code");
                        if (respCode == 0) {
                            // "data" must hold the objects "share" and "about" and the array
                            // "tels". A missing one throws before the delete below runs, so the
                            // stored phone entries stay untouched in that case.
                            JSONObject shareMessage = jo.optJSONObject("data").getJSONObject("share");
                            JSONObject aboutMessage = jo.optJSONObject("data").getJSONObject("about");
                            JSONArray telsMessage = jo.optJSONObject("data").getJSONArray("tels");
                            // Removes every stored phone row before inserting, so the table
                            // mirrors the latest list. An empty "tels" array leaves it empty.
                            appTelsInfoEntityManager.delete().execute();
                            if (telsMessage != null && telsMessage.length() > 0) {
                                for (int i = 0; i < telsMessage.length(); i++) {
                                    JSONObject jsonObject = telsMessage.optJSONObject(i);
                                    // optJSONObject gives null for a non-object element. Entries
                                    // for which fromJson returns null are skipped rather than
                                    // stored.
                                    AppTelsInfo appTelsInfo = AppTelsInfo.fromJson(jsonObject,
                                            getApplicationContext());
                                    if (appTelsInfo != null) {
                                        appTelsInfoEntityManager.create(appTelsInfo);
                                    }

                                }
                            }
                            // optString returns "" for an absent key, so a missing field
                            // overwrites the saved value with an empty string.
                            String aboutImage = aboutMessage.optString("image");
                            String aboutWeb = aboutMessage.optString("web");
                            String aboutTel = aboutMessage.optString("tel");
                            String shareContent = shareMessage.optString("content");
                            String shareImage = shareMessage.optString("image");
                            String shareTitle = shareMessage.optString("title");
                            SharedPreferences.Editor editor = getPreferencesEditor();
                            editor.putString("aboutImage", aboutImage);
                            editor.putString("aboutWeb", aboutWeb);
                            editor.putString("aboutTel", aboutTel);
                            editor.putString("shareContent", shareContent);
                            editor.putString("shareImage", shareImage);
                            editor.putString("shareTitle", shareTitle);
                            ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Shown only for a non-200 HTTP status. Transport failures go to onException
                    // instead.
                    Toast.makeText(MainActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                }
            }

            // Called for transport failures. It logs the exception and shows a network-check
            // toast.
            @Override
            public void onException(Exception e) {
                L.e(e);
                Toast.makeText(MainActivity.this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so analytics records the time this screen is in the
        // foreground.
        MobclickAgent.onPageStart("SplashScreen"); // 统计页面
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is a field inherited from BaseActivity, since it is not declared here.
        unregisterReceiver(receiver);
    }

}
