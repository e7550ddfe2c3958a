/*
 * Shows the splash layout. A background thread then waits about half a second, finishes the splash
 * and starts MainActivity without a transition animation.
 */
package com.branenex.eredivisepro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_splash);
    // show the splash briefly, then switch to the main screen
    Thread thread = new Thread() {
      public void run() {
        try {
          // wait needs the monitor of the object it is called on, which here is the Thread
          // subclass itself. An interrupt just ends the wait early.
          synchronized (this) {
            wait(500);
          }
        }
        catch (InterruptedException ex) {                    
        }
        // Finishing first keeps the splash out of the back stack, so Back from MainActivity does
        // not return here.
        finish();
        Intent myIntent = new Intent(SplashActivity.this,
            MainActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        SplashActivity.this.startActivity(myIntent);
      }
    };
    thread.start();

  }
}
