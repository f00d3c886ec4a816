/*
 * Shows an HTML page in a WebView that fills the whole activity. The page comes from an HTML
 * string extra if one is present, or else from the intent's data URI. The title comes from the
 * title extra, or else from that URI. When the activity is recreated, the saved WebView state is
 * restored instead of reloading from the intent. The vertical scroll position, saved as a fraction
 * of content height, is then reapplied once the page has finished loading and has a measurable
 * height.
 */
package sk.sysara.matej.bible.gui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sk.sysara.matej.bible.base.BaseActivity;

/**
 * Activity displaying the web side (html) pages captured from a given URI.
 * 
 */
public class WebActivity extends BaseActivity {

	/**
	 * Intent extra holding the activity title; when it is absent, the intent's data string is
	 * shown as the title.
	 */
	public static final String KEY_TITLE = "key_title";
	/**
	 * Intent extra holding an HTML string, loaded directly as "text/html" in UTF-8; when it is
	 * absent, the data URI is loaded instead.
	 */
	public static final String KEY_CONTENT = "key_content";

	/**
	 * Bundle key for the scroll fraction written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_PROGRESS = "key_progress";

	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		webView.getSettings().setSupportZoom(true);
		// Zooming stays possible, but no on-screen zoom buttons are shown.
		webView.getSettings().setBuiltInZoomControls(false);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		webView.getSettings().setLoadsImagesAutomatically(true);

		if (getIntent() != null) {
			setTitle(getIntent().hasExtra(KEY_TITLE) ? getIntent()
					.getStringExtra(KEY_TITLE) : getIntent().getDataString());
			if (savedInstanceState != null) {
				// On recreation the saved state takes the place of loading from the intent, so
				// neither the extra nor the URI is loaded again.
				webView.restoreState(savedInstanceState);
			} else {
				if (getIntent().hasExtra(KEY_CONTENT)) {
					webView.loadData(
							getIntent().getStringExtra(KEY_CONTENT),
							"text/html", "UTF-8");
				} else {
					webView.loadUrl(getIntent().getDataString());
				}
			}
		}

		if (savedInstanceState != null) {
			// restore the scroll position once the page has been laid out
			final float progress = savedInstanceState.getFloat(KEY_PROGRESS,
					0f);

			// This client is installed only when there is saved state, so a first load never runs
			// the scroll-restoring code.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					view.post(new Runnable() {

						// Retry budget: up to 1000 further attempts 10 ms apart while the content
						// height is still zero; after that it stops without scrolling.
						private int counter = 1000;

						@Override
						public void run() {
							if (webView.getContentHeight() > 0) {
								int requiredScrollY = Math.round(webView
										.getContentHeight() * progress);
								// Clamps so the page bottom is not scrolled above the view bottom:
								// with content 2000, progress 0.9 and view 500, 1800 leaves only
								// 200 visible, so it becomes 1500.
								if (webView.getContentHeight()
										- requiredScrollY < webView.getHeight()) {
									requiredScrollY = webView.getContentHeight()
											- webView.getHeight();
								}
								webView.scrollTo(0, requiredScrollY);
							} else {
								if (counter > 0) {
									counter--;
									webView.postDelayed(this, 10);
								}
							}

						}
					});
				}
			});
		}

		setContentView(webView);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
		outState.putFloat(KEY_PROGRESS, calculateProgression(webView));
	}

	/**
	 * Fraction of the content scrolled past the top edge, e.g. scrollY 300 with content height
	 * 1200 gives 0.25.
	 */
	private float calculateProgression(WebView webview) {
		return ((float) webview.getScrollY() / webview.getContentHeight());
	}
}
