/*
 * Parses, builds and writes the fixed-offset header of a Paradox table file, and reads and writes
 * the data blocks that follow it. readHeader decodes a DataStore's leading bytes into the fields,
 * checks them, and decodes the per-column type/size pairs and, for version 4+ tables outside types
 * 1, 4 and 7, column names, field numbers and the secondary and tertiary name strings.
 * initFromColumns instead derives the same fields from a column list and an encoding. Both finish
 * with computeLayout. buildHeaderBytes serializes the fields back at the offsets readHeader uses,
 * and headerCache then keeps the leading 0x58 or 0x78 bytes, which flushHeaderCache,
 * reloadHeaderCache and writeBlock patch in place.
 */
package com.valsalia.sql.paradox;

import com.valsalia.charset.CodePages;
import com.valsalia.global.ByteCodec;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.StringCodec;
import com.valsalia.sql.ColumnSpec;
import com.valsalia.storage.DataStore;

import java.sql.SQLException;

/**
 * Paradox table header: parsing, building and writing.
 * File:		ParadoxHeader.java
 * Class:		ParadoxHeader
 */

class ParadoxHeader
{
	/**
	 * Header byte 4, held in 0..8 by readHeader's check; the isType predicates group these codes
	 * to decide which header sections exist.
	 */
	byte fileType;
	/**
	 * Counters read at fixed offsets by readHeader and written back at the same offsets by
	 * buildHeaderBytes; readHeader accepts a file only when fileBlocks equals recordLength2.
	 */
	int blockSize, headerSize, modifiedTime, numRecordsPerBlock, recordLength2,
		recordSize, firstBlock, lastBlock, fileBlocks, encryptionKey,
		keyFieldCount, fieldCount, primaryKeyFieldCount;
	/**
	 * codePageId is the one-byte id at offset 0x29, which codePageForSortOrder maps to a code page
	 * number.
	 */
	short autoIncrement, sortOrderId, codePageId;

	/**
	 * codePage holds the code page number itself (for example 437), not the one-byte id; extended
	 * headers store it as two bytes at 0x6a.
	 */
	int encryptionFlag, auxOffset, codePage;
	/**
	 * fileVersion must be 3 to 12 after readHeader; headerLength and the name and field-number
	 * sections depend on it.
	 */
	byte tableType, fileVersion, autoIncFlag, writeFlag;
	int indexOffset, numTableFields, fieldNamesOffset, totalHeaderSize, infoLength;
	int dataOffset, numRecords, tertiaryOffset, secondaryOffset,
		incCount1, incCount2;
	int reserved;
	byte changeFlag;
	/**
	 * Leading 0x58 or 0x78 bytes of the header, chosen by headerLength, kept so counters can be
	 * patched and rewritten without rebuilding the whole header.
	 */
	byte[] headerCache;

	// information control variables
	int updateTime, nextFieldNo, cryptKeyA;
	/**
	 * Two-byte words at 0x58 and 0x5a of the extended header; initFromColumns sets both to 0x100
	 * plus the file version.
	 */
	short auxShort1, auxShort2;

	// code page related names
	byte[] tableName, secondaryNameBytes, tertiaryNameBytes;

	// fields information

	ParadoxColumn[]	fields = null;
	/**
	 * Set by computeLayout only for types 0 and 2 when a column's changed flag is set; cleared for
	 * every other type.
	 */
	boolean columnsChanged = false;

	// computed from field information
	int maxRecordCount, recordsPerBlock, keyRecordSize;
	/**
	 * Derived by computeLayout from blockSize, recordSize, fileBlocks and flags, so they go stale
	 * if those change without another computeLayout call.
	 */
	boolean hasFlag10, hasFlag01;

	/** Whether a field keeps its values in the .MB file. */
	boolean hasMemoFields()
	{
		// fields is null until readHeader or initFromColumns has run, so this call depends on one
		// of them running first.
		for (int i = 0; i < fields.length; i++)
			if (ColumnType.isLobType(fields[i].flags)) return true;
		return false;
	}

	// for encrypted tables. This value is needed for reading and writing
	// blocks. For non-encrypted tables it will be 0.
	int activeCryptKey;
	/**
	 * Scratch block shared by the encrypted read and write paths, which use it only while holding
	 * this object's lock.
	 */
	byte[] recordBuffer;

	/**
	 * File type codes 0 to 8; readHeader rejects any byte outside this range.
	 */
	static final byte TYPE_ZERO = 0;
	static final byte TYPE_ONE = 1;
	static final byte TYPE_TWO = 2;
	static final byte TYPE_THREE = 3;
	static final byte TYPE_FOUR = 4;
	static final byte TYPE_FIVE = 5;
	static final byte TYPE_SIX = 6;
	static final byte TYPE_SEVEN = 7;
	static final byte TYPE_EIGHT = 8;
	/**
	 * Header byte 0x55; initFromColumns sets bit 0x20 for autoincrement key fields and bit 0x01
	 * for flagged-type key fields, and computeLayout reads bits 0x10 and 0x01.
	 */
	byte flags;
	/**
	 * Fixed-length slot of 79 bytes before version 12 and 261 from version 12; readHeader keeps
	 * only the bytes before its first zero.
	 */
	byte[] fieldNamesBlock;
	/**
	 * Header byte 20; writeBlock rewrites it on disk after every block write.
	 */
	private byte writeProtected;

	// test Paradox file type
	protected static boolean isTypeZeroOrTwo(byte i)
	{
		return i == TYPE_ZERO || i == TYPE_TWO;
	}

	protected static boolean isTypeOne(byte i)
	{
		return i == TYPE_ONE;
	}

	protected static boolean hasIndexBlock(byte i)
	{
		// True for types 0, 2, 3, 5, 6 and 8, whose headers hold a 4-byte offset per field after
		// auxOffset.
		return isTypeZeroOrTwo(i) || isTypeThreeFiveSixEight(i);
	}

	protected static boolean isTypeOneFourSeven(byte i)
	{
		// Types 1, 4 and 7 carry six bytes per record beyond the column total and store no column
		// names.
		return isTypeOne(i) || isTypeFourOrSeven(i);
	}

	protected static boolean isTypeFourOrSeven(byte i)
	{
		return i == TYPE_FOUR || i == TYPE_SEVEN;
	}

