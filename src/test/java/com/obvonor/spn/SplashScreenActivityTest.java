/*
 * Finds the launcher activity through the package manager instead of by class name and starts it
 * with the launch intent. It then advances the main looper to show that the hand-off to
 * LoginActivity happens at 3000 ms and not before.
 */
package com.obvonor.spn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The start: the launcher activity that the manifest names opens the login screen after 3 seconds. */
public class SplashScreenActivityTest extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensLoginAfterThreeSeconds() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(type, launcher).setup().get();

        // 2900 ms is just short of the 3000 ms delay, so the splash must still be running; the
        // next 100 ms reaches the delay exactly.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertTrue(!splash.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        assertTrue(splash.isFinishing());
        // The intent returned by startedBy is passed to launch, so login opens with what the
        // splash actually sent.
        LoginActivity login = launch(LoginActivity.class, startedBy(splash, LoginActivity.class));
        assertNotNull(login.findViewById(R.id.edit_email));
    }
}
