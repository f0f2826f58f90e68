/*
 * Shows the customer's past orders in a pull-to-refresh list that loads ten at a time. onStart and
 * onRefresh ask for page 0, and onLoadMore asks for the page after the orders already held; each
 * goes through onLoad, which posts a signed request. onResponse replaces or extends the orders
 * list depending on whether the page is the first one. It then posts handler messages that switch
 * load-more on or off, stop the list's indicators and redraw. OrderAdapter reads the same orders
 * field, and tapping a row opens HistoryOrderDetailActivity with that order.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.taltanix.daijia.consumer.client365.data.Order;
import com.taltanix.daijia.consumer.client365.data.Page;
import com.taltanix.daijia.consumer.client365.params.ApiResult;
import com.taltanix.daijia.consumer.client365.utils.DateFormatUtils;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.litesuits.http.data.Json;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 历史订单
 */
public class HistoryOrderActivity extends BaseActivity implements
		HttpSender.HttpCallback, XListView.IXListViewListener {
	private OrderAdapter adapter;
	/**
	 * Shared with OrderAdapter, which reads this field on every call, so a new list assigned in
	 * onResponse is picked up at the next redraw.
	 */
	private List<Order> orders = new ArrayList<Order>();
	private XListView historyOrderList;
	/**
	 * 分页显示页号
	 */
	private int start = 0;
	private Handler mHandler;

	/**
	 * Code 0 ends both the refresh and load-more indicators, stamps the refresh time and redraws;
	 * codes 1 and 2 only switch load-more off or on.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 刷新时间，刷新数据
				String time = DateFormatUtils.format(System.currentTimeMillis(),
						"yyyy-MM-dd HH:mm");
				historyOrderList.stopRefresh();
				historyOrderList.stopLoadMore();
				historyOrderList.setRefreshTime(time);
				adapter.notifyDataSetChanged();
				break;
			case 1:// 没有更多
				historyOrderList.setPullLoadEnable(false);
				break;
			case 2:// 有更多
				historyOrderList.setPullLoadEnable(true);
				break;
			default:
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_order);

		AppManager.getAppManager().addActivity(this);

		historyOrderList = (XListView) findViewById(R.id.history_order_list);
		historyOrderList.setXListViewListener(this);
		// Load-more stays off until a response reports a later page.
		historyOrderList.setPullLoadEnable(false);
		adapter = new OrderAdapter(this);
		historyOrderList.setAdapter(adapter);

		// A plain handler used only to delay the refresh and load-more requests.
		mHandler = new Handler();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The request runs in onStart, so the list is fetched again every time the screen becomes
		// visible, from the first page, which replaces the list.
		start = 0;
		onLoad();
	}

	public void backAction(View view) {
		finish();
	}

	@Override
	public void onResponse(HttpResponse response) {
		int status = response.getStatusLine().getStatusCode();
		try {
			if (status == 200) {
				String content = IoUtils.readInputStream(response.getEntity()
						.getContent());
				// A nonzero result code changes neither the list nor the load-more switch, but
				// still ends the indicators through message 0.
				ApiResult result = Json.get().toObject(content, ApiResult.class);
				if (result.code == 0) {
					Page page = result.getData(Page.class);
					// A first page replaces the list, so a refresh drops every order loaded
					// earlier.
					if (page.first) {
						// 首页
						orders = page.getContent(Order.class);
					} else {
						// 加载更多
						orders.addAll(page.getContent(Order.class));
					}
					// Sent before message 0, so the load-more switch is set before the list stops
					// refreshing and redraws.
					if (page.last) {
						// 最后一页
						handler.sendEmptyMessage(1);
					} else {
						// 还有更多
						handler.sendEmptyMessage(2);
					}
				}

				// Every path, including a nonzero code, a non-200 status and exceptions, ends with
				// message 0, so each response stops the indicators.
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onException(Exception ex) {
		Toast.makeText(this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
		handler.sendEmptyMessage(0);
	}

	private void onLoad() {
		// The phone from the "slw" preferences identifies the customer; it is empty if none was
		// saved.
		SharedPreferences sp = getSharedPreferences("slw", MODE_PRIVATE);
		String phoneNumber = sp.getString("phone", "");
		String url = HttpSender.getTargetV3URL("historyOrder");
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phoneNumber));
		params.add(new BasicNameValuePair("page", String.valueOf(start)));
		// Pages hold 10 orders. start is the page index: 0 on every start and on refresh, and for
		// a load-more the page after the orders already shown.
		params.add(new BasicNameValuePair("limit", String.valueOf(10)));
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("timestamp", String.valueOf(System
				.currentTimeMillis())));
		// Signed over the fields above, so any new field must be added before this line and the
		// token appended last.
		String token = SecurityUtils.getToken(params);
		params.add(new BasicNameValuePair("token", token));
		HttpSender.me().httpPost(url, params, this);
	}

	@Override
	public void onRefresh() {
		// Requests start 2000 ms after the gesture, and start is set only when the delayed task
		// runs.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start = 0;
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// start counts the full pages shown. Example: after pages 0 and 1 have loaded,
				// the next load-more asks for page 2; after a failed one, the same page again.
				start = orders.size() / 10;
				onLoad();
			}
		}, 2000);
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

	/**
	 * 历史订单适配器
	 */
	class OrderAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		@Override
		public boolean isEnabled(int position) {
			// Rows are not selectable as list items; taps are handled by the listener that getView
			// sets on each row view.
			return false;
		}

		OrderAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int i) {
			return orders.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			// A row view is inflated and given a ViewHolder only once; recycled views reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_history_order,
						null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.order_numberTextView = (TextView) convertView
						.findViewById(R.id.item_history_order_number);
				viewHolder.consumption_amountTextView = (TextView) convertView
						.findViewById(R.id.item_consumption_detail);
				viewHolder.order_destinationTextView = (TextView) convertView
						.findViewById(R.id.item_des_detail);
				viewHolder.evaluationTextView = (TextView) convertView
						.findViewById(R.id.item_eva_detail);
				convertView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			final Order order = orders.get(i);

			// An empty or null order number or address leaves only the label.
			if (!TextUtils.isEmpty(order.orderNumber)) {

				holder.order_numberTextView.setText("订单号： "
						+ order.orderNumber);
			} else {
				holder.order_numberTextView.setText("订单号： ");
			}

			// Concatenating with "" turns the cost into text whatever its numeric type.
			holder.consumption_amountTextView.setText(""
					+ order.orderTotalCost);

			if (!TextUtils.isEmpty(order.orderBookAddress)) {
				holder.order_destinationTextView.setText("目的地："
						+ order.orderBookAddress);
			} else {
				holder.order_destinationTextView.setText("目的地：");
			}

			// Rated orders show 已评价 in the evaed colour; all others show 未评价 in the uneva colour.
			if (order.orderIsRate==true) {

				holder.evaluationTextView.setText("已评价");
				holder.evaluationTextView.setTextColor(getResources().getColor(
						R.color.evaed));

			} else {
				holder.evaluationTextView.setText("未评价");
				holder.evaluationTextView.setTextColor(getResources().getColor(
						R.color.uneva));
			}

			// 跳转到历史订单详情页面
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new listener is set on each bind and captures the final order, so a
					// recycled row opens the order it currently shows.
					Intent orderIntent = new Intent();
					orderIntent.putExtra("order", order);
					orderIntent.setClass(HistoryOrderActivity.this,
							HistoryOrderDetailActivity.class);
					startActivity(orderIntent);
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches a row's four text views so that getView does not call findViewById again for recycled
	 * rows.
	 */
	final class ViewHolder {
		// 订单号
		public TextView order_numberTextView;
		// 消费金额
		public TextView consumption_amountTextView;
		// 目的地
		public TextView order_destinationTextView;
		// 评价状态
		public TextView evaluationTextView;
	}
}
