/*
 * Reads and writes blob data in a memo file through a DataStore; when blockSize is non-zero the
 * bytes pass through ParadoxCipher. readBlob decodes two stored forms chosen by the block
 * argument: 0xff for a standalone value with a 9-byte head, and 0..63 for a slot in a shared block
 * whose 12-byte head is followed by 5-byte slot entries. writeBlob locks a region and hands the
 * write to MemoFile, while writeBlocks fits small values into BlockMap slots and adds 4096-byte
 * blocks at the file end when needed. Most reads and writes go through readBytes and writeBytes,
 * which handle the cipher's 256-byte alignment.
 */
package com.valsalia.sql.paradox;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.SQLState;
import com.valsalia.sql.StoredBlob;
import com.valsalia.sql.StoredClob;
import com.valsalia.storage.DataLock;
import com.valsalia.storage.DataSource;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.OpenOptions;
import com.valsalia.storage.RangeMap;

import java.sql.SQLException;

class LobStore {

    protected DataStore lobFile=null;
    protected DataSource file=null;
    protected MemoFile index;
    int blockSize;
    BlockMap blockMap = new BlockMap();

    protected void finalize() throws SQLException {
        this.close();
    }

    /**
     * After release, lobFile is null, so a second close, including the one from finalize, does
     * nothing.
     */
    protected synchronized void close() throws SQLException {
        if (lobFile!=null)
        {
        lobFile.release();
        lobFile=null;
        file=null;
        }
    }

    /**
     * Locks the first 4 bytes of the file. Any SQLException from the lock is replaced by a "locked
     * by another process" error with code 721152.
     */
    protected DataLock openLock(boolean exclusive, int aes) throws
        SQLException {
        try {
            return
                lobFile.lockRegion(null, 0L,
                                           4L, exclusive, aes);
        } catch (SQLException ex)
        {
            throw SQLState.SQLException("Lob file " + lobFile + " has been locked by another process", 721152);

        }
    }

    /**
     * The store is opened before MemoFile is built with this, so MemoFile sees lobFile and
     * blockSize already set.
     */
    protected LobStore(int newBlockSize, DataSource file,
                       int setting, int autoDrop, OpenOptions aes) throws SQLException {
        blockSize=newBlockSize;
        this.file=file;
        lobFile =
            DataStoreFactory.open(file, setting,
                                          autoDrop, aes);

        index=new MemoFile(this);
    }

    protected synchronized void setAccessMode(int access) throws SQLException {
        lobFile.setAccessMode(access);
    }

