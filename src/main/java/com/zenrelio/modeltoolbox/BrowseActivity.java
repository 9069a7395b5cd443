/*
 * Shows one category's poses as a grid of thumbnails. Tapping a real pose opens ImageActivity at
 * that position; tapping a dummy entry starts the pose-pack purchase. The list comes from a
 * PoseManager built with the current purchase state. onPurchase, called by BillingHelper after
 * owned items load or a purchase arrives, rebuilds the adapter from a PoseManager created with
 * true once getPosesPurchased reports the pack.
 */
package com.zenrelio.modeltoolbox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class BrowseActivity extends BaseActivity implements OnItemClickListener {
  private static String LOG_TAG = "BrowseActivity";

  private String category;
  private GridView grid;

  /**
   * Decodes each thumbnail on the main thread inside getView, from its file path or, for dummy
   * entries, from the raw buythumb resource.
   */
  private class ImageAdapter extends BaseAdapter {
    private Context context;
    private List<PoseManager.Pose> list;
    private int thumbSize;
    
    ImageAdapter(Context context, List<PoseManager.Pose> list, int thumbSize) {
      this.context = context;
      this.list = list;
      this.thumbSize = thumbSize;
    }

    @Override
    public int getCount() {
      return list.size();
    }

    @Override
    public Object getItem(int position) {
      return list.get(position);
    }
    
    @Override
    public long getItemId(int position) {
      // Ids are not used; clicks are resolved by position through getItemAtPosition.
      return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ImageView imageView;
      // Recycled views keep their layout. Only new views get full column width, thumbSize pixels
      // of height and fit-center scaling.
      if (convertView == null) {
        imageView = new ImageView(context);
        imageView.setLayoutParams(
          new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT,
                                    thumbSize));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      } else {
        imageView = (ImageView) convertView;
      }
      
      PoseManager.Pose pose = (PoseManager.Pose)getItem(position);      
      if(pose.isDummy()) {
        InputStream is = getResources().openRawResource(R.raw.buythumb);
        Bitmap thumb = BitmapFactory.decodeStream(is);
        try {
          is.close();
        } catch (IOException e) {
        }
        imageView.setImageBitmap(thumb);
      }
      else {
        imageView.setImageBitmap(BitmapFactory.decodeFile(pose.getThumb()));
      }
      
      return imageView;
    }
  }

  @Override
  public void onPurchase() {
    // Without the pack the current grid is left as it is.
    if(getPosesPurchased()) {
      PoseManager pm = new PoseManager(this, true);
      List<PoseManager.Pose> pl = pm.getPoses(category, true);
      grid.setAdapter(new ImageAdapter(this, pl, getThumbSize()));      
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.browse);

    // The same category string is passed on to ImageActivity, together with the tapped position in
    // the list built from it.
    category = getIntent().getStringExtra("category");

    PoseManager pm = new PoseManager(this, getPosesPurchased());
    List<PoseManager.Pose> pl = pm.getPoses(category, true);

    grid = (GridView) findViewById(R.id.poseGrid);
    grid.setAdapter(new ImageAdapter(this, pl, getThumbSize()));
    grid.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, 
                          int position, long id) {

    PoseManager.Pose pose = (PoseManager.Pose)parent.getItemAtPosition(position);
    if(pose.isDummy()) {
      getBillingHelper().purchase(POSE_PACK);
    }
    else {
      Intent i = new Intent().setClass(this, ImageActivity.class);
      i.putExtra("category", category);
      i.putExtra("position", position);
      startActivity(i);
    }
  }


}
