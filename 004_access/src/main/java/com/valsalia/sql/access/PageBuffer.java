package com.valsalia.sql.access;

import com.valsalia.global.ByteCodec;

/**
 * Byte buffer with a position and tables of offsets and lengths.
 */
class PageBuffer {
	byte[] bytes;

	int[] offsets;

	int[] lengths;

	/** Position inside {@link #bytes}. */
	int offset;

	byte[] key;

	/** Creates the offset and length tables with the given size. */
	PageBuffer(int totalSegments) {
		offsets = new int[totalSegments];
		lengths = new int[totalSegments];
	}

	/**
	 * Decodes the three bytes at {@link #offset}, using the fourth byte as
	 * the second argument.
	 */
	byte[] decrypt() {
		// Reads bytes at offset to offset+3, so offset+3 must lie inside bytes; the fourth byte is
		// taken unsigned, 0 to 255.
		int decryptOffset = ByteCodec.unsignedByte(bytes[offset + 3]);
		return TableDefinition2.makeRef(ByteCodec.readIntReversed(bytes, offset, 3),
				decryptOffset);
	}
}
