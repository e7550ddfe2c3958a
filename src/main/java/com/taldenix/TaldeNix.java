package com.taldenix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TaldeNix {

	static  final String TAG = "RMA";

	static  final String REQUEST_TALDENIX_CALLBACK = "ratemyappcallback";
	static  final String UNSUCESSFUL_TALDENIX_CALLBACK = "unsuccessfulRate";
	static  final String SUCESSFUL_TALDENIX_CALLBACK = "successfulRate";

	private SharedPreferences _prefs;
	private Integer _countCurrent;
	private Integer _countThreshold;
	private Boolean _complete;
	private JSONObject _rmaConfig;
	private WebView _webview;
	private String _currentUrl;
	private String _url;
	private JSONObject _configData;


	/**
	 * First run writes defaults once; later runs read the stored count and completion flag.
	 */
	public TaldeNix(Context c){
		this._prefs = PreferenceManager.getDefaultSharedPreferences(c);
		if (!_prefs.contains("TaldeNixInit")) {
			_prefs.edit().putString("TaldeNixInit","TaldeNixInitialised").commit();
			_prefs.edit().putInt("TaldeNixCount",0).commit();
			_prefs.edit().putBoolean("TaldeNixComplete",false).commit();
		}
		_countCurrent = _prefs.getInt("TaldeNixCount", 0);
		_complete = _prefs.getBoolean("TaldeNixComplete", false);
		// Zero means no threshold loaded yet; setConfigData fills it once.
		_countThreshold =0;
		_currentUrl ="";
		_url ="";
	}


	/**
	 * A URL containing the callback marker ends or resets the prompt cycle: unsuccessful resets
	 * the count, successful also marks it complete so no prompt appears again.
	 */
	public void webViewOverrideUrlLoading(HashMap params){
		invokeCallback(params);

		//Rate my app callback event received
		if (_url.contains(REQUEST_TALDENIX_CALLBACK) && !_url.equals("")) {
			if (_url.contains(UNSUCESSFUL_TALDENIX_CALLBACK)) {
				_countCurrent=0;
				_prefs.edit().putInt("TaldeNixCount",_countCurrent).commit();
			}
			else if (_url.contains(SUCESSFUL_TALDENIX_CALLBACK)) {
				_countCurrent=0;
				_complete =true;
				_prefs.edit().putBoolean("TaldeNixComplete",true).commit();
				_prefs.edit().putInt("TaldeNixCount",_countCurrent).commit();
			}
		}
	}

	/**
	 * The count rises only when the URL changes, so reloading the same page is not counted twice.
	 */
	public  void webViewFinishedLoad(HashMap params){

		invokeCallback(params);


		if (!_prefs.getBoolean("TaldeNixComplete", false)){
			// Total screen count.
			// add a shared preference to count number of screens
			// if screen count has reached threshold, show RateMe
			if (!_url.equals(_currentUrl))
			{
				_currentUrl=_url;
				_countCurrent+=1;
				_prefs.edit().putInt("TaldeNixCount",_countCurrent).commit();
			}

			// With limit 5, the prompt runs on the fifth distinct page and every later one until a
			// callback resets the count; fragment URLs never trigger it.
			if (_countThreshold > 0 &&_countThreshold<=_countCurrent && !_url.contains("#")){
				// Threshold reached
				// The total screen count has reached the RateMe limit, so running invitation Call
				_webview.loadUrl("javascript:TaldeNix.init('android');");
			}
		}
	}

	/**
	 * Requires invokeCallback to have set the taldenix config; a missing limit leaves the
	 * threshold at zero and prompting off.
	 */
	public  void setConfigData(HashMap params) {

		invokeCallback(params);

		try {

			// get the taldenix config limit and store it as the threshold, once
			if(_countThreshold == 0 )
			{
				_countThreshold = Integer.parseInt(_rmaConfig.getString("limit"));
				
			}

		} catch (JSONException e) {
		}
	}
	
	// reads url, view and config data from the event object by reflection
	private void invokeCallback(HashMap params){

		try {
			Method m = params.get(0).getClass().getMethod("getUrl");
			String url  = (String)m.invoke(params.get(0));
			if (url!=null) {
				_url = url;
			}
			
			m = params.get(0).getClass().getMethod("getView");
			WebView view  = (WebView)m.invoke(params.get(0));
			if (view!=null) {
				_webview = view;
			}

			m = params.get(0).getClass().getMethod("getConfigData");
			JSONObject configdata  = (JSONObject)m.invoke(params.get(0));
			if (configdata!=null) {
				_configData = configdata;
				_rmaConfig = _configData.getJSONObject("taldenix");
			}


			
		} catch (Exception e) {
		}
		
	}
	

}
