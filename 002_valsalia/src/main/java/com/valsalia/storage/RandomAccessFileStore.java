/*
 * Serves a data store from a RandomAccessFile, opened as "rw" for access modes 0 to 3 and as "r"
 * for any other mode. toSQLException turns each I/O failure into an SQLException and also closes
 * the store, so after an error raf is null and later calls fail. Region locks go to a range lock
 * table keyed by start offset. The lock methods check raf under monitor so they can report a
 * closed file.
 */
package com.valsalia.storage;

import com.valsalia.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * Data store over a random access file.
 */
class RandomAccessFileStore extends AbstractDataFile {
	/**
	 * Kept so the file can be reopened when the access mode changes.
	 */
	private File file = null;
	/**
	 * 随机访问文件
	 */
	private RandomAccessFile raf = null;

	/**
	 * Region locks held on this file
	 */
	private RangeLockTable lockTable = null;

	/**
	 * Maps access modes 0 to 3 to "rw", any other mode to "r"
	 */
	private static String toRafMode(int mode) {
		switch (mode) {
			case 0:
			case 1:
			case 2:
			case 3:
				return "rw";
			default:
				return "r";
		}
	}

	/**
	 * @param timeout timeout value to lock the data source, in millisecond
	 * @param file    the file to open as a RandomAccessFile
	 */
	public RandomAccessFileStore(File file, int mode, int timeout)
			throws SQLException {
			// If opening fails, toSQLException closes the store before the error is thrown.
			super(file.getName(), mode, timeout);
			this.file = file;
		try {
			raf = new RandomAccessFile(file, toRafMode(mode));
			lockTable = new RangeLockTable();
		} catch (IOException e) {
			throw toSQLException(e);
		}
	}

	protected void close() throws SQLException {
		try {
		// raf is set to null even when its close throws, and file, handle and lockTable are
		// cleared in every case.
		synchronized (monitor) {
			if (raf != null) {
				try{
					raf.close();
				} finally {
				    raf = null;
				}
			}
		}
		} catch (IOException e) {
		    throw toSQLException(e);
		} finally {
			file = null;
			handle = null;
			lockTable = null;
		}
	}

	/**
	 * Reopens the file in the new access mode
	 */
	public void setAccessMode(int m) throws SQLException {
		if (accessMode == m) {
			return;
		}
		lock();
		try {
		    // The old file is closed before the new one is opened. If the reopen throws, raf stays
		    // null and accessMode keeps its old value.
		    synchronized (monitor) {
		        raf.close();
		        raf = null;
		        // reopen the underneath random access file
		        raf = new RandomAccessFile(file, toRafMode(m));// may throw an IOException
		    }
			accessMode = m;
		} catch (IOException e) {
		    throw toSQLException(e);
		} finally {
			unlock();
		}
	}

	public void seek(long pos) throws SQLException {
		try {
			raf.seek(pos);
		} catch (IOException e) {
		    throw toSQLException(e);
		}
	}

	public int read(byte[] b, int off, int len) throws SQLException {
		try {
			// Returns -1 at end of file, as RandomAccessFile does, and readByte treats that as no
			// data.
			return raf.read(b, off, len);
		} catch (IOException e) {
		    throw toSQLException(e);
		}
	}

	public void write(byte[] b, int off, int len) throws SQLException {
		try {
			raf.write(b, off, len);
		} catch (IOException e) {
		    throw toSQLException(e);
		}
	}

	protected void truncate(long len) throws SQLException {
		try {
		    // Shrinking cuts off data past len. When the file grows, RandomAccessFile.setLength
		    // leaves the added bytes unspecified.
		    setRafLength(raf, len);
		} catch (IOException e) {
		    throw toSQLException(e);
		}
	}

	/**
	 * Sets the length of the file
	 */
    protected static final void setRafLength(RandomAccessFile raf, long len) throws IOException {
        raf.setLength(len);
    }

	protected long length() throws SQLException {
		try {
			return raf.length();
		} catch (IOException e) {
		    throw toSQLException(e);
		}
	}

	// ============================ File Range Lock ===============================

	/**
	 * Exclusive range lock
	 */
	public DataLock lockRegion(Object owner, long start, long len, boolean shared, int timeoutms) throws SQLException {
		synchronized (monitor) {
			if (raf == null) {
				throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
			}
		}
		// tryLock runs outside monitor, so a close in between shows up as a NullPointerException
		// on lockTable, which is caught below and reported as a closed error.
		try {
			if (!lockTable.tryLock(start, timeoutms)) {
				throw SQLState.SQLException("Failed to lock the data region[" + start + "," + (start + len) + "] of " + name, 721152);
			}
			return new RegionLock(owner, this, start, len, shared);
		} catch (NullPointerException e) {
			throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
		}
	}

	protected void unlockRegion(long start, long size) throws SQLException {
		synchronized (monitor) {
			if (raf == null) {
				throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
			}
			lockTable.unlock(start);
		}
	}

	public boolean isRegionLocked(long position, long size, boolean shared) throws SQLException {
		synchronized (monitor) {
			if (raf == null) {
				throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
			}
			return lockTable.isLocked(position);
		}
	}
}
