package com.valsalia.global;

/**
 * An ArrayObjectList; an ObjectArrayList is one.
 */
public class VectorList extends ArrayObjectList {

    public VectorList() {
        super();
    }

    public VectorList(int capacity) {
        super(capacity);
    }
}
