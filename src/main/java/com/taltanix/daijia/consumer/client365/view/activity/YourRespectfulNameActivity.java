/*
 * Lets the user set how they are addressed: a name plus one of two appellations picked with two
 * toggle buttons. onCreate loads the member whose id is saved in the "slw" preferences and fills
 * the form from it. The buttons update the shared appellation field, and the save button posts a
 * signed request whose result arrives through onResponse or onException. Both callbacks dismiss
 * the progress dialog that updateMessage shows, and a response code of 0 closes the screen.
 */
package com.taltanix.daijia.consumer.client365.view.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.Member;
import com.taltanix.daijia.consumer.client365.db.MemberEntityManager;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class YourRespectfulNameActivity extends BaseActivity implements View.OnClickListener,HttpSender.HttpCallback{

	private EditText respectful_name;
	private Button save_respectful_name;
	private Button msButton;
	private Button mrButton;
	/**
	 * Sent as the gender parameter. It stays 先生 unless a stored gender matches or the other button
	 * is tapped.
	 */
	private String appellation = "先生";
	private MemberEntityManager memberEntityManager;
	private Member member;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_your_respectful_name);
		AppManager.getAppManager().addActivity(this);
		
		memberEntityManager = new MemberEntityManager(this);

		save_respectful_name = (Button) findViewById(R.id.save_respectful_name);
		save_respectful_name.setOnClickListener(this);

		respectful_name = (EditText) findViewById(R.id.respectful_name);

		mrButton = (Button) findViewById(R.id.personal_name_mr);
		mrButton.setOnClickListener(this);

		msButton = (Button) findViewById(R.id.personal_name_ms);
		msButton.setOnClickListener(this);

		SharedPreferences sharedPreferences = getSharedPreferences("slw", MODE_PRIVATE);
		// A missing id reads as 0. If the lookup then returns null, the prefill is skipped.
		final Long memberId = sharedPreferences.getLong("memberID", 0);
	
		// onCreate already runs on the UI thread, so runOnUiThread runs this at once. The database
		// read therefore happens on the main thread before onCreate returns.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				member = memberEntityManager.findOne(memberId);
                if(member!=null){
                	//先设置性别
                	if(member.memberGender!=null&&!"null".equals(member.memberGender)){
                		if (member.memberGender.equals("\u5148\u751f")) {
	    					// Both highlights are cleared before one is set, so only the matching
	    					// button stays marked.
	    					resetGenderButtons();
	    					appellation = "先生";
	    					mrButton.setBackgroundResource(R.drawable.mr_onclick);
	    				} else if (member.memberGender.equals("\u5973\u58eb")) {
	    					resetGenderButtons();
	    					appellation = "女士";
	    					msButton.setBackgroundResource(R.drawable.ms_onclick);
	    				}
	    			}
                	//后设置姓名
                	if(member.memberName!=null&&!"null".equals(member.memberName)){
                		respectful_name.setText(member.memberName);
                	}
                }
			}
		});
			    
	}

	public void backAction(View view) {
		finish();
	}

	private void updateMessage(){
		SharedPreferences sharedPreferences = getSharedPreferences("slw", MODE_PRIVATE);
		String phoneNumber = sharedPreferences.getString("phone", "");
		String name = respectful_name.getText().toString();
		name = StringUtils.trimToEmpty(name);
		// Trimming first makes a whitespace-only name blank, so input such as "  " shows the
		// prompt and sends no request.
		if (StringUtils.isBlank(name)) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入您的称谓").setPositiveButton("确定", null).show();
			return;
		}
		//发送更改请求
		progressDialog = ProgressDialog.show(this, "提示","正在保存称谓", true, false);
		String url = HttpSender.getTargetV3URL("updateNameGender");
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("phone", phoneNumber));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("gender", appellation));
		params.add(new BasicNameValuePair("appKey", "YOUR_APP_KEY"));
		params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
		// The token is computed from the five params above and appended afterwards, so it never
		// covers itself. Any param added after this line falls outside the signature.
		String token = SecurityUtils.getToken(params);
		params.add(new BasicNameValuePair("token", token));
		
		HttpSender.me().httpPost(url,params,this);
	}

	@Override
	public void onResponse(HttpResponse response) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Any status other than 200 skips the body. A 200 body that fails to read or parse is
		// logged and shown as a server error.
		if (response.getStatusLine().getStatusCode()==200) {
			try {
				String content = IoUtils.readInputStream(response.getEntity().getContent());
				JSONObject jo = new JSONObject(content);
				// optInt returns 0 when "code" is absent, so a 200 JSON body with no code is
				// treated as success.
				if (jo.optInt("code") == 0) {// 成功
					Toast.makeText(this, "称谓修改成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {// 失败，直接展现message
					String message = jo.optString("message");
					// Falls back to a generic server-error text when the server sends no message.
					if (StringUtils.isBlank(message)) {
						message = "内部服务器错误";
					}
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "内部服务器错误", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onException(Exception ex) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Toast.makeText(this, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.save_respectful_name:
			updateMessage();
			break;
		case R.id.personal_name_mr:
			// Resetting and then highlighting keeps exactly one button marked and the appellation
			// in step with it.
			resetGenderButtons();
			mrButton.setBackgroundResource(R.drawable.mr_onclick);
			appellation = "先生";
			break;

		case R.id.personal_name_ms:
			resetGenderButtons();
			msButton.setBackgroundResource(R.drawable.ms_onclick);
			appellation = "女士";
			break;
		}
	}

	private void resetGenderButtons(){
		msButton.setBackgroundResource(R.drawable.ms_unonclick);
		mrButton.setBackgroundResource(R.drawable.mr_unonclick);
	}
	

	public void onResume() {
	    super.onResume();
	    // This page start pairs with the page end in onPause, so the analytics timing brackets
	    // each period the screen is visible.
	    MobclickAgent.onPageStart("SplashScreen");
	    MobclickAgent.onResume(this);		// 友盟统计时长
	}
	 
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