    //length is the blob size
    protected Object readBlob(ParadoxColumn column, short block, long offset, long length, String charset) throws SQLException {
        // In block form 0xff the value starts at offset with a 9-byte head.
        if (block == 0xff) {
            byte[] head = new byte[9];
            readBytes(offset, head);
            // An all-zero head marks the type 00 form; its length must be between 0 and
            // Integer.MAX_VALUE and must lie within the file.
            if (head[0] == 0 && ByteCodec.readLong(head, 3, 4) == 0 &&
                head[1] == 0 && head[2] == 0 && head[7] == 0 && head[8] == 0) {
                if (length < 0 || length > Integer.MAX_VALUE ||
                    lobFile.size() < offset + 9 + length)
                    throw SQLState.SQLException(("type 00 blob at " +
                            offset + " has unexpected size."),
                            139264);
                byte[] text= new byte[ (int)length];
                readBytes(offset + 9, text);
                // Skips leading zero bytes and, if the byte 17 places later is also zero, skips 18
                // more; trailing zeros are then trimmed. For example, 00 00 41 42 00 gives i=2 and
                // j=3, so it returns 41 42. An all-zero value returns null.
                int i = 0;
                for (;i < text.length; i++)
                    if (text[i]!=0)
                        break;
                if (i + 17 < text.length && text[i + 17] == 0) {
                    i += 18;
                }
                int j = text.length - 1;
                for (;j > i; j--)
                    if (text[j]!=0)
                        break;
                if (i <= j)
                    return ByteUtil.subArray(text, i, j + 1- i);
                else
                    return null;
            }
            else if (head[0] == 2 &&
                length == ByteCodec.readLong(head, 3, 4) &&
                lobFile.size() >=
                offset + 9 + length) {
                // values of type 1113 start with an 8-byte prefix
                if (column.getType()==1113)
                {
                 offset+=8;
                 length-=8;
                }
                if (length<=0) return null;
                // Unencrypted values over 4096 bytes are not read here; they come back as a
                // StoredBlob, or a StoredClob with the charset for column type -1, over the byte
                // range.
                if (length>4096 && blockSize==0)
                    if (column.getType() != -1) {
                        RangeMap vr=new RangeMap();
                        vr.addRange(offset +
                                     9, length);
                        return new StoredBlob(lobFile, vr);
                    } else {
                        RangeMap vr=new RangeMap();
                        vr.addRange(offset +
                                     9, length);
                        return
                           new StoredClob(lobFile,
                           vr, charset);
                    }
                byte[] text = new byte[ (int) length];
                readBytes(offset + 9, text);
                return text;
            } else
                throw SQLState.SQLException(("type 02 blob at " +
                        offset + " has unexpected type or size."),
                        139264);
        } else if (block >= 0 && block <= 63) {
            // Block form 0..63 picks a slot entry in the shared block that begins at offset.
            byte[] head = new byte[12];
            readBytes(offset, head);
            if (head[0] != 3)
                throw SQLState.SQLException(("type 03 blob at " +
                        offset + " has unexpected type."),
                        139264);

            byte[] entry= new byte[5];
            readBytes(offset +
                               12 + 5 * block, entry);
            // Entry byte 0 is the start in 16-byte units, byte 1 is the unit count, and byte 4 is
            // the number of bytes used in the last unit (0..16).
            byte u = entry[4];
            if (u < 0 || u > 16)
                throw SQLState.SQLException(("type 03 blob at " +
                        offset + " is unexpected."), 139264);
            int start = (entry[0] & 0xFF) << 4;
            // Three units with u=8 give 48 + 8 - 16 = 40 bytes.
            int size = ((entry[1] & 0xFF) << 4) + u -
                16;
            // When u is 0, a full last unit is also accepted. For example, 3 units with u=0 give
            // size 32, and a length of 48 is accepted as 48. Any other mismatch returns null, and
            // any mismatch with a non-zero u throws.
            if (length != size) {
                if (u != 0)
                    throw SQLState.SQLException(("type 03 blob at " +
                            offset + " does not have expected size."), 139264);
                if (length != size + 16)
                        return null;
                size += 16;
            }
            // This is the same 8-byte prefix skip as in the 0xff branch.
            if (column.getType()==1113)
            {
             start+=8;
             size-=8;
            }

            if (size<=0) return null;
            byte[] buffer = new byte[size];
            // start is relative to the block's offset, not to the file.
            readBytes(offset + start, buffer);
            return buffer;
        } else
            throw SQLState.SQLException(("type 03 blob at " +
                    offset +
                    " has an unexpected index value."), 139264);
    }

    /**
     * Takes a lock with exclusive=false on the file's first bytes, writes through MemoFile, and
     * releases the lock even if the write fails.
     */
    protected synchronized void writeBlob(BlobHeader header, byte[] buffer,
                                          int scriptLock) throws SQLException {
        DataLock excl =
            openLock(false, scriptLock);
        try {
            writeRecord(header, buffer);
        } finally {
            DataLock.release(excl);
        }
    }

    private void writeRecord(BlobHeader header, byte[] buffer) throws SQLException {
        index.writeMemo(this, header, buffer);
    }

    //returns the offset of a new 4096-byte block appended to the file
    protected synchronized long allocateBlock() throws SQLException {
        // Rounds the file size up to a 4096 multiple (5000 becomes 8192). Writing a zero at the
        // last byte makes the file cover the whole block.
        long offset = lobFile.size();
        if (offset % 4096 != 0)
            offset = (offset / 4096 + 1) *
                4096;
        lobFile.writeByteAt(offset + 4095, 0);
        return offset;
    }

    /**
     * Tries block-list entries from MemoFile.findBlock in turn. An entry whose block does not
     * start with type byte 3 is treated as unset, and an unset entry gets a fresh block from
     * allocateBlock. The loop ends once BlockMap.allocate returns a slot of 0 or more. The header
     * then gets the slot and the block offset, and the entry's size becomes the block's remaining
     * free space, with the entry removed when none is left. Finally the whole block is written and
     * the chain is updated.
     */
    private void writeBlocks(BlobHeader header, byte[] buffer) throws
        SQLException {
        int i = -1;
        BlobEntry data;
        do {
            i =
                index.findBlock(i + 1, blockMap.buffer, buffer.length);
            data = (BlobEntry) index.blocks.get(i);
            //< get entry

            if (data.offset !=
                0) {
                //< load block map

                BlockMap.load(blockMap, lobFile, data.offset);
                if (blockMap.buffer[0] !=
                    3)
                    data.offset = 0;
            }
            if (data.offset == 0) {
                //< allocate a new block for use

                data.offset = allocateBlock();
                BlockMap.reset(blockMap);
            }

            header.kind = blockMap.allocate(header, buffer);
        } while ( (int) header.kind < 0);

        header.offset = data.offset;
        data.size = blockMap.freeSpace();
        if (data.size <= 0)
            index.blocks.remove(i);

        writeBytes(header.offset, blockMap.buffer);

        index.updateBlockChain(this);
    }

