/*
 * Displays one driver's profile, handed in through the intent, with a list of that driver's
 * evaluations loaded from the server beneath it. onCreate wires the views, then showDriver fills
 * the header at once from the Driver object while loadEvaluations posts a signed request whose
 * answer arrives at onResponse. onResponse swaps the shared evaluations field for a freshly built
 * list and notifies the inner adapter, which reads that field directly for its count and rows.
 * Both showDriver and loadEvaluations dereference the driver without a check, so it must be
 * present in the intent.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.Driver;
import com.taltanix.daijia.consumer.client365.params.EvaluationParams;
import com.taltanix.daijia.consumer.client365.utils.DateFormatUtils;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.taltanix.daijia.consumer.client365.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.net.image.ImageFetcher;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 司机详情: the driver passed as the Serializable extra "driver", and that driver's evaluations.
 */
public class TheDriverDetailActivity extends BaseActivity implements HttpSender.HttpCallback {

    private ImageView photoImageView, star_01, star_02, star_03, star_04, star_05;
    private TextView nameTextView, numberTextView, messageTextView, stateTextView;
    private ListView evaluationList;
    private EvaluationAdapter adapter;
    /**
     * Starts empty so the list shows no rows until the server answers; each successful answer
     * replaces it whole rather than appending to it.
     */
    private List<JSONObject> evaluations = new ArrayList<JSONObject>();
    private ImageFetcher imageFetcher;
    private Driver driver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_the_driver_detail);
        AppManager.getAppManager().addActivity(this);
        imageFetcher = new ImageFetcher(this);

        photoImageView = (ImageView) findViewById(R.id.driver_detail_photo);
        nameTextView = (TextView) findViewById(R.id.driver_detail_name);
        numberTextView = (TextView) findViewById(R.id.driver_detail_number);
        messageTextView = (TextView) findViewById(R.id.driver_detail_message);
        stateTextView = (TextView) findViewById(R.id.driver_detail_state);
        star_01 = (ImageView) findViewById(R.id.driver_detail_star_01);
        star_02 = (ImageView) findViewById(R.id.driver_detail_star_02);
        star_03 = (ImageView) findViewById(R.id.driver_detail_star_03);
        star_04 = (ImageView) findViewById(R.id.driver_detail_star_04);
        star_05 = (ImageView) findViewById(R.id.driver_detail_star_05);
        evaluationList = (ListView) findViewById(R.id.driver_detail_eva_list);
        adapter = new EvaluationAdapter(this);
        evaluationList.setAdapter(adapter);

        // The caller must put a Driver under "driver"; showDriver and loadEvaluations use it
        // without a null check.
        driver = (Driver) getIntent().getSerializableExtra("driver");
        // The header needs no server data, so it is drawn before the network call goes out.
        showDriver();
        loadEvaluations();
    }

    public void backAction(View view) {
        finish();
    }

    /**
     * The same fields, colours and star rule as NearDriverFragment's driver rows.
     */
    private void showDriver() {
        nameTextView.setText(driver.driverName);
        numberTextView.setText("(" + driver.driverUserName + ")");
        messageTextView.setText("代驾:" + driver.driverTimes + "次    驾龄:" + driver.driverJialing + "    距离:" + driver.driverDistance);
        // Only status 0 counts as free; every other value is shown as busy in the other colour.
        if (driver.driverStatus == 0) {
            stateTextView.setTextColor(getResources().getColor(R.color.dri_state));
            stateTextView.setText("空闲中");
        } else {
            stateTextView.setTextColor(getResources().getColor(R.color.eva_text));
            stateTextView.setText("忙碌中");
        }
        // A fetch starts only for a non-blank head address; otherwise the photo view keeps what
        // the layout gives it.
        if (!StringUtils.isBlank(driver.driverHead)) {
            imageFetcher.attachImage(driver.driverHead, photoImageView, null, 0,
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
                            // The fetched bitmap is swapped for the round-cropped one from
                            // Utils.getCroppedRoundBitmap; the other three callbacks are empty, so
                            // a failed fetch leaves the view unchanged.
                            imageView.setImageBitmap(Utils.getCroppedRoundBitmap(bitmap, 60));
                        }
                    });
        }
        // The array lets the loop below light the first N stars by index.
        ImageView[] stars = new ImageView[]{star_01, star_02, star_03, star_04, star_05};
        Double starLevel = driver.driverStar;
        if (starLevel != null) {
            if (starLevel == 0) {
                star_01.setImageResource(R.drawable.map_info_bright_star);
                star_02.setImageResource(R.drawable.map_info_bright_star);
                star_03.setImageResource(R.drawable.map_info_bright_star);
                star_04.setImageResource(R.drawable.map_info_bright_star);
                star_05.setImageResource(R.drawable.map_info_bright_star);
            }
            // Worked example: 3.7 gives star 3, so stars[0] to stars[2] turn bright and, since 0.7
            // is at least 0.5, stars[3] gets the half image; 3.2 lights three stars and leaves the
            // rest as laid out.
            int star = starLevel.intValue();
            for (int i = 0; i < star; i++) {
                stars[i].setImageResource(R.drawable.map_info_bright_star);
            }
            if ((starLevel - star) >= 0.5) {
                stars[star].setImageResource(R.drawable.map_info_ban_star);
            }
        }
    }

    /**
     * The first 20 evaluations of this driver. The EvaluationParams fields are sent as pairs, with
     * the token BaseParams computed over the same values.
     */
    private void loadEvaluations() {
        // Start 0 and limit "20" ask for the first page of twenty; this screen never requests a
        // further page.
        EvaluationParams params = new EvaluationParams(driver.driverId, 0, "20");
        String url = HttpSender.getTargetV3URL("driverEvaluations");
        List<NameValuePair> values = new LinkedList<NameValuePair>();
        values.add(new BasicNameValuePair("driverId", String.valueOf(params.driverId)));
        values.add(new BasicNameValuePair("start", String.valueOf(params.start)));
        values.add(new BasicNameValuePair("limit", String.valueOf(params.limit)));
        values.add(new BasicNameValuePair("timestamp", params.timestamp));
        values.add(new BasicNameValuePair("appKey", params.appKey));
        values.add(new BasicNameValuePair("token", params.getToken()));
        HttpSender.me().httpPost(url, values, this);
    }

    @Override
    public void onResponse(HttpResponse response) {
        // A non-200 status shows a network toast; a 200 with a non-zero code shows the server's
        // message or a fallback; a body that cannot be read or parsed is only logged, and the list
        // stays as it was.
        if (response.getStatusLine().getStatusCode() == 200) {
            try {
                String content = IoUtils.readInputStream(response.getEntity().getContent());
                JSONObject jo = new JSONObject(content);
                if (jo.optInt("code") == 0) {
                    List<JSONObject> temp = new ArrayList<JSONObject>();
                    JSONArray ja = jo.optJSONArray("data");
                    // A code-0 reply without a "data" array still replaces the list, with an empty
                    // one.
                    if (ja != null) {
                        for (int i = 0; i < ja.length(); i++) {
                            temp.add(ja.optJSONObject(i));
                        }
                    }
                    // The field is reassigned before notifyDataSetChanged because the adapter
                    // reads evaluations on every call and keeps no copy of its own.
                    evaluations = temp;
                    adapter.notifyDataSetChanged();
                } else {
                    String message = jo.optString("message");
                    if (StringUtils.isBlank(message)) {
                        message = "内部服务器错误";
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onException(Exception ex) {
        // A transport failure only shows a toast; no retry is made and the list keeps its current
        // rows.
        Toast.makeText(this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds no data of its own: count, items and rows all come from the outer evaluations field,
     * so it always matches the latest list.
     */
    class EvaluationAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        EvaluationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return evaluations.size();
        }

        @Override
        public Object getItem(int position) {
            return evaluations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position; the JSON rows carry no id that is used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered; its holder is kept in the
            // tag so reused rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_driver_evaluation, null);
                ViewHolder holder = new ViewHolder();
                holder.phoneTextView = (TextView) convertView.findViewById(R.id.item_eva_phone);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.item_eva_time);
                holder.contentTextView = (TextView) convertView.findViewById(R.id.item_eva_content);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            JSONObject evaluation = evaluations.get(position);
            holder.phoneTextView.setText(evaluation.optString("phone"));
            // optLong yields 0 when "created" is missing or not a number, and that 0 goes to the
            // formatter like any other value.
            holder.timeTextView.setText(DateFormatUtils.format(evaluation.optLong("created"), "yyyy-MM-dd HH:mm"));
            holder.contentTextView.setText(evaluation.optString("content"));
            return convertView;
        }
    }

    /**
     * Holds the three text views of one evaluation row and is stored as the row view's tag.
     */
    final class ViewHolder {
        public TextView phoneTextView;
        public TextView timeTextView;
        public TextView contentTextView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page timing is paired with onPageEnd in onPause under the same page name.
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
        // receiver comes from BaseActivity and is unregistered as the screen goes away.
        unregisterReceiver(receiver);
    }
}