	protected static boolean isTypeThreeFiveSixEight(byte i)
	{
		return isTypeThreeOrFive(i) || isTypeSixOrEight(i);
	}

	private static boolean isTypeThreeOrFive(byte i)
	{
		return i == TYPE_THREE || i == TYPE_FIVE;
	}

	private static boolean isTypeSixOrEight(byte i)
	{
		return i == TYPE_SIX || i == TYPE_EIGHT;
	}

	/**
	 * Four-byte prefix with the file type at index 2 and zeros elsewhere.
	 */
	protected static byte[] makeHeaderPrefix(byte fileType)
	{
		return new byte[]
		{
			0, 0, fileType, 0};
	}

	protected static byte[] makeTypeSpecificBytes(ParadoxHeader header, byte fileType)
	{
		// Places tableName[1] first for types 1, 4 and 7 and last for 3, 5, 6 and 8; types 0 and 2
		// get four zeros, so tableName needs at least two bytes only for the other types.
		if (isTypeOneFourSeven(fileType))
			return new byte[]
			{
				header.tableName[1], 0, 0, 0};
		else if (isTypeThreeFiveSixEight(fileType))
			return new byte[]
			{
				0, 0, 0, header.tableName[1]};
		else
			return new byte[]
			{
				0, 0, 0, 0};
	}

