/*
 * Stand-in for the Android device that starts the app: it runs the relay stand-in (StubRelay),
 * points the app's islandpong.relay_url setting at it, and has Robolectric launch the activity
 * that the manifest names for MAIN/LAUNCHER. It prints what the screen then shows.
 * Run: mvn -B test -Dtest=StartApp
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import relay.StubRelay;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (StubRelay relay = new StubRelay()) {
            System.setProperty("islandpong.relay_url", relay.url());
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Relay stand-in at " + relay.url() + ", launched " + launch.getComponent());
            show(Robolectric.buildActivity(activity, launch).setup().get().getWindow().getDecorView());
        }
    }

    private static void show(View view) {
        if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
            String name = view.getResources().getResourceEntryName(view.getId());
            String shown = view instanceof TextView ? ((TextView) view).getText().toString().replace("\n", " / ")
                    : view.getWidth() + "x" + view.getHeight();
            System.out.println(String.format("%-18s %s", name, shown));
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                show(((ViewGroup) view).getChildAt(index));
            }
        }
    }
}
