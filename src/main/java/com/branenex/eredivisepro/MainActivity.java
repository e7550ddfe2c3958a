/*
 * Runs the app's single WebView screen. onCreate inflates the layout and init enables cookies,
 * builds the loading spinner and hands this activity, the WebView and a remote config address to
 * an AppConfiguration helper. init then registers a TaldeNix instance on the helper and starts the
 * first page load. setConfigData receives the config JSON and uses it to decide whether a forced
 * update dialog blocks the app. The public load, error and connection hooks show or dismiss
 * dialogs on this activity.
 */
package com.branenex.eredivisepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jallanor.AppConfiguration;
import com.jallanor.IAppConfiguration;
import com.taldenix.TaldeNix;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements IAppConfiguration{


    /**
     * One spinner is shared by every page load: webViewStartedLoad shows it and
     * webViewFinishedLoad dismisses it. It is non-cancelable, so it stays up until a finish event
     * arrives.
     */
    public ProgressDialog mDialog;

    private FrameLayout containerView;
    final  String TAG = "TELS";
    /**
     * Remote config address handed to AppConfiguration.init together with the "navpages" key and
     * the WebView.
     */
    final  String CONFIGURATION ="https://app-config.example/mobi15/config.json";

    /**
     * Null until setConfigData runs; checkAppVersion reads it and is only called from there.
     */
    private JSONObject configData;
    private AppConfiguration _appConfig;

    private WebView webView;
    private CookieManager cookieManager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_webview);
        init();
    }

    @Override
    public void setConfigData(JSONObject data) {
        this.configData = data;
        Log.d(TAG," " + this.configData);

        checkAppVersion();
    }

    /**
     * Reads config.version.android. A missing key or a wrong type throws JSONException, which is
     * only logged, so no dialog appears. If the package lookup fails, the installed version stays
     * "1".
     */
    private void checkAppVersion() {

        try {
            String installedVersion = "1";
            final JSONObject android = this.configData.getJSONObject("config").getJSONObject("version").getJSONObject("android");
            try {
                //check the version of the current app
                installedVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG,"error "+e.toString());
            }
            //check if the install Version is the same as in the config file. if not show an update dialog
            if(android.getInt("enableforce")==1 && installedVersion.equals(android.getString("value"))==false){
                final String storelink = android.getString("storelink");
                new AlertDialog.Builder(this)
                        .setTitle("Update Required")
                        .setMessage("A new version is available. Please update to continue using Telegraph Fantasy Football.")
                        .setCancelable(false)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(storelink));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                                // The dialog cannot be cancelled and has only the Update button,
                                // so tapping it opens the store link and then ends the process
                                // with status 1.
                                System.exit(1);
                            }
                        })
                        .show();

            }

        } catch (JSONException e) {
            Log.d(TAG,e.toString());

        }

    }

    /**
     * The order is: cookies on, spinner built, helper initialised, TaldeNix registered, then
     * initWebView and fetchUrl.
     */
    private void init() {

        webView = findViewById(R.id.webView);
        CookieSyncManager.createInstance(this);
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Loading");
        mDialog.setCancelable(false);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        _appConfig = new AppConfiguration();
        _appConfig.init(this, "navpages", CONFIGURATION, webView);

        _appConfig.registerForEvents(new TaldeNix(getApplicationContext()));
        _appConfig.initWebView();
        _appConfig.fetchUrl();
    }

    public void webViewStartedLoad(String url){
        // Repeated start events while the spinner is already up leave a single spinner.
        if(mDialog.isShowing() == false) {
            mDialog.show();
        }
    }

    public void webViewFinishedLoad(String url){
        // Dismissal is unconditional, so a finish event without a matching start is harmless.
        mDialog.dismiss();
    }


    /**
     * Back first walks the WebView history. Only at the start of the history does it ask before
     * leaving. "ja" finishes the activity, and "niet" has no listener, so it just closes the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        if(webView.canGoBack() == true){
            webView.goBack();
        }
        else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("waarschuwing")
                    .setMessage("Weet je zeker dat je EredivisiePRO wil verlaten?")
                    .setPositiveButton("ja", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    })
                    .setNegativeButton("niet", null)
                    .show();
        }
    }

    /**
     * A purely informational alert. The empty OK handler only dismisses it, and the activity stays
     * open.
     */
    public void showConnectionStatusAlert() {
        new AlertDialog.Builder(this).setTitle("Error")
                .setMessage("No Internet connection available!")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).show();
    }

    /**
     * Unlike the connection alert, confirming this error finishes the activity.
     */
    public void showError(String errMsg) {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(errMsg)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();

                            }
                        }).show();
    }


}
