/*
 * Sets a member's usual destination from a text field. Each non-empty edit starts a Baidu nearby
 * place search around the latitude and longitude kept in preferences, and the results refill
 * poiInfos and the dropdown names in the same order. Picking a suggestion stores its coordinates
 * in poiLatLng. Tapping the current-position label, which onStart fills by reverse geocoding,
 * stores the saved coordinates instead. Saving posts the trimmed text with the phone, those
 * coordinates, an app key, a timestamp and a token computed from them, and closes the screen when
 * the server answers with code 0.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.Member;
import com.taltanix.daijia.consumer.client365.db.MemberEntityManager;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DestinationUploadActivity extends BaseActivity implements OnGetGeoCoderResultListener, View.OnClickListener {

    private AutoCompleteTextView location;
    private TextView currentPosition;
    private GeoCoder geoCoder;
    private Button save_destination_btn;
    private PoiSearch mPoiSearch;
    private ProgressDialog progressDialog;
    /**
     * Holds the names for the dropdown, row N matching row N in poiInfos. The field's own text
     * filter may leave only some of them listed, so a click keeps only those places of poiInfos.
     */
    private List<String> poiNames = new LinkedList<>();
    /**
     * Places from the latest successful search, in the order the search returned them; cleared
     * when the field is emptied.
     */
    private List<PoiInfo> poiInfos = new LinkedList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Coordinates sent with the destination. Null until a suggestion is picked or the position
     * label is tapped, and afterwards kept through later edits of the text, since no text change
     * resets it.
     */
    private LatLng poiLatLng = null;
    /**
     * Street text from the last reverse geocode that returned a street; copied into the field when
     * the position label is tapped.
     */
    private String memberAddress = null;
    /**
     * Record looked up by the memberID preference, used here only to prefill the field.
     */
    private Member member;
    private MemberEntityManager memberEntityManager;


	/* @see com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener */

    OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
        public void onGetPoiResult(PoiResult result) {
            // A null or failed result is ignored, so the dropdown keeps the previous suggestions.
            if (result != null
                    && result.error == SearchResult.ERRORNO.NO_ERROR) {
                adapter.clear();
                poiNames.clear();
                poiInfos.clear();
                poiInfos.addAll(result.getAllPoi());
                // The new adapter is backed by poiNames, so each add below also appends to
                // poiNames. Names therefore end up in the same order as poiInfos.
                adapter = new ArrayAdapter<String>(DestinationUploadActivity.this, R.layout.search_address_item, R.id.search_result, poiNames);
                for (final PoiInfo poiInfo : poiInfos) {
                    adapter.add(poiInfo.name);
                }
                // The adapter swap goes through runOnUiThread, which runs it at once on the UI
                // thread and queues it from any other thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        location.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        }

        public void onGetPoiDetailResult(PoiDetailResult result) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_upload);
        AppManager.getAppManager().addActivity(this);
        memberEntityManager = new MemberEntityManager(this);

        currentPosition = (TextView) findViewById(R.id.destination_position);
        currentPosition.setOnClickListener(this);
        location = (AutoCompleteTextView) findViewById(R.id.destination_search);

        SharedPreferences sp = getSharedPreferences("slw", MODE_PRIVATE);
        // A missing memberID reads as 0; the null check below covers a lookup that finds no
        // record.
        Long memberId = sp.getLong("memberID", 0);
        member = memberEntityManager.findOne(memberId);
        // The literal text "null" counts as no value. Called here on the UI thread, runOnUiThread
        // sets the text at once, before the TextWatcher below is added, so the prefilled text
        // starts no search.
        if (member != null && member.memberUsual != null && !"null".equals(member.memberUsual)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    location.setText(member.memberUsual);
                }
            });
        }
        save_destination_btn = (Button) findViewById(R.id.save_destination_btn);
        save_destination_btn.setOnClickListener(this);
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);

        // Backed by poiNames, so clearing or adding through the adapter also changes poiNames.
        adapter = new ArrayAdapter<String>(DestinationUploadActivity.this, R.layout.search_address_item, R.id.search_result, poiNames);
        location.setAdapter(adapter);
        location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picks from a copy of poiInfos, less the places whose names the dropdown no longer
                // lists, so the click position follows the same order as the names in the dropdown.
                List<PoiInfo> infos = new LinkedList<PoiInfo>();
                infos.addAll(poiInfos);
                for (Iterator<PoiInfo> it = infos.iterator(); it.hasNext();) {
                    if (adapter.getPosition(it.next().name) < 0) {
                        it.remove();
                    }
                }
                // Example: poiInfos holds A, B, C and the dropdown lists only A and C; a click at
                // position 1 leaves infos as A, C and picks C. Places sharing a listed name all
                // stay, and a position past the end leaves poiLatLng unchanged.
                if (infos.size() > position) {
                    PoiInfo poiInfo = infos.get(position);
                    poiLatLng = poiInfo.location;
                }
            }
        });
        // The dropdown may show after a single character.
        location.setThreshold(1);
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
        location.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every non-empty change, typed or set by code, starts a new search; missing
                // stored coordinates default to 0, 0.
                if (!TextUtils.isEmpty(editable.toString())) {

                    SharedPreferences sp = getMyPreferences();
                    float lat = sp.getFloat("lat", 0);
                    float lng = sp.getFloat("lng", 0);
                    LatLng latLng = new LatLng(lat, lng);
                    PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
                    poiNearbySearchOption.location(latLng);
                    poiNearbySearchOption.keyword(editable.toString());
                    mPoiSearch.searchNearby(poiNearbySearchOption);
                } else {
                    // Emptying the field drops all suggestions; poiLatLng keeps its last value.
                    adapter.clear();
                    poiNames.clear();
                    poiInfos.clear();
                }
            }
        });
    }

    public void backAction(View view) {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen comes to the front, so the position label follows the latest
        // stored coordinates.
        reverseGeocode();
    }

    private void reverseGeocode() {
        SharedPreferences sp = getMyPreferences();
        float lat = sp.getFloat("lat", 0);
        float lng = sp.getFloat("lng", 0);
        LatLng latLng = new LatLng(lat, lng);
        ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
        reverseGeoCodeOption.location(latLng);
        // The answer arrives in onGetReverseGeoCodeResult.
        geoCoder.reverseGeoCode(reverseGeoCodeOption);
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // On failure the label and memberAddress keep their previous values, and memberAddress
        // also when no street comes back.
        if (result == null
                || result.error != SearchResult.ERRORNO.NO_ERROR) {
        } else {
            final String address;
            ReverseGeoCodeResult.AddressComponent addressComponent = result.getAddressDetail();
            // Example: street "A Road" and number "12" give "A Road12"; a number without a street
            // is dropped and this placeholder text is shown.
            String addr = "未获取到位置信息";
            String street = addressComponent.street;
            if (!TextUtils.isEmpty(street)) {
                addr = String.format("%s", street);
            }
            String streetNumber = addressComponent.streetNumber;
            if (!TextUtils.isEmpty(street) && !TextUtils.isEmpty(streetNumber)) {
                addr = String.format("%s%s", addr, streetNumber);
            }
            address = addr;
            if (!TextUtils.isEmpty(street)) {
                memberAddress = address;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentPosition.setText("当前位置：" + address);
                }
            });
        }
    }

    /**
     * Validates the field, then posts it. The progress dialog cannot be cancelled, so it stays
     * until one of the two callbacks dismisses it.
     */
    private void desUpload() {
        String information = location.getText().toString();
        information = StringUtils.trimToEmpty(information);
        // Text of spaces only trims to empty and shows an alert; no request is sent.
        if (StringUtils.isBlank(information)) {
            new AlertDialog.Builder(DestinationUploadActivity.this).setTitle("提示").setMessage("请输入常用目的地").setPositiveButton("确定", null).show();
        } else {
            SharedPreferences sp = getSharedPreferences("slw", MODE_PRIVATE);
            // A missing phone is sent as an empty string.
            String phone = sp.getString("phone", "");
            progressDialog = ProgressDialog.show(this, "提示", "正在保存常用目的地", true, false);
            String url = HttpSender.getTargetV3URL("updateUsuallyAddress");
            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("address", information));
            params.add(new BasicNameValuePair("phone", phone));
            // no coordinates yet when the address was typed without picking a suggestion
            params.add(new BasicNameValuePair("addressLat", poiLatLng != null ? String.valueOf(poiLatLng.latitude) : ""));
            params.add(new BasicNameValuePair("addressLng", poiLatLng != null ? String.valueOf(poiLatLng.longitude) : ""));
            params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
            params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
            // The token is computed from the list before the token entry is appended, so it covers
            // the six entries above.
            String token = SecurityUtils.getToken(params);
            params.add(new BasicNameValuePair("token", token));
            HttpSender.me().httpPost(url, params, new HttpSender.HttpCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Any status other than 200 shows the network error toast and keeps the screen
                    // open.
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        try {
                            String content = IoUtils.readInputStream(response.getEntity().getContent());
                            // optInt below returns 0 when "code" is missing or not a number, so a
                            // body such as {} also counts as success.
                            JSONObject jo = new JSONObject(content);
                            // Only code 0 counts as success. Any other code shows the server's
                            // message; a body that fails to parse leaves the screen open without one.
                            if (jo.optInt("code") == 0) {
                                Toast.makeText(DestinationUploadActivity.this, "常用目的地保存成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(DestinationUploadActivity.this, jo.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(DestinationUploadActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onException(Exception ex) {
                    // A failed request also dismisses the dialog first, then shows a connection
                    // toast; the screen stays open.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(DestinationUploadActivity.this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_destination_btn:
                desUpload();
                break;
            case R.id.destination_position:
                SharedPreferences sp = getMyPreferences();
                float lat = sp.getFloat("lat", -1);
                float lng = sp.getFloat("lng", -1);
                LatLng latLng = new LatLng(lat, lng);
                // The label's coordinates replace any picked suggestion's, even before a street is
                // known. The setText below triggers the TextWatcher, so a known street starts a
                // search, while null empties the field and clears the suggestions.
                poiLatLng = latLng;
                // memberAddress stays null until a reverse geocode has given a street.
                location.setText(memberAddress);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //友盟统计页面
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        //友盟统计页面
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the geocoder and place search created in onCreate.
        geoCoder.destroy();
        mPoiSearch.destroy();
        unregisterReceiver(receiver);
    }
}
