/*
 * Declares callbacks; showError and setConfigData match names AppConfiguration invokes
 * reflectively.
 */
package com.jallanor;

import org.json.JSONObject;

public interface IAppConfiguration {
	
    public void showError( String aMessage ) ;
    public void showConnectionStatusAlert();
    public void setConfigData( JSONObject aConfigData );
}
