/*
 * Records an id/type pair in a paged file of 1024-byte pages that holds a table directory and
 * per-table record pages. `updateEntry` locks the header byte, checks the header and reads the
 * directory page named at header offset 242. It finds the entry for the table name and hands that
 * entry's page to `findOrAddRecord`. `findOrAddRecord` locks that page, scans its variable-length
 * records and appends or updates a record. If the page had to move to the end of the file,
 * `updateEntry` writes the new page number back into the directory entry. Any table other than the
 * signature name is first registered under the signature name.
 */
package com.valsalia.sql.paradox;

import com.valsalia.storage.DataLock;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.FileSource;
import com.valsalia.storage.OpenOptions;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.ByteUtil;

import java.sql.SQLException;

public class ParadoxFileStore {
    UserNetFile owner;
    private DataSource source = null;
    private DataStore pageFile = null;
    private int cachePages = 3;
    private int blockSize = 4096;
    private static final String SIGNATURE = "PARADOX";

    protected void refreshEntry(OpenOptions options, String table) throws SQLException {
        this.updateEntry(options, table, this.owner.userRecordOffset, this.owner.userIndex);
    }

    /**
     * File sources get half the default block size: 2048 instead of 4096.
     */
    protected ParadoxFileStore(UserNetFile owner, DataSource source) throws SQLException {
        this.owner = owner;
        this.source = source.resolve("", "");
        if (this.source instanceof FileSource) {
            this.blockSize >>= 1;
        }
    }

    protected void finalize() {
        try {
            this.close();
        }
        catch (SQLException x) {
        }
    }

    /**
     * `pageFile` is cleared even if `release` throws, so a second close does nothing.
     */
    protected void close() throws SQLException {
        if (this.pageFile != null) {
            try {
                this.pageFile.release();
            }
            finally {
                this.pageFile = null;
            }
        }
    }

    private void updateEntry(OpenOptions options, String tableName, int id, int type) throws SQLException {
        // Recursion runs once: the inner call passes the constant itself, which fails the first
        // test.
        if (tableName != SIGNATURE && !SIGNATURE.equalsIgnoreCase(tableName)) {
            this.updateEntry(options, SIGNATURE, id, type);
        }
        if (this.pageFile == null) {
            // A missing source or one shorter than one header page is skipped silently, and no
            // store is opened. Once opened, the store is kept for later calls until `close`.
            if (!this.source.exists() || this.source.length() < 1024L) {
                return;
            }
            this.pageFile = DataStoreFactory.openBuffered(this.source, this.cachePages, this.blockSize, options, 16384);
        }
        DataLock sl = null;
        int p1 = -1;
        try {
            // The lock on the first byte serialises directory reads and pointer rewrites; it is
            // released in the `finally` block even when a check throws.
            sl = this.pageFile.lockRegion(null, 0L, 1L, false, 60000);
            byte[] byteBuffer = new byte[1024];
            if (this.pageFile.readAt(0L, byteBuffer) < byteBuffer.length) {
                throw SQLState.SQLException("", 40960);
            }
            if (byteBuffer[0] != 35) {
                throw SQLState.SQLException("", 40960);
            }
            int mbx;
            // A 2-byte page number at header offset 242 locates the directory; byte offsets are
            // that number times 1024.
            int mbxIx = ByteCodec.readInt(byteBuffer, 242, 2);
            if (this.pageFile.readAt(mbx = 1024 * mbxIx, byteBuffer) < byteBuffer.length) {
                throw SQLState.SQLException("", 40960);
            }
            // directory entries are 20 bytes each, the name is stored at offset 12
            int dxc = 0;
            while (dxc < 1024) {
                byte[] boxIx = ByteUtil.copyUntil(byteBuffer, dxc + 12, 8, (byte)0);
                if (boxIx.length == 0) break;
                if (tableName.equalsIgnoreCase(StringCodec.decode(boxIx, options.encoding))) {
                    // The entry holds a 4-byte page number at offset 6; `p1` stays -1 when no name
                    // matches, so nothing below runs.
                    p1 = 1024 * ByteCodec.readInt(byteBuffer, dxc + 6, 4);
                    break;
                }
                dxc += 20;
            }
            // A different offset means `findOrAddRecord` relocated the record page. Only the 4
            // changed bytes are written: for directory page 2 and entry offset 40, they go to file
            // offset 2048 + 46.
            if (p1 > 0 && (mbx = this.findOrAddRecord(tableName, p1, id, type)) != p1) {
                ByteCodec.writeInt(mbx / 1024, byteBuffer, dxc + 6, 4);
                this.pageFile.writeAt(1024L * mbxIx + dxc + 6, byteBuffer, dxc + 6, 4);
            }
        }
        finally {
            if (sl != null) {
                DataLock.release(sl);
            }
        }
    }

