package com.valsalia.sql.access;

import com.valsalia.binary.LittleEndian;
import com.valsalia.global.ByteReader;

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
		int decryptOffset = LittleEndian.toUnsigned(bytes[offset + 3]);
		return TableDefinition2.setNextPointer(ByteReader.read(bytes, offset, 3),
				decryptOffset);
	}
}
