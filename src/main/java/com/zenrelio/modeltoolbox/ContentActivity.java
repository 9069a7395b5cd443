/*
 * Shows a raw resource as HTML in a transparent WebView. onCreate starts a thread only when the
 * intent carries a resId; that thread reads the whole resource as text, and the activity's handler
 * then loads it into the view.
 */
package com.zenrelio.modeltoolbox;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStreamReader;

public class ContentActivity extends BaseActivity {
	WebView webView;

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content);

		webView = (WebView) findViewById(R.id.contentView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		if (getIntent().hasExtra("resId")) {
			Runnable task = new Runnable() {

				@Override
				public void run() {
					loadContent(getIntent().getIntExtra("resId", 0));
				}

			};

			new Thread(task).start();
		}
	}

	private void loadContent(int resId) {
		StringBuffer data = new StringBuffer();
		try {
			InputStreamReader isr = new InputStreamReader(getResources()
					.openRawResource(resId));

			char[] buf = new char[8096];
			int bytesRead = 0;

			try {
				// Reads chunks of up to 8096 chars until read reports the end; an IOException ends
				// reading, and whatever was collected so far is still shown.
				while ((bytesRead = isr.read(buf)) > 0) {
					data.append(buf, 0, bytesRead);
				}
			} finally {
				isr.close();
			}
		} catch (IOException e) {
		}

		final String webViewData = data.toString();

		// The WebView is touched only on the UI thread, so the text is posted through the
		// activity's handler.
		getHandler().post(new Runnable() {
			@Override
					public void run() {
						webView.loadData(webViewData, "text/html", "UTF-8");
					}
		});

	}
}
