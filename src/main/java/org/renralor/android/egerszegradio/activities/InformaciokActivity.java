/*
 * Shows an HTML page from Config.info_url in a WebView inside the tabbed layout. onCreate builds
 * the header and configures the WebView, then starts ContentLoaderTask to fetch the page off the
 * main thread. The task falls back to a built-in credits snippet when nothing arrives, and it
 * wraps the result in a page with black text. Links under info_url stay in the WebView with the
 * progress bar shown, and other links go to an external app. Back steps through WebView history
 * before leaving for the radio screen, and the close button goes there as well.
 */
package org.renralor.android.egerszegradio.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.renralor.android.egerszegradio.Config;
import org.renralor.android.egerszegradio.CustomHttpClient;
import org.renralor.android.egerszegradio.R;

public class InformaciokActivity extends TabbedActivityBase {

	private WebView webView;
	private ProgressBar progressBar;

	private View root;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches return true, so the default back handling never finishes this screen
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				vissza();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContent(R.layout.infok);
		setCurrent(R.id.rl_info);
		setHeaderContent(true);
		setHeaderCloseText(R.string.tv_stream);

		root = findViewById(R.id.rl_info);
		root.setBackgroundColor(Color.TRANSPARENT);

		progressBar = findViewById(R.id.progressBar);
		webView = findViewById(R.id.webView);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setBackgroundColor(Color.WHITE);
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDefaultTextEncodingName("utf-8");
		// The bar is hidden after every finished page, including the first load from
		// loadDataWithBaseURL.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			// Own pages load in place; any other link opens externally.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(Config.info_url)) {
					progressBar.setVisibility(View.VISIBLE);
					return false;
				} else {
					// Returning true stops the WebView loading the link. If no app can open it,
					// the error is only logged and the tap does nothing.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
			}
		});

		// The request is info_url plus a fixed path and query, so its own links also pass the
		// prefix test above.
		new ContentLoaderTask().execute(Config.info_url + "infok.php?os=android2");

	}

	private class ContentLoaderTask extends AsyncTask<String, Object, String> {

		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
		 * main thread.
		 */
		String urlToLoad = "";

		protected String doInBackground(String... urls) {
			urlToLoad = urls[0];
			String result = "";
			try {
				result = CustomHttpClient.executeHttpGet(urls[0]);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// result stays empty both when the request throws and when the response is empty, and
			// either case shows the credits snippet.
			if (result.length() == 0) {
				result = "<center>" +
						"<b><a href='https://developer.example' style='text-decoration: none; color: #000000; '>Alkalmazás fejlesztés:</b><br>" +
						"Developer.example ~ MobileApps.example" +
						"</a></center>";
			}
			return result;
		}

		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// The base URL is null. The fetched address is passed only as the history URL.
			String source = "<html><head><style>body, a { color: #000000; }</style></head><body>" +
					result +
					"</body></html>";
			webView.loadDataWithBaseURL(null, source, "text/html", "utf-8", urlToLoad);
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		// On resume the screen slides up; onPause applies its own pair of animations as it leaves.
		overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.fade, R.anim.slide_out_down);
	}

	/**
	 * Resolves a resource by name and type within this app's package. getIdentifier returns 0 when
	 * no such resource exists.
	 */
	public static int getResourceId(Context context, String pVariableName, String pResourcename) {
		return context.getResources().getIdentifier(pVariableName, pResourcename, context.getPackageName());
	}

	/**
	 * Runs when the WebView has no history, leaving through the inherited onStreamClick.
	 */
	private void vissza() {
		super.onStreamClick(null);
	}

	/**
	 * Overridden so the close button opens the radio screen instead of only finishing this one.
	 */
	@Override
	public void onCloseClick(View v) {
		super.onStreamClick(null);
	}

}
