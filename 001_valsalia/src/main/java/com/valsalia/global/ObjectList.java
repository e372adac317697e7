package com.valsalia.global;

/**
 * Vector-style list under the name the Paradox and Excel files use; an ArrayObjectList is one.
 */
public class ObjectList extends ObjectVector {

    public ObjectList() {
        super();
    }

    public ObjectList(int capacity) {
        super(capacity);
    }
}
