/*
 * Lets the user pick a location and return it to the caller as "lat", "lng" and "address" extras
 * with RESULT_OK. The user can tap the current position, taken from the stored coordinates, or
 * choose a nearby place found by typing a keyword. onStart reverse-geocodes the stored
 * coordinates, saves the address and city to preferences and shows the address through a Handler.
 * Each text change starts a nearby POI search around the same coordinates. The results fill two
 * parallel lists that back the autocomplete dropdown and are read again when an item is clicked.
 * The geocoder and the POI search are created in onCreate and released in onDestroy.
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

/**
 * 手动定位页面
 */
public class ManuallyLocateActivity extends BaseActivity implements View.OnClickListener, OnGetGeoCoderResultListener {
    /**
     * Shows the reverse-geocoded address. Tapping it returns the stored position instead of a
     * search result.
     */
    private TextView                    currentPosition;
    private AutoCompleteTextView        location;
    /**
     * poiNames holds display names and poiInfos the matching PoiInfo objects, in the same order.
     * The field's own text filter may leave only some of the names in the dropdown, so a click
     * keeps only the places it still lists before reading its position.
     */
    private List<String>                poiNames        = new LinkedList<String>();
    private List<PoiInfo>               poiInfos        = new LinkedList<PoiInfo>();
    /**
     * Replaced on every successful search, so the click listener and afterTextChanged always reach
     * the newest adapter through this field.
     */
    private ArrayAdapter<String>        adapter;
    private GeoCoder                    geoCoder;
    private PoiSearch                   mPoiSearch;

