/*
 * Shows one past order received through the intent extra "order". onCreate binds the layout's text
 * views and fills them from that Order: number, total cost, driver, pickup and destination
 * addresses, booking time and whether it has been rated. It also decides whether the rate button
 * gets a listener. Tapping the button hands the same Order to EvaluationDriverActivity and closes
 * this screen. onResume and onPause bracket the page for MobclickAgent statistics.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.data.Order;
import com.taltanix.daijia.consumer.client365.utils.DateFormatUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 历史订单详情
 */
public class HistoryOrderDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView orderNumberTextView;// 订单号
	private TextView serviceDriverTextView;// 服务司机
	private TextView consumptionTextView;// 消费详情
	private TextView fromplaceTextView;// 预约地点
	private TextView appointTimeTextView;// 预约时间
	private TextView toplaceTextView;// 目的地
	private Button evaButton;

	private TextView evaTextView;// 服务评价内容

	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history_detail);
		AppManager.getAppManager().addActivity(this);
		orderNumberTextView = (TextView) findViewById(R.id.order_number);
		consumptionTextView = (TextView) findViewById(R.id.consumption_detail);
		serviceDriverTextView = (TextView) findViewById(R.id.serving_driver_name);
		fromplaceTextView = (TextView) findViewById(R.id.appointment_address_detail);
		toplaceTextView = (TextView) findViewById(R.id.destination_detail);
		appointTimeTextView = (TextView) findViewById(R.id.appointment_time_detail);
		evaTextView = (TextView) findViewById(R.id.evaluation_detail);
		evaButton = (Button) findViewById(R.id.history_eva_btn);
		order = (Order) getIntent().getSerializableExtra("order");
		// The button is hidden when the order is already rated or the driver name is null. An
		// empty but non-null name still gets the listener, because only null is tested here.
		if (order.orderIsRate || order.orderDriverName == null) {
			evaButton.setVisibility(View.GONE);
		} else {
			evaButton.setOnClickListener(this);
		}
		orderNumberTextView.setText("订单号：  " + order.orderNumber);
		// Concatenating with "" turns the cost into text. Passed as a bare int, setText would
		// treat it as a string resource id.
		consumptionTextView.setText("" + order.orderTotalCost);
		// A null or empty field is shown as an empty string, which clears any text the layout put
		// there.
		if (!TextUtils.isEmpty(order.orderDriverName)) {
			serviceDriverTextView.setText(order.orderDriverName);
		} else {
			serviceDriverTextView.setText("");
		}
		if (!TextUtils.isEmpty(order.orderBookAddress)) {
			fromplaceTextView.setText(order.orderBookAddress);
		} else {
			fromplaceTextView.setText("");
		}
		if (!TextUtils.isEmpty(order.orderTargetAddress)) {
			toplaceTextView.setText(order.orderTargetAddress);
		} else {
			toplaceTextView.setText("");
		}
		// Time is shown with a two-digit month and day and a 24-hour clock, down to the minute.
		String date = DateFormatUtils.format(order.orderBookTime, "yyyy-MM-dd HH:mm");
		appointTimeTextView.setText(date);
		if (order.orderIsRate) {
			evaTextView.setText("已评价");
			evaTextView.setTextColor(getResources().getColor(R.color.evaed));
		} else {
			evaTextView.setText("未评价");
			evaTextView.setTextColor(getResources().getColor(R.color.uneva));
		}
	}

	public void backAction(View view) {
		finish();
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.history_eva_btn: {// 去评价
			Intent eva_intent = new Intent();
			eva_intent.setClass(HistoryOrderDetailActivity.this, EvaluationDriverActivity.class);
			eva_intent.putExtra("order", order);
			startActivity(eva_intent);
			// This screen finishes once the rating screen starts, so pressing back there does not
			// return to this detail view with its old rating state.
			finish();
			break;
		}
		}
	}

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
	}
}
