/*
 * Shows the user's commonly used drivers in a pull-to-refresh list, where a row can be opened or,
 * after a sideways swipe, deleted. onLoad posts a signed request with the stored phone and
 * position. onResponse replaces the drivers list on success and, like onException, messages the
 * handler, which redraws the list and stops the refresh header. The inner adapter reads the outer
 * drivers field directly, so new data reaches the screen by reassigning that field and then
 * notifying the adapter. A delete posts a second signed request and reloads the list when the
 * server answers with code 0.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.Driver;
import com.taltanix.daijia.consumer.client365.params.ApiResult;
import com.taltanix.daijia.consumer.client365.utils.DateFormatUtils;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.litesuits.http.data.Json;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.maxwin.view.XListView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.net.image.ImageFetcher;
import org.json.JSONObject;

/**
 * Serves as its own callback for the list request and as the list's refresh listener.
 */
public class CommonlyUsedDriverActivity extends BaseActivity implements
		HttpSender.HttpCallback, XListView.IXListViewListener {

	private XListView commUsedDriverList;
	private CommonlyUsedDriverAdapter adapter;
	/**
	 * Starts empty, so the adapter reports zero rows before the first answer arrives. The list is
	 * only ever replaced as a whole in onResponse and is never edited in place.
	 */
	private List<Driver> drivers = new ArrayList<Driver>();
	private ProgressDialog progressDialog;
	/**
	 * One fetcher is shared by every row to load the driver photos.
	 */
	private ImageFetcher imageFetcher;
	/**
	 * Carries only the delayed reload from onRefresh, so onDestroy can drop that reload by
	 * clearing this handler.
	 */
	private Handler mHandler;
	/**
	 * Sent after every answer, whatever its status, code or content, and after a network error. It
	 * stops the pull-to-refresh and load-more headers and redraws the list.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			// Formats the current time to the minute and uses it as the header's last-refreshed
			// label.
			String time = DateFormatUtils.format(System.currentTimeMillis(),
					"yyyy-MM-dd HH:mm");
			commUsedDriverList.stopRefresh();
			commUsedDriverList.stopLoadMore();
			commUsedDriverList.setRefreshTime(time);
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commonly_used_driver);
		// Registers the activity with AppManager as soon as its layout is set.
		AppManager.getAppManager().addActivity(this);
		imageFetcher = new ImageFetcher(this);

		commUsedDriverList = (XListView) findViewById(R.id.comm_used_driver_list);
		// Load-more stays off, so onLoadMore is never expected to do any work.
		commUsedDriverList.setPullLoadEnable(false);
		adapter = new CommonlyUsedDriverAdapter(this);
		commUsedDriverList.setAdapter(adapter);
		commUsedDriverList.setPullLoadEnable(false);
		commUsedDriverList.setXListViewListener(this);
		mHandler = new Handler();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads every time the activity becomes visible, for example on return from the driver
		// detail screen.
		onLoad();
	}

	public void backAction(View v) {
		finish();
	}

	/**
	 * 加载常用代驾
	 */
	private void onLoad() {
		SharedPreferences sp = getMyPreferences();
		// Coordinates fall back to 0 when none are stored, and the request is still sent with
		// those values.
		float lat = sp.getFloat("lat", 0);
		float lng = sp.getFloat("lng", 0);
		String phoneNumber = sp.getString("phone", "");
		// A new dialog is shown only when none is already showing, so a refresh that overlaps
		// onStart does not stack two dialogs.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, "加载中...");
		}
		String url = HttpSender.getTargetV3URL("getUsuallyDriver");
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phoneNumber));
		params.add(new BasicNameValuePair("longitude", String.valueOf(lng)));
		params.add(new BasicNameValuePair("latitude", String.valueOf(lat)));
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("timestamp", String
				.valueOf(System.currentTimeMillis())));
		// The token is computed over the parameters added so far, so it must come after all of
		// them. A parameter added after this call is left out of what getToken receives.
		String token = SecurityUtils.getToken(params);
		params.add(new BasicNameValuePair("token", token));

		// The answer comes back to this activity's onResponse or onException.
		HttpSender.me().httpPost(url, params, this);
	}

	public void onResponse(HttpResponse r) {
		// The dialog is dismissed before the status is checked, so it closes on every answer.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		int statusCode = r.getStatusLine().getStatusCode();
		try {
			if (statusCode == 200) {
				String content = IoUtils.readInputStream(r.getEntity()
						.getContent());
				ApiResult result = Json.get().toObject(content, ApiResult.class);
				// A nonzero code leaves drivers unchanged, and the handler below then redraws the
				// old rows.
				if (result.code == 0) {
					List<Driver> temp = new LinkedList<Driver>();
					// getAsJsonArray throws when data is not a JSON array. The catch below absorbs
					// that, and the old list is kept.
					JsonArray jsonArray = result.data.getAsJsonArray();
					if (jsonArray != null && !jsonArray.isJsonNull()) {
						for (JsonElement je : jsonArray) {
							Driver driver = Json.get().toObject(je.toString(),
									Driver.class);
							temp.add(driver);
						}
					}
					// Swapping in the finished list at once means the adapter never sees a
					// half-filled one.
					drivers = temp;
				}
			}
		} catch (Exception e) {
			// A read or parse failure keeps the old list.
		}
		handler.sendEmptyMessage(0);
	}

	public void onException(Exception e) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		handler.sendEmptyMessage(0);
		// The handler is messaged first, so the list stops refreshing even though the request
		// failed.
		Toast.makeText(this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRefresh() {
		// Waits 2000 ms before reloading, which keeps the refresh header visible for at least that
		// long.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
	}

	class CommonlyUsedDriverAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		CommonlyUsedDriverAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the outer field at each call, so a reassigned list is picked up after
			// notifyDataSetChanged.
			return drivers.size();
		}

		@Override
		public Object getItem(int position) {
			return drivers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Looks up the views only when a row is first inflated. Recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_commonly_used_driver, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.item_comm_driver_name);
				viewHolder.messageTextView = (TextView) convertView
						.findViewById(R.id.item_comm_driver_message);
				viewHolder.stateTextView = (TextView) convertView
						.findViewById(R.id.item_comm_driver_stste);
				viewHolder.driverImageView = (ImageView) convertView
						.findViewById(R.id.item_comm_driver_photo);
				viewHolder.numberTextView = (TextView) convertView
						.findViewById(R.id.item_comm_driver_number);
				viewHolder.deleteButton = (Button) convertView
						.findViewById(R.id.item_comm_driver_delete);
				viewHolder.star_01 = (ImageView) convertView
						.findViewById(R.id.item_comm_driver_star_01);
				viewHolder.star_02 = (ImageView) convertView
						.findViewById(R.id.item_comm_driver_star_02);
				viewHolder.star_03 = (ImageView) convertView
						.findViewById(R.id.item_comm_driver_star_03);
				viewHolder.star_04 = (ImageView) convertView
						.findViewById(R.id.item_comm_driver_star_04);
				viewHolder.star_05 = (ImageView) convertView
						.findViewById(R.id.item_comm_driver_star_05);
				convertView.setTag(viewHolder);
			}

			final ViewHolder holder = (ViewHolder) convertView.getTag();

			final Driver driver = drivers.get(position);
			if (!TextUtils.isEmpty(driver.driverName)) {
				holder.nameTextView.setText(driver.driverName);
			} else {
				holder.nameTextView.setText("");
			}
			// The user name is shown in parentheses next to the driver name.
			holder.numberTextView.setText("(" + driver.driverUserName + ")");
			holder.messageTextView.setText("代驾:" + driver.driverTimes + "次"
					+ "    驾龄:" + driver.driverJialing + "    距离:"
					+ driver.driverDistance);

			// 空闲状态0，忙碌状态1
			if (driver.driverStatus == 0) {
				holder.stateTextView.setText("空闲中");
				holder.stateTextView.setTextColor(getResources().getColor(
						R.color.dri_state));
			} else if (driver.driverStatus == 1) {
				holder.stateTextView.setText("忙碌中");
				holder.stateTextView.setTextColor(getResources().getColor(
						R.color.eva_text));
			}

			// With no photo URL, no fetch is started and the default photo is shown.
			if (driver.driverHead != null) {
				// A fetched photo is cropped to a round bitmap using 55 before it is shown.
				// Failures and progress are ignored, so a failed fetch leaves the view as it was.
				imageFetcher.attachImage(driver.driverHead,
						holder.driverImageView, null, 0, new ImageFetchListener() {
							public void onFetchAdded(ImageView view, String url) {
							}

							public void onFetchProgressChanged(ImageView view,
									String url, int total, int downloaded) {
							}

							public void onFetchFailed(ImageView view,
									String url, Exception e) {
							}

							public void onFetchCompleted(ImageView view,
									String url, Bitmap bmp) {
								view.setImageBitmap(Utils.getCroppedRoundBitmap(
										bmp, 55));
							}
						});
			} else {
				holder.driverImageView.setImageResource(R.drawable.map_driver_photo);
			}

			// 司机星级
			ImageView[] stars = { holder.star_01, holder.star_02,
					holder.star_03, holder.star_04, holder.star_05 };
			// Clears all five stars first, because a recycled row may still show the previous
			// driver's rating.
			for (ImageView starView : stars) {
				starView.setImageDrawable(null);
			}
			double starLevel = driver.driverStar;

			// A rating of exactly 0 lights all five stars. The loop below then adds nothing,
			// because the whole part is 0.
			if (starLevel == 0) {
				stars[0].setImageResource(R.drawable.map_info_bright_star);
				stars[1].setImageResource(R.drawable.map_info_bright_star);
				stars[2].setImageResource(R.drawable.map_info_bright_star);
				stars[3].setImageResource(R.drawable.map_info_bright_star);
				stars[4].setImageResource(R.drawable.map_info_bright_star);
			}
			// Lights one star per whole point and shows a half star for a fraction of 0.5 or more.
			// For 3.6, the whole part is 3, stars 0 to 2 light, and stars[3] gets the half star.
			// For 3.4, only three stars light.
			int star = (int) starLevel;
			for (int j = 0; j < star; j++) {
				stars[j].setImageResource(R.drawable.map_info_bright_star);
			}
			if (starLevel - star >= 0.5) {
				stars[star].setImageResource(R.drawable.map_info_ban_star);
			}

			// Every bind hides the delete button, so a recycled row never opens with it already
			// showing.
			holder.deleteButton.setVisibility(View.GONE);
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteDriver(driver.driverId);
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent driverIntent = new Intent();
					driverIntent.setClass(CommonlyUsedDriverActivity.this,
							TheDriverDetailActivity.class);
					// putExtra accepts the Driver here, so Driver is Serializable or Parcelable.
					// The detail screen receives it under the key "driver".
					driverIntent.putExtra("driver", driver);
					startActivity(driverIntent);
				}
			});

			convertView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View rowView, MotionEvent event) {
					boolean ret = false;
					ViewHolder holderUp = (ViewHolder) rowView.getTag();
					// btnDelete points at the touched row's own button, taken from that row's tag.
					btnDelete = holderUp.deleteButton;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mDownX = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						mUpX = event.getX();

						// A horizontal move under 40 px counts as a tap. ret stays false, so the
						// view's click handling still opens the detail screen. Down at 100 and up
						// at 70 gives 30, which is a tap.
						if (Math.abs(mDownX - mUpX) < 40) {
							break;
						}

						if (btnDelete != null) {
							// Only a move over 80 px toggles the button. Down at 100 and up at 30
							// gives 70: the event is consumed but nothing toggles. Up at 10 gives
							// 90, which toggles.
							if (Math.abs(mDownX - mUpX) > 80) {
								// Reads the touched row's own visibility, so the adapter-wide flag
								// cannot carry one row's state over to another.
								isShowButton = holderUp.deleteButton.getVisibility() == View.VISIBLE;
								if (isShowButton) {
									hideAnimation(holderUp.deleteButton);
									holderUp.deleteButton
											.setVisibility(View.GONE);
									isShowButton = false;
								} else {
									showAnimation(holderUp.deleteButton);
									holderUp.deleteButton
											.setVisibility(View.VISIBLE);
									isShowButton = true;
								}
								btnDelete = holderUp.deleteButton;
							}
							// Returning true consumes ACTION_UP for any move of 40 px or more,
							// which stops the row's click from firing after a swipe.
							ret = true;
						}

						break;

					}
					return ret;
				}
			});
			return convertView;
		}

		/**
		 * These fields belong to the adapter, not to a row; isShowButton is read from the touched
		 * row's own button before each toggle.
		 */
		private float mDownX, mUpX;
		private Button btnDelete;
		private boolean isShowButton;
	}

	public void showAnimation(View view) {
		// Fades from 0.1 to full opacity over 1000 ms. The caller sets the view's visibility right
		// after this call.
		Animation alphaAnimation = new AlphaAnimation(0.1f, 1f);
		alphaAnimation.setDuration(1000);

		view.setAnimation(alphaAnimation);
	}

	public void hideAnimation(View view) {
		// Fades from full opacity to 0.1 over 1000 ms, while the caller hides the view at once.
		Animation alphaAnimation = new AlphaAnimation(1f, 0.1f);
		alphaAnimation.setDuration(1000);

		view.setAnimation(alphaAnimation);
	}

	/**
	 * Holds the row's views so getView avoids a findViewById call on each bind.
	 */
	final class ViewHolder {
		public TextView nameTextView;
		public TextView messageTextView;
		public TextView stateTextView;
		public TextView numberTextView;
		public ImageView driverImageView;
		public Button deleteButton;
		public ImageView star_01;
		public ImageView star_02;
		public ImageView star_03;
		public ImageView star_04;
		public ImageView star_05;
	}

	/**
	 * 删除常用代驾
	 */
	private void deleteDriver(long driverId) {
		SharedPreferences sp = getMyPreferences();
		String phoneNumber = sp.getString("phone", "");
		String url = HttpSender.getTargetV3URL("deleteUsuallyDriver");
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phoneNumber));
		params.add(new BasicNameValuePair("driverId", String.valueOf(driverId)));
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("timestamp", String
				.valueOf(System.currentTimeMillis())));
		// As in onLoad, the token covers the parameters present at this point and is added last.
		String token = SecurityUtils.getToken(params);
		params.add(new BasicNameValuePair("token", token));

		HttpSender.me().httpPost(url, params, new HttpSender.HttpCallback() {

			@Override
			public void onResponse(HttpResponse r) {
				int statusCode = r.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					try {
						String content = IoUtils.readInputStream(r.getEntity()
								.getContent());
						JSONObject jsonObject = new JSONObject(content);
						// optInt returns 0 when "code" is missing, so a reply without a code also
						// takes the success branch.
						if (jsonObject.optInt("code") == 0) {
							Toast.makeText(CommonlyUsedDriverActivity.this, "删除成功",
									Toast.LENGTH_SHORT).show();
							// Reloads the whole list, so the deleted driver disappears once the
							// new answer arrives.
							onLoad();
						} else {
							// On a nonzero code, the server's message is shown as the toast text.
							Toast.makeText(CommonlyUsedDriverActivity.this, jsonObject.optString("message"),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onException(Exception e) {
				Toast.makeText(CommonlyUsedDriverActivity.this, "请检查您的网络连接",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the page start and resume to the analytics agent. onPause ends the same page
		// name.
		MobclickAgent.onPageStart("SplashScreen");
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending delayed reload, so onLoad cannot run after the activity is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(receiver);
	}
}
