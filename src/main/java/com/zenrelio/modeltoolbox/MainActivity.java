/*
 * Home screen. Three category buttons open BrowseActivity for lying, sitting or standing poses,
 * and a purchase button starts the pose-pack purchase through the billing helper. On first run,
 * the pose archive is unpacked on a background thread while the category buttons stay hidden. When
 * unpacking ends, mPosesInitialized is set on the UI thread, and it gates navigation. The purchase
 * state is rechecked through onPurchase on each start and on each billing callback, and the menu
 * items open ContentActivity with the terms or info text.
 */
package com.zenrelio.modeltoolbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class MainActivity extends BaseActivity implements View.OnClickListener, BillingHelper.BillingListener {
	private final static String LOG_TAG = MainActivity.class.getSimpleName();
	
	private ImageView bg;
	private View btnPurchase;
	
	/**
	 * Written only on the UI thread, through the handler post made after initPoses returns, so
	 * onClick reads it on the same thread.
	 */
	private boolean mPosesInitialized = false;

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.main);
		
		final View btnLying = findViewById(R.id.btnLying);
		btnLying.setOnClickListener(this);

		final View btnSitting = findViewById(R.id.btnSitting);
		btnSitting.setOnClickListener(this);

		final View btnStanding = findViewById(R.id.btnStanding);
		btnStanding.setOnClickListener(this);
		
		bg = (ImageView) findViewById(R.id.bg);
		
		btnPurchase = findViewById(R.id.btnPurchase);
		btnPurchase.setOnClickListener(this);
		
		// Authorization plays no part here; this instance only checks for and performs the
		// unpacking.
		final PoseManager pm =  new PoseManager(this, false);
		mPosesInitialized = pm.posesInitialized();
		
		if (!mPosesInitialized) {
			btnLying.setVisibility(View.INVISIBLE);
			btnSitting.setVisibility(View.INVISIBLE);
			btnStanding.setVisibility(View.INVISIBLE);
			
			Toast.makeText(this, "Initializing poses ...", Toast.LENGTH_LONG).show();
			
			// Unpack the poses off the UI thread, then show the category buttons
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					
					// Runs on the background thread; the buttons are only touched inside the
					// posted runnable below.
					pm.initPoses();
					
					getHandler().post(new Runnable() {
						
						@Override
						public void run() {
							mPosesInitialized = true;
							
							btnLying.setVisibility(View.VISIBLE);
							btnSitting.setVisibility(View.VISIBLE);
							btnStanding.setVisibility(View.VISIBLE);
							
						}
					});
				}
			};

			new Thread(r).start();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		getBillingHelper().destroy();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		getBillingHelper().stop();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Reapplies the purchased layout each time the screen becomes visible, such as after
		// returning from another screen.
		onPurchase();
		
	}
	
	@Override
	public void onPurchase() {
		// When purchased, shows the full background and removes the purchase button; when not, the
		// views are left as they are.
		if (getPosesPurchased()) {
			bg.setImageResource(R.drawable.bg_home_full);
			btnPurchase.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		String category = null;

		switch (v.getId()) {
		case R.id.btnLying:
			category = "lying";
			break;
		case R.id.btnSitting:
			category = "sitting";
			break;
		case R.id.btnStanding:
			category = "standing";
			break;
		case R.id.btnPurchase:
			getBillingHelper().purchase(POSE_PACK);
			// Returns early so a purchase tap never reaches the navigation code below.
			return;
		default:
			return;
		}
		
		// A category tap made before unpacking finishes is ignored.
		if (mPosesInitialized) {
			Intent intent = new Intent().setClass(this, BrowseActivity.class);
			intent.putExtra("category", category);
			
			startActivity(intent);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main, menu);

		/* Return true to display menu */
        return true;
    }

   public void launchContentActivity(int resId) {
       Intent intent = new Intent().setClass(this, ContentActivity.class);
    	   
       // ContentActivity loads nothing unless this resId extra is present.
       intent.putExtra("resId", resId);
       
       startActivity(intent);
   }

    /* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {			
		case R.id.actionTerms:
			launchContentActivity(R.raw.terms);
			return true;
		case R.id.actionAbout:
			launchContentActivity(R.raw.info);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