    /**
     * Empties the file, writes a fresh MemoFile header, and returns 1.
     */
    protected int initialize() throws SQLException {
        lobFile.truncateAt(0);
        writeBytes(0, MemoFile.createHeader());
        return 1;
    }

    protected DataSource createTempFile(int pxBlockSize, int ses, OpenOptions aes) throws SQLException {
            // The temp file is a sibling named with the prefix "TMPM" and the memo file's
            // extension, and is initialized with a MemoFile header.
            DataSource tempFile=file.createTempFile("TMPM", file.getExtension());
            DataStoreFactory.initContents(tempFile,
                MemoFile.createHeader(),
                    pxBlockSize, aes);
            return tempFile;
    }

    protected void readBytes(long its, byte[] buf) throws SQLException {
        readBlockAligned(blockSize, lobFile, its, buf);
    }
    // reads whole 256-byte blocks when a cipher is in use
    private static final void readBlockAligned(int blockSize,DataStore store, long offset, byte[] buffer) throws SQLException {
        if (blockSize==0)
            store.readAt(offset, buffer);

        else {
        // Rounds the start down and the length up to 256 bytes. For example, offset 300 and 100
        // bytes give offsetInBlock 44 and 256 bytes read from offset 256, decoded, then copied
        // from index 44.
        int offsetInBlock = (int) (offset % 256);
                offset -= offsetInBlock;
                int blockCount=offsetInBlock+buffer.length;
                if (blockCount%256!=0)
                       blockCount+=256-blockCount%256;
                // blockCount is at least offsetInBlock + buffer.length, so equality means
                // offsetInBlock is 0 and the buffer is whole blocks. The caller's array is then
                // read and decoded directly, as both source and target.
                if (blockCount==buffer.length) {
                       store.readAt(offset+offsetInBlock, buffer);
                       ParadoxCipher.decode(buffer,buffer,blockSize, blockCount);
                       }
                else {
                       byte[] blockBuffer;
                       //user buffer is not aligned with block size
                       blockBuffer = new byte[blockCount];
                       store.readAt(offset, blockBuffer);
                       ParadoxCipher.decode(blockBuffer,blockBuffer,blockSize, blockCount);
                       System.arraycopy(blockBuffer, offsetInBlock,
                                                        buffer, 0, buffer.length);
                       }
        }
    }
    //writes buf1 followed by buf2 at the given offset

    protected void appendBytes(long its, byte[] buf1, byte[] buf2) throws SQLException {
    // With a cipher, the two parts are joined into one array so the alignment logic sees a single
    // range.
    if (blockSize==0)
        {
            lobFile.writeTwoBuffersAt(its, buf1,buf2);
        }
    else {
            byte[] buf=ByteUtil.resizeBytes(buf1,0,buf1.length,buf1.length+buf2.length);
            System.arraycopy(buf2,0,buf,buf1.length,buf2.length);
            writeBytes(its,buf);
        }
    }
    protected void writeBytes(long its, byte[] buf) throws SQLException {
        writeBlockAligned(blockSize, lobFile, its, buf);
    }
    // writes whole 256-byte blocks when a cipher is in use
    private static void writeBlockAligned(int blockSize,DataStore store,long offset, byte[] buffer) throws SQLException {
        if (blockSize==0)
            store.writeAt(offset, buffer);
        else {
            // For a partial block, it reads the surrounding blocks, decodes them, patches in the
            // bytes, re-encodes and writes them back. In the aligned case, encode is given the
            // caller's buffer as both source and target.
            int offsetInBlock = (int) (offset % 256);
            offset -= offsetInBlock;
            int blockCount=offsetInBlock+buffer.length;
            if (blockCount%256!=0)
                   blockCount+=256-blockCount%256;
            if (blockCount==buffer.length) {
                   ParadoxCipher.encode(buffer,buffer,blockSize, blockCount);
                   store.writeAt(offset+offsetInBlock, buffer);
                   }
            else {
                   byte[] blockBuffer=new byte[blockCount];
                   store.readAt(offset, blockBuffer);
                   ParadoxCipher.decode(blockBuffer,blockBuffer,blockSize, blockCount);
                   System.arraycopy(buffer, 0,
                                                    blockBuffer, offsetInBlock, buffer.length);
                   ParadoxCipher.encode(blockBuffer,blockBuffer,blockSize, blockCount);
                   store.writeAt(offset, blockBuffer);
                   }
        }
    }
}
