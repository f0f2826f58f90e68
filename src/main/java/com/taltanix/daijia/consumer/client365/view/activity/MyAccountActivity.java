/*
 * Shows the member's payment and recharge history as a paged, pull-to-refresh list, and opens a
 * detail screen when a row is tapped. onLoad posts a signed request for the page number held in
 * start. onResponse, the HTTP callback, either replaces the records list (first page) or appends
 * to it, then posts numbered messages to handler, which redraws the adapter, stops the list's
 * indicators and turns load-more on or off. The pull-down and pull-up callbacks reset or advance
 * start and call onLoad after a two-second delay. The adapter reads the records field directly, so
 * whichever list that field points to is what gets shown.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.AccountRecord;
import com.taltanix.daijia.consumer.client365.data.Page;
import com.taltanix.daijia.consumer.client365.params.ApiResult;
import com.taltanix.daijia.consumer.client365.utils.DateFormatUtils;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.litesuits.http.data.Json;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import me.maxwin.view.XListView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyAccountActivity extends BaseActivity implements HttpSender.HttpCallback, XListView.IXListViewListener {
	private XListView accountList;
	/**
	 * Rows shown by the adapter. A first page replaces the list and later pages are appended, so
	 * its size also tells onLoadMore which page comes next.
	 */
	private List<AccountRecord> records = new ArrayList<AccountRecord>();
	private AccountRecordAdapter adapter;
	/**
	 * Plain handler used only to delay the refresh and load-more requests.
	 */
	private Handler mHandler;
	/**
	 * Zero-based page number sent as the page parameter; each page holds 10 rows.
	 */
	private int start = 0;

	
	/**
	 * Message codes: 0 redraws the list, ends any pull animation and stamps the refresh time; 1
	 * turns pull-up loading off because the last page has arrived; 2 turns it back on. The handler
	 * is created with the activity, so it runs on the thread that built it, and its messages run
	 * in the order they were sent.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				adapter.notifyDataSetChanged();
				String time = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
				accountList.stopRefresh();
				accountList.stopLoadMore();
				accountList.setRefreshTime(time);
				break;
			case 1:
				accountList.setPullLoadEnable(false);
				break;
			case 2:
				accountList.setPullLoadEnable(true);
				break;
			default:
				break;
			}
			return true;
		}
	});
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		
		AppManager.getAppManager().addActivity(this);

		accountList = (XListView) findViewById(R.id.item_account_detail);
		adapter = new AccountRecordAdapter(this);
		accountList.setAdapter(adapter);
		accountList.setXListViewListener(this);
		// Load-more stays off until a response reports that its page was not the last one (message
		// 2).
		accountList.setPullLoadEnable(false);
		mHandler = new Handler();
	}


	

	public void backAction(View view) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Requests the first page each time the activity becomes visible, so coming back replaces
		// the list instead of appending the last page again.
		start = 0;
		onLoad();
	}

	// 请求数据
	private void onLoad() {	
		// Phone number saved in the slw preferences; an empty string is sent if none is stored.
		String phone = getSharedPreferences("slw", MODE_PRIVATE).getString("phone", "");
		String url = HttpSender.getTargetV3URL("pagePaymentsByMember");
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phone));
		params.add(new BasicNameValuePair("page", String.valueOf(start)));
		// This page size of 10 matches the division in onLoadMore.
		params.add(new BasicNameValuePair("limit", "10"));
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
		// The token is computed over every parameter added so far. Any new parameter must be added
		// before this call, and the token itself only after it.
		String token = SecurityUtils.getToken(params);
		params.add(new BasicNameValuePair("token", token));
		// The result comes back through onResponse or onException, with this activity as the
		// callback.
		HttpSender.me().httpPost(url, params, this);
	}

	@Override
	public void onResponse(HttpResponse httpResponse) {
		int code = httpResponse.getStatusLine().getStatusCode();
		// Every path that does not update the list still sends message 0, so the refresh and
		// load-more indicators always stop.
		if (code == 200) {
			try {
				String response = IoUtils.readInputStream(httpResponse.getEntity().getContent());
				Json json = Json.get();
				ApiResult ar = json.toObject(response, ApiResult.class);
				// Code 0 means success; any other code leaves records unchanged.
				if (ar.code == 0) {
					Page page = ar.getData(Page.class);
					List<AccountRecord> pageRecords = page.getContent(AccountRecord.class);
					// A first page replaces the list, so a pull-to-refresh does not duplicate
					// rows; later pages are appended.
					if (page.first) {
						records = pageRecords;
					} else {
						records.addAll(pageRecords);
					}
					// The last-page flag is sent before message 0, so load-more is switched on or
					// off before the list redraws.
					if (page.last) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
					handler.sendEmptyMessage(0);
				} else {
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(0);
			}
		} else {
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onException(Exception ex) {
		// Stops the indicators and shows a toast asking the user to check the network connection.
		handler.sendEmptyMessage(0);
		Toast.makeText(MyAccountActivity.this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
	}

	// 刷新移动回调
	@Override
	public void onRefresh() {

		// The request goes out two seconds after the pull. Resetting start to 0 makes its response
		// replace the list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = 0;
				onLoad();
			}
		}, 2000);
	}

	// 加载移动回调
	@Override
	public void onLoadMore() {
		// With 25 rows held, 25 / 10 = 2, so page 2 is requested and its rows are appended.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Asks for the page after the rows already held (10 a page), so a page that failed
				// to arrive is asked for again.
				start = records.size() / 10;
				onLoad();
			}
		}, 2000);
	}

	/**
	 * Adapter over the outer records field. Each row shows the pay type, amount, balance and day,
	 * and a tap opens MyAccountDetailActivity for that record.
	 */
	class AccountRecordAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		AccountRecordAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are not selectable as list items; taps are handled instead by the click
			// listener that getView sets on each row view.
			return false;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int i) {
			return records.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each row view is inflated once and its TextViews are cached in a ViewHolder tag, so
			// recycled rows skip the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_my_account, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.account_timeTextView = (TextView) convertView.findViewById(R.id.item_account_time);
				viewHolder.account_typeTextView = (TextView) convertView.findViewById(R.id.item_account_operation);
				viewHolder.account_amountTextView = (TextView) convertView.findViewById(R.id.item_account_amount);
				viewHolder.account_balanceTextView = (TextView) convertView.findViewById(R.id.item_account_balance);
				convertView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			final AccountRecord record = records.get(position);
			// 支付或充值方式展示
			if (!TextUtils.isEmpty(record.recordPayType)) {
				holder.account_typeTextView.setText(record.recordPayType);
			} else {
				holder.account_typeTextView.setText("");
			}
			// 金额展示
			if (record.recordType == 0) {
				holder.account_amountTextView.setText(String.valueOf(record.recordMoney));
				holder.account_amountTextView.setTextColor(getResources().getColor(R.color.uneva));

			} else if (record.recordType == 1) {
				if (record.recordMoney > 0) {
					holder.account_amountTextView.setText("+" + record.recordMoney);
					holder.account_amountTextView
							.setTextColor(getResources().getColor(R.color.dri_state));
				} else {
					holder.account_amountTextView.setText(String.valueOf(record.recordMoney));
					holder.account_amountTextView
							.setTextColor(getResources().getColor(R.color.uneva));
				}
			}
			// 余额展示
			if (!TextUtils.isEmpty(record.recordBalance)) {
				holder.account_balanceTextView.setText("余额：" + record.recordBalance);
			} else {
				holder.account_balanceTextView.setText("余额：");
			}
			// 日期展示
			if (record.recordCreated != null) {
				// Date reads recordCreated as milliseconds since the epoch. The pattern keeps only
				// the day and ends in a space.
				Date date = new Date(record.recordCreated);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd ", Locale.CHINESE);
				String dateStr = sdf.format(date);
				holder.account_timeTextView.setText(dateStr);
			} else {
				holder.account_timeTextView.setText("");
			}
			
			// The listener is replaced on every bind, so a recycled row opens the record now at
			// its position. That record is passed as the record extra, which
			// MyAccountDetailActivity reads.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent recordIntent = new Intent();
					recordIntent.putExtra("record", record);
					recordIntent.setClass(MyAccountActivity.this, MyAccountDetailActivity.class);
					startActivity(recordIntent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Cache of one row's four TextViews, stored as the row view's tag.
	 */
	final class ViewHolder {
		public TextView account_timeTextView;
		public TextView account_typeTextView;
		public TextView account_amountTextView;
		public TextView account_balanceTextView;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports page start and session resume to the Umeng analytics agent; onPause ends both.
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
		 // Unregisters the inherited receiver when the screen is destroyed.
		 unregisterReceiver(receiver);
	 }
}
