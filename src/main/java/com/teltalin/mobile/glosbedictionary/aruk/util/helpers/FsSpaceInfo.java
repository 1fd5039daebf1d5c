/*
 * Pairs an available-space figure with the kind of storage it was measured on and turns both into
 * display strings: the type through a localized string resource, and the amount through
 * StringUtils.
 */
package com.teltalin.mobile.glosbedictionary.aruk.util.helpers;

import com.teltalin.mobile.glosbedictionary.aruk.R;
import com.teltalin.mobile.glosbedictionary.aruk.util.InfrastructureUtil;
import com.teltalin.mobile.glosbedictionary.aruk.util.StringUtils;

/**
 * Data structure with information about free disk space and the type of storage medium (external or internal).
 */
public class FsSpaceInfo {
  public enum StorageMediaType {
    EXTERNAL(R.string.storage_media_type_external_memory), INTERNAL(
        R.string.storage_media_type_internal_memory);

    /**
     * String resource id that is turned into localized text only when getName is called.
     */
    final int resourceId;

    StorageMediaType(final int resourceId) {
      this.resourceId = resourceId;
    }

    public String getName() {
      return InfrastructureUtil.getLocalizedString(resourceId);
    }
  }

  public final long availableSpace;
  public final StorageMediaType type;

  public FsSpaceInfo(long availableSpace, StorageMediaType type) {
    this.availableSpace = availableSpace;
    this.type = type;
  }

  public String getAvailableSpaceHumanReadable() {
    return StringUtils.printBytesHumanReadable(availableSpace);
  }
}
