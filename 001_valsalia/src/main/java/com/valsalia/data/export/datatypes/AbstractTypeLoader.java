package com.valsalia.data.export.datatypes;

/**
 * Type provider that loads its types when it is constructed.
 * 
 */
abstract class AbstractTypeLoader extends AbstractTypeProvider {

    /**
     * load runs inside this constructor, before subclass field initializers, so subclass fields
     * are still unset while it runs.
     */
    protected AbstractTypeLoader() {
        load();
    }

    protected abstract void load();

}
