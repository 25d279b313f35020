// Stand-in for the ad network's app-open ad screen (an ad service, not in this repo): it takes
// the placement and scene it is sent and closes, as the screen does when no ad is shown.
package app.sellanix.vpn;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SplashAdShowActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SplashAdShowActivity", "no ad for placement " + getIntent().getStringExtra("placementId")
                + ", scene " + getIntent().getStringExtra("sceneID"));
        finish();
    }
}
