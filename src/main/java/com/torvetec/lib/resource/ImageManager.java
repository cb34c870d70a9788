/*
 * Caches SharedBitmaps by name in actorImages, loading a PNG from CONF_PIC_PATH on the first
 * request and adding a reference on each later one; releaseImage drops a reference and evicts the
 * entry once it is no longer in use. A missing file still yields a cached SharedBitmap with no
 * bitmap: getActorImage records and locks the requesting animation in missingActors, while
 * getImage only notes the name in missingImages. Both getters share one cache.
 */
package com.torvetec.lib.resource;

import android.graphics.Bitmap;
import android.util.Log;

import com.torvetec.lib.TorvetecConfig;
import com.torvetec.lib.anim.Animation;
import com.torvetec.lib.anim.SharedBitmap;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * 图片管理器 <br>
 * 
 */
public final class ImageManager {
	/**
	 * 所有角色图片
	 */
	public static Map actorImages = new HashMap();

	public static Map spriteCache = new HashMap();

	private static String tag = "ImageManager";


	/**
	 * 缺失的图片
	 */
	public static Map missingActors = new HashMap();
	public static Map missingImages = new HashMap();

	public static SharedBitmap getActorImage(Animation anim, String name) {
		SharedBitmap image = findCachedImage(name);
		if (image == null) {
			Bitmap bitmap = null;

			try {
				bitmap = ReadBinStream.loadBitmap(TorvetecConfig.CONF_PIC_PATH + name + ".png");
			} catch (FileNotFoundException e) {
				// Only FileNotFoundException is caught; the entry is still cached below with a
				// null bitmap.
				Log.i(tag, "loadImage()-> img is miss : " + name + ".png");
				recordMissingActor(name, anim);
			}

			SharedBitmap newImage = new SharedBitmap(bitmap, name);
			image = cacheImage(newImage);
		} else {
			Log.i(tag, "Bitmap : " + name + ".png has existed");
			image.addRef();
			// A cached entry without a bitmap comes from an earlier missing file, so each later
			// animation asking for it is recorded and locked as well.
			if (!image.hasBitmap()) {
				recordMissingActor(name, anim);
			}
		}

		return image;
	}

	private static SharedBitmap cacheImage(SharedBitmap image) {
		actorImages.put(image.getName(), image);
		Log.i(tag, "addNewActorImg()-> ActorImageMgr size is " + actorImages.size() + " and name is " + image.getName());
		return image;
	}


	public static SharedBitmap getImage(String name) {
		SharedBitmap image = findCachedImage(name);
		if (image == null) {
			Bitmap bitmap = null;
			try {
				bitmap = ReadBinStream.loadBitmap(TorvetecConfig.CONF_PIC_PATH + name + ".png");
			} catch (FileNotFoundException e) {
				Log.w(tag, "loadImage()-> img is miss : " + name);
				// The name is both key and value, so the map serves as a set.
				missingImages.put(name, name);
			}

			SharedBitmap newImage = new SharedBitmap(bitmap, name);
			image = cacheImage(newImage);
		} else {
			Log.i(tag, "Bitmap : " + name + ".png has existed");
			image.addRef();
		}

		return image;
	}

	private static SharedBitmap findCachedImage(String name) {
		return (SharedBitmap) actorImages.get(name);
	}




	/**
	 * 释放一个引用的图片
	 * 
	 * @param image
	 *            图片
	 */
	public static void releaseImage(SharedBitmap image) {
		if (image != null && !image.isDirty()) {
			image.release();
			// Once the entry leaves the cache, the next request for the name loads the file again.
			if (!image.isInUse()) {
				actorImages.remove(image.name);
			}
		}

	}

	/**
	 * 当缺少图片时，在图片列表里记录缺失的图片
	 * 
	 * @param name
	 *            采用的图片名字
	 * @param anim
	 *            所要依赖图片的动画
	 */
	private static void recordMissingActor(String name, Animation anim) {
		Log.w(tag, "addMissActorPngFile()-> add miss Img : " + name);
		if (!missingActors.containsKey(name)) {
			missingActors.put(name, new Vector());
		}

		((Vector) missingActors.get(name)).add(anim);
		anim.lock();
	}


}