	/**
	 * Fills the object from the start of the store in two reads: the first 0x78 bytes give the
	 * fixed fields, then the rest up to headerSize gives the column pairs and name sections. Every
	 * consistency failure throws SQLException, and the method ends by computing the layout fields.
	 */
	protected void readHeader(DataStore in) throws SQLException
	{
		byte[] buf = new byte [256];

		// begin to read header
		if (in.readAt(0, buf, 0, 0x78) < 0x78)
			throw SQLState.  // internal invalid header information
				SQLException("An invalid Paradox file header: inner code 0x001",
				147456);

		recordSize = ByteCodec.readInt(buf, 0, 2);
		headerSize = ByteCodec.readInt(buf, 2, 2);
		fileType = buf[4];
		// The size is stored as a count of KiB, so a byte of 4 gives 4096; the check below allows
		// 1 to 32 KiB.
		blockSize = ByteCodec.unsignedByte(buf[5]) * 1024;
		modifiedTime = ByteCodec.readInt(buf, 6, 4);
		numRecordsPerBlock = ByteCodec.readInt(buf, 10, 2);
		// firstBlock sits at 16 and lastBlock at 14, out of field order; buildHeaderBytes and the
		// cache methods use the same offsets.
		firstBlock = ByteCodec.readInt(buf, 16, 2);
		lastBlock = ByteCodec.readInt(buf, 14, 2);
		fileBlocks = ByteCodec.readInt(buf, 12, 2);
		writeProtected = buf[20];
		autoIncrement = ByteCodec.unsignedByte(buf[21]);
		encryptionKey = ByteCodec.readInt(buf, 22, 4);
		keyFieldCount = ByteCodec.readInt(buf, 30, 2);
		sortOrderId = ByteCodec.unsignedByte(buf[32]);
		fieldCount = ByteCodec.readInt(buf, 33, 2);
 		primaryKeyFieldCount = ByteCodec.readInt(buf, 35, 2);
		encryptionFlag = ByteCodec.readInt(buf, 37, 4);
		codePageId = ByteCodec.unsignedByte(buf[41]);
		
		tableType = buf[42];

		// The table name is the four raw bytes at 0x2c.
		tableName = ByteUtil.subArray(buf, 0x2c, 4);

		dataOffset = ByteCodec.readInt(buf, 0x34, 4);
		writeFlag = buf[0x38];
		fileVersion = buf[0x39];
		recordLength2 = ByteCodec.readInt(buf, 0x3a, 2);
		autoIncFlag = buf[0x3d];
		numRecords = ByteCodec.readInt(buf, 0x40, 4);
		indexOffset = ByteCodec.readInt(buf, 0x44, 4);
		// numTableFields is four bytes at 0x49, one byte past 0x48.
		numTableFields = ByteCodec.readInt(buf, 0x49, 4);
		fieldNamesOffset = ByteCodec.readInt(buf, 0x4d, 2);
		changeFlag = buf[0x4f];
		totalHeaderSize = ByteCodec.readInt(buf, 0x51, 2);
		flags = buf[0x55];

		// Verify above reasonability

		// whether it is an unknown file type
		if (fileType > TYPE_EIGHT || fileType < TYPE_ZERO)
			throw SQLState.
				SQLException("An unkown Paradox file type. Please email support@vendor.example a sample file for support.",
				786690);

		// validity of block size
		if (blockSize < 1024 || blockSize > 32*1024)
			throw SQLState.
				SQLException("An unkown Paradox block size. Please email support@vendor.example a sample file for support.",
				786690);

		// validity of file version (valid value is 3 - 12)
		if (fileVersion < 3 || fileVersion > 12)
			throw SQLState.
				SQLException("An unkown Paradox file version. Please email support@vendor.example a sample file for support.",
				786690);

		// fileBlocks (the block count) must equal recordLength2. fieldCount must be 1 to 255, and
		// there cannot be more key fields than fields.
		if (	recordSize == 0 || headerSize == 0 ||
			fieldCount <= 0 || fieldCount >= 256 ||
			fileBlocks != recordLength2 ||
			primaryKeyFieldCount > fieldCount)
				throw SQLState.
					// internal invalid header information
					SQLException("An invalid Paradox file header: inner code 0x002",
					147456);

		// len is 0x78 for version 5 and later outside types 1, 4 and 7, else 0x58; headerCache
		// keeps exactly that prefix.
		int len = headerLength(fileType, fileVersion);
		headerCache = ByteUtil.subArray(buf, 0, len);

		// if need to load all information
		if (headerCache.length == 0x78)
		{
			auxShort1 = (short)ByteCodec.readInt(buf, 0x58, 2);
			auxShort2 = (short)ByteCodec.readInt(buf, 0x5a, 2);
			cryptKeyA = ByteCodec.readInt(buf, 0x5c, 4);
			updateTime = ByteCodec.readInt(buf, 0x60, 4);
			nextFieldNo = ByteCodec.readInt(buf, 0x64, 2);
			infoLength = ByteCodec.readInt(buf, 0x66, 2);
			tertiaryOffset = ByteCodec.readInt(buf, 0x68, 2);

			// get code page id
			codePage = ByteCodec.readInt(buf, 0x6a, 2);

			secondaryOffset = ByteCodec.readInt(buf, 0x6e, 2);
			incCount1 = ByteCodec.readInt(buf, 0x70, 4);
			incCount2 = ByteCodec.readInt(buf, 0x74, 4);

			// check id
			if (nextFieldNo <= fieldCount)
				throw SQLState.
					// internal invalid header information
					SQLException("An invalid Paradox file header: inner code 0x003",
					147456);
		}
		else	// code page comes from the sort order
		{
			// A short header has no code page word, so the code page comes from the id byte
			// through the sort order table, which throws on an unknown id.
			codePage = codePageForSortOrder(codePageId);
		}

		// The key comes from encryptionFlag for a 0x58-byte header and from cryptKeyA otherwise;
		// any nonzero key ends the read here with an exception.
		activeCryptKey = headerCache.length == 0x58 ? encryptionFlag : cryptKeyA;
		if (activeCryptKey != 0)
			throw SQLState.
				SQLException("You're using an evaluation package. Only commercial package supports encrypted Paradox table.",
					40960);

		// grow the buffer if needed
		if (buf.length < headerSize - headerCache.length)
			buf = new byte[headerSize - headerCache.length];    // resize

		// read certain header information
		if (in.readAt(headerCache.length, buf, 0, headerSize - headerCache.length) < headerSize - headerCache.length)
			throw SQLState.
				// internal invalid header information
				SQLException("An invalid Paradox file header: inner code 0x004",
				147456);

		int pos = 0;
		
		fields = new ParadoxColumn[fieldCount];
		
		int len3 = 0;
		for (int i = 0;i < fields.length;i ++)
		{
			// len3 is the running byte offset of each column within a record and ends as the sum
			// of column sizes.
			fields[i] = new ParadoxColumn(i, len3);

			// get column type
			ColumnType.setColumnType(fields[i], buf[pos], ((int)buf[pos + 1]) & 0xff, len3);
						
			pos += 2;
			len3 += fields[i].getSize();
		}

		// Types 1, 4 and 7 may have six bytes more than the columns; for type 1, columns totalling
		// 20 with recordSize 26 pass, while recordSize 24 fails.
		if (len3 != recordSize && 
				!(len3 == recordSize - 6 && (isTypeOne(fileType) || isTypeFourOrSeven(fileType))))
			throw SQLState.
				SQLException("The record size is inconsistent with column information.",
					147456);
		
		auxOffset = ByteCodec.readInt(buf, pos, 4);
		pos += 4;
		
		// skip field offsets, these data are not used
		if (hasIndexBlock(fileType))
			pos += fieldCount * 4;

		// Only bytes before the first zero are kept, but pos always skips the whole fixed slot.
		int names_length=fieldNameBlockSize(fileVersion);
		fieldNamesBlock=ByteUtil.copyUntil(buf,pos,names_length,(byte)0);
		pos+= names_length;

		// version 4 and later store column names
		if (fileVersion >= 4 && !(isTypeOne(fileType) || isTypeFourOrSeven(fileType)))
		{
			// load column name
			for (int i = 0;i < fields.length;i ++)
			{
				
				// Column names are kept in defaultValue, each zero-terminated and 1 to 261 bytes;
				// pos skips the name and its terminator.
				fields[i].defaultValue = ByteUtil.copyUntil(buf, 
						pos, buf.length - pos, (byte)0);
				if (fields[i].defaultValue.length > 261 || fields[i].defaultValue.length == 0)
					throw SQLState.
						SQLException("An invalid Paradox column name length",
						213249);
				pos += fields[i].defaultValue.length + 1;
			}

			if (activeCryptKey != 0)	// if encrypted
			{
				if (autoIncFlag != 0)
					pos += 256 * ((autoIncFlag * (24 + fieldCount) - 1) / 256 + 1) +
						fieldCount;
			}

			// versions after 4 store field numbers
			if (fileVersion > 4)
			{
				// The name section must end exactly at file offset 0x58 + infoLength, which
				// initFromColumns computes the same way.
				if (headerCache.length + pos != 0x58 + infoLength)
					throw SQLState.
						SQLException("An invalid Paradox file header: inner code 0x005",
						147456);

				for (int i = 0;i < fieldCount;i ++)
				{
					fields[i].fieldNumber = ByteCodec.readInt(buf, pos, 2);
					// Outside types 3, 5, 6 and 8, a number at or above nextFieldNo must equal it
					// and then advances it; with nextFieldNo 4, a field numbered 4 moves it to 5
					// while one numbered 6 throws.
					if (fields[i].fieldNumber >= nextFieldNo && !isTypeThreeFiveSixEight(fileType))
					{
						if (fields[i].fieldNumber != nextFieldNo)
							throw SQLState.
								SQLException("An invalid Paradox file header: inner code 0x006",
								147456);

						nextFieldNo = fields[i].fieldNumber + 1;
					}

					pos += 2;
				}
			}

			if (headerLength(fileType, fileVersion) != 0x58)
			{
				// The secondary name must begin at 0x58 + secondaryOffset; this section exists
				// only when the header is the extended form.
				if (headerCache.length + pos != 0x58 + secondaryOffset)
					throw SQLState.
						SQLException("An invalid Paradox file heade: inner code 0x007r",
						147456);

				int pos2 = ByteUtil.indexOf(buf, pos, buf.length - pos, (byte)0);
			
				// pos2 equal to pos means an empty name, which is rejected.
				if (pos2 <= pos)
					throw SQLState.
						SQLException("An invalid Paradox file header: inner code 0x007", 147456);

				secondaryNameBytes = ByteUtil.copyUntil(buf, pos, pos2 - pos, (byte)0);
				pos += secondaryNameBytes.length + 1;
			}

			if (isTypeSixOrEight(fileType))
			{
				// Types 6 and 8 add a tertiary name that must begin at 0x58 + tertiaryOffset and
				// likewise be nonempty.
				if (headerCache.length + pos != 0x58 + tertiaryOffset)
					throw SQLState.
						SQLException("An invalid Paradox file header: inner code 0x008",
						147456);

				int pos2 = ByteUtil.indexOf(buf, pos, buf.length - pos, (byte)0);
				if (pos2 <= pos)
					throw SQLState.
						SQLException("An invalid Paradox file header: inner code 0x009",
						147456);

				tertiaryNameBytes = ByteUtil.copyUntil(buf, pos, pos2 - pos, (byte)0);
				pos += tertiaryNameBytes.length + 1;
			}

			// Everything parsed must fit within the totalHeaderSize the header declares.
			if (headerCache.length + pos > totalHeaderSize)
				throw SQLState.
					SQLException("An invalid Paradox file header: inner code 0x00A",
					147456);
		}

		computeLayout();
	}

