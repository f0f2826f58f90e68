/*
 * Draws nearby drivers as custom marker views on a Baidu map, and opens a driver's details when a
 * marker is tapped. addAll clears the map, then createMarker builds one view per driver with
 * createView and pins it at that driver's coordinates; each view is also handed back in the
 * caller's list. createView fills the view from the Driver (status background, star rating, name,
 * work id) and starts an asynchronous avatar load through Volley. Each view carries its Driver as
 * its tag, and onClick reads that tag to choose between the detail screen and the login screen.
 */
package com.taltanix.daijia.consumer.client365.maker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.data.Driver;
import com.taltanix.daijia.consumer.client365.utils.BitmapCache;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.taltanix.daijia.consumer.client365.utils.Utils;
import com.taltanix.daijia.consumer.client365.view.activity.LoginActivity;
import com.taltanix.daijia.consumer.client365.view.activity.TheDriverDetailActivity;
import com.taltanix.daijia.consumer.client365.view.fragment.NearDriverFragment;

import java.util.List;

public class DriverOverlay extends PoiOverlay implements View.OnClickListener {
    private LayoutInflater inflater;
    private BaiduMap baiduMap;
    private MapView mapView;
    private ImageLoader imageLoader;
    /**
     * Held statically and bound to the application context rather than the Activity.
     */
    private static RequestQueue requestQueue;

    private Activity activity;
    private NearDriverFragment nearDriverFragment = new NearDriverFragment();

    /**
     * 构造函数
     *
     * @param activity 当前Activity
     * @param mapView  地图mapview
     */
    public DriverOverlay(Activity activity, MapView mapView) {
        super(mapView.getMap());
        inflater = activity.getLayoutInflater();
        // Every overlay shares one Volley queue, made once for the app, and avatars go through a
        // BitmapCache-backed ImageLoader.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        imageLoader = new ImageLoader(requestQueue, new BitmapCache());
        baiduMap = mapView.getMap();
        this.mapView = mapView;
        this.activity = activity;
    }

    /**
     * Holds the most recently built marker view; each call to createView overwrites it.
     */
    private View view;

    private View createView(Driver driver) {
        try {
            // Each driver gets a freshly inflated layout with no parent; createMarker later adds
            // it to the MapView.
            view = inflater.inflate(R.layout.map_overlay, null);
            view.setTag(driver.driverId);
            // The tag ends up as the Driver object itself, replacing the id set on the line
            // before; onClick casts it back to Driver.
            view.setTag(driver);
            view.setOnClickListener(this);
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.near_map_maker);
            // Status 0 gets the free background, and every other status value gets the busy one.
            if (driver.driverStatus == 0) {
                relativeLayout.setBackgroundResource(R.drawable.map__free_maker_bg);
            } else {
                relativeLayout.setBackgroundResource(R.drawable.map__busy_maker_bg);
            }

            //设置星级
            ImageView star01 = (ImageView) view.findViewById(R.id.map_overlay_start01);
            ImageView star02 = (ImageView) view.findViewById(R.id.map_overlay_start02);
            ImageView star03 = (ImageView) view.findViewById(R.id.map_overlay_start03);
            ImageView star04 = (ImageView) view.findViewById(R.id.map_overlay_start04);
            ImageView star05 = (ImageView) view.findViewById(R.id.map_overlay_start05);
            ImageView[] stars = new ImageView[]{star01, star02, star03, star04, star05};

            double starLevel = driver.driverStar;
            // A rating of exactly 0 lights all five stars.
            if (starLevel == 0) {
                star01.setImageResource(R.drawable.map_info_bright_star);
                star02.setImageResource(R.drawable.map_info_bright_star);
                star03.setImageResource(R.drawable.map_info_bright_star);
                star04.setImageResource(R.drawable.map_info_bright_star);
                star05.setImageResource(R.drawable.map_info_bright_star);
            }

            // Truncation gives the number of full stars: for a rating of 3.7, stars 0 to 2 turn
            // bright.
            int star = (int) starLevel;
            for (int i = 0; i < star; i++) {
                stars[i].setImageResource(R.drawable.map_info_bright_star);
            }

            // The fractional part decides whether a half star is shown. For 3.7 the tail is 0.7,
            // so stars[3] gets the half image; a tail below 0.5 leaves the remaining stars as
            // inflated.
            double tail = starLevel - star;
            if (tail >= 0.5) {
                stars[star].setImageResource(R.drawable.map_info_ban_star);
            }

            TextView workIdTextView = (TextView) view.findViewById(R.id.map_drive_workid);
            TextView nameTextView = (TextView) view.findViewById(R.id.map_drive_name);
            nameTextView.setText(driver.driverName);
            workIdTextView.setText(driver.driverUserName);

            final ImageView map_driver_photo = (ImageView) view.findViewById(R.id.map_driver_photo);
            //设置用户头像
            if (!StringUtils.isBlank(driver.driverHead) && !driver.driverHead.equals("null")) {
                // Volley calls onResponse at once, with a null bitmap unless the image is cached,
                // and calls it again when the download finishes. The null branch shows the default
                // photo in the meantime.
                imageLoader.get(driver.driverHead, new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        map_driver_photo.setImageResource(R.drawable.map_driver_photo);
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            // Utils crops the bitmap to a round image before it is displayed.
                            bitmap = Utils.getCroppedRoundBitmap(bitmap, 55);
                            map_driver_photo.setImageBitmap(bitmap);
                        } else {
                            map_driver_photo.setImageResource(R.drawable.map_driver_photo);
                        }
                    }
                });
            }
            return view;
        } catch (Exception e) {
            return inflater.inflate(R.layout.map_overlay, null);
        }
    }


    private void createMarker(Driver driver, List<View> views) {
        MapViewLayoutParams.Builder builder = new MapViewLayoutParams.Builder();
        builder.height(MapViewLayoutParams.WRAP_CONTENT);
        builder.width(MapViewLayoutParams.WRAP_CONTENT);
        builder.position(new LatLng(driver.driverLat, driver.driverLng));
        // mapMode positions the view at the LatLng set above, so it stays on the driver's spot as
        // the map pans and zooms.
        builder.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);

        View markerView = createView(driver);
        mapView.addView(markerView, builder.build());
        views.add(markerView);
    }

    public void addAll(List<Driver> drivers, List<View> views) {
        // Clears the Baidu map before adding markers; a null driver list only clears. Each view is
        // added to the MapView and also appended to the caller's list.
        baiduMap.clear();
        if (drivers != null) {
            for (Driver d : drivers) {
                createMarker(d, views);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Driver driver = (Driver) view.getTag();
        // Login state is the "login" flag in the private "slw" preferences, which reads as false
        // when absent.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("slw", Activity.MODE_PRIVATE);
        boolean isLogin = sharedPreferences.getBoolean("login", false);
        if (isLogin) {
            Intent intent = new Intent();
            intent.setClass(activity, TheDriverDetailActivity.class);
            // The Driver taken from the tag goes to the detail screen as the "driver" extra.
            intent.putExtra("driver", driver);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, LoginActivity.class);
            activity.startActivity(intent);
        }

    }
}
