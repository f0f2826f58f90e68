/*
 * Shows the customer's current order. Each time the screen starts, or the refresh button is
 * pressed, it sends a signed request for the order whose id came in the launching intent. A
 * successful reply is passed to the handler, which fills in the driver's photo, name and account,
 * the order number, the distance and the booking, accept and arrival times, and moves the map to
 * the driver. It also asks the Baidu route search for a driving route from the driver to the
 * user's saved location, and onGetDrivingRouteResult draws that route when it arrives. The handler
 * stores the order id, status and driver phone from each load; the click handler reads them to
 * call the driver or to open the cancel screen.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.taltanix.daijia.consumer.client365.utils.ToastUtil;
import com.taltanix.daijia.consumer.client365.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.net.image.ImageFetcher;
import org.json.JSONObject;

/**
 * <当前订单详情/>
 */
public class CurrentOrderDetailActivity extends BaseActivity implements View.OnClickListener, OnGetRoutePlanResultListener {
    /**
     * 地图
     */
    private MapView mMapView;
    /**
     * Set in onCreate to the same object that mMapView.getMap() returns. The route result callback
     * draws its overlays on it.
     */
    private BaiduMap mBaiduMap;
    /**
     * 显示去某个司机的路线
     */
    private RoutePlanSearch routePlanSearch = null;
    /**
     * 拨打联系的司机电话
     */
    private ImageButton callDriverButton;
    /**
     * 司机的头像
     */
    private ImageView driverPhotoImageView;
    /**
     * 司机的名字
     */
    private TextView driverNameTextView;
    /**
     * 司机的编号
     */
    private TextView driverNumber;
    /**
     * 用户的订单号
     */
    private TextView orderNumberTextView;
    /**
     * 司机与存客户的距离
     */
    private TextView distanceTextView;
    /**
     * 预约的地址
     */
    private TextView orderAddressTextView;
    /**
     * 预约时间的文本框
     */
    private TextView currentOrderTimeTextView;
    /**
     * 司机接单的文本框
     */
    private TextView currentOrderAcceptTimeTextView;
    /**
     * 司机到达的文本框
     */
    private TextView currentArriveTextView;
    /**
     * 预约时间的图标
     */
    private ImageView currentTimeIcon1;
    /**
     * 接单时间的小图标
     */
    private ImageView currentTimeIcon2;
    /**
     * 司机到达的小图标
     */
    private ImageView currentTimeIcon3;
    /**
     * 刷新当前订单的按钮
     */
    private Button refreshButton;
    /**
     * 取消订单的按钮
     */
    private Button cancelButton;
    /**
     * 当前订单的id
     */
    private Long currentOrderId;
    /**
     * 司机的电话
     */
    private String driverPhone;
    /**
     * 图片下载
     */
    private ImageFetcher imageFetcher;
    /**
     * Status from the last successful load. It is 0 until then, but cancelling also needs a
     * non-null currentOrderId, so this default alone never opens the cancel screen.
     */
    private int orderStatus;
    /**
     * 加载动画等待
     */
    private ProgressDialog progressDialog;