	/**
	 * Version 5 and later give a 0x78-byte fixed header except for types 1, 4 and 7, which always
	 * use 0x58.
	 */
	private static int headerLength(byte fileType, int fileVersion)
	{
		return fileVersion >= 5 && !isTypeOne(fileType) && !isTypeFourOrSeven(
				fileType) ? 0x78 : 0x58;
	}

	private static int fieldNameBlockSize(int fileVersion)
	{
		return fileVersion < 12 ? 79 : 261;
	}

	// compute the code page corresponding to sort order
	private static int codePageForSortOrder(short sortOrderId)
		throws SQLException
	{
		switch (sortOrderId)
		{
		case 0:	// Corresponding code page is 437
		case 20:
		case 22:
		case 40:
		case 107:
		case 183:
		case 209:
		case 221:
		case 227:
		case 236:
		case 237:
		case 238:
		case 240:
		case 241:
		case 244:
		case 253:
			return 437;

		case 3:		// Corresponding code page is 936
		case 233:
			return 936;

		case 5:		// Corresponding code page is 1252
		case 17:
		case 19:
		case 24:
		case 30:
		case 41:
		case 43:
		case 44:
		case 47:
		case 51:
		case 55:
		case 56:
		case 58:
		case 60:
		case 64:
		case 78:
		case 93:
		case 98:
		case 100:
		case 105:
		case 120:
		case 161:
		case 220:
			return 1252;

		case 10:	// Corresponding code page is 932
		case 49:
		case 239:
			return 932;

		case 13:	// Corresponding code page is 852
		case 116:
		case 148:
		case 177:
		case 242:
		case 252:
			return 852;

		case 14: // Corresponding code page is 1253
		case 53:
		case 122:
			return 1253;
		case 18: // Corresponding code page is 949
		case 246:
			return 949;

		case 27:	// Corresponding code page is 850
		case 39:
		case 84:
		case 131:
		case 235:
		case 243:
		case 247:
		case 251:
			return 850;

		case 35:	// Corresponding code page is 862
		case 125:
			return 862;

		case 42:	// Corresponding code page is 1250
		case 83:
		case 94:
		case 111:
			return 1250;
		case 143:	// written for code page 1251 (and 620)
			return 1251;
		case 225:	// written for code page 863
			return 863;
		case 48:
			return 895;
		case 63:
			return 1256;
		case 71:	// Corresponding code page is 868
		case 181:
			return 868;

		case 74:        // Corresponding code page is 737
		case 109:
			return 737;

		case 76:	// Corresponding code page is 1255
			return 1255;
		case 91:
			return 592;

		case 117: // Corresponding code page is 874
		case 166:
			return 874;

		case 129: // Corresponding code page is 866
		case 192:
			return 866;

		case 130: // Corresponding code page is 865
		case 222:
		case 230:
			return 865;

		case 132:  // Corresponding code page is 950
		case 255:
			return 950;
		case 208:  // Corresponding code page is 861
			return 861;
		case 226:  // Corresponding code page is 867
			return 867;
		case 198:  // Corresponding code page is 857
			return 857;
		case 213:
			return 1254;
		case 248:
			return 860;
		default:
			throw SQLState.
				SQLException("Paradox has an unsupported sortOrder:" + sortOrderId,
				139264);
		}
	}

