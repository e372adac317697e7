package com.valsalia.sql;

import com.valsalia.global.IntList;
import com.valsalia.storage.DataStore;
import com.valsalia.storage.DataStoreFactory;
import com.valsalia.storage.OpenOptions;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * A B-tree of 2048-byte IndexNode pages in a temporary page file. Page numbers are byte positions
 * in that file; the root starts as an empty leaf at rootPageNo 0. Freed pages are reused.
 */
public class IndexTree {
    public final int keyLength;
    public final byte padByte;
    /**
     * 1 allows equal keys, any other kind keeps them unique.
     */
    public final int indexKind;
    public final boolean descending;
    public final String expression;
    public int rootPageNo = 0;
    private final DataStore pages;
    private final HashMap<Integer, IndexNode> nodes = new HashMap<Integer, IndexNode>();
    private final IntList freePages = new IntList();
    private int end = 2048;

    public IndexTree(String expression, int keyLength, byte padByte, int indexKind, boolean descending,
            OpenOptions options) throws SQLException {
        this.expression = expression;
        this.keyLength = keyLength;
        this.padByte = padByte;
        this.indexKind = indexKind;
        this.descending = descending;
        this.pages = DataStoreFactory.openTemp("idx", options);
        byte[] root = new byte[2048];
        IndexNode.initLayout(root, 3, 0, 2024, -1, -1, IndexNode.bitLength(keyLength), 3);
        pages.writeAt(rootPageNo, root);
    }

    /**
     * The page file: the tree reads and writes its pages at their byte positions itself.
     */
    public IndexTree pageFile() {
        return this;
    }

    public void read(int position, byte[] b) throws SQLException {
        pages.readAt(position, b);
    }

    /**
     * Reads a page's header and the data after it.
     */
    public void readPage(int position, byte[] header, byte[] data) throws SQLException {
        pages.readAt(position, header);
        pages.readAt(position + header.length, data);
    }

    public void write(int position, byte[] b) throws SQLException {
        pages.writeAt(position, b);
    }

    public void writePage(int position, byte[] header, byte[] data) throws SQLException {
        pages.writeTwoBuffersAt(position, header, data);
    }

    public void writeInt(int position, int value) throws SQLException {
        pages.writeIntAt(position, value);
    }

    void release() throws SQLException {
        pages.release();
    }

    public synchronized int allocatePage() {
        if (freePages.size() > 0) {
            int pageNo = freePages.last();
            freePages.remove(freePages.size() - 1);
            return pageNo;
        }
        end += 2048;
        return end - 2048;
    }

    public synchronized void freePage(int pageNo) {
        freePages.add(pageNo);
    }

    /**
     * The page was written in the file directly: a node read before holds an old copy and is
     * dropped, so the next visit reads the page again.
     */
    public synchronized void touchPage(int pageNo) {
        nodes.remove(pageNo);
    }

    /**
     * Pages are written by their nodes as they change, so the tree itself holds nothing to write.
     */
    public boolean flush() {
        return false;
    }

    public synchronized IndexNode getCachedNode(int pageNo) {
        return nodes.get(pageNo);
    }

    public synchronized void cacheNode(IndexNode node) {
        nodes.put(node.pageNo, node);
    }

    public synchronized void uncacheNode(IndexNode node) {
        nodes.remove(node.pageNo);
    }
}
