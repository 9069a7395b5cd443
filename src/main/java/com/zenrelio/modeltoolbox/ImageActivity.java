/*
 * Shows the full-size images of one pose category in a swipeable gallery. onCreate takes the
 * category and start position from the intent, gets that category's poses from PoseManager
 * according to the purchase state, and passes them to ImageAdapter. ImageAdapter decodes each pose
 * image when its view is requested. The menu opens the camera photo browser, or opens the camera
 * with the selected pose's silhouette.
 */
package com.zenrelio.modeltoolbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenrelio.modeltoolbox.PoseManager.Pose;

import java.util.List;

public class ImageActivity extends BaseActivity {
	private Gallery gallery;

	private String category;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image);

		Intent intent = getIntent();

		category = intent.getStringExtra("category");

		int position = intent.getIntExtra("position", 0);
		
		// The purchase state sets how many poses appear: when purchased, one per file in the
		// category's images folder; otherwise the first five.
		PoseManager pm = new PoseManager(this, getPosesPurchased());

		// Passing false leaves out the placeholder pose, so every item has a real image path.
		List<Pose> poses = pm.getPoses(category, false);
		
		gallery = (Gallery) findViewById(R.id.gallery);

		gallery.setAdapter(new ImageAdapter(this, poses));

		// The index chosen on the previous screen, or 0 if the extra is absent.
		gallery.setSelection(position);
	}

	private class ImageAdapter extends BaseAdapter {
		private Context context;

		private List<Pose> list;

		public ImageAdapter(Context c, List<Pose> list) {
			context = c;
			
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setLayoutParams(new Gallery.LayoutParams(
						Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setBackgroundColor(getResources().getColor(R.color.white));
			} else {
				imageView = (ImageView) convertView;
			}

			Pose pose = (Pose) getItem(position);

			// Decodes the whole image file on the UI thread each time a view is bound, whether new
			// or recycled.
			imageView.setImageBitmap(BitmapFactory.decodeFile(pose.getImage()));
			
			return imageView;
		}

	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.images, menu);

		/* Return true to display menu */
        return true;
    }

    /* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Pose pose;
		
		switch (item.getItemId()) {			
		case R.id.actionBrowse:
			 intent = new Intent().setClass(this, CameraImageActivity.class);
	         startActivity(intent);
 			
			return true;
	    case R.id.actionCamera:
	        // getSelectedItem returns the Pose from ImageAdapter.getItem; its silhouette path goes
	        // to the camera screen under the silhouette key.
	        pose = (Pose) gallery.getSelectedItem();
	        
	        intent = new Intent().setClass(this, CameraActivity.class);
	        intent.putExtra("silhouette", pose.getSilhouette());
	        
	        startActivity(intent);
	        return true;
		default:
			
			return super.onOptionsItemSelected(item);
		}
	}  
}