	/**
	 * Builds a header for a new table from a list of ParadoxColumn or ColumnSpec entries, choosing
	 * the code page id and secondary name from the encoding and accumulating totalHeaderSize in
	 * the same section order readHeader parses. For version 7 type 0 with three 2-byte names this
	 * gives 120+6+4+12+79+9 = 230 (infoLength 142), plus 6 field-number bytes, plus 6 for "ascii"
	 * and its terminator, so 242, and headerSize 2048.
	 */
	protected void initFromColumns(ObjectList columnInformation2, 

							  int primaryKeyCount, byte fileTypeIn, byte fileVersionIn,
							  int blockSizeIn, byte[] tableNameBytes, 
							  byte[] fieldNamesBlock3,
							  
							  byte[] altName2, String encoding)
		throws SQLException
	{
		// A type 2 table given key fields becomes type 0.
		if (fileTypeIn == TYPE_TWO && primaryKeyCount > 0)
			fileTypeIn = TYPE_ZERO;
		this.fileType = fileTypeIn;
		this.fileVersion = fileVersionIn;
		this.blockSize = blockSizeIn;
		this.tableName = tableNameBytes;
		this.fieldNamesBlock=fieldNamesBlock3;
		this.tertiaryNameBytes = altName2;

		// Code page 0 is handled like 437; 620 and 1251 both give id 143, which
		// codePageForSortOrder maps back to 1251, and 865 picks its id by file version.
		codePage = CodePages.getCodePage(encoding);
		switch (codePage)
		{
		case 437:
		case 0:
			codePageId = 0;
			secondaryNameBytes = "ascii".getBytes();
			break;

		case 850:
			codePageId = 84;
			secondaryNameBytes = "intl850".getBytes();
			break;
		case 1252:
			codePageId = 98;
			secondaryNameBytes = "ANSIINTL".getBytes();
			break;
		case 936:
			codePageId = 3;
			secondaryNameBytes = "china".getBytes();
			break;
		case 949:
			codePageId = 18;
			secondaryNameBytes = "korea".getBytes();
			break;
		case 895:
			codePageId = 48;
			secondaryNameBytes = "czechw".getBytes();
			break;
		case 852:
			codePageId = 13;
			secondaryNameBytes = "czech".getBytes();
			break;
		case 620:
			codePageId = 143;
			secondaryNameBytes = "polish".getBytes();
			break;
		case 1250:
			codePageId = 94;
			secondaryNameBytes = "anpolish".getBytes();
			break;
		case 1251:
			codePageId = 143;
			secondaryNameBytes = "ancyrr".getBytes();
			break;
		case 1253:
			codePageId = 14;
			secondaryNameBytes = "angreek1".getBytes();
			break;
		case 932:
			codePageId = 10;
			secondaryNameBytes = "japan".getBytes();
			break;
		case 950:
			codePageId = 132;

			secondaryNameBytes = "taiwan".getBytes();
			break;
		case 862:
			codePageId = 125;
			secondaryNameBytes = "hebrew".getBytes();
			break;
		case 1256:
			codePageId = 63;
			secondaryNameBytes = "BLWINAR0".getBytes();
			break;

		case 1255:
			codePageId = 76;
			secondaryNameBytes = "ANHEBREW".getBytes();
			break;

		case 592:
			codePageId = 91;
			secondaryNameBytes = "il2czw".getBytes();
			break;

		case 868:
			codePageId = 71;
			secondaryNameBytes = "Bulgaria".getBytes();
			break;

		case 737:
			codePageId = 74;
			secondaryNameBytes = "grcp437".getBytes();
			break; 

		case 874:
			codePageId = 166;
			secondaryNameBytes = "thai".getBytes();
			break;

		case 866:
			codePageId = 192;
			secondaryNameBytes = "cyrr".getBytes();
			break;

		case 865:
			if(fileVersion<=4) // 3,4
			{
				codePageId = 130;
				secondaryNameBytes = "nordan".getBytes();
				
			}
			else
			{
				codePageId = 230;
				secondaryNameBytes = "nordan40".getBytes();
			}
			break;

		case 867:
			codePageId = 226;
			secondaryNameBytes = "cskamen".getBytes(); 
			break;

		case 857:
			codePageId = 198;
			secondaryNameBytes = "turk".getBytes(); 
			break;

		case 1254:
			codePageId = 213;
			secondaryNameBytes = "ANTURK".getBytes(); 
			break;

		case 861:
			codePageId = 208;
			secondaryNameBytes = "iceland".getBytes(); 
			break;

		case 860:
			codePageId = 248;
			secondaryNameBytes = "DB860PT0".getBytes(); 
			break;

		case 863:
			codePageId = 225;
			secondaryNameBytes = "DB863CF1".getBytes(); 
			break;

		default:
			throw SQLState.
				SQLException("Paradox doesn't support codePageID " + codePage +
				". Please email support@vendor.example a paradox sample file and tell him what's your local charset for support.", 786688);
		}

		// Fixed header, two type/size bytes per field, then the four-byte auxOffset.
		fieldCount = columnInformation2.size();
		totalHeaderSize = headerLength(this.fileType, fileVersionIn) + fieldCount * 2 + 4;

		// field offsets for indexed table types
		if (hasIndexBlock(this.fileType))
			totalHeaderSize += fieldCount * 4;
						
		// field name related blocks
		totalHeaderSize += fieldNameBlockSize(this.fileVersion);
		
		fields = new ParadoxColumn[fieldCount];

		ParadoxColumn field;
		int len = 0;
		for (int i = 0;i < fieldCount;i ++, len += field.getSize()
			)
		{
			Object o = columnInformation2.get(i);

			// An existing ParadoxColumn is copied, anything else is mapped from its ColumnSpec;
			// the column's offset is the running size total.
			field = new ParadoxColumn(i, len);
			if (o instanceof ParadoxColumn)
				field.assign((ParadoxColumn)o);
			else
				ColumnType.mapColumn(field, (ColumnSpec)o, encoding);

			// Types 0, 2, 4 and 7, and any column without a number, get 1-based numbers in list
			// order.
			if (isTypeZeroOrTwo(this.fileType) || isTypeFourOrSeven(this.fileType) || field.fieldNumber == 0)
				field.fieldNumber = i + 1;

			field.offset = len;
			if (fileVersionIn >= 4 && !(isTypeOne(this.fileType) || isTypeFourOrSeven(this.fileType)))
				totalHeaderSize += field.defaultValue.length + 1;

			fields[i] = field;
		}

		recordSize = len;

		// if is type 1,4,7
		if (isTypeOneFourSeven(this.fileType))
		{
			// Types 1, 4 and 7 carry six bytes per record beyond the columns, matching the
			// allowance readHeader accepts.
			recordSize += 6;
			numTableFields = 1;
		}
		else if (isTypeThreeFiveSixEight(this.fileType))
		{
			// Only the leading key columns set the flag bits; this indexes fields, so
			// primaryKeyCount must not exceed the column count.
			for (int i = 0;i < primaryKeyCount;i ++)
			{
				if (fields[i].isAutoIncrement())
					flags |= 0x20;

				if (ColumnType.isFlaggedType(fields[i].getType()))
					flags |= 0x01;
			}
		}

		if (isTypeThreeFiveSixEight(this.fileType))
			this.autoIncrement = (short)(byte)fields[0].fieldNumber;

		// index info len 2 bytes
		infoLength = totalHeaderSize - 0x58;

		// versions after 4 store field numbers
		if (this.fileVersion > 4)
			totalHeaderSize += fieldCount * 2;

		if (headerLength(this.fileType, fileVersionIn) != 0x58)
		{
			secondaryOffset = totalHeaderSize - 0x58;
			totalHeaderSize += secondaryNameBytes.length + 1;   // one end char
		}

		if (isTypeSixOrEight(this.fileType))
		{
			tertiaryOffset = totalHeaderSize - 0x58;
			totalHeaderSize += tertiaryNameBytes.length + 1;    // one end char
		}

		// compute block length and header block length 
		if (blockSize < 1024)
		{
			if (recordSize < 32)
				blockSize = 2 * 1024;
			else if (recordSize < 64)
				blockSize = 4 * 1024;
			else if (recordSize < 256)
				blockSize = 16 * 1024;
			else
				blockSize = 32 * 1024;
		}
		// Rounds up to the next multiple of 2048, always adding room: 242 gives 2048, while
		// exactly 2048 gives 4096.
		headerSize = (totalHeaderSize / 2048 + 1) * 2048;

		if (primaryKeyCount > 0)
		{
			primaryKeyFieldCount = primaryKeyCount;
			encryptionKey = -2093605228;
		}
		else
		{
			primaryKeyFieldCount = 0;
		}

		dataOffset = -2093591974;

		// auxiliary table's offset
		auxOffset = dataOffset + 4 + 6 * fieldCount;

		// extended header
		if (headerLength(this.fileType, fileVersionIn) == 0x78)
		{
			encryptionFlag = -16711936;
			auxShort1 = auxShort2 = (short)(0x100 + this.fileVersion);

			// fieldCount + 1 satisfies readHeader's rule that nextFieldNo exceed the field count.
			nextFieldNo = fieldCount + 1;
		}

		computeLayout();
	}

