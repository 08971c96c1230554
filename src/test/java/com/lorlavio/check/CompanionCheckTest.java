package com.lorlavio.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ixvoza.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CompanionCheckTest extends AppTest {

    /** Its package and status names are hidden (empty), so no companion app is found. */
    @Test
    public void theCheckFindsNoCompanionApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        assertFalse(CompanionCheck.isAppAvailable(app));
        assertEquals("", CompanionCheck.getAppVersionInfo(app));
        assertNull(CompanionCheck.fetchRemoteValue(app));
    }
}
