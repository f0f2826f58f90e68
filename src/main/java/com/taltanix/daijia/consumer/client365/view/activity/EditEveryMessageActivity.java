/*
 * Lets the member edit a car plate number. onCreate fills the field from the locally stored record
 * found by the memberID preference. The save button sends the trimmed text with the phone, an app
 * key, a timestamp and a token to the server, and the shared CarNumberCallBack dismisses the
 * progress dialog and reports the outcome. Code 0 closes the screen; any other answer leaves it
 * open with a message.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EditEveryMessageActivity extends BaseActivity implements View.OnClickListener {

    private EditText edit_the_information;
    private Button saveBtn;
    private ProgressDialog progressDialog;
    /**
     * One callback instance serves every save request.
     */
    private CarNumberCallBack carNumberCallBack;
    private Member member;
    private MemberEntityManager memberEntityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_every_message);
        AppManager.getAppManager().addActivity(this);
        memberEntityManager = new MemberEntityManager(this);
        carNumberCallBack = new CarNumberCallBack();
        edit_the_information = (EditText) findViewById(R.id.edit_the_information);
        saveBtn = (Button) findViewById(R.id.save_message_btn);
        saveBtn.setOnClickListener(this);
        SharedPreferences sp = getSharedPreferences("slw", MODE_PRIVATE);
        Long memberId = sp.getLong("memberID", 0);
        member = memberEntityManager.findOne(memberId);
        // Skipped when the car number is null or the literal text "null", leaving the field empty.
        if (member != null && member.memberCarId != null && !"null".equals(member.memberCarId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    edit_the_information.setText(member.memberCarId);
                }
            });
        }
    }

    public void backAction(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_message_btn:
                carNumber();
                break;
        }
    }

    /**
     * There is no blank check, so an empty field is sent as an empty carNumber. Example: " ab12 "
     * is sent as "ab12".
     */
    private void carNumber() {
        String information = edit_the_information.getText().toString();
        information = StringUtils.trimToEmpty(information);
        SharedPreferences sp = getSharedPreferences("slw", MODE_PRIVATE);
        String phone = sp.getString("phone", "");
        // Not cancellable, so it stays up until CarNumberCallBack dismisses it.
        progressDialog = ProgressDialog.show(this, "提示", "正在保存车牌号", true, false);
        String url = HttpSender.getTargetV3URL("updateCarNumber");
        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("carNumber", information));
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // Computed before the token entry is appended, so it covers the four entries above.
        String token = SecurityUtils.getToken(params);
        params.add(new BasicNameValuePair("token", token));
        HttpSender.me().httpPost(url, params, carNumberCallBack);
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计页面
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        //友盟统计页面
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Both paths dismiss the dialog first; only code 0 in a 200 response closes the screen.
     */
    class CarNumberCallBack implements HttpSender.HttpCallback {
        @Override
        public void onResponse(HttpResponse response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                try {
                    String content = IoUtils.readInputStream(response.getEntity().getContent());
                    JSONObject jo = new JSONObject(content);
                    // optInt gives 0 for a missing or non-numeric code, so a body like {} also
                    // counts as success.
                    if (jo.optInt("code") == 0) {
                        Toast.makeText(EditEveryMessageActivity.this, "车牌号保存成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        String message = jo.optString("message");
                        // A blank or missing message falls back to the server error text.
                        if (StringUtils.isBlank(message)) {
                            message = "内部服务器错误";
                        }
                        Toast.makeText(EditEveryMessageActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A body that cannot be read or parsed is logged and shown as a server error.
                    // The screen stays open.
                    e.printStackTrace();
                    Toast.makeText(EditEveryMessageActivity.this, "内部服务器错误", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(EditEveryMessageActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onException(Exception ex) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The screen stays open after a failed request.
            Toast.makeText(EditEveryMessageActivity.this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
        }
    }
}