    /**
     * Returns the file offset at which the record page was written, which is `mbx` unless the page
     * grew.
     */
    protected int findOrAddRecord(String tableName, int mbx, int id, int type) throws SQLException {
        int cx;
        DataLock sl = null;
        try {
            // Per-page locks live above 0x10000000, one byte per page: the page at offset 3072
            // (page 3) locks byte 0x10000002.
            sl = this.pageFile.lockRegion(null, 0x10000000 + (mbx / 1024 - 1), 1L, false, 60000);
            byte[] byteBuffer = new byte[1024];
            if (this.pageFile.readAt(mbx, byteBuffer) < byteBuffer.length) {
                throw SQLState.SQLException("", 40960);
            }
            // Offset 10 holds the record count and offset 14 the used length. A used length over
            // one page rereads a larger buffer rounded up to whole pages: 1500 becomes 2048.
            int cursorCount = ByteCodec.readInt(byteBuffer, 10, 2);
            int cx2 = ByteCodec.readInt(byteBuffer, 14, 2);
            if (cx2 == 0) {
                cx = 1024;
            } else if (cx2 > byteBuffer.length) {
                byteBuffer = new byte[(cx2 - 1) / 1024 + 1 << 10];
                if (this.pageFile.readAt(mbx, byteBuffer) < byteBuffer.length) {
                    throw SQLState.SQLException("", 40960);
                }
            }
            // Records start at offset 24. Each has a 2-byte length, a 1-byte kind, a 2-byte id and
            // a 2-byte type, and a zero length ends the list. Kind 0 records are not counted
            // toward `cursorCount`.
            cx = 24;
            int found = 0;
            int recLen = 0;
            int j = 0;
            while (j < cursorCount) {
                int nb = ByteCodec.readInt(byteBuffer, cx, 2);
                if (nb == 0) break;
                recLen += nb;
                int recType = ByteCodec.readInt(byteBuffer, cx + 2, 1);
                int eid = ByteCodec.readInt(byteBuffer, cx + 3, 2);
                int etype = ByteCodec.readInt(byteBuffer, cx + 5, 2);
                // For the signature call an existing match means nothing needs writing. Otherwise
                // a kind 1 match stops the scan with `cx` still pointing at that record.
                if (eid == id && type == etype) {
                    if (SIGNATURE == tableName) {
                        return mbx;
                    }
                    if (recType == 1) {
                        found = 1;
                        break;
                    }
                }
                if (recType != 0) {
                    ++j;
                }
                cx += nb;
                // A kind 131 record of length 11 followed by a zero length is followed by 221 more
                // bytes that are stepped over.
                if (recType == 131 && nb == 11 && ByteCodec.readInt(byteBuffer, cx, 2) == 0) {
                    cx += 221;
                }
            }
            // grow by one page and append at the end of the file when the new records do not fit
            if (SIGNATURE == tableName) {
                if (byteBuffer.length < cx + 12) {
                    byteBuffer = ByteUtil.resizeBytes(byteBuffer, 0, byteBuffer.length, byteBuffer.length + 1024);
                    // When the new records would overflow the buffer, it grows by one page and the
                    // target moves to the end of the file, rounded down to a page. A size of 10300
                    // gives 10240.
                    mbx = (int)this.pageFile.size() / 1024 * 1024;
                }
            } else if (found == 0 && byteBuffer.length < cx + 244) {
                byteBuffer = ByteUtil.resizeBytes(byteBuffer, 0, byteBuffer.length, byteBuffer.length + 1024);
                mbx = (int)this.pageFile.size() / 1024 * 1024;
            }
            // The signature path appends one 12-byte kind 5 record. A new table gets a 232-byte
            // kind 1 record plus a 12-byte kind 5 record, and the count rises by 2.
            if (SIGNATURE == tableName) {
                ByteCodec.writeInt(cursorCount + 1, byteBuffer, 10, 2);
                ByteCodec.writeInt(12, byteBuffer, cx, 2);
                byteBuffer[cx + 2] = 5;
                ByteCodec.writeInt(id, byteBuffer, cx + 3, 2);
                ByteCodec.writeInt(type, byteBuffer, cx + 5, 2);
                ByteUtil.copy(new byte[]{}, byteBuffer, cx + 7);
                cx += 12;
                recLen += 12;
            } else if (found == 0) {
                ByteCodec.writeInt(cursorCount + 2, byteBuffer, 10, 2);
                ByteCodec.writeInt(232, byteBuffer, cx, 2);
                byteBuffer[cx + 2] = 1;
                ByteCodec.writeInt(id, byteBuffer, cx + 3, 2);
                ByteCodec.writeInt(type, byteBuffer, cx + 5, 2);
                int ix = ByteCodec.readInt(byteBuffer, cx + 14, 4);
                j = ByteCodec.readInt(byteBuffer, cx + 20, 2);
                ByteUtil.copy(new byte[]{}, byteBuffer, cx + 7);
                ByteCodec.writeInt(ix + 2, byteBuffer, cx + 14, 4);
                cx += 232;
                recLen += 232;
                ByteCodec.writeInt(12, byteBuffer, cx, 2);
                byteBuffer[cx + 2] = 5;
                ByteCodec.writeInt(id, byteBuffer, cx + 3, 2);
                ByteCodec.writeInt(type, byteBuffer, cx + 5, 2);
                ByteUtil.copy(new byte[]{}, byteBuffer, cx + 7);
                cx += 12;
                recLen += 12;
                ByteCodec.writeInt(recLen, byteBuffer, 14, 2);
            } else {
                // With a kind 1 record already present, only its 4-byte counter at offset 14 is
                // raised by 2.
                int xyz = ByteCodec.readInt(byteBuffer, cx + 14, 4);
                j = ByteCodec.readInt(byteBuffer, cx + 20, 2);
                ByteCodec.writeInt(xyz + 2, byteBuffer, cx + 14, 4);
            }
            // The whole buffer is rewritten, including any enlarged part, while the page lock is
            // still held.
            this.pageFile.writeAt(mbx, byteBuffer);
            return mbx;
        }
        finally {
            if (sl != null) {
                DataLock.release(sl);
            }
        }
    }
}
