package com.valsalia.data.export.core;

import com.valsalia.data.export.config.ConnectionSettings;
import com.valsalia.data.export.config.ExportParameters;
import com.valsalia.data.export.driver.ConversionPair;
import com.valsalia.data.export.driver.ConversionRegistry;
import com.valsalia.data.export.meta.database.DatabaseKind;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Holds the settings of one export and its Exporter. The settings are the properties that
 * storeConfig writes: the pair, the source and target connections, the tables and the options.
 */
public class ExportControl {

    private final ExportParameters parameters;
    private final Exporter exporter = new Exporter();

    public ExportControl(Properties settings) {
        ConversionPair pair = ConversionRegistry.findPair(settings.getProperty("pair"));
        if (pair == null)
            throw new IllegalArgumentException("Unknown conversion pair: " + settings.getProperty("pair"));
        String tables = settings.getProperty("tables", "").trim();
        parameters = new ExportParameters(
                connection(settings, "source", pair.getSourceName(), DatabaseKind.SUPPORTED_SOURCE),
                connection(settings, "target", pair.getTargetName(), DatabaseKind.SUPPORTED_TARGET), pair,
                tables.length() == 0 ? null : Arrays.asList(tables.split("\\s*,\\s*")));
        exporter.setBfileDirectory(settings.getProperty("bfileDirectory"));
        exporter.setContinueOptions(Boolean.parseBoolean(settings.getProperty("continueTable")),
                Boolean.parseBoolean(settings.getProperty("continueRecord")));
    }

    /** The keys are the side and the pair's namespace term: source.url, source.schema, target.catalog ... */
    private static ConnectionSettings connection(Properties settings, String side, String namespace, DatabaseKind kind) {
        return new ConnectionSettings(kind, settings.getProperty(side + ".url"), settings.getProperty(side + ".user", ""),
                settings.getProperty(side + ".password", ""), settings.getProperty(side + "." + namespace.toLowerCase()));
    }

    public Exporter getExporter() {
        return exporter;
    }

    public ExportParameters getParameters() {
        return parameters;
    }

    /** Writes the settings and the exporter's current options. */
    public void storeConfig(Properties props) {
        ConversionPair pair = parameters.getPair();
        props.setProperty("pair", pair.toString());
        store(props, "source", pair.getSourceName(), parameters.getSource());
        store(props, "target", pair.getTargetName(), parameters.getTarget());
        StringBuilder tables = new StringBuilder();
        if (parameters.getTables() != null) {
            for (Iterator i = parameters.getTables().iterator(); i.hasNext(); )
                tables.append(i.next()).append(i.hasNext() ? "," : "");
        }
        props.setProperty("tables", tables.toString());
        if (exporter.bfileDirectory != null)
            props.setProperty("bfileDirectory", exporter.bfileDirectory);
        props.setProperty("continueTable", String.valueOf(exporter.continueTable));
        props.setProperty("continueRecord", String.valueOf(exporter.continueRecord));
    }

    private static void store(Properties props, String side, String namespace, ConnectionSettings settings) {
        if (settings.getUrl() != null)
            props.setProperty(side + ".url", settings.getUrl());
        props.setProperty(side + ".user", settings.getUser());
        props.setProperty(side + ".password", settings.getPassword());
        if (settings.getNamespace() != null)
            props.setProperty(side + "." + namespace.toLowerCase(), settings.getNamespace());
    }

    /** Loads the JDBC drivers that the pair names; one that is not on the class path is skipped. */
    public void prepareExport() {
        ConversionPair pair = parameters.getPair();
        List names = pair.getSource().getDriverClassNames();
        names.addAll(pair.getTarget().getDriverClassNames());
        for (Object name : names) {
            try {
                Class.forName((String) name);
            } catch (ClassNotFoundException e) {
            }
        }
    }

    public void runExport(ExportLogListener listener) throws SQLException {
        exporter.export(parameters, listener);
    }
}
