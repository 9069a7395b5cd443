/*
 * Manages the pose pictures unpacked from the bundled poses archive into the app's files
 * directory. initPoses copies each zip entry to the same relative path and then writes a .unpacked
 * marker, which posesInitialized checks. getPoses builds numbered Pose objects for one category,
 * with paths into its images, thumbs and silhouettes folders. The authorized flag, set at
 * construction or through its setter, decides how many poses getPoses returns.
 */
package com.zenrelio.modeltoolbox;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PoseManager {
    private static String LOG_TAG = PoseManager.class.getSimpleName();
    
    private boolean authorized;
    
    private Context context;
    
    public PoseManager(Context context, boolean authorized) {
		this.context = context;
		
		this.authorized = authorized;
	}

	/**
	 * @return the authorized
	 */
	public boolean isAuthorized() {
		return authorized;
	}

	/**
	 * @param authorized the authorized to set
	 */
	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}

	/**
	 * Checks for the mark that initPoses leaves once the whole archive is unpacked.
	 */
	public boolean posesInitialized() {
    	File f = new File(context.getFilesDir() + "/poses/.unpacked");
    	
    	return f.exists();
    }
	
	/**
	 * Names one pose by folder and number, with files expected at basePath/images/N.jpg,
	 * thumbs/N.jpg and silhouettes/N.png. A dummy pose has empty path parts and marks a
	 * placeholder entry.
	 */
	public class Pose {
	    String basePath;
		String baseName;
		
		boolean dummy;
		
		Pose(String basePath, String baseName) {
			this.basePath = basePath;
			this.baseName = baseName;
		}
		
		Pose(String basePath, String baseName, boolean dummy) {
			this.basePath = basePath;
			this.baseName = baseName;
			
			this.dummy = dummy;
		}
		
		public boolean isDummy() {
			return dummy;
		}

		public String getImage() {
			return basePath + "/images/" + baseName + ".jpg";
		}
		
		public String getThumb() {
			return basePath + "/thumbs/" + baseName + ".jpg";
		}
		
		public String getSilhouette() {
			return basePath + "/silhouettes/" + baseName + ".png";
		}
	}
	
	public List<Pose> getPoses(String category, boolean withDummy) {
		String basePath = context.getFilesDir() + "/poses/" + category;
		File f = new File(basePath + "/images");

		// Unauthorized users only get the first five poses
		int length = 5;
		if (authorized) {
			// Counts every entry in the images folder, so any extra file there also adds a pose
			// number.
			length = f.list().length;
		}

		List<Pose> list = new ArrayList<Pose>(length);

		// Poses are numbered from 1, so the files must be named 1.jpg, 2.jpg and so on. For
		// example, authorized with 12 files in lying/images gives poses 1 to 12, while
		// unauthorized gives 1 to 5 whatever the folder holds.
		for (int i = 1; i <= length; ++i) {
			list.add(new Pose(basePath, String.valueOf(i)));
		}
		
		if (!authorized && withDummy) {
			list.add(new Pose("", "", true));
		}

		return list;
    }
	
    public void initPoses() {

    	File f = new File(context.getFilesDir() + "/poses/.unpacked");
    	if (!f.exists()) {
    		// Unpack the bundled poses archive into the files directory
    		ZipInputStream zis = new ZipInputStream(context.getResources().openRawResource(R.raw.poses));
    		ZipEntry entry = null;
    		
    		byte buf[] = new byte[8096];
    		
    		int n;
    		
    		try {
    			while ((entry = zis.getNextEntry()) != null) {
    				// Creates the entry's parent folders first so the stream below can open; for
    				// poses/lying/images/1.jpg that is poses/lying/images.
    				File entryPath = new File(new File(context.getFilesDir() + "/" + entry.getName()).getParent());
    				entryPath.mkdirs();

    				FileOutputStream fos = new FileOutputStream(context.getFilesDir() + "/" + entry.getName());
    				try {
    					// read reports the end of the current entry only; closeEntry then moves
    					// the stream on to the next entry.
    					while ((n = zis.read(buf, 0, buf.length)) > -1) {
    						fos.write(buf, 0, n);
    					}
    				} finally {
    					fos.close();
    				}
    				zis.closeEntry();
    			}

    			// The marker is written only after every entry is copied, so a run cut short is
    			// redone from the start.
    			f.createNewFile();

    		} catch (IOException e) {
    			// Unpacking stops at the first error and leaves no mark, so the next start retries.
    			e.printStackTrace();
	        } finally {
	        	try {
	        		zis.close();
	        	} catch (IOException e) {
	        	}
	        }
    	}
    }   
}
