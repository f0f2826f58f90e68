/*
 * Base for the app's activities. On create it registers a receiver for NEW_NOTICE_ARRIVED
 * broadcasts, adds itself to the Application's activity list and constructs a CrashHandler. It
 * also exposes the private "slw" preferences that subclasses use for the stored location and
 * address; unregistering the receiver is left to subclasses' onDestroy.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.taltanix.daijia.consumer.client365.Application;
import com.taltanix.daijia.consumer.client365.utils.CrashHandler;

/**
 * 基类
 */
public class BaseActivity extends FragmentActivity {
	protected Application mApp;
	protected MemberBroadcastReceiver receiver;

	/**
	 * Broadcasts with this action are expected to carry "title" and "message" extras, which the
	 * receiver shows in a dialog.
	 */
	public static final String NEW_NOTICE_ARRIVED = "com.taltanix.daijia.consumer.client365.view.activity.NEW_NOTICE_ARRIVED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		receiver = new MemberBroadcastReceiver();
		// 广播
		IntentFilter intentFilter = new IntentFilter(NEW_NOTICE_ARRIVED);
		registerReceiver(receiver, intentFilter);

		mApp = (Application) Application.getContext();
		mApp.addActivity(this);
		new CrashHandler(mApp);
	}

	/**
	 * 获取共享配置
	 * 
	 * @return
	 */
	public SharedPreferences getMyPreferences() {
		// Every call opens the same preferences file, so reads here and writes through
		// getPreferencesEditor share data.
		return getSharedPreferences("slw", Context.MODE_PRIVATE);
	}

	/**
	 * 获取共享配置的编辑
	 * 
	 * @return
	 */
	@SuppressLint("CommitPrefEdits")
	public SharedPreferences.Editor getPreferencesEditor() {
		// Returns a fresh editor with nothing committed; the caller must apply or commit it.
		return getMyPreferences().edit();
	}

	/**
	 * 消息接收广播
	 */
	class MemberBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives a null title or message. The dialog's OK button opens
			// ActiveMessageActivity.
			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");

			AlertDialog.Builder localBuilder = new AlertDialog.Builder(BaseActivity.this);
			localBuilder.setTitle(title);
			localBuilder.setMessage(message);
			localBuilder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Intent noticeIntent=new Intent();
							noticeIntent.setClass(BaseActivity.this, ActiveMessageActivity.class);
							startActivity(noticeIntent);
						}
				      }).show();
		}

	}
}
