package com.valsalia.data.export.config;

import com.valsalia.data.export.driver.ConversionPair;
import com.valsalia.data.export.meta.database.DataType;

import java.util.List;

/**
 * The source and the target of an export.
 */
public class ExportParameters {

    private final ConnectionSettings source;
    private final ConnectionSettings target;
    private ConversionPair pair;
    private List<String> tables;

    public ExportParameters(ConnectionSettings source, ConnectionSettings target) {
        this.source = source;
        this.target = target;
    }

    /**
     * @param tables the source tables to export, or null for all tables of the source schema
     */
    public ExportParameters(ConnectionSettings source, ConnectionSettings target, ConversionPair pair, List<String> tables) {
        this(source, target);
        this.pair = pair;
        this.tables = tables;
    }

    public ConnectionSettings getSource() {
        return source;
    }

    public ConnectionSettings getTarget() {
        return target;
    }

    public ConversionPair getPair() {
        return pair;
    }

    public List<String> getTables() {
        return tables;
    }

    /** BFILE is an Oracle type: only an Oracle source has BFILE data to write as files. */
    public boolean isBfileSupported() {
        return pair != null && pair.getSource().getDatabaseType() == DataType.ORACLE;
    }
}