    /**
     * Only finds the views, sets up the map and registers listeners. No order data is fetched
     * here; onStart does that, so the screen reloads every time it becomes visible again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_order_detail);
        AppManager.getAppManager().addActivity(this);
        imageFetcher = new ImageFetcher(this);

        mMapView = (MapView) findViewById(R.id.current_service_driver_map);
        // NORMAL mode shows the user's location dot without moving the camera to follow it. true
        // turns on the direction arrow, and the null marker keeps the SDK's default icon.
        mMapView.getMap().setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
        mMapView.getMap().setMyLocationEnabled(true);
        mMapView.getMap().setBuildingsEnabled(true);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setBuildingsEnabled(true);
        // The listener must be registered before startCalcRoute runs any search, or the driving
        // result would never reach onGetDrivingRouteResult. The search object is destroyed in
        // onDestroy.
        routePlanSearch = RoutePlanSearch.newInstance();
        routePlanSearch.setOnGetRoutePlanResultListener(this);
        callDriverButton = (ImageButton) findViewById(R.id.call_appoint_driver);
        callDriverButton.setOnClickListener(this);
        driverPhotoImageView = (ImageView) findViewById(R.id.driver_photo_detail);
        currentTimeIcon1 = (ImageView)findViewById(R.id.current_time_icon_01);
        currentTimeIcon2 = (ImageView)findViewById(R.id.current_time_icon_02);
        currentTimeIcon3 = (ImageView)findViewById(R.id.current_time_icon_03);
        driverNameTextView = (TextView) findViewById(R.id.accept_order_driver_name);
        driverNumber = (TextView) findViewById(R.id.accept_order_driver_number);
        orderNumberTextView = (TextView) findViewById(R.id.current_order_numeber);
        distanceTextView = (TextView) findViewById(R.id.current_distance);
        orderAddressTextView = (TextView) findViewById(R.id.current_order_address);
        currentOrderTimeTextView = (TextView)findViewById(R.id.current_order_time);
        currentOrderAcceptTimeTextView = (TextView)findViewById(R.id.current_accept_time);
        currentArriveTextView = (TextView)findViewById(R.id.current_arrive_time);
        refreshButton = (Button)findViewById(R.id.current_order_refresh);
        refreshButton.setOnClickListener(this);
        cancelButton = (Button)findViewById(R.id.cancle_current_oreder);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Built in a field initializer, so the Handler binds to the thread that creates the activity,
     * which is the main thread. All view updates from a load therefore run on the UI thread, not
     * in the HTTP callback.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Message 1 is sent only by onloadOrder's success path, with the reply's
                    // "data" object as obj.
                    JSONObject data = (JSONObject) msg.obj;
                    ///获取订单ID
                    currentOrderId = data.optLong("orderId");
//                    订单状态
                    orderStatus = data.optInt("orderStatus");
//                    司机的经纬度
                    startCalcRoute(data.optDouble("orderDriverLat"), data.optDouble("orderDriverLng"));
//                    司机的电话
                    driverPhone = data.optString("orderDriverPhone");
//                    司机的头像
                    if (!StringUtils.isBlank(data.optString("orderDriverHead")) && !data.optString("orderDriverHead").equals("null")) {
                        // Skips a blank value and the literal text "null", which is what optString
                        // returns for a JSON null. The photo only appears once onFetchCompleted
                        // has cropped it.
                        imageFetcher.attachImage(data.optString("orderDriverHead"), driverPhotoImageView, null, 0, new ImageFetchListener() {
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
                                // On success the downloaded bitmap is cropped round, with 50
                                // passed to the helper, and replaces the image set by attachImage.
                                // onFetchFailed does nothing, so a failed download keeps the
                                // previous image.
                                Bitmap roundBitmap = Utils.getCroppedRoundBitmap(bitmap, 50);
                                driverPhotoImageView.setImageBitmap(roundBitmap);
                            }
                        });
                    }
//                    司机的姓名
                    if (data.opt("orderDriverName").equals(null)) {
                        // JSONObject.NULL.equals(null) is true, so a field sent as JSON null lands
                        // in this branch and clears the name. The same test is used for the
                        // account, order number and address below.
                        driverNameTextView.setText("");
                    } else {
                        driverNameTextView.setText(data.optString("orderDriverName"));
                    }
//                    司机的编码
                    if (data.opt("orderDriverAccount").equals(null)) {
                        driverNumber.setText("");
                    } else {
                        // The account is wrapped in parentheses; for example, "1024" is shown as
                        // "(1024)".
                        driverNumber.setText("(" + data.optString("orderDriverAccount") + ")");
                    }
//                    订单的编号
                    if (data.opt("orderNumber").equals(null)) {
                        orderNumberTextView.setText("订单号：");
                    } else {
                        orderNumberTextView.setText("订单号：" + data.optString("orderNumber"));
                    }
                    /**
                     * 计算与司机的距离
                     */
                    SharedPreferences mSp = getMyPreferences();
                    // The user's last position is read from preferences as floats. If none was
                    // saved it defaults to 0, which puts the user at 0,0.
                    float lat = mSp.getFloat("lat", 0);
                    float lng = mSp.getFloat("lng", 0);
                    LatLng userLatLng = new LatLng(lat, lng);
                    /**
                     * 用户和司机的距离
                     */
                    double distanceDriver = 999;
                    /**
                     * 根据司机和用户的经纬度计算距离（公里）
                     */
                    if (userLatLng != null) {
                        // The same driver coordinates that were passed to startCalcRoute, measured
                        // against the stored user position.
                        LatLng latLng = new LatLng(data.optDouble("orderDriverLat"), data.optDouble("orderDriverLng"));
                        Double distanceMeters = DistanceUtil.getDistance(userLatLng, latLng);
                        // Converts metres to kilometres; for example, 1534.7 m becomes 1.5347 km.
                        distanceDriver = distanceMeters / 1000;
                    }
                    // Uses the device locale, so the decimal separator and thousands grouping
                    // follow it.
                    NumberFormat numFormat = NumberFormat.getNumberInstance();
                    numFormat.setMaximumFractionDigits(2);
                    // Fixing both the minimum and maximum at 2 always gives two decimals: 1.5347
                    // becomes "1.53" and 3 becomes "3.00".
                    numFormat.setMinimumFractionDigits(2);
                    String distanceText = numFormat.format(distanceDriver);
//                    距离的显示
                    if (distanceText == null) {
                        distanceTextView.setText("距离：");
                    } else {

                        // For example, "距离：1.53KM".
                        distanceTextView.setText("距离：" + distanceText + "KM");
                    }
//                    预约地址
                    if (data.opt("orderBookAddress").equals(null)) {
                        orderAddressTextView.setText("预约地址：");
                    } else {
                        orderAddressTextView.setText("预约地址：" + data.optString("orderBookAddress"));
                    }
//                    显示预约时间
                    if (!data.opt("orderBookTime").equals(null)) {
                        // Each timeline row appears only when its field is not a JSON null. The
                        // row is made visible and its icon swapped; no branch hides a row again on
                        // a later reload.
                        currentOrderTimeTextView.setVisibility(View.VISIBLE);
                        currentTimeIcon1.setImageResource(R.drawable.current_time_icon);
                        Long bookTime = data.optLong("orderBookTime");
                        Date date =new Date(bookTime);
                        // Epoch milliseconds are formatted in the device's time zone with a
                        // leading space; for example, 14:05 gives " 14:05".
                        String stringTime = new SimpleDateFormat(" HH:mm", Locale.CHINESE).format(date);
                        currentOrderTimeTextView.setText(stringTime);
                    }
//                    司机接受时间
                    if (!data.opt("orderDriverAccept").equals(null)) {
                        currentOrderAcceptTimeTextView.setVisibility(View.VISIBLE);
                        currentTimeIcon2.setImageResource(R.drawable.current_time_icon);
                        Long acceptTime = data.optLong("orderDriverAccept");
                        Date date=new Date(acceptTime);
                        String stringTime=new SimpleDateFormat(" HH:mm", Locale.CHINESE).format(date);
                        currentOrderAcceptTimeTextView.setText(stringTime);
                    }
//                    司机到达时间
                    if (!data.opt("orderDriverArrived").equals(null)) {
                        currentArriveTextView.setVisibility(View.VISIBLE);
                        currentTimeIcon3.setImageResource(R.drawable.current_time_icon);
                        Long arriveTime = data.optLong("orderDriverArrived");
                        Date date = new Date(arriveTime);
                        String stringTime = new SimpleDateFormat(" HH:mm", Locale.CHINESE).format(date);
                        currentArriveTextView.setText(stringTime);
                    }
//                    把新订单的地图定位在司机位置
                    LatLng changeLatLng = new LatLng(data.optDouble("orderDriverLat"), data.optDouble("orderDriverLng"));
                    MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(changeLatLng);
                    mMapView.getMap().animateMapStatus(mapStatusUpdate);
                    break;
                default:
                    break;
            }
            // Returning false lets Handler also call its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    @Override
    protected void onStart() {
        // Runs before onResume. Because onloadOrder is called here, coming back from another
        // screen also refreshes the order.
        super.onStart();
        /**
         * 加载订单
         */
        onloadOrder();
    }

    /**
     * 返回按钮
     *
     * @param v
     */
    public void backAction(View v) {
        // Closes the screen and leaves the order unchanged.
        finish();
    }

    /**
     * 加载单个订单，以显示当前订单的定位
     */
    private void onloadOrder() {
        /**
         * 接收传递过来的当前订单的id值
         */
        Long orderId = getIntent().getLongExtra("orderId", 0);
        // The orderId extra defaults to 0 if missing. The dialog is indeterminate and cannot be
        // cancelled, so it blocks the screen until onResponse or onException dismisses it.
        progressDialog = ProgressDialog.show(this, "提示", "正在加载订单信息", true, false);
        final String orderInfoUrl = HttpSender.getTargetV3URL("orderInfo");
        List<NameValuePair> params = new LinkedList<>();
        // The id is sent as a decimal string, for example "1024".
        params.add(new BasicNameValuePair("orderId", String.valueOf(orderId)));
        params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
        // The token is computed over orderId, appKey and timestamp before it is appended, so it
        // never signs itself. Any new parameter must be added above this line to be covered.
        String token = SecurityUtils.getToken(params);
        params.add(new BasicNameValuePair("token", token));
        // The callback does not touch the views directly; it hands the data to handler instead.
        HttpSender.me().httpPost(orderInfoUrl, params, new HttpSender.HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                // Both callbacks dismiss the dialog, so it never stays up after a reply or an
                // error.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A non-200 status, a nonzero "code" or a parse failure leaves the screen as it
                // was, with only a stack trace at most.
                if (response.getStatusLine().getStatusCode() == 200) {
                    try {
                        String str = IoUtils.readInputStream(response.getEntity().getContent());
                        JSONObject object = new JSONObject(str);
                        if (object.optInt("code") == 0) {
                            JSONObject data = object.optJSONObject("data");
                            Log.d("currentOrder", data.toString());
                            // obtainMessage sets handler as the target, so sendToTarget delivers
                            // the message to the callback above.
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            msg.obj = data;
                            msg.sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onException(Exception e) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Only transport exceptions show this network message; server-side failures are
                // silent.
                Toast.makeText(CurrentOrderDetailActivity.this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.current_order_refresh:
                // Reloads with the same intent id and shows the progress dialog again.
                onloadOrder();
                break;
            case R.id.call_appoint_driver:
                // driverPhone is null only before the first successful load; after that it holds
                // whatever optString returned.
                if (driverPhone != null) {
                    Utils.call(this, driverPhone);
                }
                break;
            case R.id.cancle_current_oreder:
                // Cancelling is only offered for status 0 or 1. This screen is finished so the
                // cancel screen replaces it. currentOrderId comes from the last successful load,
                // not from the intent; before the first successful load, the button does nothing.
                if (currentOrderId == null) {
                    break;
                }
                if (orderStatus == 0 || 1 == orderStatus) {
                    Intent cancelIntent = new Intent();
                    cancelIntent.setClass(this, CancelTheOrderActivity.class);
                    cancelIntent.putExtra("orderId", currentOrderId);
                    startActivity(cancelIntent);
                    finish();
                } else {
                    // Any status other than 0 or 1 gets this message and the order stays as it is.
                    Toast.makeText(this, "司机已接单，请耐心等候", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 规划司机到用户的驾车路线
     *
     * @param lat
     * @param lng
     */
    private void startCalcRoute(double lat, double lng) {
        // The search runs in SDK coordinates, with the origin at the driver's position from the
        // reply and the destination at the user's last position stored in preferences.
        SharedPreferences mSp = getMyPreferences();
        float userlat = mSp.getFloat("lat", 0);
        float userlng = mSp.getFloat("lng", 0);
        LatLng userLatLng = new LatLng(userlat, userlng);
        /**
         * 用户位置为终点，司机位置为起点
         */
        PlanNode stNode = PlanNode.withLocation(new LatLng(userLatLng.latitude, userLatLng.longitude));
        PlanNode enNode = PlanNode.withLocation(new LatLng(lat, lng));
        DrivingRoutePlanOption drivingOption = new DrivingRoutePlanOption();
        drivingOption.from(enNode);
        drivingOption.to(stNode);
        /**
         * 获取路径规划搜索回调
         */
        routePlanSearch.drivingSearch(drivingOption);
    }

    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
        // A null result or any error code shows a "no result" toast and draws nothing.
        if (drivingRouteResult == null || drivingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
            ToastUtil.showMessage(CurrentOrderDetailActivity.this, "抱歉，未找到结果");
            return;
        }
        if (drivingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
//            显示地址起点和终点之间的最短路径
            if (mBaiduMap != null && drivingRouteResult != null) {
//                路径的坐标点
                DrivingRouteLine routeLine = drivingRouteResult.getRouteLines().get(0);
                // Only the first route line from the result is drawn. The overlay also becomes the
                // map's marker click listener, and zoomToSpan fits the camera around the route.
                MyDrivingRouteOverlay overlayManager = new MyDrivingRouteOverlay(mBaiduMap);
                mBaiduMap.setOnMarkerClickListener(overlayManager);
                overlayManager.setData(routeLine);
                overlayManager.addToMap();
                overlayManager.zoomToSpan();
            }
        }
    }

    @Override
    public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

    }

    /**
     * Changes only the two end markers: the start icon sits at the route origin (the driver) and
     * the terminal icon at the destination (the user).
     */
    private class MyDrivingRouteOverlay extends DrivingRouteOverlay {
        public MyDrivingRouteOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are reported in onResume and onPause under the same page-name
        // literal, so the two calls stay paired for every visible period.
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must use the same name as onPageStart, or the analytics page period is not closed.
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Frees the route search so no more callbacks reach this activity, then releases the map
        // view's resources.
        routePlanSearch.destroy();
        mMapView.onDestroy();
    }
}
