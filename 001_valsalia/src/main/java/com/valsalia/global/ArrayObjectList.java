package com.valsalia.global;

/**
 * An ObjectList; a VectorList is one.
 */
public class ArrayObjectList extends ObjectList {

    public ArrayObjectList() {
        super();
    }

    public ArrayObjectList(int capacity) {
        super(capacity);
    }
}
