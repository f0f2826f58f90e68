package com.taltanix.daijia.consumer.client365.view.activity;

import com.taltanix.daijia.consumer.client365.R;

/**
 * 代驾协议: shows the driving agreement (string daijia_agreement_text, set in the layout).
 */
public class DaijiaAgreementActivity extends ServicePriceActivity {

	@Override
	protected int getLayout() {
		return R.layout.activity_daijia_agreement;
	}
}
