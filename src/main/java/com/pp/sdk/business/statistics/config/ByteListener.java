package com.pp.sdk.business.statistics.config;

/**
 * Encodes bytes in place before they are stored, and decodes them in place after they are read;
 * FileContainer calls decode only after a successful file read.
 */
public interface ByteListener {
	void encode(byte[] bs);
	void decode(byte[] bs);
}
