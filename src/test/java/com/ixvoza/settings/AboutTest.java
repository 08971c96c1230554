package com.ixvoza.settings;

import static com.ixvoza.main.StartTest.find;
import static com.ixvoza.main.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvoza.AppTest;
import com.ixvoza.netperform.full.R;
import com.tm.corelib.ROContext;
import com.tm.monitoring.CoreMediator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class AboutTest extends AppTest {

    @Before
    public void grant() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
    }

    @After
    public void noAboutPage() {
        server.setAboutPage(null);
    }

    @Test
    public void aboutShowsVersionTextThePageFromTheConfigServerAndLegalNotices() throws Exception {
        server.setAboutPage("<html><body>About from the server</body></html>");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView web = about.findViewById(R.id.web_0);
        assertTrue(await(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null, 20000));

        assertEquals(server.getUrl() + "/mobile_clients/misc/vf_netperform_v01/about.html", Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals("NetPerform " + CoreMediator.getVersionName(), ((TextView) about.findViewById(R.id.txt_1)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.txt_0)).getText().toString().startsWith("NetPerform measures"));

        tap(about, "Legal notices");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Legal notices"));
    }

    @Test
    public void withoutAPageOnTheServerTheBundledPageIsShown() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView web = about.findViewById(R.id.web_0);
        assertTrue(await(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null, 20000));
        assertEquals("file:///android_asset/about.html", Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
