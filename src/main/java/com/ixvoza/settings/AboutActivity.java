package com.ixvoza.settings;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tm.corelib.ROContext;
import com.ixvoza.gui.TabNavigator;
import com.ixvoza.gui.ToolbarActivity;
import com.ixvoza.netperform.full.R;
import com.ixvoza.util.ActivityNavigator;
import com.ixvoza.util.DialogHelper;
import com.ixvoza.util.TextViewValidate;

import java.io.IOException;

/**
 * This class shows the about page. The URL of the page is selected by the {@link AboutUrlLoader} from a list which is
 * downloaded from the configuration server. If loading fails or no URL matches, the about page from the assets is
 * shown.
 */
public class AboutActivity extends ToolbarActivity implements Handler.Callback
{
	/**
	 * Webview client for the about site
	 */
	public class AboutWebViewClient extends WebViewClient
	{

		@Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{

			// if error load about page from assets
			String url = getAboutPageUrl();
			// Falls back to the bundled asset page on a load error. Nothing is loaded when the
			// asset does not exist.
			if (url != null) view.loadUrl(url);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
		}
	}

	private StringBuilder	loadedText;
	private Handler messageHandler;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// inflate view
		setContentView(R.layout.activity_about);

		setupToolbar();
		showUpButton();
		removeToolbarLogo();

		// set version name
		TextViewValidate txt = (TextViewValidate) findViewById(R.id.txt_1);
		txt.setText("AppName " + ActivityNavigator.getVersionInfo(getApplicationContext()));

        // set up webview
        webView = (WebView) findViewById(R.id.web_0);
		webView.setWebViewClient(new AboutWebViewClient());

		// format about text
		TextView tv = (TextView) findViewById(R.id.txt_0);
		if (tv != null)
		{
			String aboutText = (String) tv.getText();
			tv.setText(ActivityNavigator.formatText(aboutText, getApplicationContext()));
		}

        // initiate loader for content
        messageHandler = new Handler(this);
        // The loader reports through messageHandler, which delivers on this activity's thread, and
        // handleMessage loads the resulting URL.
        new AboutUrlLoader(messageHandler, getApplicationContext()).execute();
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		// update current navigation tab
		new TabNavigator(this).selectTab(3);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// remove pending messages
		if (messageHandler != null)
		{
			// Drops results still queued, so handleMessage does not act after the WebView is
			// destroyed.
			messageHandler.removeMessages(AboutUrlLoader.MSG_OK);
			messageHandler.removeMessages(AboutUrlLoader.MSG_INVALID_CONFIG);
			messageHandler.removeMessages(AboutUrlLoader.MSG_INVALID_URLS);
		}

		// clear webview
		if (webView != null)
		{
			webView.clearCache(true);
			webView.clearView();
			webView.freeMemory();
			((RelativeLayout) findViewById(R.id.rlt_0)).removeView(webView);
			webView.destroy();
			webView = null;
		}
	}

    /**
     * When loading of the about page URL is finished this handler loads the delivered URL, or the about page from
     * the assets as fallback.
     */
    @Override
    public boolean handleMessage(Message inputMessage)
    {
        try
        {
            // The asset page is the default; only MSG_OK replaces it. If the bundle lacks the key,
            // url becomes null and nothing is loaded.
            String url = getAboutPageUrl();

            switch (inputMessage.what)
            {
                case AboutUrlLoader.MSG_OK:
                    Bundle data = inputMessage.getData();
                    if (data != null)
                    {
                        url = (String) data.get("com.ixvoza.about.url");
                    }
                    loadedText = AboutUrlLoader.getAboutContent();
                    break;
                case AboutUrlLoader.MSG_INVALID_CONFIG:
                case AboutUrlLoader.MSG_INVALID_URLS:
                    loadedText = AboutUrlLoader.getAboutContent();
                    break;
                default:
                    break;
            }

            if (url != null && webView != null)
            {
                webView.loadUrl(url);
            }
        }
        catch (Exception e)
        {
            ROContext.onException(e);
        }

        // Returning false lets Handler also call its own handleMessage, which does nothing for a
        // plain Handler.
        return false;
    }

    /**
     * Get URL of about page (in assets).
     *
     * @return the URL of the asset page or null if it does not exist
     */
    private String getAboutPageUrl()
    {
        // return URL to assets page
        AssetManager assets = getApplicationContext().getAssets();

        try
        {
            // Opening the asset only serves as an existence test. The WebView loads the page
            // itself from the returned file URL.
            assets.open("about.html");
            return "file:///android_asset/" + "about.html";
        }
        catch (IOException e)
        {
        }

        return null;
    }

	public void openLegalNotices(@SuppressWarnings("unused") View view)
	{
		String licences = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this);

		AppCompatDialog licenseDialog = DialogHelper.showLicenseDialog(this, getString(R.string.vodafone_about_google_play_services_legal_notices), licences);

		// get screen size in pixel
		DisplayMetrics dm = getResources().getDisplayMetrics();

		// set expected width and height in dip
		int width = 300;
		int height = 400;

		// The dialog is sized to 300x400 dip only when the screen is at least 300 px wide and 400
		// px high; otherwise its default layout stays. Example: at density 2.0 the window becomes
		// 600x800 px.
		if (dm.heightPixels >= height && dm.widthPixels >= width)
		{
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, dm);
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, dm);

            licenseDialog.getWindow().setLayout(width, height);
		}
	}
}
