package com.meltanor.winter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Resource manager class for in-memory caching of textures and other resources.
 */
public class ResourceManager
{
	/**
	 * This class's Context.
	 */
	private Context mContext;
	
	/**
	 * Cached resources, keyed by resource id.
	 */
	private Hashtable<Integer, Object> resources;
	
	/**
	 * Constructor
	 * 
	 * @param c Context from which to load resources.
	 */
	public ResourceManager(Context c)
	{
		mContext = c;
		initialize();
	}
	
	/**
	 * Initialization of this class's variables and data structures.
	 */
	private void initialize()
	{
		// RGB_565 uses two bytes per pixel and has no alpha, so decoded bitmaps lose transparency.
		mBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		resources = new Hashtable<Integer, Object>();
	}
	
	/**
	 * Removes a resource from memory cache.
	 * 
	 * @param id	Resource to remove.
	 * @return Boolean indicating success
	 */
	public boolean remove(int id)
	{
		// The separate lookup lets the caller tell a missing id from a removal.
		if (resources.containsKey(id) == false)
			return false;
		resources.remove(id);
		return true;
	}
	
	/**
	 * Removes all elements from memory cache.
	 */
	public void clear()
	{
		resources.clear();
	}
	
	/**
	 * Holds default bitmap loading options to save on memory allocation time.
	 */
	private static BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
	
	/**
	 * Gets and returns a cached Bitmap object from memory based on an id.
	 * 
	 * @param id	Resource id of the desired Bitmap.
	 * @return Loaded Bitmap from memory, or from resources if not in memory
	 */
	public Bitmap getBitmap(int id)
	{
		Bitmap image;
		// A failed load is not cached, so the next call for the same id tries to decode again.
		if (resources.containsKey(id) == false)
		{
			image = loadBitmap(id);
			if (image == null)
				return null;
			resources.put(id, image);
		}
		else
			image = (Bitmap) resources.get(id);
		return image;
	}

	/**
	 * Loads a resource indicated by the given identifier as a Bitmap and returns it.
	 * 
	 * @param resourceId	Identifier of resource.
	 * @return The loaded Bitmap object
	 */
	private Bitmap loadBitmap(int resourceId)
	{
		return loadBitmap(resourceId, false);
	}
	
	private Bitmap loadBitmap(int resourceId, boolean isMutable)
	{
		Bitmap image = null;	
		// Without a context nothing can load, and callers get null.
		if (mContext == null)
			return null;
		InputStream stream = mContext.getResources().openRawResource(resourceId);

		try
		{
			if (isMutable)
				image = BitmapFactory.decodeStream(stream, null, mBitmapOptions).copy(Bitmap.Config.RGB_565, true);
			else
				image = BitmapFactory.decodeStream(stream, null, mBitmapOptions);
		}
		finally
		{
			try
			{
				// Close failures are swallowed so they cannot hide the decoded result or a decode
				// exception.
				stream.close();
			}
			catch (IOException e)
			{
			}
		}
		
		return image;
	}
}
