/*
 * Lets the user choose or type a reason for cancelling an order and posts it to the customerCancel
 * endpoint. Four buttons each copy the text of their paired view into content and highlight only
 * themselves. nextStep sends content with the orderId from the launching Intent, a timestamp and a
 * token, and shows a progress dialog. The HTTP callbacks report through toasts and a handler that
 * dismisses the dialog and, on success, finishes.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
 * 取消订单
 * 
 */
public class CancelTheOrderActivity extends BaseActivity implements
		HttpSender.HttpCallback, View.OnClickListener {

	private TextView cancelOrderText01;
	private TextView cancelOrderText02;
	private TextView cancelOrderText03;
	private EditText cancelOrderText04;

	private Button cancelButton01;
	private Button cancelButton02;
	private Button cancelButton03;
	private Button cancelButton04;
	// 理由（默认）
	private String content = "等候司机时间太久";

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_the_order);

		AppManager.getAppManager().addActivity(this);

		cancelOrderText01 = (TextView) findViewById(R.id.cancle_order_text_01);
		cancelOrderText02 = (TextView) findViewById(R.id.cancle_order_text_02);
		cancelOrderText03 = (TextView) findViewById(R.id.cancle_order_text_03);
		cancelOrderText04 = (EditText) findViewById(R.id.cancle_order_text_04);

		cancelButton01 = (Button) findViewById(R.id.cancle_btn_01);
		cancelButton01.setOnClickListener(this);
		cancelButton02 = (Button) findViewById(R.id.cancle_btn_02);
		cancelButton02.setOnClickListener(this);
		cancelButton03 = (Button) findViewById(R.id.cancle_btn_03);
		cancelButton03.setOnClickListener(this);
		cancelButton04 = (Button) findViewById(R.id.cancle_btn_04);
		cancelButton04.setOnClickListener(this);

	}

	/**
	 * 返回按钮事件
	 * 
	 * @param view
	 */
	public void backAction(View view) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * 下一步取消订单
	 * 
	 * @param view
	 */
	public void nextStep(View view) {
		// A missing extra gives 0, which is still sent as the orderId.
		Long orderId = getIntent().getLongExtra("orderId", 0L);
		// Blank content, for example button 4 tapped with an empty edit field, shows a prompt and
		// sends nothing.
		if (StringUtils.isBlank(content)) {
			new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("请自定义输入或选择取消订单缘由")
					.setPositiveButton("确定", null).show();
		} else {
			// The dialog cannot be cancelled by the user, so only the handler's messages dismiss
			// it.
			progressDialog = ProgressDialog.show(this, "提示", "正在提交取消订单缘由",
					true, false);

			String url = HttpSender.getTargetV3URL("customerCancel");
			List<NameValuePair> parameters = new LinkedList<NameValuePair>();
			parameters.add(new BasicNameValuePair("orderId", String
					.valueOf(orderId)));
			parameters.add(new BasicNameValuePair("content", content));
			parameters.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
			parameters.add(new BasicNameValuePair("timestamp", String
					.valueOf(System.currentTimeMillis())));
			// getToken is passed the four parameters already in the list, and the token is
			// appended afterwards, so it is not part of its own input. Adding or reordering
			// parameters above this line changes what getToken receives.
			String token = SecurityUtils.getToken(parameters);
			parameters.add(new BasicNameValuePair("token", token));
			HttpSender.me().httpPost(url, parameters, this);
		}
	}

	// 消息处理
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Message 0 is the failure path: it only dismisses, leaving the screen open for a
			// retry. Message 1 is success: it dismisses and finishes.
			switch (message.what) {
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
				break;
			}
			return false;
		}
	});

	@Override
	public void onResponse(HttpResponse response) {
		// Any status other than 200 shows a network-error toast and takes the failure path.
		if (response.getStatusLine().getStatusCode() == 200) {
			try {
				String result = IoUtils.readInputStream(response.getEntity()
						.getContent());

				JSONObject jo = new JSONObject(result);

				// optInt returns 0 when "code" is absent, so a JSON body without a code is treated
				// as success.
				if (jo.optInt("code") == 0) {
					Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(1);
				} else {
					String error = jo.optString("message");
					// A missing or blank server message falls back to a generic
					// internal-server-error text.
					if (StringUtils.isBlank(error)) {
						error = "内部服务器错误";
					}
					Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			}
		} else {
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onException(Exception ex) {
		Toast.makeText(this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onClick(View view) {
		if (view == cancelButton01) {
			resetReasonBtns();
			cancelButton01.setBackgroundResource(R.drawable.cancle_order_onclick);
			content = cancelOrderText01.getText().toString();
			Log.d("cancle1", content);
		} else if (view == cancelButton02) {
			resetReasonBtns();
			cancelButton02.setBackgroundResource(R.drawable.cancle_order_onclick);
			content = cancelOrderText02.getText().toString();
			Log.d("cancle2", content);
		} else if (view == cancelButton03) {
			resetReasonBtns();
			cancelButton03.setBackgroundResource(R.drawable.cancle_order_onclick);
			content = cancelOrderText03.getText().toString();
			Log.d("cancle3", content);
		} else if (view == cancelButton04) {
			resetReasonBtns();
			cancelButton04.setBackgroundResource(R.drawable.cancle_order_onclick);
			// The custom text is read only when button 4 is tapped; later edits are not used until
			// it is tapped again.
			content = cancelOrderText04.getText().toString();
			Log.d("cancle4", content);
		}
	}

	/**
	 * Called from onClick on the UI thread, so runOnUiThread runs the reset immediately. This
	 * means the caller's highlight, set right after, is not overwritten.
	 */
	private void resetReasonBtns() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cancelButton01
						.setBackgroundResource(R.drawable.cancle_order_unonclick);
				cancelButton02
						.setBackgroundResource(R.drawable.cancle_order_unonclick);
				cancelButton03
						.setBackgroundResource(R.drawable.cancle_order_unonclick);
				cancelButton04
						.setBackgroundResource(R.drawable.cancle_order_unonclick);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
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
		// Unregisters the receiver that BaseActivity.onCreate registered.
		unregisterReceiver(receiver);
	}
}
