package com.valsalia.data.export.mapping;

/**
 * Something that mappings belong to.
 */
public interface MappingEndpoint {

    /**
     * DIRECT: the target columns are given by the caller. CONVERTED: they are built from the
     * source columns through a converter.
     */
    enum Side {
        DIRECT, CONVERTED;

        public boolean isDirect() {
            return this == DIRECT;
        }
    }

    Side side();
}
