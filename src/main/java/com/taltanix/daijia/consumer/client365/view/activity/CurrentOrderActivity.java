/*
 * Shows the user's current orders in a pull-to-refresh list, using a local database as the list's
 * source. Each load posts a signed request that carries the phone number saved in preferences. A
 * successful reply wipes the stored orders and refills them from the reply. Every outcome of the
 * request, success or failure, sends a message to `handler`, which reads the table back into
 * `orders`, refreshes the adapter and stops the refresh indicator. Rows show the driver, time,
 * number and address, and only orders that already have a driver open a detail screen.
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
import com.taltanix.daijia.consumer.client365.data.CurrentOrder;
import com.taltanix.daijia.consumer.client365.db.CurrentOrderEntityManager;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentOrderActivity extends BaseActivity implements
        HttpSender.HttpCallback, XListView.IXListViewListener {

    private XListView currentOrderList;

    /**
     * Replaced as a whole by `handler` with the stored rows. The adapter reads this field on every
     * call, so swapping the list needs no new adapter.
     */
    private List<CurrentOrder> orders = new ArrayList<CurrentOrder>();

    private OrderAdapter adapter;

    /**
     * Local copy of the orders. It is cleared and refilled on each successful reply, and it is
     * what the list actually shows.
     */
    private CurrentOrderEntityManager orderEntityManager;

    /**
     * Used only to delay refresh work. Created on the UI thread, so its runnables touch views
     * there; `handler` does the post-response UI update instead.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_current_order);

        AppManager.getAppManager().addActivity(this);

        orderEntityManager = new CurrentOrderEntityManager(this);

        currentOrderList = (XListView) findViewById(R.id.current_order_list);
        currentOrderList.setPullLoadEnable(false);
        adapter = new OrderAdapter(this);
        currentOrderList.setAdapter(adapter);
        currentOrderList.setPullLoadEnable(false);
        currentOrderList.setXListViewListener(this);

        mHandler = new Handler();
    }

    public void backAction(View view) {
        this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running the load here refetches each time the screen becomes visible again, for example
        // after returning from the detail screen.
        onLoad();
    }

    private void onLoad() {

        SharedPreferences preferences = getSharedPreferences("slw", MODE_PRIVATE);
        // Defaults to an empty string if no phone has been saved, and the request is still sent.
        String phone = preferences.getString("phone", "");
        String url = HttpSender.getTargetV3URL("todayOrder");
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", phone));
        String appKey = "YOUR_APP_KEY";
        params.add(new BasicNameValuePair("appKey", appKey));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // The token is computed over phone, appKey and timestamp before it is appended, so it is
        // not part of its own input.
        String token = SecurityUtils.getToken(params);
        params.add(new BasicNameValuePair("token", token));

        // The result comes back through onResponse or onException, so nothing after this line can
        // rely on the data.
        HttpSender.me().httpPost(url, params, this);

    }

    @Override
    public void onResponse(HttpResponse response) {

        if (response.getStatusLine().getStatusCode() == 200) {

            try {

                String responseString = IoUtils.readInputStream(response.getEntity().getContent());
                JSONObject jo = new JSONObject(responseString);


                // optInt yields 0 when "code" is absent, so a reply without a code takes this
                // branch too.
                if (jo.optInt("code") == 0) {

                    // Deleting before inserting drops orders the server no longer returns. A
                    // missing or empty "data" array therefore leaves the store, and then the list,
                    // empty.
                    orderEntityManager.delete().execute();

                    JSONArray ja = jo.optJSONArray("data");

                    if (ja != null && ja.length() > 0) {
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jsonObject = ja.optJSONObject(i);
                            // Entries that fromJson turns into null are skipped, so one bad entry
                            // does not abort the rest.
                            CurrentOrder order = CurrentOrder.fromJson(jsonObject, this.getApplicationContext());
                            if (order != null) {
                                orderEntityManager.create(order);
                            }
                        }

                    }
                    // `handler` ignores the message contents, so this has the same effect as the
                    // sendEmptyMessage(0) calls on the other paths.
                    Message message = handler.obtainMessage();
                    message.sendToTarget();


                } else {
                    String errorMsg = jo.optString("message");
                    if (StringUtils.isBlank(errorMsg)) {
                        errorMsg = "内部服务器错误";
                    }
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                    // The store was not cleared on this path, so the reload redisplays the
                    // previously stored orders.
                    handler.sendEmptyMessage(0);
                }

            } catch (Exception ex) {
                // Any I/O or JSON failure lands here. If it happens after the delete, the list
                // shows whatever rows were stored before the failure.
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
        // Still signals `handler` so a pending pull-to-refresh indicator is stopped.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onRefresh() {
        // The reload starts 2000 ms after the pull, and orders is emptied, and the list told, just
        // before the request goes out.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                orders.clear();
                adapter.notifyDataSetChanged();
                onLoad();


            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {


            }
        }, 2000);
    }

    class OrderAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        OrderAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int i) {
            // Rows report themselves disabled for the list's own item clicks. Taps are handled by
            // the listener that getView sets on each row view.
            return false;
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
            // Each order's orderID serves as its item id.
            return orders.get(i).orderID;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {


            // Views are inflated and looked up once per new row, then cached in the tag; recycled
            // rows reuse the holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_current_order, null);
                ViewHolder holder = new ViewHolder();
                holder.driver_nameTextView = (TextView) convertView.findViewById(R.id.item_order_driver);
                holder.order_timeTextView = (TextView) convertView.findViewById(R.id.item_order_time);
                holder.order_numberTextView = (TextView) convertView.findViewById(R.id.item_order_number);
                holder.order_destinationTextView = (TextView) convertView.findViewById(R.id.item_order_destination);

                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            final CurrentOrder order = orders.get(i);
            // An empty driver name means no driver has taken the order yet, so a waiting message
            // is shown in a different colour.
            if (!TextUtils.isEmpty(order.orderDriverName)) {
                holder.driver_nameTextView.setText("司机：" + order.orderDriverName);
                holder.driver_nameTextView.setTextColor(getResources().getColor(R.color.recharg_black));
            } else {
                holder.driver_nameTextView.setText("司机：请等待司机接单");
                holder.driver_nameTextView.setTextColor(getResources().getColor(R.color.uneva));
            }
            holder.order_destinationTextView.setText(
                    "预约地址：" + order.orderBookAddress);
            holder.order_numberTextView.setText(
                    "订单号：" + order.orderNumber);
            Date orderTime = order.orderBookTime;
            // Only hour and minute are shown, with a leading space: a booking at 21:05 displays as
            // " 21:05", and the date is dropped.
            SimpleDateFormat sdf = new SimpleDateFormat(" HH:mm", Locale.CHINESE);
            String orderTimeString = sdf.format(orderTime);
            if (!TextUtils.isEmpty(orderTimeString)) {
                holder.order_timeTextView.setText("预约时间：" + orderTimeString);
            } else {
                holder.order_timeTextView.setText("预约时间：");
            }


            // The listener is set again on every bind because a recycled view may now hold a
            // different order; it captures this row's order.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Orders without a driver id ignore taps. Otherwise the detail screen receives
                    // the orderID under "orderId".
                    if (order.orderDriverId != null) {
                        Intent currentOrderIntent = new Intent();
                        currentOrderIntent.putExtra("orderId", order.orderID);
                        currentOrderIntent.setClass(CurrentOrderActivity.this, CurrentOrderDetailActivity.class);
                        startActivity(currentOrderIntent);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Holds a row's four text views so getView can fill them without searching the layout again.
     */
    final class ViewHolder {
        public TextView driver_nameTextView;
        public TextView order_timeTextView;
        public TextView order_numberTextView;
        public TextView order_destinationTextView;
    }

    /**
     * Built during field initialisation, which runs on the UI thread, so this callback can update
     * views directly. Returning false lets the plain Handler's empty default handling run, which
     * adds nothing.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Reading the whole table here means the list always mirrors the store, whether or not
            // the last request succeeded.
            orders = orderEntityManager.findAll();
            adapter.notifyDataSetChanged();

            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.CHINESE);
            String dateString = format.format(System.currentTimeMillis());

            // Both indicators are stopped because this one handler ends refresh and load-more
            // alike.
            currentOrderList.stopRefresh();
            currentOrderList.stopLoadMore();
            currentOrderList.setRefreshTime(dateString);


            return false;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        // Page start and onResume pair with the page end and onPause calls below, so time on this
        // screen is measured between them.
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this);          //统计时长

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
