/*
 * Shows one account record handed over by the list screen, choosing labels and fields by the
 * record's type. onCreate looks up each label and value view, reads the record from the record
 * intent extra and calls showRecord, which fills them. Type 0 is shown as a payment, with an order
 * number and payment method. Type 1 is shown as a recharge, with a serial number and recharge
 * method. Both types show the amount, the time to the minute, the balance and the memo.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.data.AccountRecord;
import com.taltanix.daijia.consumer.client365.utils.DateFormatUtils;
import com.umeng.analytics.MobclickAgent;

public class MyAccountDetailActivity extends BaseActivity{
	private TextView account_detail_number_title;
	private TextView account_detail_number;
	private TextView account_detail_type_title;
	private TextView account_detail_type;
	private TextView account_detail_amount_title;
	private TextView account_detail_amount;
	private TextView account_detail_time_title;
	private TextView account_detail_time;
	private TextView account_detail_balance;
	private TextView account_detail_memo;
	private AccountRecord record;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account_detail);
		AppManager.getAppManager().addActivity(this);
		account_detail_number_title = (TextView) findViewById(R.id.account_detail_number_title);
		account_detail_number = (TextView) findViewById(R.id.account_detail_number);
		account_detail_type_title = (TextView) findViewById(R.id.account_detail_type_title);
		account_detail_type = (TextView) findViewById(R.id.account_detail_type);
		account_detail_amount_title = (TextView) findViewById(R.id.account_detail_amount_title);
		account_detail_amount = (TextView) findViewById(R.id.account_detail_amount);
		account_detail_time_title = (TextView) findViewById(R.id.account_detail_time_title);
		account_detail_time = (TextView) findViewById(R.id.account_detail_time);
		account_detail_balance = (TextView) findViewById(R.id.account_detail_balance);
		account_detail_memo = (TextView) findViewById(R.id.account_detail_memo);
		// Read as a Serializable under the same record key the list screen writes; it must be set
		// before showRecord runs.
		record = (AccountRecord) this.getIntent().getSerializableExtra("record");
		
		showRecord();

	}
	
	public void backAction(View view) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Fills every view from record. Empty or null text fields are blanked, and a missing order or
	 * serial number shows 无.
	 */
	private void showRecord(){
		// 充值或支付类型展示
		if(record.recordType==0){
			account_detail_number_title.setText("订  单 号:");
			if (!TextUtils.isEmpty(record.recirdOrderNo)) {
				account_detail_number.setText(record.recirdOrderNo);
			} else {
				account_detail_number.setText("无");
			}
			
			account_detail_type_title.setText("支付方式：");
			if (!TextUtils.isEmpty(record.recordPayType)) {
				account_detail_type.setText(record.recordPayType);
			} else {
				account_detail_type.setText("");
			}

			account_detail_amount_title.setText("支付金额：");
			account_detail_amount.setText(String.valueOf(record.recordMoney));
			account_detail_amount.setTextColor(getResources().getColor(R.color.uneva));

			account_detail_time_title.setText("支付时间：");
			if (record.recordCreated != null) {
				// Formatted to the minute, whereas the list row shows only the day.
				String time = DateFormatUtils.format(record.recordCreated, "yyyy-MM-dd HH:mm");
				account_detail_time.setText(time);
			} else {
				account_detail_time.setText("");
			}

			if (!TextUtils.isEmpty(record.recordBalance)) {
				account_detail_balance.setText(record.recordBalance);
			} else {
				account_detail_balance.setText("");
			}
			if (!TextUtils.isEmpty(record.recordMemo)) {
				account_detail_memo.setText(record.recordMemo);
			} else {
				account_detail_memo.setText("");
			}
		}else if(record.recordType==1){
			account_detail_number_title.setText("流  水 号:");
			if (!TextUtils.isEmpty(record.recordFollowNo)) {
				account_detail_number.setText(record.recordFollowNo);
			} else {
				account_detail_number.setText("无");
			}		
			
			account_detail_type_title.setText("充值方式：");
			if (!TextUtils.isEmpty(record.recordPayType)) {
				account_detail_type.setText(record.recordPayType);
			} else {
				account_detail_type.setText("");
			}

			account_detail_amount_title.setText("充值金额：");
			account_detail_amount.setText(String.valueOf(record.recordMoney));
			account_detail_amount.setTextColor(getResources().getColor(R.color.dri_state));

			account_detail_time_title.setText("充值时间：");
			if (record.recordCreated != null) {
				String time = DateFormatUtils.format(record.recordCreated, "yyyy-MM-dd HH:mm");
				account_detail_time.setText(time);
			} else {
				account_detail_time.setText("");
			}
			
			if (!TextUtils.isEmpty(record.recordBalance)) {
				account_detail_balance.setText(record.recordBalance);
			} else {
				account_detail_balance.setText("");
			}
			if (!TextUtils.isEmpty(record.recordMemo)) {
				account_detail_memo.setText(record.recordMemo);
			} else {
				account_detail_memo.setText("");
			}
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Same Umeng page-start and resume reporting as the list screen.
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
		 // Unregisters the inherited receiver on destroy, as the list screen does.
		 unregisterReceiver(receiver);
	 }
}
