/*
 * Gives fragments the private "slw" preferences and an editor for them; both are null while no
 * activity is attached.
 */
package com.taltanix.daijia.consumer.client365.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

@SuppressLint("CommitPrefEdits")
public class BaseFragment extends Fragment{
	public SharedPreferences getMyPreferences(){
		Activity activity = getActivity();
		SharedPreferences sp = null;
		if (activity != null) {
			sp = activity.getSharedPreferences("slw",Context.MODE_PRIVATE);
		}
		return sp;
	}
	
	public SharedPreferences.Editor getPreferencesEditor(){
		SharedPreferences.Editor editor = null;
		// Callers must null-check the editor and commit it themselves, which the lint suppression
		// above permits.
		if (getMyPreferences() != null) {
			editor = getMyPreferences().edit();
		}
		return editor;
	}
}
