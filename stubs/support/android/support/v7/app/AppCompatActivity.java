// Stand-in for the support library's AppCompatActivity (not served by Maven Central): the
// platform Activity does the work, and its platform FragmentManager serves as the support one.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // Gives the platform manager, unlike the library, whose support FragmentManager is its own
        // class.
        return getFragmentManager();
    }
}
