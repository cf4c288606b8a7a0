/*
 * Runs the launch as a user would meet it, through ScreenRunner, printing every screen to standard
 * output. The launch follows the splash on to the guide. A click on the view named "next" must
 * then lead to MainActivity. The test server is started first, so screens that call the API find
 * an address.
 */
package xy.ixbero.vvlive.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xy.ixbero.vvlive.android.auth.TestServer;
import xy.ixbero.vvlive.android.ui.GuideActivity;

/** The program's start, as Android runs it: also the README's start command (it prints each screen). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    @Test
    public void freshInstallShowsSplashThenGuideThenMainWithItsTabs() {
        ScreenRunner runner = new ScreenRunner(System.out);
        Activity guide = runner.launch();
        assertTrue(guide.getClass().getName(), guide instanceof GuideActivity);

        // "next" is matched as visible text or as an app resource id's entry name. click returns
        // the screen where the app rests after following every activity it starts.
        Activity main = runner.click(guide, "next");
        assertTrue(main.getClass().getName(), main instanceof MainActivity);
        // The main screen's TabLayout must hold four tabs.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
    }
}
