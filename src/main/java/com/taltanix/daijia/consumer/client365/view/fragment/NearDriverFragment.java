/*
 * Shows drivers near the user on a map and in a pull-to-refresh list, with a radio group choosing
 * which pane is visible. locateMe takes a single location fix. It centres the map, starts a
 * reverse geocode, stores the coordinates in preferences and calls queryNearByDrivers. The HTTP
 * callback swaps a new list into the shared drivers field and posts message 1 to handler, which
 * refreshes the adapter, redraws map markers through showDrivers and dismisses the progress
 * dialog. Geocoded addresses and addresses picked in ManuallyLocateActivity reach the handler as
 * messages 0 and 3 and update both address labels, while onStart chooses the phone number shown on
 * the call button from stored tel records.
 */
package com.taltanix.daijia.consumer.client365.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.AppTelsInfo;
import com.taltanix.daijia.consumer.client365.data.Driver;
import com.taltanix.daijia.consumer.client365.db.AppTelsInfoEntityManager;
import com.taltanix.daijia.consumer.client365.maker.DriverOverlay;
import com.taltanix.daijia.consumer.client365.params.ApiResult;
import com.taltanix.daijia.consumer.client365.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.client365.utils.DateFormatUtils;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.taltanix.daijia.consumer.client365.utils.Utils;
import com.taltanix.daijia.consumer.client365.view.activity.LoginActivity;
import com.taltanix.daijia.consumer.client365.view.activity.MainActivity;
import com.taltanix.daijia.consumer.client365.view.activity.ManuallyLocateActivity;
import com.taltanix.daijia.consumer.client365.view.activity.TheDriverDetailActivity;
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

/**
 * The fragment is its own click listener for every button and label, its own geocoder result
 * listener, and the XListView refresh listener.
 */
public class NearDriverFragment extends BaseFragment implements View.OnClickListener, OnGetGeoCoderResultListener, XListView.IXListViewListener {
    /**
     * Root view inflated in onCreateView; every findViewById call in this class searches it.
     */
    private View view;
    private Button refreshDriverButton,callCompanyButton;
    private XListView driverList;
    private DriverAdapter adapter;
    private Handler mHandler;
    private GeoCoder geoCoder;
    /**
     * Both address labels are rewritten by handler messages 0 and 3 with the same text, so the map
     * pane and the list pane always show the same address.
     */
    public TextView near_list_address;
    public TextView near_map_address;
    private Button location;

    private BaiduMap mBaiduMap;
    private MapView mMapView;
    private Button mZoomInButton;
    private Button mZoomOutButton;

    /**
     * Three panes of which at most one is visible after a radio switch: the list, the map, or
     * not_driver when drivers is empty.
     */
    private LinearLayout driver_list_detail;
    private FrameLayout driver_map_detail;
    private LinearLayout not_driver;

    /**
     * Replaced as a whole when a query returns code 0, never changed in place. It starts empty, so
     * switching panes before the first result shows not_driver.
     */
    private List<Driver> drivers = new ArrayList<Driver>();
    /**
     * A new dialog is shown on each locateMe call and dismissed by handler message 1 or 2.
     */
    private ProgressDialog progressDialog;

