/*
 * Shows the settings screen: links to information pages, the customer service number, an update
 * check and logout. onCreateView wires the menu rows to onClick. onStart fills in the app's
 * version name and picks a service number from the locally stored phone entries, based on the
 * login flag, city and company id held in preferences. onClick opens the matching activity, dials
 * the number currently shown, starts an update check whose result comes back to a listener, or
 * asks for confirmation before clearing the login flags and closing all activities.
 */
package com.taltanix.daijia.consumer.client365.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.adapter.AppManager;
import com.taltanix.daijia.consumer.client365.data.AppTelsInfo;
import com.taltanix.daijia.consumer.client365.db.AppTelsInfoEntityManager;
import com.taltanix.daijia.consumer.client365.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.client365.utils.Utils;
import com.taltanix.daijia.consumer.client365.view.activity.AboutUsActivity;
import com.taltanix.daijia.consumer.client365.view.activity.DaijiaAgreementActivity;
import com.taltanix.daijia.consumer.client365.view.activity.FeedbackActivity;
import com.taltanix.daijia.consumer.client365.view.activity.RecommendFriendsActivity;
import com.taltanix.daijia.consumer.client365.view.activity.ServicePriceActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置
 */
@SuppressLint("CommitPrefEdits")
public class SetUpFragment extends BaseFragment implements View.OnClickListener{
	private View view;
	private TextView versions_code;
	private TextView service_phone;
    /**
     * Phone entries, reloaded from the local store on each onStart; the initial empty list is
     * replaced there.
     */
    private List<AppTelsInfo> appTelsInfos =new ArrayList<AppTelsInfo>();
    private AppTelsInfoEntityManager appTelsInfoEntityManager;
    /**
     * Reference to the entry currently being examined in the onStart loops.
     */
    private AppTelsInfo appTelsInfo;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.set_up_fragment,null);
        appTelsInfoEntityManager =new AppTelsInfoEntityManager(getActivity());
        view.findViewById(R.id.service_price).setOnClickListener(this);
        view.findViewById(R.id.share_friends).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.about_us).setOnClickListener(this);
        view.findViewById(R.id.driving_agreement).setOnClickListener(this);
        view.findViewById(R.id.service_hotline).setOnClickListener(this);
        view.findViewById(R.id.new_versions).setOnClickListener(this);
        view.findViewById(R.id.exit).setOnClickListener(this);
        versions_code =(TextView)view.findViewById(R.id.versions_code);
        service_phone =(TextView)view.findViewById(R.id.service_phone);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on the UI thread, so runOnUiThread runs this body at once rather than
        // later.
        getActivity().runOnUiThread(new Runnable() {
        		@Override
				public void run() {
        			versions_code.setText(getVersionName());
    		        SharedPreferences sp = getMyPreferences();
    		        // Company id from preferences, 0 when absent; used below to find the
    		        // customer's own company entry.
    		        Long companyID =sp.getLong("compantID", 0);
    		        String customerCity =sp.getString("city", "");
    		        boolean isLogin =sp.getBoolean("login", false);//是否正常登录
    		        // If the store holds no entries, neither loop runs and service_phone keeps the
    		        // text from the layout.
    		        appTelsInfos=appTelsInfoEntityManager.findAll();       
    		        // Logged in: an entry in the customer's city wins and ends the search if it
    		        // equals the company's entry or is a main entry. Main entries in other cities
    		        // are written as they are met but do not stop the loop, so a later same-city
    		        // match overwrites them. With no such match, the last one stays shown.
    		        // Example: for [main entry in another city, company entry in the customer's
    		        // city], the first tel is shown, then the second replaces it and the method
    		        // returns.
    		        if (isLogin){  		        	
    		            for (int i =0;i<appTelsInfos.size();i++){
    		            	appTelsInfo=appTelsInfos.get(i);
    		                   if (appTelsInfo.city.equals(customerCity)){  	                	   
    		                     // findOne(companyID) is queried again for each same-city entry
    		                     // and compared with equals.
    		                     if (appTelsInfo.equals(appTelsInfoEntityManager.findOne(companyID)) && appTelsInfo.tel!=null){
    		                    	 service_phone.setText(appTelsInfo.tel);
    		                       return;
    		                    }else if (appTelsInfo.isMain && appTelsInfo.tel!=null){
    		                    	service_phone.setText(appTelsInfo.tel);
    		                       return;
    		                     }
    		                   }else{
    		                        if (appTelsInfo.isMain){
    		                        	service_phone.setText(appTelsInfo.tel);
    		                        }
    		                   }  	         
    		              }       	 
    		        }  
                else {
    		    	 // Not logged in: both city branches stop at the first entry with a non-null
    		    	 // tel, so in effect that entry is shown whatever its city or main flag.
    		    	 for (int i =0;i<appTelsInfos.size();i++){
    		    		 appTelsInfo=appTelsInfos.get(i);
    		    		 if (appTelsInfo.city.equals(customerCity)){
    		    			 if (appTelsInfo.isMain && appTelsInfo.tel!=null){
    		    				 service_phone.setText(appTelsInfo.tel);
    		    				 break;
    		    			 }else if(appTelsInfo.tel!=null){
    		    				 service_phone.setText(appTelsInfo.tel);
    		    				 break;
    		    			 }
    		    		 }else{
    		    			 if (appTelsInfo.isMain && appTelsInfo.tel!=null){
    		    				 service_phone.setText(appTelsInfo.tel);
    		    				break;
    		    			 }else if(appTelsInfo.tel!=null){
    		    				 service_phone.setText(appTelsInfo.tel);
    		    				 break;
    		    			 }
    		    		 }
    		    	 }
    		    }
				}
			});
    }
    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        if (activity != null) {
            switch (view.getId()) {
                case R.id.feedback:
                    Intent feedbackIntent =new Intent(getActivity(),FeedbackActivity.class);
                    activity.startActivity(feedbackIntent);
                    break;
                case R.id.share_friends:
                	Intent shareIntent =new Intent(getActivity(),RecommendFriendsActivity.class);
                	activity.startActivity(shareIntent);
                    break;
                case R.id.service_price:
                	Intent priceIntent =new Intent(getActivity(),ServicePriceActivity.class);
                	activity.startActivity(priceIntent);
                    break;
                case R.id.about_us:
                	Intent aboutIntent =new Intent(getActivity(),AboutUsActivity.class);
                	activity.startActivity(aboutIntent);
                    break;
                case R.id.driving_agreement:
                	Intent daijiaAgreementIntent =new Intent(getActivity(),DaijiaAgreementActivity.class);
                	activity.startActivity(daijiaAgreementIntent);
                    break;
                case R.id.service_hotline:
                	// Dials whatever onStart last put in service_phone.
                	Utils.call(getActivity(), service_phone.getText().toString());
                    break;
                case R.id.new_versions:
                	// Allows the check over mobile data as well as over wifi.
                	UmengUpdateAgent.setUpdateOnlyWifi(false);
                    // 强制更新提醒
                    UmengUpdateAgent.forceUpdate(getActivity());	
                	// The listener is set before update is called so the result of this check
                	// reaches it; statuses other than 0, 1 and 3 are ignored.
                	UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
						
						@Override
						public void onUpdateReturned(int updateStatus,
								UpdateResponse updateInfo) {
							 switch (updateStatus) {
						         case 0: // has update
						        	 // The result can arrive after the fragment is detached, so
						        	 // each case checks getActivity() before showing anything.
						        	 Activity updateActivity = getActivity();
						             if (updateActivity != null) {
						            	 UmengUpdateAgent.showUpdateDialog(getActivity(), updateInfo);
						             }                
						             break;
						         case 1: // has no update
						        	 Activity noUpdateActivity = getActivity();
						             if (noUpdateActivity != null) {
						            	 Toast.makeText(noUpdateActivity, "您使用的是最新版本，不需要更新", Toast.LENGTH_SHORT).show();
						             }  
						             break;
						         case 3: // time out
							             Activity timeoutActivity = getActivity();
							             if (timeoutActivity != null) {
							            	 Toast.makeText(timeoutActivity, "请求超时，请稍后再试", Toast.LENGTH_SHORT)
						                         .show();
							             }
							             break;
						         default:
						             break;
						     }
						}
					});
                    // 手动更新
                    UmengUpdateAgent.update(getActivity());
                    break;
                case R.id.exit:
                    Dialog dialog =new AlertDialog.Builder(getActivity()).setTitle("信息提示")
                            .setMessage("确定要退出系统吗?").setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Logging out clears "login" and "isAgreed". The editor is
                                    // committed through the API adapter rather than directly,
                                    // which is why the class suppresses the CommitPrefEdits lint
                                    // check.
                                    SharedPreferences.Editor editor = getPreferencesEditor();
                                    editor.putBoolean("login",false);editor.putBoolean("isAgreed", false);
                                    ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                                    // Closes every activity tracked by AppManager, ending the
                                    // visible app.
                                    AppManager.getAppManager().finishAllActivity();
                                }
                            }).setNeutralButton("取消",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    dialog.show();
                    break;
            }
        }
    }
    
   //获取版本号
   private String  getVersionName() {
       //获取packagemanager的实例
       PackageManager packageManager = getActivity().getPackageManager();
       PackageInfo packInfo = null;
	try {
		// Looks up this app's own package with no extra flags; only versionName is used.
		packInfo = packageManager.getPackageInfo(getActivity().getPackageName(),0);
	} catch (PackageManager.NameNotFoundException e) {
	}
       return packInfo.versionName;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking uses the same page name in onResume and onPause, so each start is matched
		// by an end.
		MobclickAgent.onPageStart("MainScreen");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainScreen");
		
	}
   
}
