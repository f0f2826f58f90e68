/*
 * Shows the signed-in member's profile and a menu of account pages, and reloads the profile from
 * the server each time the fragment starts. onCreateView inflates the layout and wires each menu
 * item to onClick, which highlights the tapped item and opens the matching activity. onStart calls
 * onLoadMemberInfo, which posts a signed request. On a good reply the callback replaces the
 * locally stored member and sends message 1 to handler. The handler then reads the member back
 * from the local store, using the id kept in preferences, and fills the avatar, type icon, name,
 * gender and balance views from that stored row rather than from the raw reply.
 */
package com.taltanix.daijia.consumer.client365.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltanix.daijia.consumer.client365.R;
import com.taltanix.daijia.consumer.client365.connector.HttpSender;
import com.taltanix.daijia.consumer.client365.data.Member;
import com.taltanix.daijia.consumer.client365.db.MemberEntityManager;
import com.taltanix.daijia.consumer.client365.utils.IoUtils;
import com.taltanix.daijia.consumer.client365.utils.SecurityUtils;
import com.taltanix.daijia.consumer.client365.utils.Utils;
import com.taltanix.daijia.consumer.client365.view.activity.ActiveMessageActivity;
import com.taltanix.daijia.consumer.client365.view.activity.CommonlyUsedDriverActivity;
import com.taltanix.daijia.consumer.client365.view.activity.CurrentOrderActivity;
import com.taltanix.daijia.consumer.client365.view.activity.HistoryOrderActivity;
import com.taltanix.daijia.consumer.client365.view.activity.MyAccountActivity;
import com.taltanix.daijia.consumer.client365.view.activity.RechargeActivity;
import com.taltanix.daijia.consumer.client365.view.activity.ThePersonalDataActivity;
import com.taltanix.daijia.consumer.client365.view.activity.VipApplicationActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.droidparts.net.image.ImageFetchListener;
import org.droidparts.net.image.ImageFetcher;
import org.json.JSONObject;

/**
 * 个人中心
 */
