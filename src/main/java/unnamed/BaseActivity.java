/*
 * Each screen built on this creates the merged-output folder under external storage in onCreate,
 * so later writes find it; getActionBarCompat hands out the AppCompat delegate.
 */
package unnamed;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import java.io.File;

/**
 * Base of the app's screens: makes the app's folders and gives access to the action bar.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        new File(Environment.getExternalStorageDirectory() + "/" + AppState.rootFolder + "/mp3cutter/Merged").mkdirs();
    }

    public AppCompatDelegate getActionBarCompat() {
        return getDelegate();
    }
}
