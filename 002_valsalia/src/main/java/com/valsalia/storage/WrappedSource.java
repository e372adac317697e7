package com.valsalia.storage;

/**
 * A source whose stores are opened on another source.
 */
public abstract class WrappedSource extends DataSource {
    protected WrappedSource(OpenOptions options) {
        super(options);
    }

    public abstract DataSource getWrapped();
}
