/*
 * Creates AttachmentCache objects, which need no dependencies. The factory has no fields and is
 * shared as a single instance held in a nested holder class, while each get() still builds a new
 * cache.
 */
package com.cynoren.dshmobile.ui.media;

import dagger.internal.Factory;

public final class AttachmentCache_Factory implements Factory<AttachmentCache> {
  @Override
  public AttachmentCache get() {
    return newInstance();
  }

  public static AttachmentCache_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AttachmentCache newInstance() {
    return new AttachmentCache();
  }

  private static final class InstanceHolder {
    private static final AttachmentCache_Factory INSTANCE = new AttachmentCache_Factory();
  }
}
