/*
 * Plays background music through one MediaPlayer and short effects through a SoundPool, with both
 * on/off flags kept under "on" and "sndon" in ActionRegistry's stored values. init must run first:
 * it takes the Context, loads or seeds both flags, and builds the SoundPool and its id map only
 * when effects are on. play replaces the player for a new source without starting it.
 * setMusicEnabled, resumeMusic and startLooping start it, and currentSource, sourceType and
 * looping are kept so that enabling music can rebuild the last track.
 */
package com.torvetec.lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import com.torvetec.lib.TorvetecActivity;
import com.torvetec.lib.TorvetecConfig;
import com.torvetec.lib.resource.ActionRegistry;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;

public final class Platform {
   public static boolean soundEnabled = false;
   private static Context context = null;
   /**
    * The last source given to play, with its kind held in sourceType; setMusicEnabled hands both
    * back to play.
    */
   private static Object currentSource = null;
   private static int[] preloadIds = null;
   private static boolean looping = false;
   private static MediaPlayer player = null;
   private static byte sourceType;
   private static SoundPool soundPool = null;
   /**
    * Maps each raw resource id passed to preloadSounds to the sample id that SoundPool.load
    * returned for it.
    */
   private static HashMap soundIds = null;
   public static boolean musicEnabled = false;

   public static void init(Context ctx) {
      context = ctx;
      if(ActionRegistry.hasStored("on")) {
         musicEnabled = ((Boolean)ActionRegistry.getStored("on")).booleanValue();
      } else {
         musicEnabled = true;
         ActionRegistry.putStored("on", Boolean.valueOf(musicEnabled));
      }

      if(ActionRegistry.hasStored("sndon")) {
         soundEnabled = ((Boolean)ActionRegistry.getStored("sndon")).booleanValue();
      } else {
         soundEnabled = true;
         ActionRegistry.putStored("sndon", Boolean.valueOf(soundEnabled));
      }

      if(soundEnabled) {
         soundPool = new SoundPool(TorvetecConfig.CONF_MAX_SND_COUNT, 3, 0);
         soundIds = new HashMap(TorvetecConfig.CONF_MAX_SND_COUNT);
         TorvetecActivity.gameView.handleCommand(5, 0);
      }

   }

   public static boolean isCurrentSource(Object source) {
      return source.equals(currentSource);
   }

   public static void pauseMusic() {
      if(player != null) {
         player.pause();
      }

   }

   public static void play(Object source, byte type) {
      if(player != null) {
         player.release();
         player = null;
      }

      sourceType = type;
      currentSource = source;
      // Kinds: 1 is an asset path opened with openFd, 2 a raw resource id, 3 a String path,
      // FileDescriptor or AssetFileDescriptor passed straight through, 4 a URI string; any other
      // kind, a failed openFd or a failed create leaves player null.
      switch(type) {
      case 1:
         try {
            prepareSource(context.getAssets().openFd((String)source));
            return;
         } catch (IOException e) {
            e.printStackTrace();
            return;
         }
      case 2:
         player = MediaPlayer.create(context, ((Integer)source).intValue());
         return;
      case 3:
         prepareSource(source);
         return;
      case 4:
         player = MediaPlayer.create(context, Uri.parse((String)source));
         return;
      default:
         return;
      }
   }

   public static void playSound(int soundId) {
      // Keys were boxed from int by preloadSounds, so this int lookup matches them; ids never
      // preloaded play nothing. Playback is full volume on both channels, priority 1, no loop,
      // normal rate.
      if(soundEnabled && soundIds.containsKey(soundId)) {
         soundPool.play(((Integer)soundIds.get(soundId)).intValue(), 1.0F, 1.0F, 1, 0, 1.0F);
      }

   }

   private static void prepareSource(Object source) {
      // Only a String, FileDescriptor or AssetFileDescriptor (played over its own span, then
      // closed) sets a source; any failure here is only logged.
      player = new MediaPlayer();

      try {
         if(source instanceof String) {
            player.setDataSource((String)source);
         } else if(source instanceof FileDescriptor) {
            player.setDataSource((FileDescriptor)source);
         } else if(source instanceof AssetFileDescriptor) {
            AssetFileDescriptor asset = (AssetFileDescriptor)source;
            player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            asset.close();
         }
         player.prepare();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void preloadSounds(int[] ids) {
      if(!soundEnabled) {
         preloadIds = ids;
      } else {
         preloadIds = null;
         int index = 0;

         while(true) {
            if(index >= ids.length) {
               return;
            }

            // Each id is loaded with priority 0 and keyed by itself, so loading the same id twice
            // leaves the later sample id in the map.
            soundIds.put(ids[index], soundPool.load(context, ids[index], 0));
            ++index;
         }
      }
   }

   public static void resumeMusic() {
      if(musicEnabled && player != null) {
         player.start();
      }

   }

   /**
    * Enabling replays currentSource from the start and reapplies the looping state set by
    * startLooping; with no track played yet, or one that failed to open, nothing plays.
    */
   public static void setMusicEnabled(boolean enabled) {
      musicEnabled = enabled;
      if(enabled) {
         // play rebuilds the player because stopMusic leaves it stopped, and a stopped MediaPlayer
         // must be prepared again before it can start.
         play(currentSource, sourceType);
         if(player != null) {
            player.setLooping(looping);
            player.start();
         }
      } else {
         stopMusic();
      }

      // Only the in-memory value changes here; ActionRegistry.saveToFile writes it to disk.
      ActionRegistry.putStored("on", Boolean.valueOf(musicEnabled));
   }

   /**
    * Enabling runs init again when it left the SoundPool out, so the effects are built and
    * preloaded; disabling only changes the flag.
    */
   public static void setSoundEnabled(boolean enabled) {
      soundEnabled = enabled;
      ActionRegistry.putStored("sndon", Boolean.valueOf(soundEnabled));
      // The flag is stored first so that init, which reads "sndon" back, sees true and builds the
      // pool; init also rereads "on" into musicEnabled.
      if(enabled && soundPool == null) init(context);
   }

   public static void startLooping() {
      if(musicEnabled && player != null) {
         player.setLooping(true);
         player.start();
      }

      // Set even when music is off or no track exists, so setMusicEnabled can apply it to the next
      // rebuilt player.
      looping = true;
   }

   public static void stopMusic() {
      if(player != null) {
         player.stop();
      }

   }
}