	/**
	 * Derives per-block and key sizes. maxRecordCount is (blockSize - 6) / recordSize, so
	 * 2048-byte blocks with 40-byte records hold 51, and recordsPerBlock multiplies that by
	 * fileBlocks; readHeader's nonzero recordSize check keeps the division defined.
	 */
	private void computeLayout()
	{
		this.maxRecordCount = (blockSize - 6) / recordSize;
		this.recordsPerBlock = this.fileBlocks * this.maxRecordCount;

		if (isTypeZeroOrTwo(this.fileType))
		{
			for (int i = 0;i < fields.length;i ++)
				if (fields[i].changed)
				{
					columnsChanged = true;
					
				}
			if (this.primaryKeyFieldCount > 0)
			{
				this.keyRecordSize = 0;
				// The key record covers the leading primaryKeyFieldCount columns, or the whole
				// record when the table has no key.
				for (int i = 0;i < this.primaryKeyFieldCount;i ++)
					this.keyRecordSize += this.fields[i].getSize();
			}
			else
				this.keyRecordSize = recordSize;
		}
		else
		{
			this.columnsChanged = false;
			if (isTypeOneFourSeven(this.fileType))
				this.keyRecordSize = recordSize - 6;
			else
			{
				this.keyRecordSize = recordSize - 2;
				this.hasFlag10 = (flags & 0x10) != 0;
				this.hasFlag01 = (flags & 0x01) != 0;
			}
		}

	}

	protected long blockOffset(int blockNo)
	{
		// Blocks are numbered from 1 right after the header; with headerSize 2048 and blockSize
		// 4096, block 3 starts at 10240, and the long cast keeps large offsets from overflowing
		// int.
		return headerSize + (long)(blockNo - 1) * blockSize;
	}

	private final byte[] buildHeaderBytes() throws SQLException
	{
		// The buffer spans the whole headerSize and starts zeroed, so sections not written stay
		// zero; offsets mirror readHeader.
		byte[] buf = new byte [this.headerSize];
		int len = headerLength(fileType, fileVersion);
		
		ByteCodec.writeInt(recordSize, buf, 0, 2);
		ByteCodec.writeInt(headerSize, buf, 2, 2);
		buf[4] = fileType;
		// Written as a one-byte KiB count, the inverse of the read.
		ByteCodec.writeInt(blockSize / 1024, buf, 5, 1);
		ByteCodec.writeInt(modifiedTime, buf, 6, 4);
		ByteCodec.writeInt(numRecordsPerBlock, buf, 0x0a, 2);
		ByteCodec.writeInt(firstBlock, buf, 0x10, 2);
		ByteCodec.writeInt(lastBlock, buf, 0x0e, 2);
		ByteCodec.writeInt(fileBlocks, buf, 0x0c, 2);
		buf[0x14] = writeProtected;
		// Only types 3, 5, 6 and 8 store autoIncrement; other types leave the byte zero.
		if (isTypeThreeFiveSixEight(fileType))
			ByteCodec.writeInt(autoIncrement, buf, 0x15, 1);

		ByteCodec.writeInt(encryptionKey, buf, 0x16, 4);

		if (isTypeOneFourSeven(fileType))
		{
			ByteCodec.writeInt(keyFieldCount, buf, 0x1e, 2);
			ByteCodec.writeInt(sortOrderId, buf, 0x20, 1);
		}

		ByteCodec.writeInt(fieldCount, buf, 0x21, 2);

		// Types 0, 3, 5, 6 and 8 store the key count; type 2 leaves it zero.
		if (isTypeThreeFiveSixEight(fileType) || fileType == TYPE_ZERO)
			ByteCodec.writeInt(primaryKeyFieldCount, buf, 0x23, 2);

		ByteCodec.writeInt(encryptionFlag, buf, 0x25, 4);
		
		ByteCodec.writeInt(codePageId, buf, 0x29, 1);
		
		ByteUtil.copy(tableName, buf, 0x2c);

		// Offset 0x30 holds dataOffset plus two bytes per field, next to dataOffset itself at
		// 0x34.
		ByteCodec.writeInt(dataOffset + fieldCount * 2, buf, 0x30, 4);
		ByteCodec.writeInt(dataOffset, buf, 0x34, 4);
		buf[0x38] = writeFlag;
		buf[0x39] = fileVersion;
		ByteCodec.writeInt(recordLength2, buf, 0x3a, 2);
		buf[0x3d] = autoIncFlag;

		if (hasIndexBlock(fileType))
		{
			int i = 0xf1f;

			ByteCodec.writeInt(i, buf, 0x3e, 2);
		}

		ByteCodec.writeInt(numRecords, buf, 0x40, 4);
		ByteCodec.writeInt(indexOffset, buf, 0x44, 4);
		ByteCodec.writeInt(numTableFields, buf, 0x49, 4);
		ByteCodec.writeInt(fieldNamesOffset, buf, 0x4d, 2);
		buf[0x4f] = changeFlag;
		ByteCodec.writeInt(totalHeaderSize, buf, 0x51, 2);
		buf[0x55] = flags;
		
		if (isTypeThreeFiveSixEight(fileType))
		{
		}
		
		if ((isTypeZeroOrTwo(fileType) && fileVersion >= 5) || isTypeThreeFiveSixEight(fileType))
			buf[0x56] = 0x20;

		int pos = 0x58;

		// The extended section stamps updateTime with the current time in seconds and writes a
		// fixed word at 0x6c.
		if (len == 0x78)
		{
			ByteCodec.writeInt(auxShort1, buf, 0x58, 2);
			ByteCodec.writeInt(auxShort2, buf, 0x5a, 2);
			ByteCodec.writeInt(cryptKeyA, buf, 0x5c, 4);
			updateTime = (int)(System.currentTimeMillis() / 1000);
			ByteCodec.writeInt(updateTime, buf, 0x60, 4);
			ByteCodec.writeInt(nextFieldNo, buf, 0x64, 2);
			ByteCodec.writeInt(infoLength, buf, 0x66, 2);
			ByteCodec.writeInt(tertiaryOffset, buf, 0x68, 2);
			ByteCodec.writeInt(codePage, buf, 0x6a, 2);
			ByteCodec.writeInt(0x101, buf, 0x6c, 2);
			ByteCodec.writeInt(secondaryOffset, buf, 0x6e, 2);
			ByteCodec.writeInt(incCount1, buf, 0x70, 4);
			ByteCodec.writeInt(incCount2, buf, 0x74, 4);

			pos = 0x78;
		}

		// field type and size pairs
		for (int i = 0;i < fields.length;i ++)
		{
			buf[pos ++] = fields[i].flags;
			// The size byte holds the scale for type 23 and the column size for every other type.
			buf[pos ++] = (byte)(fields[i].flags == 23 ? fields[i].getScale() : fields[i].getSize());
		}

		ByteCodec.writeInt(auxOffset, buf, pos, 4);
		pos += 4;
		if (hasIndexBlock(fileType))
		{
			// Each per-field offset starts past the name slot and advances by the name length plus
			// its terminator, so with version 7 names of 2 bytes they run auxOffset+79, +82, +85.
			int offset = auxOffset + fieldNameBlockSize(fileVersion);
			for (int i = 0;i < fields.length;i ++)
			{
				ByteCodec.writeInt(offset, buf, pos, 4);
				offset += fields[i].defaultValue.length + 1;
				pos += 4;
			}
		}
		
		ByteUtil.copy(this.fieldNamesBlock, buf, pos);
		// pos skips the full fixed slot, so a shorter block leaves zero padding.
		pos+=fieldNameBlockSize(fileVersion);

		if (fileVersion >= 4 && !(isTypeOne(fileType) || isTypeFourOrSeven(fileType)))
		{
			for (int i = 0;i < fields.length;i ++)
			{
				ByteUtil.copy(fields[i].defaultValue, buf, pos);
				// The skipped byte stays zero from the fresh buffer and serves as the name
				// terminator; the secondary and tertiary names below rely on the same.
				pos += fields[i].defaultValue.length + 1;
			}

			if (fileVersion > 4)
				for (int i = 0;i < fields.length;i ++)
				{
					ByteCodec.writeInt(fields[i].fieldNumber, buf, pos, 2);
					pos += 2;
				}

			if (headerLength(fileType, fileVersion) != 0x58)
			{
				ByteUtil.copy(secondaryNameBytes, buf, pos);
				pos += secondaryNameBytes.length + 1;
			}

			if (isTypeSixOrEight(fileType))
			{
				ByteUtil.copy(tertiaryNameBytes, buf, pos);
				pos += tertiaryNameBytes.length + 1;
			}
		}

		return buf;
	}

