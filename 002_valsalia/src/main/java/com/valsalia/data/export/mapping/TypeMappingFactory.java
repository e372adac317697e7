package com.valsalia.data.export.mapping;

import com.valsalia.data.export.config.ConnectionSettings;
import com.valsalia.data.export.config.ExportParameters;
import com.valsalia.data.export.meta.database.DatabaseKind;

/**
 * <p>This class is to build a type mapping</p>
 *
 * <p>这个类是用来创建类型映射的</p>
 */
public class TypeMappingFactory {
    /**
     * Used only through its static method and never instantiated.
     */
    private TypeMappingFactory() {
    }

    /**
     * <p>Get the type mapping of the source database and target database</p>
     *
     * <p>获取源数据库和目标数据库的类型映射</p>
     *
     * @param param the export parameters<p>导出参数</p>
     * @return the type mapping for source and target database<p>源数据库和目标数据库的类型映射</p>
     */
    public static TypeMapping getMapping(ExportParameters param) {
        ConnectionSettings source = param.getSource();
        ConnectionSettings target = param.getTarget();
        DatabaseKind sourceCategory = source.getDatabaseKind();
        DatabaseKind targetCategory = target.getDatabaseKind();
        // Only this one source/target pair yields a mapping, and every call returns the same
        // shared instance. Any other pair throws UnsupportedOperationException, which callers must
        // expect.
        if (sourceCategory == DatabaseKind.SUPPORTED_SOURCE && targetCategory == DatabaseKind.SUPPORTED_TARGET) {
            return DefaultTypeMapping.getInstance();
        } else {
            throw new UnsupportedOperationException("Unknown source database and target database");
        }
    }
}
