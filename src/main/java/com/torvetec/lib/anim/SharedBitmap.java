/*
 * Wraps an atlas Bitmap with a name, a kind, a dirty flag and a reference count that starts at 1
 * for its creator. addRef and release move the count, and isInUse reports whether it is still
 * positive.
 */
package com.torvetec.lib.anim;

import android.graphics.Bitmap;

public final class SharedBitmap
{
  public static int KIND_NONE = 0;
  public static int KIND_MAIN = 1;
  public static int KIND_EXTRA = 2;

  /**
   * Holds one of the KIND_ constants.
   */
  int kind = KIND_NONE;
  boolean dirty = false;

  Bitmap bitmap;
  public String name;
  int refCount;

  private SharedBitmap(Bitmap bitmap)
  {
    this.bitmap = bitmap;
    this.refCount = 1;
  }

  public SharedBitmap(Bitmap bitmap, String name) {
    this(bitmap);
    this.name = name;
  }

  public final Bitmap getBitmap() {
    return this.bitmap;
  }

  public final String getName() {
    return this.name;
  }

  public final boolean isDirty() {
    return this.dirty;
  }

  public final void addRef() {
    this.refCount += 1;
  }

  public final void release() {
    this.refCount -= 1;
  }

  public final boolean isInUse() {
    return this.refCount > 0;
  }

  public final boolean hasBitmap() {
    return this.bitmap != null;
  }
}