public class PersonalCenterFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Root view inflated in onCreateView and returned to the framework.
	 */
	private View view;
	private ImageFetcher imageFetcher;
	/**
	 * Local member store, created in onCreateView so it exists before onStart first loads; the
	 * network callback writes to it and handler reads from it.
	 */
	private MemberEntityManager memberEntityManager;
    private TextView personalName;
    private TextView personalPaytype;
    private TextView genderTextView;
    private ImageView personalPhoto;
    private ImageView personalType;
    private TextView balanceTextView;
    /**
     * Last member that handler read from the store; null until the first load completes, or when
     * no stored row matches the saved id.
     */
    private Member member;
    /********账户余额********/
    private TextView myAccount;
    private TextView commDriver;
    private TextView currentOrder;
    private TextView historyOrder;
    private TextView vipApplication;
    private TextView recharge;
    private TextView activeMessage;

	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // Inflated with a null parent, so the root's layout params are not resolved against
	        // container.
	        view = inflater.inflate(R.layout.personal_center_fragment,null);
	        memberEntityManager = new MemberEntityManager(getActivity());
	        personalPhoto =(ImageView)view.findViewById(R.id.personal_photo);
	        personalPhoto.setOnClickListener(this);
	        personalType =(ImageView)view.findViewById(R.id.personal_type);
	        personalName =(TextView)view.findViewById(R.id.personal_name_item);
	        personalPaytype=(TextView)view.findViewById(R.id.personal_paytype);
	        balanceTextView =(TextView)view.findViewById(R.id.personal_balance);
	        genderTextView=(TextView)view.findViewById(R.id.personal_gender_item);
	        // Loads the avatar asynchronously for handler.
	        imageFetcher = new ImageFetcher(getActivity());
	        /********账户余额********/
	        myAccount =(TextView)view.findViewById(R.id.item_my_account);
	        myAccount.setOnClickListener(this);
	        /********常用代驾********/
	        commDriver =(TextView)view.findViewById(R.id.item_comm_driver);
	        commDriver.setOnClickListener(this);
	        /********当前订单********/
	        currentOrder =(TextView)view.findViewById(R.id.item_current_order);
	        currentOrder.setOnClickListener(this);
	        /********历史订单********/
	        historyOrder =(TextView)view.findViewById(R.id.item_history_order);
	        historyOrder.setOnClickListener(this);
	        /********VIP申请********/
	        vipApplication =(TextView)view.findViewById(R.id.item_vip_application);
	        vipApplication.setOnClickListener(this);
	        /********账户充值********/
	        recharge =(TextView)view.findViewById(R.id.item_recharge);
	        recharge.setOnClickListener(this);
	        /********优惠活动********/
	        activeMessage =(TextView)view.findViewById(R.id.item_activce_message);
	        activeMessage.setOnClickListener(this);
	        return view;
	    }

	    @Override
	    public void onStart() {
	        super.onStart();
	        // Runs on every start, not only the first, so coming back from an opened page such as
	        // RechargeActivity reloads the profile and balance.
	        onLoadMemberInfo();
	    }

		@Override
		public void onClick(View view) {
            // getActivity() is null once the fragment is detached, and clicks that arrive then are
            // ignored.
            Activity activity = getActivity();
            if (activity != null) {
            	switch (view.getId()) {
            	/******个人数据*****/
				case R.id.personal_photo:
					Intent personalDataIntent =new Intent(getActivity(),ThePersonalDataActivity.class);
					activity.startActivity(personalDataIntent);
					break;
				 /******账户余额*****/
				case R.id.item_my_account:
                	// Order matters: every item first gets the personal_item_onclick background
                	// back, then the tapped one gets personal_item_unonclick, so exactly one item
                	// is marked.
                	resetItemBackgrounds();
					myAccount.setBackgroundResource(R.drawable.personal_item_unonclick);
					Intent myAccountIntent =new Intent(getActivity(),MyAccountActivity.class);
					activity.startActivity(myAccountIntent);
					break;
				 /******优惠活动*****/
				case R.id.item_activce_message:
                	resetItemBackgrounds();
					activeMessage.setBackgroundResource(R.drawable.personal_item_unonclick);
					Intent activeMessageIntent =new Intent(getActivity(),ActiveMessageActivity.class);
					activity.startActivity(activeMessageIntent);
					break;
				 /******当前订单*****/
				case R.id.item_current_order:
                	resetItemBackgrounds();
					currentOrder.setBackgroundResource(R.drawable.personal_item_unonclick);
					Intent currentOrderIntent =new Intent(getActivity(),CurrentOrderActivity.class);
					activity.startActivity(currentOrderIntent);
					break;
				 /******历史订单*****/
				case R.id.item_history_order:
                	resetItemBackgrounds();
					historyOrder.setBackgroundResource(R.drawable.personal_item_unonclick);
					Intent historyOrderIntent =new Intent(getActivity(),HistoryOrderActivity.class);
					activity.startActivity(historyOrderIntent);
					break;
				 /******VIP申请*****/
				case R.id.item_vip_application:
                	resetItemBackgrounds();
					vipApplication.setBackgroundResource(R.drawable.personal_item_unonclick);
					Intent vipApplicationIntent =new Intent(getActivity(),VipApplicationActivity.class);
					activity.startActivity(vipApplicationIntent);
					break;
				 /******充值*****/
				case R.id.item_recharge:
					resetItemBackgrounds();
					recharge.setBackgroundResource(R.drawable.personal_item_unonclick);
					Intent personalRechargeIntent =new Intent(getActivity(),RechargeActivity.class);
					activity.startActivity(personalRechargeIntent);
					break;
				 /******常用代驾*****/
				case R.id.item_comm_driver:
					resetItemBackgrounds();
					commDriver.setBackgroundResource(R.drawable.personal_item_unonclick);
					Intent commUsedDriverIntent =new Intent(getActivity(),CommonlyUsedDriverActivity.class);
					activity.startActivity(commUsedDriverIntent);
					break;
				default:
					break;
				}
			}
		}
		
		/**
		 * Resets all seven menu items to the default background. onClick runs on the UI thread,
		 * and runOnUiThread runs the runnable at once when called on that thread, so the reset is
		 * done before the caller sets the highlight; run later, it would wipe the highlight out.
		 */
		private void resetItemBackgrounds() {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					myAccount.setBackgroundResource(R.drawable.personal_item_onclick);
					commDriver.setBackgroundResource(R.drawable.personal_item_onclick);
					currentOrder.setBackgroundResource(R.drawable.personal_item_onclick);
					historyOrder.setBackgroundResource(R.drawable.personal_item_onclick);
					vipApplication.setBackgroundResource(R.drawable.personal_item_onclick);
					recharge.setBackgroundResource(R.drawable.personal_item_onclick);
					activeMessage.setBackgroundResource(R.drawable.personal_item_onclick);
				}
			});
		}

	 //查询用户信息
	    private void onLoadMemberInfo(){
	    	// The phone stored under "phone" in the "slw" preferences identifies the member; an
	    	// empty string is sent when none is stored.
	    	String phone = getActivity().getSharedPreferences("slw", Activity.MODE_PRIVATE).getString("phone", "");
			String url = HttpSender.getTargetV3URL("memberInfo");
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("phone", phone));
			params.add(new BasicNameValuePair("appKey","YOUR_APP_KEY"));
			params.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis())));
			// The token is computed from the three parameters above and only then appended, so it
			// is not part of its own input; a parameter added after this line would not be covered
			// by it.
			String token = SecurityUtils.getToken(params);
	        params.add(new BasicNameValuePair("token", token));
	        
	        HttpSender.HttpCallback cb = new HttpSender.HttpCallback() {
				
				@Override
				public void onResponse(HttpResponse response) {
					// Replies other than HTTP 200, and JSON replies whose code is not 0, are
					// dropped without any message and leave the views as they were.
					if (response.getStatusLine().getStatusCode() == 200) {
						String content;
						try {
							content = IoUtils.readInputStream(response.getEntity().getContent());
							JSONObject jo = new JSONObject(content);
							if (jo.optInt("code") == 0) {
								JSONObject data = jo.optJSONObject("data");
								// The stored members are deleted only once the new one is read, so
								// a reply that yields no member leaves the store as it was.
								Member member = Member.fromJson(data,getActivity().getApplicationContext());
								if (member!=null){
									memberEntityManager.delete().execute();
									memberEntityManager.create(member);
								}
								// Message 1 is sent even when fromJson returned null, so the
								// handler still redraws from whatever member is already stored.
								Message m = handler.obtainMessage();
								m.what =1;
								m.sendToTarget();
							}
							} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				@Override
				public void onException(Exception ex) {
					Activity activity = getActivity();
					if (activity != null) {
						Toast.makeText(activity, "请检查您的网络连接", Toast.LENGTH_SHORT).show();
					}
				}
			};
			
			HttpSender.me().httpPost(url, params, cb);
	    }

	    /**
	     * Handler bound to the looper of the thread that creates the fragment; the HTTP callback
	     * passes message 1 to it so the views are updated on that thread.
	     */
	    Handler handler =new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				switch (message.what) {
				case 1:
					 SharedPreferences sharedPreferences =getMyPreferences();
				        if (sharedPreferences !=null){
				        	// The member is looked up by the id saved under "memberID", not taken
				        	// from the reply; 0 is used when none is saved.
				        	Long memberId =sharedPreferences.getLong("memberID", 0);
				        	member = memberEntityManager.findOne(memberId);
				        	// When no stored row matches the id, every view keeps its current
				        	// content.
				        	if (member !=null){
								// Both a null reference and the literal string "null" count as no
								// avatar; the same test is used for name, gender and balance
								// below.
								if (member.memberHead != null && !"null".equals(member.memberHead)) {
									imageFetcher.attachImage(member.memberHead, personalPhoto,null,0, new ImageFetchListener() {
										
										@Override
										public void onFetchProgressChanged(ImageView view,String requestUrl, int total, int downloaded) {
										}
										
										@Override
										public void onFetchFailed(ImageView view,String requestUrl, Exception e) {
										}
										
										@Override
										public void onFetchCompleted(ImageView view,String requestUrl, Bitmap bitmap) {
											// The downloaded bitmap is replaced by a round crop
											// from Utils.getCroppedRoundBitmap before it is shown.
											Bitmap roundBitmap = Utils.getCroppedRoundBitmap(bitmap, 65);
											personalPhoto.setImageBitmap(roundBitmap);
								        }

										@Override
										public void onFetchAdded(ImageView view,
												String requestUrl) {
										}
									});
								}
								// The label is set only when memberCanSign is true; when it is
								// false the view keeps its current text.
								if (member.memberCanSign){
									personalPaytype.setText("(签单用户)");

								}
								// Each of the three known member types picks its own icon; any
								// other value leaves the type icon unchanged.
								if(member.memberType.equals("个人用户")){
									personalType.setImageResource(R.drawable.personal_hy);
								}
								else if (member.memberType.equals("VIP用户")){
									personalType.setImageResource(R.drawable.personal_vip);
								}
								else if (member.memberType.equals("企业用户")){
									personalType.setImageResource(R.drawable.personal_qy);
								}
								if (member.memberName!=null && !"null".equals(member.memberName)){
									personalName.setText(member.memberName);
								}else{
									personalName.setText("");
								}
								if (member.memberGender!=null && !"null".equals(member.memberGender)){
									genderTextView.setText(member.memberGender);
								}else{
									genderTextView.setText("");
								}

								// Without a balance the text reads "余额  :0 ".
								if (member.memberBalance !=null && !"null".equals(member.memberBalance)){
									balanceTextView.setText("余额  :"+member.memberBalance);
								}else{
									balanceTextView.setText("余额  :0 ");
								}

				        	}
				        }
					break;

				default:
					break;
				}
				// Returning false lets the Handler also run its own handleMessage, which does
				// nothing in the base class.
				return false;
			}
		});

		@Override
		public void onResume() {
			super.onResume();
			// Page tracking: onPageStart here and onPageEnd in onPause are called in pairs under
			// the same page name.
			MobclickAgent.onPageStart("MainScreen");
		}

		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("MainScreen");
		}
	
}