	/**
	 * Reorders columnInformation in place. widthAndFields[0] lists original indices in their new
	 * order; unlisted columns follow in original order, and widthAndFields[1] indices are remapped
	 * to the new positions. With three columns and {2, 0}, temp is {1, 2, 0}, the list becomes
	 * columns 2, 0, 1, and an entry 1 in widthAndFields[1] becomes 2.
	 */
	protected static void reorderColumns(ObjectList columnInformation, int[][] widthAndFields)
	{
		if (widthAndFields == null || widthAndFields[0] == null)
			return;

		// An identity order leaves the list unchanged and returns early.
		boolean same = true;
		for (int i = 0;i < widthAndFields[0].length;i ++)
			if (widthAndFields[0][i] != i)
			{
				same = false;
				break;
			}
		if (same)
			return;

		int n = widthAndFields[0].length;
		int[] temp = new int[columnInformation.size()];
		for (int i = 0;i < columnInformation.size();i ++)
		{
			int pos = ByteUtil.indexOf(widthAndFields[0], i);
			if (pos < 0)
			{
				temp[i] = n;
				n ++;
			}
			else
				temp[i] = pos;
		}

		ObjectList columnInformation2 = new ObjectList(columnInformation.size());
		// The copy is needed because the loop below rebuilds columnInformation from scratch.
		columnInformation2.addAll(columnInformation);
		columnInformation.clear();

		for (int i = 0;i < temp.length;i ++)
			columnInformation.add(columnInformation2.get(ByteUtil.indexOf(temp, i)));

		if (widthAndFields[1] != null)
			for (int i = 0;i < widthAndFields[1].length;i ++)
				widthAndFields[1][i] = temp[widthAndFields[1][i]];
	}

	/**
	 * Compares name bytes exactly against each column's stored name; the encoding is used only to
	 * decode the name for the not-found message.
	 */
	protected static ParadoxColumn findColumn(ParadoxHeader header, byte[] name, String encoding)
		throws SQLException
	{
		ParadoxColumn[] cols = header.fields;
		for (int i = 0;i < cols.length;i ++)
			if (java.util.Arrays.equals(name, cols[i].defaultValue))
	            return cols[i];

		throw SQLState.
			SQLException("Failed to find column " + StringCodec.decode(name, encoding), 786692);
	}

	protected void writeHeader(DataStore store) throws SQLException
	{
		// Writes the full rebuilt header, not only the cached prefix.
		store.writeAt(0L, buildHeaderBytes());
	}

	// write the whole header and keep its leading part as the cache the counters are flushed into
	protected void loadHeaderCache(DataStore store) throws SQLException
	{
		byte[] buf = buildHeaderBytes();
		store.writeAt(0L, buf);
		// Resets headerCache from the bytes just written, so later flushes patch those bytes.
		headerCache = ByteUtil.subArray(buf, 0, headerLength(fileType, fileVersion));
	}

