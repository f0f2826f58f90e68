/*
 * Lets a logged-in member top up their account balance through Alipay. Each onStart posts a signed
 * member-info request, and the JSON reply is handed to the handler field, which fills the name,
 * account and balance views on the main thread. The amount comes either from one of four preset
 * buttons (payType 0) or from the typed field, whose focus switches payType to 1. Tapping
 * recharge_btn checks the amount, and rechargeZFB then confirms it, fetches an order string from
 * the server and runs PayTask on a worker thread. The result string goes to mHandler, which shows
 * a toast for each status and opens MyAccountActivity on success.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.Result;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class RechargeActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Not read by any code in this class; the payment result travels as message what 1 on mHandler
     * instead.
     */
    private static final int RQF_LOGIN = 1;
    private TextView recharge_member_name, recharge_account, recharge_account_balance;
    private EditText recharge_money;
    private Button
            recharge_btn,      //充值按钮
            recharge_btn1,     //100元
            recharge_btn2,     //300元
            recharge_btn3,     //500元
            recharge_btn4,     //1000元
            recharge_choose_btn1;//充值选项切换按钮
    /**
     * Starts at 100.0, so the first preset amount counts as chosen before any button is tapped. In
     * fixed mode it is set by the preset buttons, and in custom mode it is overwritten from the
     * text field only when recharge_btn is tapped.
     */
    private Double payMoney = 100.0;
    /**
     * Only ever 2 in this class, so the Alipay branch in onClick is the one always taken.
     */
    private int onClick = 2;//2:支付宝支付
    /**
     * Switched to 1 when the amount field gains focus and back to 0 by any preset button, so the
     * last control touched decides where payMoney comes from.
     */
    private int payType = 0;//充值选项类型 1:自定义金额 0:固定金额

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // Registers the activity with the app-wide AppManager so it can be tracked together with
        // the other open screens.
        AppManager.getAppManager().addActivity(this);

        recharge_member_name = (TextView) findViewById(R.id.recharge_member_name);
        recharge_account = (TextView) findViewById(R.id.recharge_account);
        recharge_account_balance = (TextView) findViewById(R.id.recharge_account_balance);
        recharge_money = (EditText) findViewById(R.id.recharge_money);
        // Focus on the field, not typing, is what moves the screen into custom-amount mode.
        recharge_money.setOnFocusChangeListener(this);
        recharge_btn = (Button) findViewById(R.id.recharge_btn);
        recharge_btn.setOnClickListener(this);
        recharge_btn1 = (Button) findViewById(R.id.recharge_btn1);
        recharge_btn1.setOnClickListener(this);
        recharge_btn2 = (Button) findViewById(R.id.recharge_btn2);
        recharge_btn2.setOnClickListener(this);
        recharge_btn3 = (Button) findViewById(R.id.recharge_btn3);
        recharge_btn3.setOnClickListener(this);
        recharge_btn4 = (Button) findViewById(R.id.recharge_btn4);
        recharge_btn4.setOnClickListener(this);

        recharge_choose_btn1 = (Button) findViewById(R.id.recharge_choose_btn1);
        recharge_choose_btn1.setOnClickListener(this);
    }

    public void backAction(View v) {
        finish();
    }

    /**
     * Receives the raw Alipay result string from the pay thread. It runs on the main thread, so
     * the toasts and startActivity here are safe to call from the UI.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The string is parsed into a Result before the switch, so every message this handler
            // gets must carry a String in obj.
            Result result = new Result((String) msg.obj);
            switch (msg.what) {
                case 1:
                    // Each status code maps to one toast, and 9000 also opens the account screen.
                    // A status not in this chain falls through with no feedback to the user.
                    if (result.resultStatus.equals("9000")) {
                        Toast.makeText(RechargeActivity.this, "充值成功", Toast.LENGTH_SHORT).show();
                        Intent rechargeIntent = new Intent();
                        rechargeIntent.setClass(RechargeActivity.this, MyAccountActivity.class);
                        startActivity(rechargeIntent);
                    } else if (result.resultStatus.equals("4000")) {
                        Toast.makeText(RechargeActivity.this, "系统异常", Toast.LENGTH_SHORT).show();
                    } else if (result.resultStatus.equals("4001")) {
                        Toast.makeText(RechargeActivity.this, "数据格式不正确", Toast.LENGTH_SHORT).show();
                    } else if (result.resultStatus.equals("4003")) {
                        Toast.makeText(RechargeActivity.this, "您绑定的支付宝账户被冻结或不允许支付", Toast.LENGTH_SHORT).show();
                    } else if (result.resultStatus.equals("4004")) {
                        Toast.makeText(RechargeActivity.this, "您已解除绑定", Toast.LENGTH_SHORT).show();
                    } else if (result.resultStatus.equals("4005")) {
                        Toast.makeText(RechargeActivity.this, "绑定失败或没有绑定", Toast.LENGTH_SHORT).show();
                    } else if (result.resultStatus.equals("4006")) {
                        Toast.makeText(RechargeActivity.this, "订单支付失败", Toast.LENGTH_SHORT).show();
                    } else if (result.resultStatus.equals("4010")) {
                        Toast.makeText(RechargeActivity.this, "请重新绑定账户", Toast.LENGTH_SHORT).show();
                    } else if (result.resultStatus.equals("6000")) {
                        Toast.makeText(RechargeActivity.this, "支付服务正在进行升级操作", Toast.LENGTH_SHORT).show();
                    } else if (result.resultStatus.equals("6001")) {
                        Toast.makeText(RechargeActivity.this, "您取消了支付操作", Toast.LENGTH_SHORT).show();
                    } else if (result.resultStatus.equals("7001")) {
                        Toast.makeText(RechargeActivity.this, "网页支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart rather than onCreate, so the balance is fetched again each time the
        // screen becomes visible, for example after returning from the login screen or from
        // MyAccountActivity after a payment.
        onLoadMemberInfo();
    }

    //获取用户信息
    private void onLoadMemberInfo() {
        // The login flag and phone number come from the "slw" preferences file, which the login
        // flow is expected to fill.
        SharedPreferences sp = getSharedPreferences("slw", Context.MODE_PRIVATE);
        boolean islogin = sp.getBoolean("login", false);
        String phone = sp.getString("phone", "");
        //判断用户是否已经登录
        if (islogin) {
            //得到请求URL
            String url = HttpSender.getTargetV3URL("memberInfo");
            // 设置请求参数
            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("phone", phone));
            params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
            params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
            // The token is computed over phone, appKey and timestamp before it is itself appended,
            // so it never becomes part of its own input. Adding a parameter after this line would
            // leave it out of the signature.
            String token = SecurityUtils.getToken(params);
            params.add(new BasicNameValuePair("token", token));
            HttpSender.me().httpPost(url, params, new HttpSender.HttpCallback() {
                @Override
                public void onException(Exception ex) {
                    Toast.makeText(RechargeActivity.this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(HttpResponse response) {
                    // Any status other than 200 only shows a network toast, and the body is not
                    // read.
                    if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                        try {
                            String retContent = IoUtils.readInputStream(response.getEntity().getContent());
                            JSONObject jo = new JSONObject(retContent);
                            // optInt returns 0 when "code" is missing, so a reply with no code
                            // field takes the success path and then fails on
                            // getJSONObject("data"). The catch below turns that into the
                            // server-error toast.
                            if (jo.optInt("code") == 0) {
                                JSONObject data = jo.getJSONObject("data");
                                // The data object is passed to the main-thread handler below
                                // rather than applied here, so all view updates happen on the UI
                                // thread.
                                Message message = handler.obtainMessage();
                                message.what = 1;
                                message.obj = data;
                                message.sendToTarget();
                            } else {
                                String message = jo.optString("message");
                                // A missing or blank server message falls back to a generic
                                // internal server error text.
                                if (StringUtils.isBlank(message)) {
                                    message = "内部服务器错误";
                                }
                                Toast.makeText(RechargeActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(RechargeActivity.this, "内部服务器错误", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(RechargeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    }


                }

            });
        } else {
            //跳转到登录界面
            Intent intent = new Intent();
            intent.setClass(RechargeActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Fills the three header views from the member data. Each field that is JSON null gets a fixed
     * default: an empty account, the name label alone, or "0 元" for the balance.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    JSONObject data = (JSONObject) message.obj;
                    if (data.isNull("memberAccount")) {
                        recharge_account.setText("");
                    } else {
                        String memberAccount = data.optString("memberAccount");
                        recharge_account.setText(memberAccount);
                    }
                    if (data.isNull("memberName")) {
                        recharge_member_name.setText("姓名 :");
                    } else {
                        String memberName = data.optString("memberName");
                        recharge_member_name.setText("姓名 :" + memberName);
                    }
                    if (data.isNull("memberBalance")) {
                        recharge_account_balance.setText("0 元");
                    } else {
                        recharge_account_balance.setText(data.optString("memberBalance") + "元");
                    }
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // here, so the result has no effect.
            return false;
        }
    });


    @Override
    public void onClick(View view) {
        if (view == recharge_btn1) {
            // Resetting first and highlighting after depends on resetPayBtns running at once. This
            // holds because onClick is already on the UI thread, where runOnUiThread executes the
            // Runnable immediately.
            resetPayBtns();
            // Clearing focus means a later tap on the amount field is a real focus change, so
            // onFocusChange fires again and switches back to custom mode.
            recharge_money.clearFocus();
            payMoney = 100.0;
            recharge_btn1.setBackgroundResource(R.drawable.rechargefocus);
            recharge_btn1.setTextColor(getResources().getColor(R.color.edit_bg));
            payType = 0;
        } else if (view == recharge_btn2) {
            resetPayBtns();
            recharge_money.clearFocus();
            payMoney = 300.0;
            recharge_btn2.setBackgroundResource(R.drawable.rechargefocus);
            recharge_btn2.setTextColor(getResources().getColor(R.color.edit_bg));
            payType = 0;
        } else if (view == recharge_btn3) {
            resetPayBtns();
            recharge_money.clearFocus();
            payMoney = 500.0;
            recharge_btn3.setBackgroundResource(R.drawable.rechargefocus);
            recharge_btn3.setTextColor(getResources().getColor(R.color.edit_bg));
            payType = 0;
        } else if (view == recharge_btn4) {
            resetPayBtns();
            recharge_money.clearFocus();
            payMoney = 1000.0;
            recharge_btn4.setBackgroundResource(R.drawable.rechargefocus);
            recharge_btn4.setTextColor(getResources().getColor(R.color.edit_bg));
            payType = 0;
        }
        if (view == recharge_btn) {
            if (payType == 1) {
                String money = recharge_money.getText().toString();
                if (TextUtils.isEmpty(money)) {
                    Toast.makeText(RechargeActivity.this, "请输入要充值的金额", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!money.matches("^\\d+$")) {
                    Toast.makeText(RechargeActivity.this, "充值的金额只能输入数字", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    payMoney = Double.parseDouble(money);
                } catch (NumberFormatException e) {
                    Toast.makeText(RechargeActivity.this, "充值的金额只能输入数字", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (payMoney == null) {
                Toast.makeText(RechargeActivity.this, "请选择要充值的金额", Toast.LENGTH_SHORT).show();
                return;
            }
            // The 100 minimum applies in both modes. A typed "99" becomes 99.0, fails here, shows
            // the toast, and no payment starts.
            if (payMoney < 100) {
                Toast.makeText(RechargeActivity.this, "最少需要充值100元", Toast.LENGTH_SHORT).show();
            } else {
                if (onClick == 2) {
                    rechargeZFB();
                }
            }
        }
    }


    /**
     * 支付宝充值
     */
    private void rechargeZFB() {
        SharedPreferences sp = getSharedPreferences("slw", Context.MODE_PRIVATE);
        // The phone is read once, when the dialog is built, and captured as final for the confirm
        // callback.
        final String phone = sp.getString("phone", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认");
        // payMoney is a Double, so the prompt shows it with a decimal part. For example, 300
        // appears as "300.0元".
        builder.setMessage("你确认要使用支付宝支付：" + payMoney + "元吗?");
        // A neutral button with no listener just closes the dialog, and nothing is sent.
        builder.setNeutralButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The progress dialog cannot be cancelled, because its last argument is false.
                // Each of the two network callbacks dismisses it first.
                final ProgressDialog dialog = ProgressDialog.show(RechargeActivity.this, null, "支付中...", true, false);


                String url = HttpSender.getTargetV3URL("pay/alipay/prepay");
                List<NameValuePair> pairs = new LinkedList<>();
                pairs.add(new BasicNameValuePair("phone", phone));
                pairs.add(new BasicNameValuePair("deviceType", "android"));
                // The amount is sent as String.valueOf of the Double, so 500 goes over the wire as
                // "500.0".
                pairs.add(new BasicNameValuePair("money", String.valueOf(payMoney)));
                HttpSender.me().httpPost(url, pairs, new HttpSender.HttpCallback() {

                    @Override
                    public void onException(Exception ex) {
                        dialog.dismiss();
                        Toast.makeText(RechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }


                    @Override
                    public void onResponse(HttpResponse response) {
                        dialog.dismiss();
                        if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = null;
                            try {
                                String retContent = IoUtils.readInputStream(response.getEntity().getContent());
                                JSONObject jo = new JSONObject(retContent);
                                // On code 0 the "data" string is the ready-made order string that
                                // is passed unchanged to PayTask.pay.
                                if (jo.optInt("code") == 0) {
                                    String orderInfo = jo.getString("data");
                                    final String order = orderInfo;
                                    // PayTask.pay blocks until the Alipay flow ends, so it runs on
                                    // its own thread. The result returns to the UI only through
                                    // mHandler.
                                    Thread payThread = new Thread() {
                                        @Override
                                        public void run() {
                                            PayTask alipay = new PayTask(RechargeActivity.this);
                                            String result = alipay.pay(order);

                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.obj = result;
                                            // what 1 is the only case mHandler handles, so this
                                            // value must stay in step with that switch.
                                            mHandler.sendMessage(msg);
                                        }
                                    };
                                    payThread.start();
                                } else {
                                    Toast.makeText(RechargeActivity.this, "支付失败1", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(RechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                            } finally {
                                IoUtils.close(inputStream);
                            }
                        }
                    }
                });

            }
        });
        builder.show();
    }

    /**
     * Returns all four preset buttons to the unselected look. The first button uses its own
     * drawable, rechargeunfocus_01, while the others share rechargeunfocus.
     */
    private void resetPayBtns() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recharge_btn1.setBackgroundResource(R.drawable.rechargeunfocus_01);
                recharge_btn1.setTextColor(getResources().getColor(R.color.recharg_black));
                recharge_btn2.setBackgroundResource(R.drawable.rechargeunfocus);
                recharge_btn2.setTextColor(getResources().getColor(R.color.recharg_black));
                recharge_btn3.setBackgroundResource(R.drawable.rechargeunfocus);
                recharge_btn3.setTextColor(getResources().getColor(R.color.recharg_black));
                recharge_btn4.setBackgroundResource(R.drawable.rechargeunfocus);
                recharge_btn4.setTextColor(getResources().getColor(R.color.recharg_black));
            }
        });
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus counts. Losing focus does not return to fixed mode, and only a preset
        // button does that.
        if (view == recharge_money && hasFocus) {
            // payMoney is left unchanged here. In custom mode it is replaced from the text when
            // recharge_btn is tapped.
            resetPayBtns();
            payType = 1;
        }
    }

    /**
     * 统计界面停留时间
     */
    @Override
    public void onResume() {
        super.onResume();
        // The page name passed to onPageStart must match the one passed to onPageEnd in onPause,
        // or the analytics library cannot pair the visit.
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page timing that onResume started, using the same page name, before the
        // activity-level pause is recorded.
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver field after the superclass teardown.
        unregisterReceiver(receiver);
    }

}
