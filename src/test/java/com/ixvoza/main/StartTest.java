package com.ixvoza.main;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.ixvoza.AppTest;
import com.ixvoza.permission.TutorialActivity;
import com.ixvoza.speedtest.SpeedTestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class StartTest extends AppTest {

    @Test
    public void firstStartWithoutPermissionsOpensTheTutorial() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withPermissionsTheSplashOpensTheSpeedTest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(com.tm.corelib.ROContext.getRequiredPermissionsNotGranted());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null, 3000);
        assertEquals(SpeedTestActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
