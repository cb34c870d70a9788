/*
 * Holds Updatable items under the list's own lock; pruneInvalid walks from the last index to the
 * first, updating each item and removing those that return false, so removals never shift items
 * still to be visited.
 */
package com.torvetec.lib.update;

import java.util.ArrayList;

public final class UpdateRegistry {
   private static ArrayList items = new ArrayList();

   public static void clearAll() {
      synchronized (items) {
         if(items.size() > 0) {
            short index = (short)(items.size() - 1);

            while(index >= 0) {
               items.remove(index);
               --index;
            }
         }

      }
   }

   // Drops every entry whose update() reports that it is finished
   public static void pruneInvalid() {
      synchronized (items) {
         if(items.size() > 0) {
            for(short index = (short)(items.size() - 1); index >= 0; --index) {
               // An item registered during the pass lands past the current index and first updates
               // on the next call.
               if(!((Updatable)items.get(index)).update()) {
                  items.remove(index);
               }
            }
         }

      }
   }

   public static void register(Updatable item) {
      synchronized (items) {
         items.add(item);
      }
   }
}
