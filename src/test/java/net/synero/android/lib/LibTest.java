/*
 * Runs each test under Robolectric. Before each test it builds an activity and fills the
 * Application statics that the library reads: context, app context, resources, display metrics,
 * save prefix and loader.
 */
package net.synero.android.lib;

import android.app.Activity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.synero.android.lib.resources.ResourceLoader;
import net.synero.android.lib.sys.Application;

/** Gives the library the statics that Application sets, from a plain activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibTest {
    protected Activity activity;

    @Before
    public void setUpStatics() {
        // setup takes the new activity through its lifecycle to resumed, and each test gets its
        // own activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application.context = activity;
        Application.appContext = activity.getApplicationContext();
        Application.resources = activity.getResources();
        Application.displayMetrics = Application.resources.getDisplayMetrics();
        Application.savePrefix = "test";
        Application.loader = new ResourceLoader(activity);
    }
}
