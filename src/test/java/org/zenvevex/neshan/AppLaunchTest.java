/*
 * Launches the main activity under Robolectric and checks the first screen it builds: it reaches
 * the resumed state, has a map fragment whose map view carries at least one layer, shows the
 * search field and footer, and puts two drawer fragments inside the drawer layout, one on each
 * side. TestApp.server() is called once before the class's tests, so the launch has the test
 * server to talk to.
 */
package org.zenvevex.neshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @BeforeClass
    public static void startServer() {
        TestApp.server();
    }

    @Test
    public void launcherOpensTheMainScreenWithMapSearchFooterAndDrawers() {
        MainActivity2 activity = TestApp.launch().get();

        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        assertNotNull(activity.getMapFragment());
        assertTrue("the base layer is on the map", activity.getMapView().getLayers().count() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvSearch).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vFooter).getVisibility());
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        Fragment left = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLeftDrawer);
        // The left drawer is looked up through the fragment manager and the right one through the
        // activity's getter; both are checked by the gravity in their DrawerLayout.LayoutParams,
        // which is what decides the side each panel slides in from.
        assertEquals(Gravity.LEFT, ((DrawerLayout.LayoutParams) left.getView().getLayoutParams()).gravity);
        assertEquals(Gravity.RIGHT,
                ((DrawerLayout.LayoutParams) activity.getRightDrawerFragment().getView().getLayoutParams()).gravity);
        // The parent check ties the left drawer's view directly to the drawer layout found above.
        assertEquals(drawers, left.getView().getParent());
    }
}
