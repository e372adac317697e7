package com.valsalia.data.export.mapping;

/**
 * The mapping of a source table to a target table, which holds its column mappings.
 */
public class MappingTable implements MappingEndpoint {

    private final Side side;

    /** Set once a column mapping changed, so the target table must be written again. */
    boolean dirty = false;

    public MappingTable(Side side) {
        this.side = side;
    }

    public Side side() {
        return side;
    }

    public void markDirty() {
        dirty = true;
    }
}
