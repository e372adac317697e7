package com.valsalia.data.export.util;

import java.util.ArrayList;

/**
 * The list the metadata readers keep their schemas, tables and columns in.
 */
public class SimpleList extends ArrayList {
}
