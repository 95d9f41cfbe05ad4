package net.ixletro.android.filercupcake;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class HtmlDialog extends Dialog implements android.view.View.OnClickListener {

	Context context;
	WebView webView;
	private Button doneButton;
	Button backButton, forwardButton;
	/**
	 * -1 means no page has been shown yet, so the first showPage call always loads.
	 */
	int currentPageRes = -1;

	public HtmlDialog(Context activity) {
		super(activity);
		this.context = activity;

		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.html);

		doneButton = (Button)findViewById(R.id.button_done);
		doneButton.setOnClickListener(this);
				
		backButton = (Button)findViewById(R.id.button_back);
		backButton.setOnClickListener(this);

		forwardButton = (Button)findViewById(R.id.button_forward);
		forwardButton.setOnClickListener(this);

		webView = (WebView)findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {

				// non-file links are handed to an external viewer
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean override = false;
					if(!url.startsWith("file://")) {
						openExternal(url);
						override = true;
					}

					// Returning false lets the WebView load file URLs itself.
					return override;
				}

				@Override
					public void onPageFinished(WebView view, String url) {
					// INVISIBLE rather than GONE keeps the buttons' space, so the layout doesn't
					// shift as history changes.
					forwardButton.setVisibility(webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
					backButton.setVisibility(webView.canGoBack()    ? View.VISIBLE : View.INVISIBLE);
				}
			});
	}

	private void openExternal(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
		cancel();
	}

	public void showPage(int htmlResId) {

		String filename;
		filename = context.getString(R.string.android_asset_base_url) + context.getString(htmlResId);

		// Asking again for the same resource id doesn't reload, so the current page and its
		// history are kept.
		if(htmlResId != currentPageRes)
			webView.loadUrl(filename);

		currentPageRes = htmlResId;
	}

	@Override
    public void onClick(View v) {
		if(doneButton.equals(v)) {
			dismiss();
		}
		else if(backButton.equals(v)) {
			webView.goBack();
		}
		else if(forwardButton.equals(v)) {
			webView.goForward();
		}
	}    

	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		showPage(state.getInt("urg"));
	}

	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("urg", currentPageRes);
		return state;
	}

}
