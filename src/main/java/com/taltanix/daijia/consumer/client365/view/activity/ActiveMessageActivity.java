/*
 * Fetches the stored member's notices from the server and lists them. onCreate binds the adapter
 * to the notices field and calls onLoad, which posts the request through HttpSender with this
 * screen as the callback; HttpSender then calls onResponse or onException on the main thread. Both
 * close the progress dialog that onLoad opened. On success onResponse swaps in a new notices list
 * and notifies the adapter, which reads the field afresh on every call.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.params.ActiveNoticeParams;
import com.taltanix.daijia.consumer.client365.utils.DateFormatUtils;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优惠活动: the notices sent to the signed-in member (title, text, time).
 */
public class ActiveMessageActivity extends BaseActivity implements HttpSender.HttpCallback {

	private ListView activeMessageList;
	private ActiveMessageAdapter adapter;
	/**
	 * Starts empty, so the list shows no rows until a response replaces it.
	 */
	private List<JSONObject> notices = new ArrayList<JSONObject>();
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_active_message);
		AppManager.getAppManager().addActivity(this);

		activeMessageList = (ListView) findViewById(R.id.active_message_list);
		adapter = new ActiveMessageAdapter(this);
		activeMessageList.setAdapter(adapter);
		onLoad();
	}

	public void backAction(View view) {
		finish();
	}

	/**
	 * 加载活动消息: the first 20 notices of the stored member. The params object signs itself, so
	 * its fields go first, then timestamp, appKey and the token it computed.
	 */
	private void onLoad() {
		SharedPreferences sp = getMyPreferences();
		// 0 when no member ID has been stored.
		Long memberId = sp.getLong("memberID", 0);
		// Start offset 0, page size 20.
		ActiveNoticeParams noticeParams = new ActiveNoticeParams(memberId, 0, "20");
		// Stays up until onResponse or onException dismisses it.
		progressDialog = ProgressDialog.show(this, null, "加载中...");
		String url = HttpSender.getTargetV3URL("activeNotices");
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// Each value is read back from noticeParams, so the posted fields are the ones its token
		// was computed over.
		params.add(new BasicNameValuePair("memberId", String.valueOf(noticeParams.memberId)));
		params.add(new BasicNameValuePair("start", String.valueOf(noticeParams.start)));
		params.add(new BasicNameValuePair("limit", String.valueOf(noticeParams.limit)));
		params.add(new BasicNameValuePair("timestamp", noticeParams.timestamp));
		params.add(new BasicNameValuePair("appKey", noticeParams.appKey));
		params.add(new BasicNameValuePair("token", noticeParams.getToken()));

		HttpSender.me().httpPost(url, params, this);
	}

	@Override
	public void onResponse(HttpResponse response) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Any status but 200 shows the network toast without reading the body.
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 200) {
			try {
				// HttpSender has already buffered the body, so reading it here on the main thread
				// does no network I/O.
				String content = IoUtils.readInputStream(response.getEntity().getContent());
				JSONObject jo = new JSONObject(content);
				// optInt gives 0 for a missing or non-numeric code, so such a body is taken as
				// success.
				if (jo.optInt("code") == 0) {
					// Filled aside and swapped in whole; entries that are not objects are skipped,
					// and a missing data array empties the list.
					List<JSONObject> temp = new ArrayList<JSONObject>();
					JSONArray data = jo.optJSONArray("data");
					if (data != null) {
						for (int i = 0; i < data.length(); i++) {
							JSONObject notice = data.optJSONObject(i);
							if (notice != null) {
								temp.add(notice);
							}
						}
					}
					notices = temp;
					adapter.notifyDataSetChanged();
				} else {
					String message = jo.optString("message");
					// A blank or missing message falls back to the generic server-error text.
					if (StringUtils.isBlank(message)) {
						message = "内部服务器错误";
					}
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// A body that is not valid JSON is only logged here: no toast is shown, and the
				// old list stays.
				e.printStackTrace();
			}
		} else {
			// 网络故障！
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onException(Exception ex) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Every failure from HttpSender, timeouts included, gets this one connection message.
		Toast.makeText(this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
	}

	/**
	 * An inner class, so it reads the activity's current notices list, which a response may
	 * replace.
	 */
	class ActiveMessageAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		ActiveMessageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return notices.size();
		}

		@Override
		public Object getItem(int position) {
			return notices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and their text views cached in the tag; a recycled row only
			// gets new text.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_active_message, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.titleTextView = (TextView) convertView
						.findViewById(R.id.item_active_title);
				viewHolder.contentTextView = (TextView) convertView
						.findViewById(R.id.item_active_content);
				viewHolder.timeTextView = (TextView) convertView
						.findViewById(R.id.item_active_time);
				convertView.setTag(viewHolder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			JSONObject notice = notices.get(position);
			holder.titleTextView.setText(notice.optString("title"));
			holder.contentTextView.setText(notice.optString("content"));
			// A notice without "created" formats 0, the epoch start, in the device's time zone.
			holder.timeTextView.setText(DateFormatUtils.format(notice.optLong("created"),
					"yyyy-MM-dd HH:mm"));
			return convertView;
		}
	}

	final class ViewHolder {
		public TextView titleTextView;
		public TextView contentTextView;
		public TextView timeTextView;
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
