/*
 * Shows the driver of a finished order and posts the customer's star rating and written comment
 * for it. onCreate binds the views, reads the Order passed in the intent under "order" and then
 * calls showInfo, which fills the name, trip count, driving years, photo and star display from
 * that order. Tapping the submit button runs evaDriver, which checks the comment, shows a progress
 * dialog that cannot be cancelled and posts a signed form. onResponse and onException turn the
 * result into a code for handler, which closes the dialog and, on success, the screen.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.Order;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.taltanix.daijia.consumer.client365.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.net.image.ImageFetcher;
import org.json.JSONObject;

/**
 * 评价司机
 */
public class EvaluationDriverActivity extends BaseActivity implements
		View.OnClickListener, HttpSender.HttpCallback {

	private ImageView eva_driver_photo,eva_star_01,eva_star_02,eva_star_03,eva_star_04,eva_star_05;

	private Button evaButton;

    private TextView eva_driver_name,eva_driver_message;

	private RatingBar evaluation_bar;

	private EditText evaluation_content;

	private ImageFetcher imageFetcher;

	/**
	 * showInfo and evaDriver both read its fields, so the caller must set the extra before this
	 * screen starts.
	 */
	private Order order;

	/**
	 * Set by the rating bar listener on every change and sent as text such as "4.0". It stays at
	 * the float default 0 until the bar reports a change.
	 */
	private float starLevel;

	private ProgressDialog progressDialog;

	/**
	 * Message codes from the HTTP callbacks: 0 after a transport exception, 1 after a non-200
	 * status, a nonzero result code or an unreadable body, 2 after success. All three dismiss the progress dialog.
	 * Only 2 also shows a toast and closes the screen.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 评价失败
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			case 2:// 评价成功
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(EvaluationDriverActivity.this, "评价成功",
						Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.activity_evaluation_driver);

		AppManager.getAppManager().addActivity(this);

		eva_driver_photo = (ImageView) findViewById(R.id.eva_driver_photo_detail);

        eva_star_01= (ImageView) findViewById(R.id.eva_star_01);

        eva_star_02= (ImageView) findViewById(R.id.eva_star_02);

        eva_star_03= (ImageView) findViewById(R.id.eva_star_03);

        eva_star_04= (ImageView) findViewById(R.id.eva_star_04);

        eva_star_05= (ImageView) findViewById(R.id.eva_star_05);

		imageFetcher = new ImageFetcher(this);

		evaButton = (Button) findViewById(R.id.eva_driver_btn);

		evaButton.setOnClickListener(this);

		eva_driver_name = (TextView) findViewById(R.id.eva_driver_name);

        eva_driver_message= (TextView) findViewById(R.id.eva_driver_message);

		evaluation_bar = (RatingBar) findViewById(R.id.eva_driver_bar);

		evaluation_bar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						starLevel = rating;
					}
				});

		evaluation_content = (EditText) findViewById(R.id.eve_advice);

		// Read before showInfo because showInfo fills every view from this order.
		order = (Order) getIntent().getSerializableExtra("order");

		showInfo();
	}

	public void backAction(View view) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * The photo is fetched into eva_driver_photo and passed through Utils.getCroppedRoundBitmap
	 * with 60 once the fetch completes. The failure callback does nothing, so on failure the view
	 * keeps its previous image.
	 */
	private void showInfo() {

		eva_driver_name.setText(order.orderDriverName);

        eva_driver_message.setText("代驾 ："+order.orderDriverTimes+"次     驾龄"+order.orderDriverJialing);

        imageFetcher.attachImage(order.orderDriverHead, eva_driver_photo, null,
				0, new ImageFetchListener() {

					@Override
					public void onFetchFailed(ImageView view, String url,
							Exception error) {

					}

					@Override
					public void onFetchCompleted(ImageView view, String url,
							Bitmap bitmap) {
						view.setImageBitmap(Utils.getCroppedRoundBitmap(bitmap,
								60));
					}

					@Override
					public void onFetchProgressChanged(ImageView view,
							String url, int value, int cur) {

					}

					@Override
					public void onFetchAdded(ImageView view, String url) {
					}
				});

        // Ordered by position so the loop below can light the first n stars by index.
        ImageView []stars={eva_star_01,eva_star_02,eva_star_03,eva_star_04,eva_star_05};

        // This local shadows the starLevel field: it holds the driver's existing rating from the
        // order, not the rating the user is about to send.
        double starLevel=order.orderDriverStar;

        // A rating of exactly 0 lights all five stars.
        if(starLevel==0){
            eva_star_01.setImageResource(R.drawable.map_info_bright_star);

            eva_star_02.setImageResource(R.drawable.map_info_bright_star);

            eva_star_03.setImageResource(R.drawable.map_info_bright_star);

            eva_star_04.setImageResource(R.drawable.map_info_bright_star);

            eva_star_05.setImageResource(R.drawable.map_info_bright_star);
        }

        // Whole part of the rating. Example: 3.6 gives 3, so the first three stars get the bright
        // image.
        int star= (int) starLevel;

        for(int j=0;j<star;j++){
            stars[j].setImageResource(R.drawable.map_info_bright_star);
        }

        // The fraction decides the next star: 3.6 leaves 0.6, so the fourth star gets
        // map_info_ban_star, while 3.4 leaves 0.4 and the fourth star keeps the layout's image.
        if(starLevel-star>=0.5){
            stars[star].setImageResource(R.drawable.map_info_ban_star);
        }
	}

	/**
	 * 评价司机
	 */
	private void evaDriver() {
		// 获取评论输入框中的内容
		String content = evaluation_content.getText().toString();
		content = StringUtils.trimToEmpty(content);

		// After trimming, an empty or whitespace-only comment only shows a prompt dialog and sends
		// nothing.
		if (StringUtils.isBlank(content)) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("请输评论内容")
					.setPositiveButton("确定", null).show();
		} else {
			// The phone number saved under "phone" in the "slw" preferences identifies the
			// customer; an empty string is sent if none was saved.
			SharedPreferences sp = getSharedPreferences("slw", MODE_PRIVATE);
			String phoneNumber = sp.getString("phone", "");
			
			Long orderID = order.orderId;
			Long driverId = order.orderDriverId;

			// Indeterminate and not cancelable, so it stays up until handler dismisses it on one
			// of the three result codes.
			progressDialog = ProgressDialog.show(this, "提示", "提交评论", true, false);
			String url = HttpSender.getTargetV3URL("rate");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("phone", phoneNumber));
			params.add(new BasicNameValuePair("orderId", String
					.valueOf(orderID)));
			// The value set by the rating bar listener, not the order's existing rating.
			params.add(new BasicNameValuePair("starLevel", String
					.valueOf(starLevel)));
			params.add(new BasicNameValuePair("content", content ));
			params.add(new BasicNameValuePair("driverId", String
					.valueOf(driverId)));
			params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
			params.add(new BasicNameValuePair("timestamp", String
					.valueOf(System.currentTimeMillis())));
			// The token is computed from the parameters added so far, so every other field must be
			// added before this line and the token appended last.
			String token = SecurityUtils.getToken(params);
			params.add(new BasicNameValuePair("token", token));
			// This activity is the callback, so the result arrives in onResponse or onException.
			HttpSender.me().httpPost(url, params, this);
		}
	}

	@Override
	public void onResponse(HttpResponse response) {
		// Only status 200 is parsed. Any other status shows a network toast and posts code 1.
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 200) {
			// 请求成功！
			try {
				String content = IoUtils.readInputStream(response.getEntity()
						.getContent());
				JSONObject jo = new JSONObject(content);
				// optInt returns 0 when "code" is absent, so a body without a code is treated as
				// success and closes the screen.
				if (jo.optInt("code") == 0) {
					handler.sendEmptyMessage(2);
				} else {
					// The server's message is shown when it is not blank; otherwise a generic
					// internal server error text is shown.
					String message = jo.optString("message");
					if (StringUtils.isBlank(message)) {
						message = "内部服务器错误";
					}
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				// A body that cannot be read or is not valid JSON ends here and is handled like a
				// server rejection, with code 1.
				e.printStackTrace();
				handler.sendEmptyMessage(1);
			}

		} else {
			// 网络故障！
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(1);
		}

	}

	@Override
	public void onException(Exception ex) {
		Toast.makeText(this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
		// Code 0, like code 1, only dismisses the dialog, so the user can edit the comment and
		// submit again.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onClick(View v) {
		// Only the submit button is registered with this listener in onCreate.
		switch (v.getId()) {
		case R.id.eva_driver_btn:
			evaDriver();
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("SplashScreen");
		// Page and session tracking started here are ended by the matching calls in onPause.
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