	// write the changed counters back into the cached header and store it
	protected void flushHeaderCache(DataStore store) throws SQLException
	{
		// Patches only the counters into the cached prefix at readHeader's offsets; for extended
		// headers updateTime is refreshed and both counters go up by one before the prefix is
		// rewritten.
		ByteCodec.writeInt(modifiedTime, this.headerCache, 6, 4);
		ByteCodec.writeInt(numRecordsPerBlock, this.headerCache, 10, 2);
		ByteCodec.writeInt(firstBlock, this.headerCache, 16, 2);
		ByteCodec.writeInt(lastBlock, this.headerCache, 14, 2);
		ByteCodec.writeInt(fileBlocks, this.headerCache, 12, 2);
		this.headerCache[20] = writeProtected;
		if (isTypeOneFourSeven(fileType))
		{
			ByteCodec.writeInt(keyFieldCount, this.headerCache, 30, 2);
			ByteCodec.writeInt(sortOrderId, this.headerCache, 32, 1);
		}
		ByteCodec.writeInt(recordLength2, this.headerCache, 58, 2);
		ByteCodec.writeInt(numTableFields, this.headerCache, 73, 4);
		ByteCodec.writeInt(fieldNamesOffset, this.headerCache, 77, 2);
		if (this.headerCache.length > 0x58)
		{
			updateTime = (int)(System.currentTimeMillis() / 1000L);
			ByteCodec.writeInt(updateTime, this.headerCache, 96, 4);
			ByteCodec.writeInt(++incCount1, this.headerCache, 112, 4);
			ByteCodec.writeInt(++incCount2, this.headerCache, 116, 4);
		}
		store.writeAt(0L, this.headerCache);
	}

	// reread the cached header and refresh the changing counters
	protected void reloadHeaderCache(DataStore store) throws SQLException
	{
		// Reads back only the cached prefix and refreshes the counters; column information is not
		// reread.
		store.readAt(0L, headerCache);
		modifiedTime = ByteCodec.readInt(headerCache, 6, 4);
		numRecordsPerBlock = ByteCodec.readInt(headerCache, 10, 2);
		firstBlock = ByteCodec.readInt(headerCache, 16, 2);
		lastBlock = ByteCodec.readInt(headerCache, 14, 2);
		fileBlocks = ByteCodec.readInt(headerCache, 12, 2);
		writeProtected = headerCache[20];
		keyFieldCount = ByteCodec.readInt(headerCache, 30, 2);
		sortOrderId = ByteCodec.unsignedByte(headerCache[32]);
		tableName = ByteUtil.subArray(headerCache, 44, 4);
		writeFlag = headerCache[56];
		recordLength2 = ByteCodec.readInt(headerCache, 58, 2);
		numTableFields = ByteCodec.readInt(headerCache, 73, 4);
		fieldNamesOffset = ByteCodec.readInt(headerCache, 77, 2);
		if (headerCache.length > 0x58)
		{
			updateTime = ByteCodec.readInt(headerCache, 96, 4);
			incCount1 = ByteCodec.readInt(headerCache, 112, 4);
			incCount2 = ByteCodec.readInt(headerCache, 116, 4);
		}
	}

	protected int readBlock(int blockNo, byte[] buf, DataStore store) throws SQLException
	{
		long offset = blockOffset(blockNo);
		// An unencrypted block is returned as stored; otherwise it is decoded in place using the
		// key and block number, and the byte count from the store is returned either way.
		if (activeCryptKey == 0)
			return store.readAt(offset, buf);

		int count = store.readAt(offset, buf);
		ParadoxCipher.decode(buf, buf, activeCryptKey, blockSize, (short)blockNo);
		return count;
	}

	// read buf.length bytes starting at the given position inside a block
	protected void readFromBlock(int blockNo, int position, byte[] buf, DataStore store) throws SQLException
	{
		long offset = blockOffset(blockNo);
		if (activeCryptKey == 0)
		{
			// Reads only the requested slice; the encrypted path decodes the whole block into
			// recordBuffer under the lock and copies the slice out.
			store.readAt(offset + position, buf);
		}
		else
		{
			synchronized (this)
			{
				readBlock(blockNo, recordBuffer, store);
				ByteUtil.copy(recordBuffer, position, buf, 0, buf.length);
			}
		}
	}

	protected void writeBlock(int blockNo, byte[] buf, DataStore store) throws SQLException
	{
		// Writes the block, then rewrites header byte 20 and, for extended headers, bumps both
		// counters and writes their eight bytes at 112; this happens only once headerCache is set
		// by readHeader or loadHeaderCache.
		long offset = blockOffset(blockNo);
		if (activeCryptKey == 0)
		{
			store.writeAt(offset, buf);
		}
		else
		{
			synchronized (this)
			{
				ParadoxCipher.encode(buf, recordBuffer, activeCryptKey, blockSize, (short)blockNo);
				store.writeAt(offset, recordBuffer);
			}
		}
		if (headerCache != null)
		{
			headerCache[20] = writeProtected;
			store.writeByteAt(20L, headerCache[20]);
			if (headerLength(fileType, fileVersion) == 0x78)
			{
				ByteCodec.writeInt(++incCount1, headerCache, 112, 4);
				ByteCodec.writeInt(++incCount2, headerCache, 116, 4);
				store.writeAt(112L, headerCache, 112, 8);
			}
		}
	}

	// write length bytes of buf, from start, at the given position inside a block
	protected void writeToBlock(int blockNo, int position, byte[] buf, int start, int length, DataStore store)
		throws SQLException
	{
		// The plain path writes the slice directly and leaves the header counters alone, while the
		// encrypted path rereads, patches and rewrites the whole block through writeBlock, which
		// bumps them; the nested locks on this object are reentrant.
		long offset = blockOffset(blockNo);
		if (activeCryptKey == 0)
		{
			store.writeAt(offset + position, buf, start, length);
		}
		else
		{
			synchronized (this)
			{
				readBlock(blockNo, recordBuffer, store);
				ByteUtil.copy(buf, start, recordBuffer, position, length);
				writeBlock(blockNo, recordBuffer, store);
			}
		}
	}
}
