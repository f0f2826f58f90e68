/*
 * Each time this screen resumes it first shows the member cached in the local database, then posts
 * a signed memberInfo request whose successful answer replaces the cached member before the rows
 * are redrawn. Row clicks only launch the three editors; within this class only onResponse writes
 * to the database. showMember and onResponse share that database through memberEntityManager,
 * looked up by the "memberID" preference.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.Member;
import com.taltanix.daijia.consumer.client365.db.MemberEntityManager;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 个人资料: the stored member's name and gender, car number and usual destination, each row
 * opening its editor. The editors save on the server only, so the member is fetched again
 * (memberInfo, as PersonalCenterFragment does) every time the screen comes back into view.
 */
public class ThePersonalDataActivity extends BaseActivity implements View.OnClickListener, HttpSender.HttpCallback {

    private TextView nameTextView;
    private TextView carTextView;
    private TextView usualTextView;
    private MemberEntityManager memberEntityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_the_personal_data);
        AppManager.getAppManager().addActivity(this);
        // One manager serves the screen's whole lifetime; showMember reads through it and
        // onResponse writes through it.
        memberEntityManager = new MemberEntityManager(this);

        nameTextView = (TextView) findViewById(R.id.personal_data_name);
        carTextView = (TextView) findViewById(R.id.personal_data_car);
        usualTextView = (TextView) findViewById(R.id.personal_data_usual);
        findViewById(R.id.personal_data_name_item).setOnClickListener(this);
        findViewById(R.id.personal_data_car_item).setOnClickListener(this);
        findViewById(R.id.personal_data_usual_item).setOnClickListener(this);
    }

    public void backAction(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.personal_data_name_item:
                intent.setClass(this, YourRespectfulNameActivity.class);
                break;
            case R.id.personal_data_car_item:
                intent.setClass(this, EditEveryMessageActivity.class);
                break;
            case R.id.personal_data_usual_item:
                intent.setClass(this, DestinationUploadActivity.class);
                break;
            default:
                // Unknown ids return before startActivity, so an Intent with no target class is
                // never started.
                return;
        }
        startActivity(intent);
    }

    /**
     * Shows the member stored under the "memberID" preference; the literal text "null" counts as
     * no value.
     */
    private void showMember() {
        // With no id stored the lookup is made with 0; if no member comes back, the three rows
        // keep whatever text they already show.
        Long memberId = getMyPreferences().getLong("memberID", 0);
        Member member = memberEntityManager.findOne(memberId);
        if (member != null) {
            String name = "";
            if (member.memberName != null && !"null".equals(member.memberName)) {
                name = member.memberName;
            }
            if (member.memberGender != null && !"null".equals(member.memberGender)) {
                // Worked example: name "N" and gender "G" give "N G"; with no name the text is "
                // G", which trim() below turns into "G".
                name = name + " " + member.memberGender;
            }
            nameTextView.setText(name.trim());
            // Unlike the name row, the car and usual rows are set to empty text when a value is
            // missing, so a value cleared on the server is cleared here too.
            if (member.memberCarId != null && !"null".equals(member.memberCarId)) {
                carTextView.setText(member.memberCarId);
            } else {
                carTextView.setText("");
            }
            if (member.memberUsual != null && !"null".equals(member.memberUsual)) {
                usualTextView.setText(member.memberUsual);
            } else {
                usualTextView.setText("");
            }
        }
    }

    /**
     * 查询用户信息
     */
    private void onLoadMemberInfo() {
        // An empty string is sent when no phone is stored; the request goes out regardless.
        String phone = getMyPreferences().getString("phone", "");
        String url = HttpSender.getTargetV3URL("memberInfo");
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // The token is computed over phone, appKey and timestamp, so it can only be added after
        // them, as the last pair.
        String token = SecurityUtils.getToken(params);
        params.add(new BasicNameValuePair("token", token));
        HttpSender.me().httpPost(url, params, this);
    }

    @Override
    public void onResponse(HttpResponse response) {
        if (response.getStatusLine().getStatusCode() == 200) {
            try {
                String content = IoUtils.readInputStream(response.getEntity().getContent());
                JSONObject jo = new JSONObject(content);
                if (jo.optInt("code") == 0) {
                    // The stored member is replaced by the server's, as PersonalCenterFragment does.
                    JSONObject data = jo.optJSONObject("data");
                    // The old rows are deleted before the new member is built; when fromJson
                    // yields null nothing is created, and showMember then finds no member and
                    // leaves the texts unchanged.
                    memberEntityManager.delete().execute();
                    Member member = Member.fromJson(data, getApplicationContext());
                    if (member != null) {
                        memberEntityManager.create(member);
                    }
                    showMember();
                } else {
                    String message = jo.optString("message");
                    if (StringUtils.isBlank(message)) {
                        message = "内部服务器错误";
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // A body that cannot be read or parsed is only logged; the screen keeps showing
                // the cached values.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onException(Exception ex) {
        Toast.makeText(this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
        // What the editors saved reaches this screen through memberInfo; the stored member is
        // shown until the answer arrives.
        showMember();
        onLoadMemberInfo();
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
        // receiver comes from BaseActivity and is unregistered when the screen is destroyed.
        unregisterReceiver(receiver);
    }
}
