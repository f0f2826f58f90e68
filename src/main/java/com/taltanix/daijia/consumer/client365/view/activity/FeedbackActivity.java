/*
 * Lets the customer type feedback and posts it, signed, to the server's feedback endpoint.
 * nextStep, the submit action, checks the text, shows a progress dialog that cannot be cancelled
 * and sends the form. onResponse and onException report through handler with code 1 for success
 * and 0 for any failure. Code 0 only closes the dialog so the text can be sent again, while code 1
 * also closes the screen.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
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
 * 反馈
 */
public class FeedbackActivity extends BaseActivity implements HttpSender.HttpCallback {

	private EditText feedbackText;

	private ProgressDialog progressDialog;

	/**
	 * 0 dismisses the progress dialog and keeps the screen open; 1 dismisses it and finishes the
	 * activity.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;

			case 1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				finish();

			default:
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		AppManager.getAppManager().addActivity(this);

		feedbackText = (EditText) findViewById(R.id.feedback);
	}

	public void backAction(View view) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 下一步，提交反馈信息
	 */
	public void nextStep(View view) {
		// The phone is read from the "phone" entry of the "slw" preferences before validation; it
		// is empty if none was saved.
		SharedPreferences sp = getSharedPreferences("slw", MODE_PRIVATE);
		String phone = sp.getString("phone", "");
		String content = feedbackText.getText().toString();
		content = StringUtils.trimToEmpty(content);
		// Input that is blank after trimming shows a prompt and sends nothing.
		if (StringUtils.isBlank(content)) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入反馈意见")
					.setPositiveButton("确定", null).show();
		} else {
			// Not cancelable, so only a handler message removes it.
			progressDialog = ProgressDialog
					.show(this, "提示", "正在提交反馈意见", true, false);
			String url = HttpSender.getTargetV3URL("feedback");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("phone", phone));
			params.add(new BasicNameValuePair("content", content));
			params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
			params.add(new BasicNameValuePair("timestamp", String
					.valueOf(System.currentTimeMillis())));
			// Computed over the fields above, so any new field must be added before this line and
			// the token appended last.
			String token = SecurityUtils.getToken(params);
			params.add(new BasicNameValuePair("token", token));
			HttpSender.me().httpPost(url, params, this);
		}
	}

	@Override
	public void onResponse(HttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		// Any status other than 200 is reported to the user as a network error.
		if (statusCode == 200) {
			// 请求成功！
			try {
				String content = IoUtils.readInputStream(response.getEntity()
						.getContent());
				JSONObject jo = new JSONObject(content);
				// optInt reads a missing code as 0, so a body without a code counts as success.
				if (jo.optInt("code") == 0) {
					Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
					// 提交成功
					handler.sendEmptyMessage(1);
				} else {
					String message = jo.optString("message");
					if (StringUtils.isBlank(message)) {
						message = "内部服务器错误";
					}
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				// A body that cannot be read or is not valid JSON is handled as a failure, with
				// code 0.
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			}

		} else {
			// 网络故障！
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onException(Exception ex) {
		Toast.makeText(this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
		// 提交失败
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("SplashScreen");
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
		unregisterReceiver(receiver);
	}
}
