package com.valsalia.data.export.columns;

/**
 * Base of the metadata objects, which keep the name they were created with.
 */
abstract class NamedElement {

    protected String name;

    protected NamedElement(String name) {
        this.name = name;
    }
}
