/*
 * Shows the company's about page from values saved earlier in the preferences: an image fetched by
 * its address, a web address, and a phone number that a tap dials. The values are read once in
 * onCreate, so the screen shows them as they were when it opened.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.taltanix.daijia.consumer.client365.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import org.droidparts.net.image.ImageFetcher;

/**
 * 关于我们: the about* settings that MainActivity stored from getAppSetting.
 */
public class AboutUsActivity extends BaseActivity {

	private ImageView aboutImage;
	private TextView aboutWeb;
	private TextView aboutTel;
	private ImageFetcher imageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		// Registered so that logging out can finish this screen too.
		AppManager.getAppManager().addActivity(this);
		imageFetcher = new ImageFetcher(this);

		aboutImage = (ImageView) findViewById(R.id.about_image);
		aboutWeb = (TextView) findViewById(R.id.about_web);
		aboutTel = (TextView) findViewById(R.id.about_tel);

		SharedPreferences sp = getMyPreferences();
		// A missing key gives "", which leaves the image view unloaded and the text views empty.
		String image = sp.getString("aboutImage", "");
		// No fetch is started without an image address.
		if (StringUtils.isNotBlank(image)) {
			imageFetcher.attachImage(image, aboutImage);
		}
		aboutWeb.setText(sp.getString("aboutWeb", ""));
		aboutTel.setText(sp.getString("aboutTel", ""));
	}

	public void backAction(View view) {
		finish();
	}

	/**
	 * 拨打电话: dials the number shown, if there is one.
	 */
	public void callAction(View view) {
		// Dials what the view shows, so an empty stored number makes this tap do nothing.
		String tel = aboutTel.getText().toString();
		if (StringUtils.isNotBlank(tel)) {
			Utils.call(this, tel);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are reported in onResume and onPause, so each visible span is paired.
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
