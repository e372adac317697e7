package com.valsalia.data.export.core;

import com.valsalia.data.export.columns.ColumnMetadata;
import com.valsalia.data.export.columns.SchemaDescriptor;
import com.valsalia.data.export.columns.TableDescriptor;
import com.valsalia.data.export.config.ConnectionSettings;
import com.valsalia.data.export.config.ExportParameters;
import com.valsalia.data.export.converter.Converter;
import com.valsalia.data.export.datatypes.OracleTypes;
import com.valsalia.data.export.datatypes.PrecisionException;
import com.valsalia.data.export.datatypes.TypeCapabilities;
import com.valsalia.data.export.datatypes.TypeSpec;
import com.valsalia.data.export.driver.ConversionPair;
import com.valsalia.data.export.jdbc.reader.MetaReader;
import com.valsalia.data.export.jdbc.reader.MetadataFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the tables of a source database into a target database: it reads each table's columns
 * through the pair's MetaReader, maps their types through the pair's converter, creates the table
 * on the target and copies the rows with a parameterized INSERT.
 */
public class Exporter {

    /** The folder for BFILE data, or null to copy BFILE data into the target column. */
    String bfileDirectory;
    boolean continueTable;
    boolean continueRecord;

    public void setBfileDirectory(String directory) {
        bfileDirectory = directory;
    }

    public String getBfileDirectory() {
        return bfileDirectory;
    }

    public boolean isContinueTable() {
        return continueTable;
    }

    public boolean isContinueRecord() {
        return continueRecord;
    }

    /**
     * @param table on a failed table, go on with the next table
     * @param record on a failed record, go on with the next record
     */
    public void setContinueOptions(boolean table, boolean record) {
        continueTable = table;
        continueRecord = record;
    }

    void export(ExportParameters parameters, ExportLogListener log) throws SQLException {
        ConversionPair pair = parameters.getPair();
        ConnectionSettings from = parameters.getSource();
        ConnectionSettings to = parameters.getTarget();
        try (Connection source = DriverManager.getConnection(from.getUrl(), from.getUser(), from.getPassword());
             Connection target = DriverManager.getConnection(to.getUrl(), to.getUser(), to.getPassword())) {
            MetaReader reader = MetadataFactory.create(source, pair.getSource().getDatabaseType(),
                    pair.getSourceSide().getTypeRegistry(), false, false);
            SchemaDescriptor schema = reader.getSchema(from.getNamespace());
            if (schema == null)
                throw new SQLException(pair.getSourceName() + " " + from.getNamespace() + " not found.");
            List tables = reader.getTables(schema);
            if (parameters.getTables() != null) {
                tables = new ArrayList();
                for (String name : parameters.getTables()) {
                    TableDescriptor table = reader.findTable(schema, name);
                    if (table == null)
                        throw new SQLException("Table " + name + " not found in " + from.getNamespace() + ".");
                    tables.add(table);
                }
            }
            target.setAutoCommit(false);
            int done = 0;
            for (Object t : tables) {
                TableDescriptor table = (TableDescriptor) t;
                log.log("Exporting table " + table.getName() + "\n");
                try {
                    String targetName = to.getNamespace() == null ? quote(table.getName())
                            : quote(to.getNamespace()) + "." + quote(table.getName());
                    int rows = exportTable(source, target, quote(schema.getName()) + "." + quote(table.getName()),
                            targetName, table.getName(), reader.getColumns(table), pair.getConversion(), log);
                    target.commit();
                    done++;
                    log.log("Table " + table.getName() + ": " + rows + " rows exported\n");
                } catch (SQLException | PrecisionException e) {
                    target.rollback();
                    log.log("Table " + table.getName() + " failed: " + e.getMessage() + "\n");
                    if (!continueTable)
                        throw e instanceof SQLException ? (SQLException) e : new SQLException(e.getMessage(), e);
                }
            }
            log.log("Export finished: " + done + " of " + tables.size() + " tables exported\n");
        }
    }

    private int exportTable(Connection source, Connection target, String sourceName, String targetName, String name,
                            List columns, Converter converter, ExportLogListener log) throws SQLException {
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(targetName).append(" (");
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        boolean[] bfile = new boolean[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            ColumnMetadata column = (ColumnMetadata) columns.get(i);
            TypeSpec type = converter.getPrimaryType(column.getDataType());
            if (type == TypeSpec.UNKNOWN)
                throw new SQLException("Column " + column.getName() + " of type " + column.getDataType().getTypeName()
                        + " has no target type.");
            bfile[i] = column.getDataType() == OracleTypes.BFILE;
            int size = converter.getSize(column.getDataType());
            int precision = size != -1 ? size : column.getPrecision();
            int scale = column.getScale();
            TypeCapabilities rule = type.getPrecisionRule();
            if (precision != TypeSpec.UNSET_VALUE)
                precision = rule.getPrecisionRadix(precision);
            if (scale != TypeSpec.UNSET_VALUE)
                scale = rule.getRadix(scale);
            String separator = i == 0 ? "" : ", ";
            create.append(separator).append(quote(column.getName())).append(' ').append(type.formatName(precision, scale));
            names.append(separator).append(quote(column.getName()));
            values.append(separator).append('?');
        }
        try (Statement ddl = target.createStatement()) {
            ddl.executeUpdate("DROP TABLE IF EXISTS " + targetName);
            ddl.executeUpdate(create.append(')').toString());
        }
        log.log(create + "\n");
        int rows = 0;
        int record = 0;
        try (Statement select = source.createStatement();
             ResultSet rs = select.executeQuery("SELECT " + names + " FROM " + sourceName);
             PreparedStatement insert = target.prepareStatement(
                     "INSERT INTO " + targetName + " (" + names + ") VALUES (" + values + ")")) {
            while (rs.next()) {
                record++;
                try {
                    for (int i = 0; i < bfile.length; i++) {
                        Object value = rs.getObject(i + 1);
                        if (value instanceof Clob)
                            value = rs.getString(i + 1);
                        else if (value instanceof Blob)
                            value = rs.getBytes(i + 1);
                        if (bfile[i] && bfileDirectory != null && value != null)
                            value = writeBfile(name + "_" + ((ColumnMetadata) columns.get(i)).getName() + "_" + record,
                                    (byte[]) value);
                        insert.setObject(i + 1, value);
                    }
                    insert.executeUpdate();
                    rows++;
                } catch (SQLException e) {
                    if (!continueRecord)
                        throw e;
                    log.log("Record " + record + " of " + name + " failed: " + e.getMessage() + "\n");
                }
            }
        }
        return rows;
    }

    /** Writes a BFILE value as a file of the BFILE folder; the target column gets its path. */
    private String writeBfile(String fileName, byte[] data) throws SQLException {
        File file = new File(bfileDirectory, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new SQLException("Cannot write BFILE data to " + file + ": " + e.getMessage(), e);
        }
        return file.getPath();
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }
}
