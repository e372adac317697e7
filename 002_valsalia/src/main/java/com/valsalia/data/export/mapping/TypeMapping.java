package com.valsalia.data.export.mapping;

import com.valsalia.data.export.meta.datatype.DataType;

/**
 * This class is to provide the relationship of source database to target database
 *<p>
 * 这个接口是用来提供源数据库和目标数据库的类型关系的
 */
public interface TypeMapping {
    /**
     * <p>Get the default target type in the target database</p>
     *
     * <p>获取目标数据库中类型的默认值</p>
     *
     * @param sourceType a type in source<p>源中的数据类型</p>
     * @return the default type in the target database<p>目标数据库中默认的数据类型</p>
     */
    DataType getDefaultTarget(DataType sourceType);

    /**
     * <p>Get the default length of a type</p>
     *
     * <p>获取类型的默认长度</p>
     *
     * @param targetType a type<p>数据类型</p>
     * @return the default length of the type<p>类型的默认长度</p>
     */
    int getLength(DataType targetType);

    /**
     * <p>Get the candidates array of a type</p>
     *
     * <p>获取一种类型的候选数组</p>
     *
     * @param sourceType type in the source database<p>在源数据库中的类型</p>
     * @return all the candidates in the target database<p>所有在目标数据库中的候选类型</p>
     */
    DataType[] getCandidates(DataType sourceType);

}
