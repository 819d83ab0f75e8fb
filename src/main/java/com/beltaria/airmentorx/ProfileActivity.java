package com.beltaria.airmentorx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltaria.ui.GeneralActivity;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class ProfileActivity extends GeneralActivity
{
	/**
	 * Assigned in onCreate; destroyed and set to null in onDestroy.
	 */
	WebView		wvProfile		= null;
	WebViewClient wvClient		= null;
	/**
	 * Sent with each explicit loadUrl of the profile page; execCommand replaces the accessToken
	 * entry before reloading.
	 */
	Map<String, String> extraHeaders    = new HashMap<String, String>();
	/**
	 * Read from the "login" intent extra; when true, the activity closes once a login has
	 * completed.
	 */
	boolean		triggerLogin	= false;
	/**
	 * Error code from onReceivedError, reset to 0 at each page start, so onPageFinished closes the
	 * activity only after a load with no error (0 or 200).
	 */
	int			latestErrorCode = 0;

	private String defaultUserAgent = null;
	/**
	 * Becomes false once the custom user agent below is applied.
	 */
	boolean defaultAgent = true;
	String	a2Agent	= null;

	private static final String PORTAL_PROFILE_URL = "https://www.device-portal.example/iotService/portalA2/html/profile.php";
	/**
	 * Last http or https URL from a page start or a main-frame redirect; isPortalPage checks it
	 * before an app command is run.
	 */
	private String lastWebPageUrl = null;

	/**
	 * Sets the inherited TAG and LOG before onCreate, so log lines carry this class name.
	 */
	public ProfileActivity()
	{
		TAG = ProfileActivity.class.getSimpleName();
		LOG = LoggerFactory.getLogger(TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		wvProfile	   = (WebView) findViewById(R.id.wvProfile);

		// Remote WebView debugging is turned on only on KitKat or later and only in debuggable
		// builds.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			WebView.setWebContentsDebuggingEnabled(true);

		if (wvProfile != null)
		{
			wvClient = new WebViewClient()
			{
				public void onPageFinished(WebView view, String url)
				{
					logHelper(android.util.Log.INFO, "wvClient:onPageFinished:" + url);

					dismissProgressDialog();

					// Closes only for a login launch, and only once the profile page finishes
					// without a recorded error.
					if ((latestErrorCode == 0 || latestErrorCode == 200) && url.contains("/html/profile.php") && triggerLogin == true)
					{
						SharedPreferences prefAccessToken = getSharedPreferences("BeltaRiaX", MODE_MULTI_PROCESS);

						// An unset OOBE key reads as true, so the first finished login also
						// records that first-run setup is done.
						if (prefAccessToken.getBoolean("OOBE", true) == true)
						{
							SharedPreferences.Editor editor = prefAccessToken.edit();
							editor.putBoolean("OOBE", false);
							editor.apply();
						}

						logHelper(android.util.Log.INFO, "finish in onPageFinished");
						ProfileActivity.this.finish();		
					}
				}

				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					logHelper(android.util.Log.INFO, "wvClient:onPageStarted:" + url);
					// Cleared before each load so an error from an earlier page cannot block
					// closing.
					latestErrorCode = 0;

					Uri uri = Uri.parse(url);
					String scheme = uri.getScheme();
					String authority = uri.getAuthority();

					// An app command runs only when the page before it was a portal page; when
					// handled, the early return skips the loading dialog.
					if (scheme.equalsIgnoreCase("app") && authority.equalsIgnoreCase("beltariaX"))
					{
						if (isPortalPage(lastWebPageUrl) && execCommand(uri))
							return;
					}
					else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					{
						// Only web pages are recorded, so a command URL never becomes the
						// reference page for the next command.
						lastWebPageUrl = url;
					}

					// Any open dialog is replaced by the loading dialog, which onPageFinished
					// dismisses.
					dismissDialog();
					showProgressDialog(R.string.dialog_loading);
				}

				@Override
				public void onReceivedError(WebView view,int errorCode,String description,String failingUrl)
				{
					latestErrorCode = errorCode;

					logHelper(android.util.Log.INFO, "wvClient:onReceivedError:" + failingUrl);

					// The first listener retries by reloading the page; the second closes the
					// activity.
					showAlertDialog(
						R.string.server_notwork_unavailable,
						new View.OnClickListener() { @Override public void onClick(View view) { wvProfile.reload(); } },
						new View.OnClickListener() { @Override public void onClick(View view) { logHelper(android.util.Log.INFO, "finish in onReceivedError"); ProfileActivity.this.finish(); } });
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
				{
					logHelper(android.util.Log.INFO, "wvClient:shouldOverrideUrlLoading:" + request.getUrl());

					// Redirect details exist only from API 24; a main-frame http or https redirect
					// updates lastWebPageUrl to the final page. Returning false lets the WebView
					// load the URL itself.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isForMainFrame() && request.isRedirect())
					{
						String redirectScheme = request.getUrl().getScheme();
						if ("http".equalsIgnoreCase(redirectScheme) || "https".equalsIgnoreCase(redirectScheme))
							lastWebPageUrl = request.getUrl().toString();
					}
					return false;
				}
			};

			wvProfile.setWebViewClient(wvClient);

			WebSettings webSettings = wvProfile.getSettings();

			defaultUserAgent = webSettings.getUserAgentString();
			logHelper(android.util.Log.INFO, "wvClient:defaultUserAgent:" + defaultUserAgent);

			defaultAgent = false;

			// Custom user agent carrying the app version, set on the WebView settings below.
			a2Agent = "BeltaRiaX/Android Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) BeltaRiaX/" + HomeActivity.APP_VERSION;

			webSettings.setUserAgentString(a2Agent);
			webSettings.setJavaScriptEnabled(true);

			wvProfile.canGoBack();
		}

		Intent	 i			= getIntent();
		if (i != null)
		{
			// A missing extra leaves triggerLogin false.
			triggerLogin = i.getBooleanExtra("login", false);
		}

		// get Access Token
		SharedPreferences prefAccessToken = getSharedPreferences("Account", MODE_MULTI_PROCESS);
		// Token saved by an earlier login; null when none is stored.
		extraHeaders.put("accessToken",  prefAccessToken.getString("accessToken", null));
		extraHeaders.put("client_secret", getString(R.string.client_secret));

		// Extra headers apply only to this request, which is why execCommand reloads with them
		// explicitly.
		wvProfile.loadUrl("https://www.device-portal.example/iotService/portalA2/html/profile.php", extraHeaders);
	}

	/**
	 * True only for an https URL whose host equals the profile URL's host, ignoring case; null
	 * gives false. For example, an http URL on the same host gives false.
	 */
	private static boolean isPortalPage(String url)
	{
		if (url == null)
			return false;

		Uri page = Uri.parse(url);
		String portalHost = Uri.parse(PORTAL_PROFILE_URL).getHost();
		return "https".equalsIgnoreCase(page.getScheme()) && portalHost != null && portalHost.equalsIgnoreCase(page.getHost());
	}

	/**
	 * Handles only the /accessToken path and returns true when handled. An empty or missing token
	 * logs out: the stored account is removed, all devices are removed, cookies are cleared and
	 * the page reloads. A non-empty token is stored; on a login launch the activity then closes
	 * instead of reloading.
	 */
	private boolean execCommand(Uri uri)
	{
		String path = uri.getPath();
		boolean ret = false;

		uri.getQueryParameterNames();

		if (path.equalsIgnoreCase("/accessToken"))
		{
			String email		= uri.getQueryParameter("email");
			String name			= uri.getQueryParameter("name");
			String status		= uri.getQueryParameter("status");
			String accessToken	= uri.getQueryParameter("accessToken");

			// Updated first so the reload below sends the new token.
			extraHeaders.put("accessToken", accessToken);

			SharedPreferences	   prefAccessToken = getSharedPreferences("Account", MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefAccessToken.edit();

			if (accessToken == null || accessToken.length() == 0)
			{
				editor.remove("email");
				editor.remove("name");
				editor.remove("status");
				editor.remove("accessToken");

				DeviceCenterActivity.removeAllDevice(mContext);
			}
			else
			{
				editor.putString("email",		email);
				editor.putString("name",		name);
				editor.putString("status",		status);
				editor.putString("accessToken", accessToken);
			}

			// apply writes in the background; MODE_MULTI_PROCESS lets other processes read the new
			// values.
			editor.apply();
			editor = null;

			prefAccessToken = null;

			if (accessToken == null || accessToken.length() == 0)
			{
				// Clearing cookies ends the web session as well as the stored account.
				clearCookies(this);
			}
			else if (triggerLogin == true)
			{
				// Cleared before closing so the flag is not acted on again.
				triggerLogin = false;
			
				SharedPreferences prefAccessTokenOOBE = getSharedPreferences("BeltaRiaX", MODE_MULTI_PROCESS);

				if (prefAccessTokenOOBE.getBoolean("OOBE", true) == true)
				{
					SharedPreferences.Editor editor4OOBE = prefAccessTokenOOBE.edit();
					editor4OOBE.putBoolean("OOBE", false);
					editor4OOBE.apply();
				}

				logHelper(android.util.Log.INFO, "finish in execCommand");
				ProfileActivity.this.finish();
				return true;
			}

			// Reached on logout, or on login when the activity was not opened for login.
			wvProfile.loadUrl("https://www.device-portal.example/iotService/portalA2/html/profile.php", extraHeaders);
			ret = true;
		}

		// False for any other path, so onPageStarted goes on to show the loading dialog.
		return(ret);
	}

	@Override
	protected void onResume()
	{
	   super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		if (wvProfile != null)
		{
			wvProfile.destroy();
		}
		wvProfile = null;

		super.onDestroy();
	}

	/**
	 * On API 22 and later, cookies are removed without a callback and then flushed to storage.
	 * Earlier versions remove them through CookieSyncManager and sync.
	 */
	public static void clearCookies(Context context)
	{
		if (android.os.Build.VERSION.SDK_INT >= 22)
		{
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		}
		else
		{
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	@Override
	public void onBackPressed()
	{
		String currentURL = wvProfile.getUrl().toString();
		// Lowercased so the page checks below ignore case.
		currentURL = currentURL.toLowerCase();

		logHelper(android.util.Log.INFO, "onBackPressed:" + currentURL);

		// Steps back in web history except on the profile or login page; there, or with no
		// history, back closes the activity.
		if (!currentURL.contains("/html/profile.php") && !currentURL.contains("/html/login.php") && wvProfile.canGoBack())
		{
			wvProfile.goBack();
			return;
		}
		else
		{
			super.onBackPressed();
		}
	}

}
