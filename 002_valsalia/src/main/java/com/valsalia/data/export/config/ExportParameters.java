package com.valsalia.data.export.config;

/**
 * The source and the target of an export.
 */
public class ExportParameters {

    private final ConnectionSettings source;
    private final ConnectionSettings target;

    public ExportParameters(ConnectionSettings source, ConnectionSettings target) {
        this.source = source;
        this.target = target;
    }

    public ConnectionSettings getSource() {
        return source;
    }

    public ConnectionSettings getTarget() {
        return target;
    }
}
