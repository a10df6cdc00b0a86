package unnamed;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ads and does nothing.
 */
public class AdManager {

    public static void init(Activity activity) {
    }
}
