/*
 * Keeps loaded animations in six name-keyed maps, one per category, and loads .actor files on
 * demand through AnimReader. init must run before any lookup, because every call indexes the
 * category list that init fills. An animation kept in several categories gets one retain for each
 * extra category. clearCategory releases every animation it drops, so Animation.release frees the
 * bitmaps once the last category holding the animation is cleared.
 */
package com.torvetec.lib.anim;

import android.util.Log;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.TorvetecConfig;
import com.torvetec.lib.resource.AnimReader;
import com.torvetec.lib.resource.ReadBinStream;
import com.torvetec.lib.resource.ResourceLoader;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public final class AnimCache {

    /**
     * Indexed by category 0 to 5; each entry is a HashMap from animation name to Animation.
     */
    private static Vector cache = new Vector();
    public  static final Vector groups = new Vector();
    public static String logTag = "AM";

    /**
     * Adds the animation under its name, replacing any entry with that name; the return value is
     * always -1.
     */
    private static int cacheAnim(Animation animation, int category)
    {
        synchronized (cache)
        {
            Map map = (Map) cache.elementAt(category);
            map.put(animation.animName, animation);
            return -1;
        }
    }

    private static Animation findAnim(int category, String name) {
        Animation animation = null;
        // Out-of-range categories, including the -1 that categoryOf returns for unknown names,
        // give null without logging.
        if ((category < 0) || (category >= 6)) {
            return animation;
        }
        animation = (Animation)((Map) cache.elementAt(category)).get(name);
        if (animation == null) {
            Log.w(logTag, "getAnimByName()-> getAnim error! categoryName: " + category + "  animName: " + name);
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return animation;
    }

    /**
     * Names not yet in any category are first loaded into category 4. If that load fails, the name
     * stays unknown, so the lookup returns null and logs.
     */
    public static Animation getAnim(String anim_name) {
        if (categoryOf(anim_name) == -1) {
            loadAnim(anim_name, 4);
        }
        short category = categoryOf(anim_name);

        Animation animBase = findAnim(category, anim_name);
        if (animBase==null)
            Log.w(logTag, "getAnimByName()-> getAnim error! animName: " + anim_name + "  cateidx: " + category);
        return animBase;
    }

    public static Animation loadAnim(String name, int category) {
        short pos;
        Animation loaded = null;
        if ((pos = categoryOf(name)) == -1) {
            String prefix = TorvetecConfig.CONF_ACTOR_PATH;
            String path = prefix + name + ".actor";
            try {
                // Opens the actor path first and, only if that yields null, the same path with the
                // data directory inserted.
                InputStream input = ResourceLoader.open(path, TorvetecConfig.CONF_NORMAL_OPEN_FILE_MODE);
                if (input == null) {

                    String pwd = TorvetecActivity.dataPath;
                    input = ResourceLoader.open(prefix + pwd + "/" + name + ".actor", TorvetecConfig.CONF_NORMAL_OPEN_FILE_MODE);
                }

                ReadBinStream reader = new ReadBinStream(input);
                loaded = AnimReader.readAnim(reader, name);
                // If opening or reading throws, the exception is logged, nothing is cached and
                // null is returned.
                cacheAnim(loaded, category);
                reader.finishLoad(name);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                Log.w(logTag, "getAnimFile()->not found this actor file :" + name);
            } catch (Exception ex) {
                Log.i(logTag, name);
                ex.printStackTrace();
            }
        } else {
            Animation cachedAnim = findAnim(pos, name);
            // Adding the object to a second category adds one hold, so clearing each category
            // releases it once. A reuse in the same category adds none.
            if (pos != category) {
                cachedAnim.retain();
                cacheAnim(cachedAnim, category);
            }
            return cachedAnim;
        }
        return loaded;
    }

    public static void init() {
        int i = 0;
        while (i < 3) {
            groups.add(new Vector());
            i += 1;
        }
        int j = 0;
        while (j < 6) {
            cache.add(new HashMap());
            j += 1;
        }
        groups.elementAt(0);
        groups.elementAt(2);
    }

    public static void clearCategory(int category) {
        if ((category < 0) || (category >= 6)) {
            return;
        }
        synchronized (cache) {
            Map map = (Map) cache.elementAt(category);
            Iterator iterator = map.values().iterator();
            while (iterator.hasNext())
                ((Animation) iterator.next()).release();
            map.clear();
        }
    }

    /**
     * Returns the lowest category whose map holds the name, or -1; this read does not take the
     * cache lock.
     */
    private static short categoryOf(String name) {
        short s = 0;
        while (s < 6) {
            Map map = (Map) cache.get(s);
            if (map.containsKey(name)) {
                return s;
            }
            s += 1;
        }
        return -1;
    }
}