    /**
     * Written only in onActivityResult from a manually chosen location.
     */
    public double nearLat;
    public double nearLng;
    public LocationClient locationClient;
    public BDLocation bdLocation;
    private RadioGroup nearDriverGroup;
    /**
     * Null until the first reverse geocode result arrives. onStart compares each tel record's city
     * against it.
     */
    private String city;
    private ImageFetcher imageFetcher;
    /**
     * Reloaded from appTelsInfoEntityManager on every onStart.
     */
    private List<AppTelsInfo> appTelsInfos = new ArrayList<AppTelsInfo>();
    private AppTelsInfo appTelsInfo;
    private AppTelsInfoEntityManager appTelsInfoEntityManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.near_driver_fragment, null);
        // Must exist before locateMe runs, because showDrivers hands this list to DriverOverlay
        // and the relocate paths remove its views from the MapView.
        driverViews = new ArrayList<View>();
        not_driver = (LinearLayout) view.findViewById(R.id.not_driver);
        driver_map_detail = (FrameLayout) view.findViewById(R.id.driver_map_detail);
        driver_list_detail = (LinearLayout) view.findViewById(R.id.driver_list_detail);
        near_map_address = (TextView) view.findViewById(R.id.near_map_address);
        near_map_address.setFocusable(false);
        near_map_address.setOnClickListener(this);
        near_list_address = (TextView) view.findViewById(R.id.near_list_address);
        near_list_address.setFocusable(false);
        near_list_address.setOnClickListener(this);

        // initView assigns mMapView, so it has to run before the next lines use the map.
        initView();

        // Turns on the my-location layer, so the setMyLocationData calls later draw the user's
        // position.
        mMapView.getMap().setMyLocationEnabled(true);
        mMapView.getMap().setBuildingsEnabled(true);

        mBaiduMap = mMapView.getMap();
        //默认开启建筑物
        mBaiduMap.setBuildingsEnabled(true);

        appTelsInfoEntityManager=new AppTelsInfoEntityManager(NearDriverFragment.this.getActivity());
        imageFetcher=new ImageFetcher(NearDriverFragment.this.getActivity());
        refreshDriverButton = (Button) view.findViewById(R.id.refresh_deiver);
        refreshDriverButton.setOnClickListener(this);
        callCompanyButton = (Button)view.findViewById(R.id.company_phone);
        callCompanyButton.setOnClickListener(this);
        driverList = (XListView) view.findViewById(R.id.driver_list);
        // Pull-up loading is off, so only pull-down reaches this class, through onRefresh.
        driverList.setPullLoadEnable(false);
        adapter = new DriverAdapter(getActivity());
        driverList.setAdapter(adapter);
        // Separate from the handler field. It is used only to delay the work done in onRefresh.
        mHandler = new Handler();
        driverList.setXListViewListener(this);

        near_map_address = (TextView) view.findViewById(R.id.near_map_address);
        near_map_address.setFocusable(false);
        near_map_address.setOnClickListener(this);
        near_list_address = (TextView) view.findViewById(R.id.near_list_address);
        near_list_address.setFocusable(false);
        near_list_address.setOnClickListener(this);
        location = (Button) view.findViewById(R.id.location);
        location.setFocusable(false);
        location.setOnClickListener(this);
        //地图与列表的切换
        nearDriverGroup = (RadioGroup) view.findViewById(R.id.near_driver_group);
        nearDriverGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int whichButton) {
                // Both cases give priority to an empty drivers list and show not_driver. Otherwise
                // only the chosen pane is shown and the other two are hidden.
                switch (whichButton) {
                    case R.id.near_driver_map:
                        if (drivers.isEmpty()) {
                            not_driver.setVisibility(View.VISIBLE);
                            driver_map_detail.setVisibility(View.GONE);
                            driver_list_detail.setVisibility(View.GONE);
                        } else {
                            not_driver.setVisibility(View.GONE);
                            driver_map_detail.setVisibility(View.VISIBLE);
                            driver_list_detail.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.near_driver_list:
                        if (drivers.isEmpty()) {
                            not_driver.setVisibility(View.VISIBLE);
                            driver_map_detail.setVisibility(View.GONE);
                            driver_list_detail.setVisibility(View.GONE);
                        } else {
                            not_driver.setVisibility(View.GONE);
                            driver_map_detail.setVisibility(View.GONE);
                            driver_list_detail.setVisibility(View.VISIBLE);
                        }
                        break;
                }

            }
        });
        //第一次查询附近司机
        locateMe();
        // Returned right after locateMe has started; nearby drivers arrive asynchronously through
        // the handler.
        return view;
    }

    /**
     * Finds the MapView and hides its first ZoomControls child, so that the plus and prep buttons
     * handled in onClick do the zooming instead.
     */
    private void initView() {
        mMapView = (MapView) view.findViewById(R.id.driver_map);

        int count = mMapView.getChildCount();
        View zoom=null;
        for (int i = 0; i < count; i++) {
            View child = mMapView.getChildAt(i);
            if (child instanceof ZoomControls) {
                zoom=child;
                break;
            }
        }
        zoom.setVisibility(View.GONE);

        // These buttons reach performZoomIn and performZoomOut through onClick.
        mZoomInButton = (Button) view.findViewById(R.id.plus);
        mZoomInButton.setOnClickListener(this);
        mZoomOutButton = (Button) view.findViewById(R.id.prep);
        mZoomOutButton.setOnClickListener(this);


    }
    /**
     * Creates the geocoder and the location client once, with this fragment as geocoder listener.
     * Each call then restarts location and shows a new progress dialog. The listener stops the
     * client after its first callback, so each start gives one fix.
     */
    @SuppressLint("CommitPrefEdits")
	private void locateMe(){
        if (geoCoder == null){
            geoCoder = GeoCoder.newInstance();
            geoCoder.setOnGetGeoCodeResultListener(this);
        }
        if (locationClient == null) {
            // Asks for bd09ll coordinates with GPS on and device direction. No address is
            // requested here, because the address comes from the reverse geocode below.
            LocationClientOption option = new LocationClientOption();
            option.setCoorType("bd09ll");
            option.setOpenGps(true);
            option.setIsNeedAddress(false);
            option.setNeedDeviceDirect(true);
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            locationClient = new LocationClient(getActivity());
            locationClient.setLocOption(option);
            locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    // A fix is used only when its type is GPS or one of the numeric types 161, 65
                    // or 66. Any other result, or null, stops the client and sends message 2,
                    // which dismisses the dialog without querying drivers.
                    if (bdLocation != null && (
                            bdLocation.getLocType() == BDLocation.TypeGpsLocation || bdLocation.getLocType() == 161 || bdLocation.getLocType() == 65 || bdLocation.getLocType() == 66
                    )) {
                        LatLng currLocation = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                        // Skipped once onDestroy has nulled mMapView, so a late fix does not touch
                        // a destroyed map.
                        if (mBaiduMap != null && mMapView != null) {
                            MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(currLocation);
                            mBaiduMap.animateMapStatus(msu);
                            MyLocationData locData = new MyLocationData.Builder()
                                    .accuracy(bdLocation.getRadius())
                                    .direction(bdLocation.getDirection())
                                    .latitude(bdLocation.getLatitude())
                                    .longitude(bdLocation.getLongitude()).build();
                            mBaiduMap.setMyLocationData(locData);
                        }
                        // The reverse geocode runs asynchronously; its answer arrives in
                        // onGetReverseGeoCodeResult, which sets city and the address labels.
                        if (geoCoder != null) {
                            ReverseGeoCodeOption option = new ReverseGeoCodeOption();
                            option.location(currLocation);
                            geoCoder.reverseGeoCode(option);
                        }

                        // Saves the fix as both lat/lng and orderLat/orderLng. onRefresh later
                        // reads lat/lng, while a manual pick overwrites only orderLat/orderLng.
                        SharedPreferences.Editor editor = getPreferencesEditor();
                        if (editor != null) {
                            editor.putFloat("lat", ((float) bdLocation.getLatitude()));
                            editor.putFloat("lng", (float) bdLocation.getLongitude());
                            editor.putFloat("orderLat", ((float) bdLocation.getLatitude()));
                            editor.putFloat("orderLng", (float) bdLocation.getLongitude());
                            ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                        }
                        // The query runs before stop, so its result is handled by the message 1
                        // path even though no further fixes will come.
                        queryNearByDrivers(bdLocation.getLatitude(), bdLocation.getLongitude());
                        locationClient.stop();
                    } else {
                    	locationClient.stop();
                        handler.sendEmptyMessage(2);
                    }
                }
            });
        }
        locationClient.start();
        progressDialog = ProgressDialog.show(getActivity(), null, "加载中...");
    }

    /**
     * Zooms in one level, capped at the map maximum. For example, with zoom 18.5 and maximum 19,
     * the target 19.5 is cut to 19.
     */
    private void performZoomIn() {
        float maxLevel = mBaiduMap.getMaxZoomLevel();
        float canToLevel = mBaiduMap.getMapStatus().zoom + 1;
        if(canToLevel > maxLevel)
            canToLevel = maxLevel;
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(canToLevel);
        mBaiduMap.animateMapStatus(msu);
    }

    /**
     * Zooms out one level, capped at the map minimum. For example, with zoom 3.4 and minimum 3,
     * the target 2.4 is raised to 3.
     */
    private void performZoomOut() {
        float minLevel = mBaiduMap.getMinZoomLevel();
        float canToLevel = mBaiduMap.getMapStatus().zoom - 1;
        if(canToLevel < minLevel)
            canToLevel = minLevel;
        MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(canToLevel);
        mBaiduMap.animateMapStatus(msu);
    }

    /**
     * The map view and geocoder are released, and the location client stopped, before
     * super.onDestroy. The map view and geocoder fields are then nulled, and callbacks that check
     * for null skip map work afterwards.
     */
    public void onDestroy() {
        mMapView.onDestroy();
        geoCoder.destroy();
        locationClient.stop();
        geoCoder = null;
        mMapView = null;
        super.onDestroy();
    }
    /**
     * The map view is paused with the fragment. The analytics page end for "MainScreen" pairs with
     * the onPageStart call in onResume.
     */
    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        super.onResume();
        MobclickAgent.onPageStart("MainScreen");
    }
    /**
     * Picks the number the call button shows and dials on tap; if no record matches, the button
     * keeps its current text.
     */
    public void onStart() {
        super.onStart();
        // Reads the "slw" preferences file directly; the key "compantID" is used as it stands,
        // with 0 when it is absent.
        SharedPreferences preferences =this.getActivity().getSharedPreferences("slw", Context.MODE_PRIVATE);
        Long companyID=preferences.getLong("compantID",0);
        boolean isLogin= preferences.getBoolean("login", false);
        appTelsInfos= appTelsInfoEntityManager.findAll();
        if (isLogin) {
            // Logged in: in the user's city, the record equal to findOne(companyID) wins if it has
            // a tel, and otherwise a main record with a tel wins; either one ends the loop.
            for(int i=0;i<appTelsInfos.size();i++){
                appTelsInfo=appTelsInfos.get(i);
                if(appTelsInfo.city.equals(city)){
                    if(appTelsInfo.equals(appTelsInfoEntityManager.findOne(companyID))) {
                        if (appTelsInfo.tel != null) {
                            callCompanyButton.setText(appTelsInfo.tel);
                            break;
                        }
                    }
                    if(appTelsInfo.isMain) {
                        if (appTelsInfo.tel != null) {
                            callCompanyButton.setText(appTelsInfo.tel);
                            break;
                        }
                    }
                }else{
                    if(appTelsInfo.isMain) {
                        callCompanyButton.setText(appTelsInfo.tel);
                    }
                }
            }
        }else{
            // Logged out: both branches set the text and break on the first record whose tel is
            // non-null, main or not. In effect the first record with a tel wins, whatever its
            // city.
            for(int i=0;i<appTelsInfos.size();i++){
                appTelsInfo=appTelsInfos.get(i);
                if(appTelsInfo.city.equals(city)){
                    if(appTelsInfo.isMain) {
                        if (appTelsInfo.tel != null) {
                            callCompanyButton.setText(appTelsInfo.tel);
                            break;
                        }
                    }
                    if (appTelsInfo.tel != null) {
                        callCompanyButton.setText(appTelsInfo.tel);
                        break;
                    }
                }else{
                    if(appTelsInfo.isMain) {
                        if (appTelsInfo.tel != null) {
                            callCompanyButton.setText(appTelsInfo.tel);
                            break;
                        }
                    }
                    if (appTelsInfo.tel != null) {
                    	callCompanyButton.setText(appTelsInfo.tel);
                        break;
                    }
                }
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 返回附近的司机
     *
     * @param lat 纬度
     * @param lng 经度
     */
    public void queryNearByDrivers(double lat, double lng) {
        // Builds a POST with timestamp, latitude, longitude and appKey. The token is computed from
        // the four pairs added so far and then appended, so any parameter added after it is not
        // part of that computation.
        String url = HttpSender.getTargetV3URL("queryNearDrivers");
        List<NameValuePair> values = new LinkedList<NameValuePair>();
        String timestamp = String.valueOf(System.currentTimeMillis());
        String appKey = "YOUR_APP_KEY";
        values.add(new BasicNameValuePair("timestamp", timestamp));
        values.add(new BasicNameValuePair("latitude", String.valueOf(lat)));
        values.add(new BasicNameValuePair("longitude", String.valueOf(lng)));
        values.add(new BasicNameValuePair("appKey", appKey));
        String token = SecurityUtils.getToken(values);
        values.add(new BasicNameValuePair("token", token));
        HttpSender.me().httpPost(url, values, new HttpSender.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                // Message 2 dismisses the dialog as soon as any response arrives. For a status
                // other than 200 nothing else is sent, so the list, the map and the
                // pull-to-refresh header are left as they were.
                handler.sendEmptyMessage(2);
                int code = response.getStatusLine().getStatusCode();
                try {
                    if (code == 200) {
                        String jsonStr = IoUtils.readInputStream(response.getEntity().getContent());
                        ApiResult result = Json.get().toObject(jsonStr, ApiResult.class);
                        // drivers is replaced only when code is 0. Any other code keeps the
                        // previous list, and message 1 redraws it.
                        if (result.code == 0) {
                            JsonArray dataArr = result.data.getAsJsonArray();
                            List<Driver> temp = new LinkedList<Driver>();
                            // A null or JSON-null array leaves temp empty, so drivers becomes
                            // empty and message 1 shows not_driver.
                            if (null != dataArr && !dataArr.isJsonNull()) {
                                for (JsonElement je : dataArr) {
                                    Driver driver = Json.get().toObject(je.toString(), Driver.class);
                                    temp.add(driver);
                                }
                            }
                            // Assigning a new reference is enough for the adapter, which reads the
                            // drivers field on every call.
                            drivers = temp;
                        }
                        handler.sendEmptyMessage(1);
                    }
                } catch (Exception ex) {
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onException(Exception ex) {
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
                }
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * 点击或者别的其它操作的响应事件
     */
    public void onClick(View view) {
        // Routes taps from the location, address, refresh, zoom and call views to their handlers.
        switch (view.getId()) {
            case R.id.location://定位自己的位置
            {
                // Removes the driver views injected into the MapView by the last showDrivers, so
                // markers from earlier queries don't pile up when the new results are drawn.
                if (driverViews != null) {
                    for (View injectedView : driverViews) {
                        mMapView.removeView(injectedView);
                    }
                    driverViews.clear();
                }
                locateMe();
            }
            break;
            case R.id.near_map_address://地图中附近司机的地址点击事件
            {
            	 Intent mapAddressIntent = new Intent();
                 mapAddressIntent.setClass(NearDriverFragment.this.getActivity(), ManuallyLocateActivity.class);
                 // NEAR_DRIVER_REQUESTCODE is the value onActivityResult matches to read the chosen
                 // location.
                 startActivityForResult(mapAddressIntent, MainActivity.NEAR_DRIVER_REQUESTCODE);
            } 
                break;
            case R.id.near_list_address://列表中附近司机的地址点击事件
            {
                // Same as the map label: opens the manual locator under the request code that
                // onActivityResult handles.
                Intent listAddressIntent = new Intent();
                listAddressIntent.setClass(NearDriverFragment.this.getActivity(), ManuallyLocateActivity.class);
                startActivityForResult(listAddressIntent, MainActivity.NEAR_DRIVER_REQUESTCODE);
            }
                break;
            case R.id.refresh_deiver://刷新数据
            {
                // Shows both panes before relocating; if the new result is empty, handler message
                // 1 hides them again and shows not_driver.
                driver_list_detail.setVisibility(View.VISIBLE);
                driver_map_detail.setVisibility(View.VISIBLE);
                not_driver.setVisibility(View.GONE);
                if (driverViews != null) {
                    for (View injectedView : driverViews) {
                        mMapView.removeView(injectedView);
                    }
                    driverViews.clear();
                }
                locateMe();
            }
            break;
            case R.id.plus:
                performZoomIn();
                break;
            case R.id.prep:
                performZoomOut();
                break;
            case R.id.company_phone://拨打电话
                // Dials whatever text the button holds, either the number chosen in onStart or the
                // text from the layout.
                Utils.call(getActivity(), callCompanyButton.getText().toString());
                break;
            default:
                break;
        }
    }

    /**
     * Holds the views DriverOverlay adds into the MapView. They are removed and the list is
     * cleared before each relocation or refresh.
     */
    private List<View> driverViews = null;

    /**
     * Chooses a zoom level from the largest driverMeter. For example, a farthest driver at 350
     * falls in [200, 500) and gives zoom 15. A maximum of 0 (an empty list or all zero) or 10000
     * and above leaves the zoom unchanged.
     */
    private void showDrivers(List<Driver> drivers, List<View> driverViews) {
        double maxM=0;
        for(Driver driver:drivers){
            if(maxM<driver.driverMeter){
                maxM=driver.driverMeter;
            }
        }
        if(0<maxM && maxM <20){
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(19).build()));
        }else if(20<=maxM && maxM <50){
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(18).build()));
        }else if(50<=maxM && maxM <100){
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(17).build()));
        }else if(100<=maxM && maxM <200){
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(16).build()));
        }else if(200<=maxM && maxM <500){
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(15).build()));
        }else if(500<=maxM && maxM <1000){
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(14).build()));
        }else if(1000<=maxM && maxM <2000){
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(13).build()));
        }else if(2000<=maxM && maxM <5000){
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(12).build()));
        }else if(5000<=maxM && maxM <10000){
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(11).build()));
        }
        // Markers are added only while the map view and the activity exist, because this runs from
        // the handler and can arrive after onDestroy has nulled mMapView.
        if (mMapView != null && mMapView.getMap() != null && getActivity() != null) {
            DriverOverlay overlay = new DriverOverlay(getActivity(), mMapView);
            overlay.addAll(drivers, driverViews);
            overlay.zoomToSpan();
        }
    }

    /**
     * Message codes: 0 is a geocoded address, 1 means a query finished, 2 only dismisses the
     * dialog, and 3 is a manually chosen address. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                {

                    String addr = (String) message.obj;
                    near_list_address.setText(String.format("当前位置：%s", addr));
                    near_map_address.setText(String.format("当前位置：%s", addr));
                    break;
                }
                case 1:
                {
                    // Shown in the list header as the last refresh time, using minute precision.
                    String date = DateFormatUtils.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
                    driverList.stopRefresh();
                    driverList.stopLoadMore();
                    driverList.setRefreshTime(date);
                    // Picks up the new drivers reference, because getCount and getView read the
                    // field on every call.
                    adapter.notifyDataSetChanged();
                    // Only the empty case changes visibility here. A non-empty result leaves the
                    // panes as they were set by the radio switch or the refresh button.
                    if (drivers.isEmpty()) {
                        not_driver.setVisibility(View.VISIBLE);
                        driver_list_detail.setVisibility(View.GONE);
                        driver_map_detail.setVisibility(View.GONE);
                    }

                    if (drivers != null && mMapView != null) {
                        // Clears the earlier overlays from the map before showDrivers draws the
                        // new set.
                        mBaiduMap.clear();
                        showDrivers(drivers, driverViews);
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                break;
                case 2:
                {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                break;
                case 3:
                {
                    String addr = (String) message.obj;
                    near_list_address.setText(String.format("当前位置：%s", addr));
                    near_map_address.setText(String.format("当前位置：%s", addr));
                    break;
                }
            }
            return false;
        }
    });

    @Override
    public void onRefresh() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = getMyPreferences();
                double lat = sp.getFloat("lat", 0);
                double lng = sp.getFloat("lng", 0);
                // Removes the previously injected marker views before the new query, as the
                // location and refresh buttons also do.
                if (driverViews != null) {
                    for (View injectedView : driverViews) {
                        mMapView.removeView(injectedView);
                    }
                    driverViews.clear();
                }
                queryNearByDrivers(lat, lng);
            }
        }, 2000);
    }


    @Override
    public void onLoadMore() {
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @SuppressLint("CommitPrefEdits")
	@Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        ReverseGeoCodeResult.AddressComponent addr = result.getAddressDetail();
        if (addr != null) {
            String address = "未获取到位置信息";
            SharedPreferences.Editor editor = getPreferencesEditor();
            // Stored on the field even when blank; only a non-blank city is written to
            // preferences.
            city = addr.city;
            if (StringUtils.isNotBlank(city)) {
                editor.putString("city", city);
            }
            String district = addr.district;
            if (StringUtils.isNotBlank(district)) {
                address = String.format("%s", district);
            }
            String street = addr.street;
            if (StringUtils.isNotBlank(street)) {
                // The street is appended to the district when there is one; otherwise it replaces
                // the fallback text.
                address = String.format("%s%s", StringUtils.isNotBlank(district) ? address : "", street);
            }
            String number = addr.streetNumber;
            if (StringUtils.isNotBlank(number)) {
                address = String.format("%s%s", address, number);
            }
            editor.putString("address", address);
            ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = address;
            msg.sendToTarget();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case MainActivity.NEAR_DRIVER_REQUESTCODE:
                {
                    double lat = data.getDoubleExtra("lat", -1);
                    double lng = data.getDoubleExtra("lng", -1);
                    nearLat = lat;
                    nearLng = lng;

                    SharedPreferences.Editor editor = getPreferencesEditor();
                    if (editor != null) {
                        editor.putFloat("orderLat", ((float) lat));
                        editor.putFloat("orderLng", (float) lng);
                        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                    }
                    // No progress dialog is shown on this path; message 1 from the query finds
                    // none open and only refreshes the list and map.
                    queryNearByDrivers(lat, lng);
                    LatLng currLocation = new LatLng(lat, lng);
                    if (mBaiduMap != null && mMapView != null) {
                        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(currLocation);
                        mBaiduMap.animateMapStatus(msu);
                        // The marker moves to the chosen point, using a fixed accuracy of 60 and a
                        // direction of 0.5 instead of sensor values.
                        MyLocationData locData = new MyLocationData.Builder()
                                .accuracy(60)
                                .direction(0.5f)
                                .latitude(lat)
                                .longitude(lng).build();
                        mBaiduMap.setMyLocationData(locData);
                    }

                    // Posted as message 3, so the address labels are updated on the handler's
                    // thread.
                    String address=data.getStringExtra("address");
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = address;
                    msg.sendToTarget();
                    Log.i("onekey", address);
                    break;
                }
            }
        }
    }

    /**
     * Reads the outer drivers field on every call, so replacing that list only needs
     * notifyDataSetChanged. isEnabled returns false for every row, so taps are handled by the
     * click listener set on each row in getView.
     */
    class DriverAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        DriverAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return drivers.size();
        }

        @Override
        public Object getItem(int position) {
            return drivers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because driver rows have no stable key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row and caches its child views in a ViewHolder only when no recycled view
            // is given. Recycled rows reuse the holder stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_near_driver, null);
                ViewHolder holder = new ViewHolder();
                holder.driver_nameTextView = (TextView) convertView.findViewById(R.id.near_name);
                holder.driver_numberTextView = (TextView) convertView.findViewById(R.id.near_number);
                holder.driver_messageTextView = (TextView) convertView.findViewById(R.id.near_driver_message);
                holder.driver_stateTextView = (TextView) convertView.findViewById(R.id.near_state);
                holder.driver_photoImageView = (ImageView) convertView.findViewById(R.id.near_driver_photo);
                holder.star_01 = (ImageView) convertView.findViewById(R.id.near_star_01);
                holder.star_02 = (ImageView) convertView.findViewById(R.id.near_star_02);
                holder.star_03 = (ImageView) convertView.findViewById(R.id.near_star_03);
                holder.star_04 = (ImageView) convertView.findViewById(R.id.near_star_04);
                holder.star_05 = (ImageView) convertView.findViewById(R.id.near_star_05);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final Driver driver = drivers.get(position);
            holder.driver_nameTextView.setText(driver.driverName);
            holder.driver_numberTextView.setText("(" + driver.driverUserName + ")");
            // The row shows driverDistance as text, while showDrivers chooses the zoom from
            // driverMeter.
            holder.driver_messageTextView.setText("代驾:" + driver.driverTimes + "次    驾龄:" + driver.driverJialing + "    距离:" + driver.driverDistance);
            // Status 0 gets the dri_state colour and the first label. Any other value gets the
            // eva_text colour and the second label.
            if (driver.driverStatus == 0) {
                holder.driver_stateTextView.setTextColor(getResources().getColor(R.color.dri_state));
                holder.driver_stateTextView.setText("空闲中");
            } else {
                holder.driver_stateTextView.setTextColor(getResources().getColor(R.color.eva_text));
                holder.driver_stateTextView.setText("忙碌中");
            }
            // The avatar is fetched only for a non-blank driverHead. On completion the bitmap is
            // cropped round with 45 before it is shown.
            if (!StringUtils.isBlank(driver.driverHead)) {
                imageFetcher.attachImage(driver.driverHead, holder.driver_photoImageView, null, 0,
                        new ImageFetchListener() {

                            @Override
                            public void onFetchAdded(ImageView imageView, String imgUrl) {

                            }

                            @Override
                            public void onFetchProgressChanged(ImageView imageView, String imgUrl, int kBTotal, int kBReceived) {

                            }

                            @Override
                            public void onFetchFailed(ImageView imageView, String imgUrl, Exception e) {

                            }

                            @Override
                            public void onFetchCompleted(ImageView imageView, String imgUrl, Bitmap bitmap) {
                                imageView.setImageBitmap(Utils.getCroppedRoundBitmap(bitmap, 45));
                            }
                        });
            }
            // All five stars are cleared first, because a recycled row may still show the previous
            // driver's rating.
            ImageView[] stars = new ImageView[]{holder.star_01, holder.star_02, holder.star_03, holder.star_04, holder.star_05};
            for (ImageView starView : stars) {
                starView.setImageDrawable(null);
            }
            // A null rating leaves all five stars empty. A rating of 0 lights all five. Otherwise
            // the whole part is lit and a fraction of 0.5 or more adds a half star; for example,
            // 3.6 lights stars 1–3 and makes the fourth a half star.
            Double starLevel = driver.driverStar;
            if (starLevel != null) {
                if (starLevel == 0) {
                    holder.star_01.setImageResource(R.drawable.map_info_bright_star);
                    holder.star_02.setImageResource(R.drawable.map_info_bright_star);
                    holder.star_03.setImageResource(R.drawable.map_info_bright_star);
                    holder.star_04.setImageResource(R.drawable.map_info_bright_star);
                    holder.star_05.setImageResource(R.drawable.map_info_bright_star);
                }
                int star = starLevel.intValue();
                for (int i = 0; i < star; i++) {
                    stars[i].setImageResource(R.drawable.map_info_bright_star);
                }
                if ((starLevel - star) >= 0.5) {
                    stars[star].setImageResource(R.drawable.map_info_ban_star);
                }
            }
            // The login flag is read at tap time. Logged-in users open the detail screen with this
            // driver as the "driver" extra; others are sent to the login screen.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	boolean isLogin= getMyPreferences().getBoolean("login", false);
                    if (isLogin) {
                        Intent intent = new Intent();
                        intent.setClass(NearDriverFragment.this.getActivity(), TheDriverDetailActivity.class);
                        intent.putExtra("driver", driver);
                        NearDriverFragment.this.getActivity().startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(NearDriverFragment.this.getActivity(), LoginActivity.class);
                        NearDriverFragment.this.getActivity().startActivity(intent);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Caches one row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    final class ViewHolder {
        public TextView driver_nameTextView;
        public TextView driver_stateTextView;
        public TextView driver_numberTextView;
        public TextView driver_messageTextView;
        public TextView driver_distanceTextView;
        public ImageView driver_photoImageView;
        public ImageView star_01;
        public ImageView star_02;
        public ImageView star_03;
        public ImageView star_04;
        public ImageView star_05;
    }
}
