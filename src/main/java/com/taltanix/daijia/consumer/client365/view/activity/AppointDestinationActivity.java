/*
 * Lets the user pick a destination either by tapping the current-position label or by typing a
 * keyword and choosing one of the Baidu nearby POI suggestions. Either way it returns lat, lng and
 * address in a result Intent and finishes. Each text change starts a nearby search centred on the
 * lat/lng stored in preferences, and the search listener refills poiInfos and poiNames, which the
 * suggestion adapter and the item-click handler share. On start it shows the stored address at
 * once and starts a reverse geocode whose result rewrites the stored address and city and updates
 * the label again through the handler.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.utils.ApiAdapterFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AppointDestinationActivity extends BaseActivity implements
		OnGetGeoCoderResultListener, View.OnClickListener {

	private TextView currentPosition;// 当前位置
	private AutoCompleteTextView location; // 位置列表

	// 地图相关
	private GeoCoder geoCoder;

	// 相应反参地理编码的结果
	private ReverseGeoCodeResult reverseGeoCodeResult;
	private PoiSearch mPoiSearch;
	/**
	 * onGetPoiResult fills poiNames and poiInfos in the same order, so index i of one matches
	 * index i of the other until the dropdown's own filtering hides some names.
	 */
	private List<String> poiNames = new LinkedList<String>();
	private List<PoiInfo> poiInfos = new LinkedList<PoiInfo>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appoint_destination);
		AppManager.getAppManager().addActivity(this);

		// 初始化UI
		currentPosition = (TextView) findViewById(R.id.appoint_position);
		currentPosition.setOnClickListener(this);
		// 地址筛选列表
		location = (AutoCompleteTextView) findViewById(R.id.appoint_search);

		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(this);

		// The adapter wraps poiNames itself rather than a copy, so adapter.clear() and
		// poiNames.clear() empty the same list.
		adapter = new ArrayAdapter<String>(this, R.layout.search_address_item,
				R.id.search_result, poiNames);
		location.setAdapter(adapter);
		location.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position,  
                    long id) {  
            	// Works on a copy so that removing entries below leaves the shared poiInfos intact
            	// for later clicks.
            	List<PoiInfo> infos = new LinkedList<PoiInfo>();
            	infos.addAll(poiInfos);
            	// 输入框自带的文字过滤可能只留下部分名称，只保留下拉列表里仍有的地点
            	for (Iterator<PoiInfo> it = infos.iterator(); it.hasNext();) {
            		// getPosition looks the name up among the adapter's currently shown items. For
            		// example, results A, B, C with only A and C shown leave [A, C], so position 1
            		// maps to C rather than B; POIs sharing a name are all kept.
            		if (adapter.getPosition(it.next().name) < 0) {
            			it.remove();
            		}
            	}
            	// A position past the end of the trimmed list does nothing, and the activity stays
            	// open.
            	if (infos.size() > position) {
            		PoiInfo info = infos.get(position);
            		Intent intent = new Intent(AppointDestinationActivity.this, MainActivity.class);
            		intent.putExtra("lat", info.location.latitude);
            		intent.putExtra("lng", info.location.longitude);
            		intent.putExtra("address", info.name);
            		AppointDestinationActivity.this.setResult(RESULT_OK, intent);
            		AppointDestinationActivity.this.finish();
            	}
            }  
		});
		// Suggestions appear after a single typed character.
		location.setThreshold(1);

		// 初始化POI检索
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(poiListener);

		location.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Non-empty text starts a nearby search at the stored position, with lat and lng
				// falling back to -1 if never stored. Results arrive later in poiListener, not
				// here.
				if (!TextUtils.isEmpty(editable.toString())) {
					SharedPreferences sp = getMyPreferences();
					float lat = sp.getFloat("lat", -1);
					float lng = sp.getFloat("lng", -1);
					LatLng currentLocation = new LatLng(lat, lng);
					PoiNearbySearchOption option = new PoiNearbySearchOption();
					option.location(currentLocation);
					option.keyword(editable.toString());
					mPoiSearch.searchNearby(option);
				} else {
					// 输入为空时清空结果
					adapter.clear();
					poiNames.clear();
					poiInfos.clear();
				}
			}
		});
	}

	OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {

		@Override
		public void onGetPoiResult(PoiResult result) {

			// A null or failed result leaves the previous suggestions in place.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				return;
			}

			// 清楚上次查找的结果
			adapter.clear();
			poiNames.clear();
			poiInfos.clear();
			// The order returned by getAllPoi becomes the index order shared with poiNames.
			poiInfos.addAll(result.getAllPoi());
			// A new adapter is built around the just-cleared poiNames and filled by add(), then
			// installed on the field. Because the adapter field now points to it, the click
			// listener's getPosition checks this latest list.
			adapter = new ArrayAdapter<String>(AppointDestinationActivity.this, R.layout.search_address_item, R.id.search_result, poiNames);
			for (PoiInfo el : poiInfos) {
				adapter.add(el.name);
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					location.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			});

		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

		}
	};

	public void backAction(View view) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so the label and stored address refresh whenever the screen comes
		// back into view.
		reverseGeocode();
	}

	/**
	 * 重新定位
	 */
	private void reverseGeocode() {
		SharedPreferences sp = getMyPreferences();
		float lat = sp.getFloat("lat", -1);
		float lng = sp.getFloat("lng", -1);
		LatLng currentLocation = new LatLng(lat, lng);
		ReverseGeoCodeOption option = new ReverseGeoCodeOption();
		option.location(currentLocation);
		// The reverse geocode is asynchronous and reports to onGetReverseGeoCodeResult. Meanwhile
		// the label is set from the stored address, or an empty string if none, so it is not blank
		// while waiting.
		geoCoder.reverseGeoCode(option);
		
		String address = sp.getString("address", "");
		// 通过handler填充界面
		Message message = handler.obtainMessage();
		message.what = 0;
		message.obj = address;
		message.sendToTarget();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
			reverseGeoCodeResult = reverseGeoCodeResult;
			ReverseGeoCodeResult.AddressComponent addressDetail = result
					.getAddressDetail();
			// Builds the label from street then street number. For example, street "X Road" and
			// number "12" give "X Road12"; with no street but a number, the fallback text gets the
			// number appended.
			String address = "未获取到位置信息";
			String street = addressDetail.street;
			if (!TextUtils.isEmpty(street)) {
				address = String.format("%s", street);
			}
			String streetNumber = addressDetail.streetNumber;
			if (!TextUtils.isEmpty(streetNumber)) {
				address = String.format("%s%s", address, streetNumber);
			}
			// Saving address and city here is what later starts and the position-tap in onClick
			// read back.
			SharedPreferences.Editor editor = getPreferencesEditor();
			editor.putString("address", address);
			editor.putString("city", addressDetail.city);
			ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);

			// 通过handler填充界面
			Message message = handler.obtainMessage();
			message.what = 0;
			message.obj = address;
			message.sendToTarget();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.appoint_position:
			// Tapping the label returns the stored position without any search; missing values
			// come back as -1 and an empty address.
			SharedPreferences sp = getMyPreferences();
			float lat = sp.getFloat("lat", -1);
			float lng = sp.getFloat("lng", -1);
			String address = sp.getString("address", "");
			Intent intent = new Intent(AppointDestinationActivity.this, MainActivity.class);
			// Floats are boxed to Double so both result paths put lat/lng extras of the same type.
			intent.putExtra("lat", Double.valueOf(lat));
			intent.putExtra("lng", Double.valueOf(lng));
			intent.putExtra("address", address);
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Message 0 is sent by both reverseGeocode and the reverse-geocode callback, and obj carries
	 * the address text shown after the prefix.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case 0:
				currentPosition.setText("当前位置：" + message.obj);
				break;
			}
			return true;
		}
	});

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page statistics for this screen are recorded under the page name "SplashScreen".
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
		// Releases both search objects and unregisters the receiver that BaseActivity.onCreate
		// registered.
		geoCoder.destroy();
		mPoiSearch.destroy();
		unregisterReceiver(receiver);
	}

}
