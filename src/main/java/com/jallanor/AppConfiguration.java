/*
 * Loads a remote JSON configuration, sets up a WebView from it and drives page loading, reporting
 * events back to the calling activity and to registered listener objects. init must run first,
 * because it creates the listener list and sets the chrome client. fetchUrl then passes the
 * configuration URL to initJSON. URLs containing "config" are fetched through JSONClient into
 * listenForConfig, and any other URL is loaded in the WebView. webViewClient watches page starts
 * for redirect, appswitcher and config= URLs, which change the shared _configuration and
 * _urlNoConfig and start a new fetch. Callbacks are found by method name through reflection, so a
 * missing method is only logged.
 */
package com.jallanor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jallanor.json.JSONClient;
import com.jallanor.json.JSONListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfiguration {

	private Activity _caller;
	/**
	 * Key under "config" whose "default" entry gives the URL to open once the configuration is
	 * read.
	 */
	private String _navigationNode;
	/**
	 * Current configuration URL; setNewConfigurationFromUrl and the appswitcher branch replace it.
	 */
	private String _configuration;
	private String _configurationDefault;
	/**
	 * Template in which "NEWLEAGUE" is replaced by the value of a config= query parameter.
	 */
	private String _configurationCustomLeague;
	private WebView _webView;
	private JSONObject _configData;
	private LinkedList<Object> _listenerObjects;
    private Animation _loadingHideAnimation;
    private RelativeLayout _loadingLayout;
    private Animation _loadingRevealAnimation;
    /**
     * Page URL saved by a config= navigation, loaded in place of the default after the refetch;
     * empty means none is pending.
     */
    private String _urlNoConfig;
 

    public void init( Activity aClass, String aNavigationNode, String aConfiguration, WebView aWebView ) {
    	_caller = aClass;
    	_navigationNode = aNavigationNode;
    	_configuration = aConfiguration;
    	_webView = aWebView;
    	
    	sharedInit();
    }
    
    public void init( Activity aClass, String aNavigationNode, String aConfiguration, String aConfigurationDefault, String aConfigurationCustomLeague, WebView aWebView ) {
    	_caller = aClass;
    	_navigationNode = aNavigationNode;
    	_configuration = aConfiguration;
    	_configurationDefault = aConfigurationDefault;
    	_configurationCustomLeague = aConfigurationCustomLeague;
    	_webView = aWebView;
    	
    	sharedInit();
    }
    /**
     * Must run before registerForEvents, which adds to the list created here; calling init again
     * discards registered listeners.
     */
    private void sharedInit() {
    	_urlNoConfig = "";
    	_listenerObjects = new LinkedList<Object>();
    	_webView.setWebChromeClient(new WebChromeClient());
    }
       
    /**
     * Loads both animations, looks up the loading overlay and starts hiding it, then installs the
     * client; without this call _loadingLayout stays null and the page handlers skip the overlay.
     */
    public void initWebView( int aHideAnimation, int aRevealAnimation, int aLoadingLayout ) {
    	_loadingHideAnimation = AnimationUtils.loadAnimation( _caller, aHideAnimation ); 
    	_loadingRevealAnimation = AnimationUtils.loadAnimation( _caller, aRevealAnimation ); 
    	_loadingLayout = _caller.findViewById( aLoadingLayout );
    	_loadingLayout.startAnimation( _loadingHideAnimation );
    	initWebView();
    }
    	
    public void initWebView() {
    	_webView.setWebViewClient( webViewClient );   	
    }

    public void fetchUrl() {
    	initJSON( _configuration );
    }
        
    /**
     * For a URL such as "x?storelink=abc&y=1" the match is "abc", the text after "storelink=" up
     * to the next '&' or the end, which is opened with ACTION_VIEW; no match does nothing.
     */
    private void executeStopLoading( String aUrl ) {
    	Pattern pattern = Pattern.compile("(?<=storelink=).+?(?=\\&|$)");
    	Matcher match = pattern.matcher( aUrl );
 
    	if ( match.find() == true ){
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( match.group(0) ));
    		_caller.startActivity( intent );
    	}
    }
      
    /**
     * Looks up a public method on call, or on the caller when call is null, by name with exactly
     * one String, JSONObject or HashMap parameter, or none when aParams is null. Any other
     * parameter type is silently ignored, and lookup or invocation failures are printed and
     * swallowed.
     */
    private void invokeCallerMethod( String aMethod, Object aParams, Object call ) { 
        try { 
            Object toCall = ( call == null ) ? _caller : call;  
            
            if( aParams != null ) {
            	if( String.class.isInstance( aParams )) {
                    toCall.getClass().getMethod( aMethod, String.class ).invoke( toCall, aParams );
            	} else if( JSONObject.class.isInstance( aParams )) {
                    toCall.getClass().getMethod( aMethod, JSONObject.class ).invoke( toCall, aParams );
            	} else if( HashMap.class.isInstance( aParams )) {
                    toCall.getClass().getMethod( aMethod, HashMap.class ).invoke( toCall, aParams );
            	}  	
            } else {
                toCall.getClass().getMethod( aMethod ).invoke( toCall );
            }
        } catch( Exception ex ) { 
            System.out.println( "Cannot access the caller function using : " + aMethod ); 
            System.out.println( ex.getCause() ); 
        }
    }
    
    JSONListener listenForConfig = new JSONListener() {
        public void onRemoteCallComplete(JSONObject jsonResponse){
            // JSONClient hands back null when the request produced no JSON.
            if( jsonResponse == null ) {
            	invokeCallerMethod( "showError", "Unable to contact servers at this time, please check your network configuration", null );
            } else {
            	try { 
            		_configData = jsonResponse;
            		
            		// Create User Agent
            		createUserAgent( _configData.getJSONObject( "config" ) );
            		
                	JSONObject jsonConfig = _configData.getJSONObject( "config" );
                	String defaultURLFromConfig = jsonConfig.getJSONObject( _navigationNode ).getString( "default" );
            		
                	// check if we have direction from config to another configuration
                	String previousConfiguration = _configuration;
                	// A default that itself points at a configuration switches _configuration,
                	// unless a config= navigation is pending, in which case its saved page wins.
                	if( defaultURLFromConfig.contains( "config" ) && _urlNoConfig.equals( "" ) ) {
                    	setNewConfigurationFromUrl( defaultURLFromConfig );
                	}
                	if( !_configuration.equals( previousConfiguration ) ) {

                    	// Configuration changed, so fetch the new one; this callback runs again
                    	// with its result.
                    	initJSON( _configuration );
                		
                	} else {
                		
                		// Determine from where to get default configuration
                		if( !_urlNoConfig.equals( "" ) ) {
                			defaultURLFromConfig = _urlNoConfig;
                			_urlNoConfig = "";
                		} 
                		
                		// send configuration JSON to caller
            			invokeCallerMethod( "setConfigData", _configData, null );
                		
                		// send configuration JSON to registered caller objects
            			runRegisteredListeners( "setConfigData", new HashMap<Integer, CallbackDataClass>() {{ put( 0, new CallbackDataClass( null, null, _configData )); }} );
            			
                		// ask caller to load navigation information
                		invokeCallerMethod( "initNavigation", null, null );
                		
                		// load default web page
            			initJSON( defaultURLFromConfig );
                	}
                	
            	} catch( JSONException e ) { 
            		invokeCallerMethod( "showError", "Unable to load configuration data", null );
            	} 
            }
        }
     };
     
	private void  initJSON( String aConfigUrl ) {
		// Any URL containing "config" is treated as a configuration source and fetched
		// asynchronously; everything else is shown directly.
		if( aConfigUrl.contains( "config" ) ){
			JSONClient configClient = new JSONClient( _caller, listenForConfig );
			configClient.execute( aConfigUrl );
		} else {
			loadPage( aConfigUrl );
		}
    }	
	/**
	 * Examples: "a?config=default" sets _configuration to _configurationDefault, and
	 * "a?config=abc" sets it to the custom-league template with NEWLEAGUE replaced by "abc". Null
	 * templates leave _configuration unchanged, and the last config parameter wins.
	 */
	private void setNewConfigurationFromUrl( String aUrl ){
		String[] queryComponents = aUrl.split("\\?");			

		if (queryComponents.length > 1) {
			String[] allParams = queryComponents[1].split("&");
			for( int i = 0; i<allParams.length; i++ ) {
				String[] pair = allParams[i].split("=");
				if( pair[0].equals("config") ){
					String directTo = pair[1];
					if( directTo.equals("default")){
						if( _configurationDefault != null ) {
							_configuration = _configurationDefault;
						}
					} else if( _configurationCustomLeague != null ) {
						_configuration = _configurationCustomLeague.replace("NEWLEAGUE", directTo);
					}
				}
			}
		}
	}
	/**
	 * Appends config.webViewUserAgent.android to the WebView user agent only if it is not already
	 * contained, so repeated fetches do not stack it. Missing keys leave the agent unchanged, and
	 * the settings below are applied either way.
	 */
	private void createUserAgent( JSONObject aJSONObject ) {
		
		String tempUserAgent = _webView.getSettings().getUserAgentString();
		
		try {
			if( aJSONObject.has( "webViewUserAgent" ) ) {
				if( aJSONObject.getJSONObject( "webViewUserAgent" ).has( "android" ) ) {
					if( !tempUserAgent.contains( aJSONObject.getJSONObject( "webViewUserAgent" ).getString( "android" ) ) ) {
						tempUserAgent = tempUserAgent + " " + aJSONObject.getJSONObject( "webViewUserAgent" ).getString( "android" );
					}
				}
			}
		} catch( JSONException e ) {}
		

    	WebSettings webSettings = _webView.getSettings();
    	webSettings.setUserAgentString( tempUserAgent );
	    webSettings.setJavaScriptEnabled( true );
	    webSettings.setLoadsImagesAutomatically( true );
        webSettings.setAppCachePath(_caller.getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled( true );
        webSettings.setCacheMode( WebSettings.LOAD_DEFAULT );

	}
	
    /**
     * Reports true whenever the system returns any active network info.
     */
    public boolean connected(){
        ConnectivityManager cm = 
                (ConnectivityManager)_caller.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if( ni != null ) {
        	return true;
        } else {
            return false;
        }
    }
	
 	public void loadPage( String aUrl ) {
 		if( connected() ){
 			// The caller hears the URL before loading starts; when offline nothing is loaded.
 			invokeCallerMethod( "updateNavigation", aUrl, null );
 	 		_webView.loadUrl( aUrl );
 		} else {
 			invokeCallerMethod( "showError", "Internet connection unavailable", null );
 		}
 	}
	 		 	
	WebViewClient webViewClient = new WebViewClient() {
	     public boolean shouldOverrideUrlLoading(	final WebView view, final String url ) {
	         // Matching is case-insensitive; the caller and listeners are told about the URL and
	         // the WebView does not follow it.
	         if ( url.toLowerCase().contains( "stoprequest" ) == true ) {

        		 view.stopLoading();
        		 executeStopLoading( url );
        		 
             	 invokeCallerMethod( "webViewOverrideUrlLoading", url, null );
             	 
             	 runRegisteredListeners( "webViewOverrideUrlLoading", new HashMap<Integer, CallbackDataClass>() {{ put( 0, new CallbackDataClass( view, url, null )); }});

        		 return true;
	         } else {
	     		 return false;
	         }
	         
	      }        
   		 @Override
	     public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
 
	    	 // queryComponents[0] is the part before the first '?', and [1] is the text up to the
	    	 // next '?'.
	    	 String[] queryComponents = url.split("\\?");
	    	 if ( queryComponents.length > 1 && queryComponents[ 1 ].toLowerCase().contains( "redirect" ) == true ){

	    		 view.stopLoading();
	    		 executeStopLoading( url );
    		 	 
	    		 Context context = _caller.getApplication();
    		 	 Intent browserIntent;
    		 	 
    		 	 // The final component is dropped and the rest rejoined. "a?redirect=1?x" gives
    		 	 // "a?redirect=1", while "a?redirect" with two parts gives just "a".
    		 	 if( queryComponents.length > 2 ) {	
        			String newUrl = "";
        			for( int i=0; i<queryComponents.length-1; i++ ) {
        				newUrl += queryComponents[i];
        				if( i < queryComponents.length-2 ) {
            				newUrl +=  "?";
        				}
        			}	
        			browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( newUrl ));
    		 	 } else {
    		 		browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( queryComponents[0] ));
    		 	 }
    		 	 // Needed because the intent is started from the application context rather than
    		 	 // an activity.
    		 	 browserIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
    		 	 context.startActivity( browserIntent );
 	    		 
	    	 } else if( queryComponents.length > 1 && queryComponents[ 0 ].toLowerCase().contains( "//appswitcher" ) == true ) { 
	    		 view.stopLoading();
	    		 executeStopLoading( url );
    		 	 // The text between the first and second '?' becomes the configuration, which
    		 	 // initJSON fetches, or loads as a page if it lacks "config".
    		 	 _configuration = queryComponents[ 1 ];
    		 	 initJSON( _configuration );

 	    		Log.i( "MyActivity", "AppConfiguration.onPageStarted() \u2014 appswitcher " );
 	    		
	    	 } else if ( queryComponents.length > 1 && queryComponents[ 1 ].toLowerCase().contains("config=") == true ){
	    		 
	    		setNewConfigurationFromUrl( url );
	    		// Saves the page part so listenForConfig loads it after the new configuration
	    		// instead of the default; the fetch runs even when _configuration did not change.
	    		_urlNoConfig = queryComponents[0];
	    		initJSON( _configuration );
	    		
	    		Log.i( "MyActivity", "AppConfiguration.onPageStarted() \u2014 config " );
	    		
	    	 } else {
	    		// Ordinary page: notify the caller, show the loading overlay and forward the event
	    		// to listeners.
	    		invokeCallerMethod( "webViewStartedLoad", url, null );
	    		if( _loadingLayout != null ) {
	    			_loadingLayout.startAnimation( _loadingRevealAnimation );
	    		}
	         	runRegisteredListeners( "webViewStartedLoad", new HashMap<Integer, CallbackDataClass>() {{ put( 0, new CallbackDataClass( view, url, null )); }});

	    		Log.i( "MyActivity", "AppConfiguration.onPageStarted() \u2014 nothing " );
	    		 
	    	 }
	     }
	     @Override
	     public void onPageFinished(	final WebView view, final String url ) {
	    	// The overlay hidden here was shown in onPageStarted's ordinary branch.
	    	invokeCallerMethod( "webViewFinishedLoad", url, null );
	    	if( _loadingLayout != null ) {
	    		_loadingLayout.startAnimation( _loadingHideAnimation );
	    	}
 		 	runRegisteredListeners( "webViewFinishedLoad", new HashMap<Integer, CallbackDataClass>() {{ put( 0, new CallbackDataClass( view, url, null )); }});
	     }
	};
	
	public void registerForEvents( Object registerObject ){
		_listenerObjects.add( registerObject );
	}
	
	/**
	     * Forwards an event to every registered listener object by reflection.
	     */
	 private void runRegisteredListeners( String func, Map< Integer, CallbackDataClass > params  ) {
		 
		for( Object listener : _listenerObjects ) {
			// Each listener needs a public method of this name taking a HashMap whose key 0 holds
			// the CallbackDataClass.
			invokeCallerMethod( func, params, listener );
		}
	 }
}
