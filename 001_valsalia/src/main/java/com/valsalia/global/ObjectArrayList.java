package com.valsalia.global;

/**
 * A VectorList.
 */
public class ObjectArrayList extends VectorList {

    public ObjectArrayList() {
        super();
    }

    public ObjectArrayList(int capacity) {
        super(capacity);
    }
}
