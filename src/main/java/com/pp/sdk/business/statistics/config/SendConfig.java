package com.pp.sdk.business.statistics.config;

import com.pp.sdk.business.statistics.sender.SendCallback;

/**
 * Read-only settings: the codec of stored records, the send callback, the batch limit in bytes,
 * the most files kept on disk and the directory they are kept in.
 */
public interface SendConfig {
	ByteListener getCodec();

	SendCallback getSendCallback();

	int getBatchLimit();

	int getMaxCacheFiles();

	String getCacheDir();
}