    /**
     * A null result or an error code is ignored, so the previous suggestions and index mapping
     * stay as they were.
     */
    OnGetPoiSearchResultListener        poiListener     = new OnGetPoiSearchResultListener() {
                                                           public void onGetPoiResult(PoiResult result) {
                                                               if (result != null
                                                                       && result.error == SearchResult.ERRORNO.NO_ERROR) {
                                                                   // Empties the old adapter and then both lists before
                                                                   // refilling. poiInfos is filled first so that the
                                                                   // names added next follow its order.
                                                                   adapter.clear();
                                                                   poiNames.clear();
                                                                   poiInfos.clear();
                                                                   poiInfos.addAll(result.getAllPoi());
                                                                   // The new adapter wraps the same poiNames list.
                                                                   // Adding names through it fills poiNames in
                                                                   // poiInfos order, which keeps the index mapping
                                                                   // intact.
                                                                   adapter = new ArrayAdapter<String>(
                                                                           ManuallyLocateActivity.this,
                                                                           R.layout.search_address_item,
                                                                           R.id.search_result,poiNames);
                                                                   for (PoiInfo poiInfo : poiInfos) {
                                                                       adapter.add(poiInfo.name);
                                                                   }

                                                                   // runOnUiThread runs the block on the main thread,
                                                                   // where the view's adapter may be swapped.
                                                                   runOnUiThread(new Runnable() {

                                                                       @Override
                                                                       public void run() {
                                                                           location.setAdapter(adapter);
                                                                           adapter.notifyDataSetChanged();

                                                                       }
                                                                   });
                                                               }
                                                           }

                                                           // Detail results are not used.
                                                           public void onGetPoiDetailResult(PoiDetailResult result) {
                                                           }
                                                       };
    // 逆地理编码的回调
    private Handler                     handler         = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    currentPosition.setText("当前位置：" + msg.obj);
                    break;
            }
            return true;
        }

    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manually_locates);
        AppManager.getAppManager().addActivity(this);
        currentPosition = (TextView) findViewById(R.id.current_position);
        currentPosition.setOnClickListener(this);
        location = (AutoCompleteTextView) findViewById(R.id.location_search);
        geoCoder = GeoCoder.newInstance();// 初始化逆地理编码
        geoCoder.setOnGetGeoCodeResultListener(this);

        // Starts over the empty poiNames list, so the dropdown has nothing to show until a search
        // returns.
        adapter = new ArrayAdapter<String>(this, R.layout.search_address_item, R.id.search_result, poiNames);
        location.setAdapter(adapter);

        location.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads from a copy of poiInfos, which the search callback clears and refills,
                // less the places whose names the dropdown no longer lists.
                List<PoiInfo> infos = new LinkedList<PoiInfo>();
                // Example: poiInfos holds A, B and C, and the dropdown lists only A and C. Tapping
                // position 1 first removes B from the copy, leaving A and C, and then get(1)
                // yields C.
                infos.addAll(poiInfos);
                for (Iterator<PoiInfo> it = infos.iterator(); it.hasNext();) {
                    if (adapter.getPosition(it.next().name) < 0) {
                        it.remove();
                    }
                }
                // If the tapped position lies beyond the remaining places, the click does nothing
                // and the activity stays open.
                if (infos.size() > position) {
                    PoiInfo poiInfo = infos.get(position);
                    Intent intent = new Intent(ManuallyLocateActivity.this, MainActivity.class);
                    // Coordinates are put as doubles taken from the PoiInfo location.
                    intent.putExtra("lat", poiInfo.location.latitude);
                    intent.putExtra("lng", poiInfo.location.longitude);
                    intent.putExtra("address", poiInfo.name);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // With a threshold of 1, the dropdown may appear after a single typed character.
        location.setThreshold(1);
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
        location.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every non-empty edit starts a new nearby search centred on the stored
                // coordinates. Clearing the text empties the adapter and both lists, so no stale
                // names or places remain to be clicked.
                if (!TextUtils.isEmpty(s.toString())) {
                    SharedPreferences sp = getMyPreferences();
                    // -1 is used when no coordinate has been stored yet.
                    float lat = sp.getFloat("lat", -1);
                    float lng = sp.getFloat("lng", -1);
                    LatLng latLng = new LatLng(lat, lng);
                    PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
                    poiNearbySearchOption.location(latLng);
                    poiNearbySearchOption.keyword(s.toString());
                    mPoiSearch.searchNearby(poiNearbySearchOption);
                } else {
                    adapter.clear();
                    poiNames.clear();
                    poiInfos.clear();
                }

            }
        });

    }

    /**
     * Finishes without setResult, so the caller receives RESULT_CANCELED and no extras.
     */
    public void backAction(View view) {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repeats on each onStart, so the label and the stored address follow the latest saved
        // coordinates.
        reverseGeocode();// 先拿到当前的地市
    }

    private void reverseGeocode() {
        SharedPreferences sp = getMyPreferences();
        // Both default to -1 when nothing is stored. The geocoder is then asked about that point.
        float lat = sp.getFloat("lat", -1);
        float lng = sp.getFloat("lng", -1);
        LatLng latLng = new LatLng(lat, lng);
        ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
        reverseGeoCodeOption.location(latLng);
        geoCoder.reverseGeoCode(reverseGeoCodeOption);
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        // On a null result or an error, the preferences and the label are left unchanged.
        if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
            return;
        }
        ReverseGeoCodeResult.AddressComponent addressComponent = reverseGeoCodeResult.getAddressDetail();

        // Example: street "Xinhua Road" with number "12" gives "Xinhua Road12". An empty street
        // keeps the fallback text even when a number is present.
        String addr = "未获取到位置信息";
        String street = addressComponent.street;
        if (!TextUtils.isEmpty(street)) {
            addr = String.format("%s", street);
        }
        String streetNumber = addressComponent.streetNumber;
        if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(streetNumber)) {
            addr = String.format("%s%s", addr, streetNumber);
        }
        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putString("address", addr);
        // 市
        editor.putString("city", addressComponent.city);
        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);

        // Delivered through the Handler, which was built during construction on the main thread,
        // so the label is updated there.
        Message message = handler.obtainMessage();
        message.what = 0;
        message.obj = addr;
        message.sendToTarget();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.current_position:
                // 把当前的位置传给caller
                SharedPreferences sp = getMyPreferences();
                float lat = sp.getFloat("lat", -1);
                float lng = sp.getFloat("lng", -1);
                // Falls back to "" when no address has been saved. The address is written by
                // onGetReverseGeoCodeResult.
                String address = sp.getString("address", "");
                Intent intent = new Intent(ManuallyLocateActivity.this, MainActivity.class);
                // The floats are widened to double so that this path and the search path put "lat"
                // and "lng" extras of the same type.
                intent.putExtra("lat", Double.valueOf(lat));
                intent.putExtra("lng", Double.valueOf(lng));
                intent.putExtra("address", address);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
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
        // Releases both search objects created in onCreate, then unregisters the receiver
        // inherited from BaseActivity.
        geoCoder.destroy();
        mPoiSearch.destroy();
        unregisterReceiver(receiver);
    }
}
