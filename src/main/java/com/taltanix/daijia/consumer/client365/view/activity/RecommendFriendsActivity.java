/*
 * Reads three share values from the app preferences in onCreate, puts them into an image view and
 * two text views, and lets the user hand the shown title and content to another app through a
 * system chooser. shareAction reads back the text views rather than the preferences, so it sends
 * exactly what onCreate displayed, empty strings included when nothing was stored.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import org.droidparts.net.image.ImageFetcher;

/**
 * 推荐给好友: shows the share* settings that MainActivity stored from getAppSetting and shares
 * the title and content through the apps that take text.
 */
public class RecommendFriendsActivity extends BaseActivity {

	private ImageView shareImage;
	private TextView shareTitle;
	private TextView shareContent;
	private ImageFetcher imageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_friends);
		AppManager.getAppManager().addActivity(this);
		// One fetcher per screen, bound to this activity, loads the share image into its view in
		// the background.
		imageFetcher = new ImageFetcher(this);

		shareImage = (ImageView) findViewById(R.id.share_image);
		shareTitle = (TextView) findViewById(R.id.share_title);
		shareContent = (TextView) findViewById(R.id.share_content);

		SharedPreferences sp = getMyPreferences();
		String image = sp.getString("shareImage", "");
		// No fetch is started without an image address.
		if (StringUtils.isNotBlank(image)) {
			imageFetcher.attachImage(image, shareImage);
		}
		shareTitle.setText(sp.getString("shareTitle", ""));
		shareContent.setText(sp.getString("shareContent", ""));
	}

	public void backAction(View view) {
		finish();
	}

	/**
	 * 分享: offers the title and content to every app that takes plain text.
	 */
	public void shareAction(View view) {
		// An ACTION_SEND intent with type text/plain is what the chooser matches against; empty
		// title or content is still sent as it stands.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle.getText().toString());
		intent.putExtra(Intent.EXTRA_TEXT, shareContent.getText().toString());
		startActivity(Intent.createChooser(intent, "分享到"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics page timing is paired: onPageStart here and onPageEnd in onPause, under the
		// same page name.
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
		// receiver is not declared here, so it comes from BaseActivity; it is unregistered once
		// the screen is destroyed.
		unregisterReceiver(receiver);
	}
}
