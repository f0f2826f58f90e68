package com.taltanix.daijia.consumer.client365.view.activity;

import android.os.Bundle;
import android.view.View;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 服务价格: shows the price table (string service_price_text, set in the layout).
 */
public class ServicePriceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		AppManager.getAppManager().addActivity(this);
	}

	/**
	 * The page's layout; DaijiaAgreementActivity shows its own text the same way.
	 */
	protected int getLayout() {
		return R.layout.activity_service_price;
	}

	public void backAction(View view) {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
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
