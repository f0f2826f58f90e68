/*
 * Places an order from the signed-in phone, an order phone the user types and a pickup place kept
 * in preferences. onCreateView fills the form from preferences; tapping the address opens
 * AppointDestinationActivity, whose result rewrites the field and the stored orderLat, orderLng
 * and address. Tapping the button checks the order phone and posts a signed oneKeyOrder request.
 * The response callbacks first dismiss the progress dialog, then make sure the fragment is still
 * attached before using its activity; success opens CurrentOrderActivity.
 */
package com.taltanix.daijia.consumer.client365.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.taltanix.daijia.consumer.client365.view.activity.AppointDestinationActivity;
import com.taltanix.daijia.consumer.client365.view.activity.CurrentOrderActivity;
import com.taltanix.daijia.consumer.client365.view.activity.MainActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 一键下单
 */
public class OneKeyOrderFragment extends BaseFragment implements View.OnClickListener, HttpSender.HttpCallback {
    /**
     * Inflated in onCreateView and returned as the fragment's root view.
     */
    private View view;
    private TextView addressTextView;
    private EditText phoneEditText;
    private Button orderButton;
    private ProgressDialog progressDialog;
    /**
     * The booking address: the stored "address" at first, then the place AppointDestinationActivity
     * returns. orderLat/orderLng hold its position.
     */
    private String address;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.one_key_order_fragment, null);
        addressTextView = (TextView) view.findViewById(R.id.one_key_address);
        addressTextView.setOnClickListener(this);
        phoneEditText = (EditText) view.findViewById(R.id.one_key_phone);
        orderButton = (Button) view.findViewById(R.id.one_key_btn);
        orderButton.setOnClickListener(this);

        SharedPreferences sp = getMyPreferences();
        // An empty string is used when no address is stored, and it is sent as it is if the user
        // never picks a place.
        address = sp.getString("address", "");
        addressTextView.setText(address);
        // The order phone is only pre-filled here; this fragment never writes "orderPhone" back.
        phoneEditText.setText(sp.getString("orderPhone", ""));
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.one_key_address:
                Intent intent = new Intent();
                intent.setClass(getActivity(), AppointDestinationActivity.class);
                // The fragment's own startActivityForResult sends the answer to onActivityResult
                // below, matched by MainActivity's request code.
                startActivityForResult(intent, MainActivity.ONE_KEY_REQUESTCODE);
                break;
            case R.id.one_key_btn:
                oneKeyOrder();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an answer to another request changes nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == MainActivity.ONE_KEY_REQUESTCODE) {
            // Missing coordinates default to -1, and that -1 is stored like any real value.
            double lat = data.getDoubleExtra("lat", -1);
            double lng = data.getDoubleExtra("lng", -1);
            address = data.getStringExtra("address");
            addressTextView.setText(address);
            SharedPreferences.Editor editor = getPreferencesEditor();
            // When no editor is available only the text and the address field change; oneKeyOrder
            // then reads the earlier orderLat and orderLng from preferences.
            if (editor != null) {
                editor.putFloat("orderLat", (float) lat);
                editor.putFloat("orderLng", (float) lng);
                editor.putString("address", address);
                ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
            }
        }
    }

    private void oneKeyOrder() {
        // Trimming first means input made only of spaces counts as blank.
        String orderPhone = StringUtils.trimToEmpty(phoneEditText.getText().toString());
        if (StringUtils.isBlank(orderPhone)) {
            new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("请输入手机号码")
                    .setPositiveButton("确定", null).show();
            // Without an order phone neither the dialog nor the request is started.
            return;
        }
        SharedPreferences sp = getMyPreferences();
        String phone = sp.getString("phone", "");
        // With no place picked both default to 0 and are sent as "0.0".
        float lat = sp.getFloat("orderLat", 0);
        float lng = sp.getFloat("orderLng", 0);
        // The user cannot cancel the dialog; only onResponse or onException removes it.
        progressDialog = ProgressDialog.show(getActivity(), "提示", "正在下单", true, false);
        String url = HttpSender.getTargetV3URL("oneKeyOrder");
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("orderPhone", orderPhone));
        params.add(new BasicNameValuePair("latitude", String.valueOf(lat)));
        params.add(new BasicNameValuePair("longitude", String.valueOf(lng)));
        params.add(new BasicNameValuePair("address", address));
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // The token covers every pair added so far and is appended last.
        String token = SecurityUtils.getToken(params);
        params.add(new BasicNameValuePair("token", token));
        HttpSender.me().httpPost(url, params, this);
    }

    @Override
    public void onResponse(HttpResponse response) {
        // The dialog is dismissed before the attachment check so it goes away even when the
        // fragment has been detached.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Activity activity = getActivity();
        // Without an attached activity there is no context for a toast or for starting a screen,
        // so the answer is dropped.
        if (activity == null) {
            return;
        }
        if (response.getStatusLine().getStatusCode() == 200) {
            try {
                String content = IoUtils.readInputStream(response.getEntity().getContent());
                JSONObject jo = new JSONObject(content);
                if (jo.optInt("code") == 0) {
                    Toast.makeText(activity, "下单成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(activity, CurrentOrderActivity.class);
                    activity.startActivity(intent);
                } else {
                    String message = jo.optString("message");
                    if (StringUtils.isBlank(message)) {
                        message = "内部服务器错误";
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // A body that cannot be read or parsed is only logged; the dialog is already gone
                // and no message is shown.
                e.printStackTrace();
            }
        } else {
            Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onException(Exception ex) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The network toast is skipped when the fragment is no longer attached.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "请检查您的网络连接", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page timing is paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("MainScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }
}
