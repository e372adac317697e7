package com.valsalia.storage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

// 本类的数据按字节(不是字符)读取
/**
 * Input stream over a data store, bounded by the length
 * that the size source reports.
 */
public class StoreInputStream extends InputStream {

	DataStore source;

	RangeMap sizeSource;

	long position;

	// mark used
	long markPosition;

	/**
	 * Create a new StoreInputStream reading from the start of the store.
	 * @param source
	 * 		the data store to read from
	 * @param lengthMapper
	 * 		the size mapper
	 */
	public StoreInputStream(DataStore source, RangeMap lengthMapper) {
		this.source = source;
		sizeSource = lengthMapper;
		markPosition = 0;
		position = 0;
	}

	/**
	 * Reads one byte through the size source.
	 * @return
	 * 		the byte read, or -1 at the end
	 */
	public int read() throws IOException {
		try {
			// The size source, not the store, bounds the stream, so reading stops at
			// getTotalLength() even if the store is longer.
			if (position >= sizeSource.getTotalLength())
				return -1;
			int r = sizeSource.readByte(position, source);
			if (r >= 0)
				position++;
			return r;
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// report the end of the stream instead of reading nothing forever
		if (len > 0 && position >= sizeSource.getTotalLength())
			return -1;
		// The length is clipped to the bytes left. With total 100, position 90 and len 20, at most
		// 10 bytes are read.
		if (len > sizeSource.getTotalLength() - position)
			len = (int) (sizeSource.getTotalLength() - position);
		try {
			len = sizeSource.readRange(position, b, off, len, source);
			if (len > 0)
				position += len;
			return len;
		} catch (SQLException e) {
			throw new IOException(e.getMessage());
		}
	}

	public long skip(long n) throws IOException {
		// Clipped the same way. A negative n skips nothing and returns 0.
		if (n > sizeSource.getTotalLength() - position)
			n = (int) (sizeSource.getTotalLength() - position);
		if (n < 0)
			n = 0;
		else
			position += n;
		return n;
	}

	public int available() throws IOException {
		return (int) (sizeSource.getTotalLength() - position);
	}

	public void close() throws IOException {
		// The store is only dropped here, not released; its owner keeps that duty.
		source = null;
	}

	/**
	 * The read limit m is ignored, so reset() can go back to the mark from any distance.
	 */
	public synchronized void mark(int m) {
		markPosition = position;
	}

	public synchronized void reset() throws IOException {
		position = markPosition;
	}

	public boolean markSupported() {
		return true;
	}
}
