package com.landicorp.com.storage;

import com.landicorp.com.sdcard.SdCardUtil;

/**
 * The SD card under the storage package's name: the same mount state and path as SdCardUtil.
 */
public class SdCardHelper extends SdCardUtil {
}
