package com.valsalia.sql.access;

import com.valsalia.global.ValueConverter;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * Column of an Access table.
 */
class AccessColumn extends Column {
	/**
	 * Name as a <code>String</code> or as encoded bytes.
	 */
	private Object name = null;
	int columnId;
	int nullFlag;
	byte scale;
	boolean fixedLength;
	/**
	 * Position of this column's value in a row value array.
	 */
	int index;
	int tableIndex;
	boolean hidden;
	int id;
	int length;
	byte dataKind;
	/**
	 * Value of the <code>UnicodeCompression</code> property.
	 */
	boolean unicodeCompression = false;
	RawPage properties = new RawPage();
	ObjectCache lastValue = new ObjectCache();

	// -----------methods----------------------------------

	/**
	 * Routine for subclass
	 */
	protected AccessColumn() {
		super();
	}

	/**
	 * Creates a new column by source column
	 * 
	 * @param col
	 *            the first column to be copied.
	 */
	protected AccessColumn(AccessColumn col) {
		copyFrom(col);
	}

	/**
	 * Subclass can override and invoke this method to copy all properties.
	 */
	public void copyFrom(AccessColumn col) {
		super.copyFrom(col);
		// unicodeCompression, properties and lastValue are not copied; the copy keeps its own
		// initial values.
		this.name = col.name;
		this.columnId = col.columnId;
		this.nullFlag = col.nullFlag;
		this.scale = col.scale;
		this.fixedLength = col.fixedLength;
		this.index = col.index;
		this.tableIndex = col.tableIndex;
		this.hidden = col.hidden;
		this.id = col.id;
		this.length = col.length;
		this.dataKind = col.dataKind;
	}

	/**
	 * Display name of this <code>Column</code> .
	 * 
	 * @return name represented in <code>String</code>
	 */
	public String getDisplayName() {
		return getName((String) null);
	}

	/** The name as the engine and the metadata read it: the display name. */
	public String getName() {
		return getDisplayName();
	}

	/**
	 * A byte name is decoded on each call; getDisplayName passes a null encoding.
	 */
	public String getName(String encoding) {
		if (name instanceof String)
			return (String) name;
		else
			return StringCodec.decode((byte[]) name, encoding);
	}

	public void setName(Object entry) throws SQLException {
		// A char[] is converted to a String, and any type other than String, byte[] or char[] is
		// rejected.
		if (!(entry instanceof String) && !(entry instanceof byte[])) {
			if (!(entry instanceof char[]))
				throw SQLState.SQLException(new StringBuffer().append(
						"Inner error: unexpected catalog name object type ")
						.append(ValueConverter.toText(entry, null)).toString(),
						139264);
			this.name = new String((char[]) entry);
		} else
			this.name = entry;
	}

	public void setValue(Object val) {
		try {
			Object nv;
			// The text "null" in any case clears the value; a conversion failure is ignored and
			// the old value stays.
			if (val instanceof String && "null".equalsIgnoreCase((String) val))
				nv = null;
			else
				nv = ValueConverter.convert(getType(), val,
						7, null);
			// A null result is not stored for BIT (-7) columns.
			if (nv != null || getType() != -7)
				super.setValue(nv);
		} catch (SQLException e) {
		}
	}

	/**
	 * Returns the byte size used for this column as an index column.
	 * 
	 * @exception SQLException
	 *                if the type cannot be used in an index or is unknown.
	 */
	protected int getByteSize() throws SQLException {
		// Types 1114 and unknown types cannot be used in an index; VARCHAR (12) uses the
		// precision.
		switch (getType()) {
		case -7:
		case 16:
			return 1;

		case -4:
		case -3:
		case -2:
			return 9;

		case -1:
		case 1:
			return 255;

		case 2:
		case 3:
			return 17;

		case 4:
			return 4;

		case 5:
			return 2;

		case 7:
			return 4;

		case 8:
			return 8;

		case 12:
			return getPrecision();

		case 93:
			return 8;

		case 1112:
			return 8;

		case 1114:
			throw SQLState.SQLException(new StringBuffer().append(
					"HXTT Access doesn't support use ").append(getTypeName())
					.append(" as index column").toString(), 139264);

		case -6:
		case 1116:
			return 1;

		case 1117:
			return 18;

		default:
			throw SQLState.SQLException(new StringBuffer().append(
					"Unknown data type: ").append(getType()).toString(), 139264);
		}
	}
}
