// Starts the app in Robolectric, its host: the launcher activity with Bluetooth on and two stand-in
// Gini devices nearby, one of them without a name; prints what the main screen then lists.
// Run: mvn -B -q test -Dtest=StartGini -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belmevex.gini.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartGini {
    @Test
    public void start() throws Exception {
        GiniDevice.switchBluetooth(true);
        GiniDevice kitchen = new GiniDevice("C0:FF:EE:00:00:01", "Gini Küche", "http://gini-server.example/api", 8800);
        GiniDevice unnamed = new GiniDevice("C0:FF:EE:00:00:02", null, "http://gini-server.example/api", 8800);

        // The launcher activity, as the manifest names it.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher).setup().get();

        GiniDevice.runUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        kitchen.advertise(-60);
        unnamed.advertise(-70);
        TableLayout table = activity.findViewById(R.id.btDeviceTable);
        GiniDevice.runUntil(() -> table.getChildCount() == 2);

        System.out.println(activity.getTitle() + " lists " + table.getChildCount() + " devices:");
        for (int i = 0; i < table.getChildCount(); i++) {
            System.out.println("  " + ((TextView) table.getChildAt(i).findViewById(R.id.cellTitleTextView)).getText());
        }
    }
}
