/*
 * Shows the photos in the app's media storage folder as a swipeable gallery and lets the user
 * share the selected one. ImageAdapter gives each item a rotated image view and starts a small
 * thumbnail decode for it, while the selection listener starts a second decode at display size and
 * updates the share intent. Both decodes go through BitmapTask, which takes BitmapTaskInfo
 * requests, decodes them off the UI thread and sets each bitmap on its view once it is ready. The
 * share provider is stored when the options menu is built and is used by the selection listener.
 */
package com.zenrelio.modeltoolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;

public class CameraImageActivity extends BaseActivity {
	private Gallery gallery;

	private ShareActionProvider provider;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image);

		gallery = (Gallery) findViewById(R.id.gallery);
		
		// Files appear in the order listFiles returns them. That order is unspecified, and no
		// sorting is applied. Without a storage folder the gallery is empty.
		File dir = getMediaStorageDir();
		final File[] list = dir != null ? dir.listFiles() : new File[0];

		// Selection callbacks wait until a fling settles, so swiping past several images does not
		// start a full-size decode for each one passed.
		gallery.setCallbackDuringFling(false);
		gallery.setAdapter(new ImageAdapter(this, list));

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Read once when the listener is created; its width and height size the full decode of
			// each selected image.
			Display display = getWindowManager().getDefaultDisplay();
			
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				File image = (File) parent.getItemAtPosition(position);
				
				// Points the share action at the selected file, using the provider stored by
				// onCreateOptionsMenu.
				provider.setShareIntent(createShareIntent(Uri.fromFile(image)));

				// Load the selected image at full display size
				new BitmapTask().execute(new BitmapTaskInfo((ImageView)view, image.getAbsolutePath(), display.getWidth(), display.getHeight()));
				
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Starts on the last file in the list.
		gallery.setSelection(list.length - 1);
	}

	/**
	 * Carries one decode request to BitmapTask and its result back: the bitmap is filled in on the
	 * background thread and handed to the UI thread through publishProgress.
	 */
	protected class BitmapTaskInfo {
		ImageView imageView;
		Bitmap bitmap;
		String path;
		
		int reqWidth;
		int reqHeight;
		
		public BitmapTaskInfo(ImageView imageView, String path, int reqWidth, int reqHeight) {
			this.imageView = imageView;
			this.path = path;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
		}
	}
	
	/**
	 * Decodes each request in turn on a background thread and publishes each result as soon as it
	 * is ready, instead of waiting for the whole batch.
	 */
	protected class BitmapTask extends AsyncTask<BitmapTaskInfo, BitmapTaskInfo, Void> {
	     protected Void doInBackground(BitmapTaskInfo... params) {
	         for (int i = 0; i < params.length; i++) {
	        	 BitmapTaskInfo bti = params[i];
	        	 
	        	 bti.bitmap = decodeSampledBitmapFromPath(bti.path, bti.reqWidth, bti.reqHeight);
	        	 
	        	 publishProgress(bti);
	         }
	         
	         return null;
	     }

	     protected void onProgressUpdate(BitmapTaskInfo... values) {
	         for (int i = 0; i < values.length; i++) {
	        	 BitmapTaskInfo bti = values[i];
	        	 
	        	 bti.imageView.setImageBitmap(bti.bitmap);
	        	 // Drops the request's own reference once the view holds the bitmap.
	        	 bti.bitmap = null;
	         }
	     }
	 }

	/**
	 * Serves the listed files to the gallery; getItem returns the File itself, which
	 * onItemSelected relies on when it casts the selected item.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context context;

		private File[] list;

		ImageAdapter(Context c, File[] list) {
			context = c;
			this.list = list;
		}

		public int getCount() {
			return list.length;
		}

		public Object getItem(int position) {
			return list[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			EnhancedImageView imageView;
			if (convertView == null) {
				imageView = new EnhancedImageView(context);
				
				imageView.setLayoutParams(new Gallery.LayoutParams(
						Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setBackgroundColor(getResources().getColor(R.color.white));
				// Each new view is turned a quarter turn; recycled views keep the settings made
				// here.
				imageView.setRotation(90f);
			} else {
				imageView = (EnhancedImageView) convertView;
			}

			File imageFile = (File) getItem(position);

			// For a 1280 by 720 display, the thumbnail request is 160 by 90. A decode starts each
			// time getView is called, including for recycled views.
			Display display = getWindowManager().getDefaultDisplay();
			
			// Thumbnails are loaded at an eighth of the display size
			new BitmapTask().execute(new BitmapTaskInfo(imageView, imageFile.getAbsolutePath(), display.getWidth() / 8, display.getHeight() / 8)); 
			
			return imageView;
		}

	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.camera_images, menu);
		
		/* Locate MenuItem with ShareActionProvider */
		MenuItem item = menu.findItem(R.id.actionShare);
	
		/* Fetch and store ShareActionProvider */
		provider = (ShareActionProvider) item.getActionProvider();
		provider.setShareHistoryFileName("share_history.xml");
	
        return super.onCreateOptionsMenu(menu);
    }

    /* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}  
}
