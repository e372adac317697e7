/*
 * Keeps one worksheet in memory and serializes it as a stream of records into a DataBuffer. Parsed
 * records arrive through the set and add methods. Content edits go through setCellValueWithXf and
 * the style helpers, which copy an XFRecord, register it on the workbook when it is new, and
 * restyle the cell by index. Row records and cell vectors live in the parallel lists rows and
 * cellRows, indexed by row number; the insert and remove methods shift cells, notes, comments,
 * column ranges, merged regions and the hyperlinks and rowBreaks lists together. writeSheet
 * supplies defaults for settings never set, writes rows in blocks of 32, and back-patches offsets
 * and lengths once they are known.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteCodec;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.ObjectVector;
import com.valsalia.global.IntList;
import com.valsalia.global.DataBuffer;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.mapping.IndexRemap;
import com.valsalia.sql.ColumnFormatter;
import com.valsalia.sql.FormatContext;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Date;

class SheetBuffer {

  private BiffWorkbook workbook;
  private SheetInfo settings;
  private NameTable nameTable;
  /**
   * Row records by row number, with null in slots for rows that were never created.
   * ensureRowCapacity, insertRow, removeRow and clearRow change rows and cellRows together, so one
   * index names the same row in both lists.
   */
  private ObjectVector rows;
  private ObjectVector columnRanges;

  private DataValidation dataValidation;
  private Protection protection;
  private boolean hasFrozenPane;

  /**
   * Extents written by writeSheet. setCellValueWithXf only ever raises them, to rows.size() and
   * the row's cellCount, while the insert and remove methods step them by one.
   */
  private DimensionRecord dimension;
  /**
   * For each row, an ObjectVector of Cell objects indexed by column, or null while the row holds
   * no cells; entries inside a vector may be null as well.
   */
  private ObjectVector cellRows;

  private BooleanRecord showGridlines;
  private BooleanRecord printGridlines;
  private DoubleRecord topMargin;
  private DoubleRecord bottomMargin;
  private DoubleRecord leftMargin;
  private DoubleRecord rightMargin;
  private PrintSetup printSetup;
  private PageBreaks pageBreaks;

  private BooleanRecord horizontalCentered;
  BooleanRecord verticalCentered;
  BooleanRecord sheetProtected;
  private ShortRecord fitToPage;
  private ShortRecord zoomScale;
  private ShortRecord scaleFlag;
  private BooleanRecord windowProtect;
  private DoubleRecord epsilon;
  private BooleanRecord displayZeros;
  private SheetLayout sheetLayout;
  private ColumnOutline colOutline;
  ShortRecord defaultColWidth;
  protected SheetOptions sheetOptions;
  /**
   * Row numbers kept in its rows list. insertRow and removeRow renumber them, and removeRow drops
   * entries equal to the removed row. writeSheet writes it only when the list is nonempty.
   */
  private RowIndexRecord hyperlinks;
  /**
   * Its columns list is renumbered by insertColumn and removeColumn, and removeColumn also drops
   * an entry equal to the removed column. writeSheet skips it when the list is empty.
   */
  private ColumnIndexRecord rowBreaks;
  StringRecord headerRecord;
  StringRecord footerRecord;
  PaneRecord freezePane = null;
  /**
   * HyperlinkRecord entries from setRegionNote and addComment. They are shifted by structural
   * edits and written only when workbook.isBiff8() is true.
   */
  private ObjectVector comments;
  /**
   * RecordBlock list. setCellNote files note entries under the first block and attachBlockEntry
   * under the last one. writeBlockEntries records each block's buffer offset so that entry lengths
   * can be patched later.
   */
  private ObjectVector recordBlocks;
  /**
   * ValidationList headers. writeIndexRecords puts the validation count into the first one, or
   * creates one from -1 and the count when the list is empty.
   */
  private ObjectVector indexRecords;
  private ObjectVector validations;
  /**
   * Notes keyed by their row and column. findNote returns the first one at a position, and
   * removing a row or column deletes the notes sitting on it.
   */
  private ObjectVector notes;
  private ObjectVector listeners;
  /**
   * Merged areas as RangeRecord objects. Duplicates can build up through addRegion and
   * addSharedRecord; writeSheet removes them with dedupeRegions before writing.
   */
  private ObjectVector mergeRegions;
  /**
   * Scratch state of writeRow and flushPending. pendingRefs holds {cell, Integer} pairs,
   * scratchIndex receives the integer from RkCell.tryEncode, and pendingPlainCells holds blank
   * cells. All three are cleared per row and reused across rows.
   */
  private ObjectVector pendingRefs = new ObjectVector(1);
  private int[] scratchIndex = new int[1];
  private ObjectVector pendingPlainCells = new ObjectVector(1);
  /**
   * Run kinds used by writeRow: blank cells are grouped as KIND_NUMERIC, cells accepted by
   * RkCell.tryEncode as KIND_TEXT, and all others as KIND_EMPTY, which are written one by one.
   */
  private static final int KIND_NUMERIC = 1;
  private static final int KIND_TEXT = 2;
  private static final int KIND_EMPTY = 0;
  /**
   * Marker that setCellValueWithXf reads as "no style given": the existing cell's style is
   * inherited, or else a plain CellPosition is stored.
   */
  protected static final int UNSET_INDEX = -999;
  // passed as a value to keep the cell's current value and only change its format
  protected static final transient Object KEEP_VALUE = new Object();


  protected String resolveName(String name) {
    return this.nameTable.lookup(name);
  }

  protected boolean hasPendingNames() {
    return this.nameTable.hasPending();
  }

  protected void addName(String name) {
    this.nameTable.add(name);
  }

  /**
   * Pads both lists with null until index n_row exists. For example, with 3 slots and n_row 5 it
   * adds three slots, leaving 6. Rows already present are never touched.
   */
  private void ensureRowCapacity(int n_row) {
    while (this.rows.size() <= n_row) {
      this.rows.add( (Object) null);
      this.cellRows.add( (Object) null);
    }
  }

  /**
   * Replaces whatever record sat at the row's index; the row's cell vector in cellRows is left as
   * it was.
   */
  protected void putRow(RowRecord row) {
    ensureRowCapacity(row.rowIndex);
    this.rows.set(row.rowIndex, row);
  }

  protected void addColumnRange(ColumnInfo colRng) {
    this.columnRanges.add(colRng);
  }

  protected void removeColumnRange(ColumnInfo colRng) {
    this.columnRanges.remove(colRng);
  }

  /**
   * Returns the first range whose inclusive bounds cover column ni, or null. With ranges 0..2 and
   * 3..5 in that order, column 3 yields the second; with overlapping ranges the earlier one in the
   * list wins.
   */
  protected ColumnInfo findColumnRange(int ni) {
    for (int i = 0; i < this.columnRanges.size(); i++) {
      ColumnInfo colRng = (ColumnInfo) this.columnRanges.get(i);
      if (colRng.firstColumn <= ni && colRng.lastColumn >= ni) {
        return colRng;
      }
    }
    return null;
  }

  protected void rename(String name) {
    settings.name = name;
  }

  protected void setDataValidation(DataValidation dv) throws SQLException {
    dataValidation = dv;
  }

  protected void setProtection(Protection pt) throws SQLException {
    protection = pt;
  }

  /**
   * Only the record's flag is kept. writeSheet uses it to emit three boolean records, plus the
   * Protection record when one was given.
   */
  protected void setFrozenPane(BooleanRecord b) throws SQLException {
    hasFrozenPane = b.value;
  }

  /**
   * listeners, styleSheet and the optional setting records start null. writeSheet creates defaults
   * for most of them, and the style sheet is created on first use.
   */
  protected SheetBuffer(BiffWorkbook wb, NameTable nt, SheetInfo s) {
    this.workbook = wb;
    this.nameTable = nt;
    this.settings = s;
    this.dimension = new DimensionRecord(0, 0);
    this.columnRanges = new ObjectVector();
    this.rows = new ObjectVector();
    this.cellRows = new ObjectVector();
    this.notes = new ObjectVector();
    this.recordBlocks = new ObjectVector();
    this.mergeRegions = new ObjectVector();
    this.comments = new ObjectVector();
    this.indexRecords = new ObjectVector();
    this.validations = new ObjectVector();
  }

  /**
   * Copies the counts into the existing DimensionRecord instead of keeping dm, so later edits to
   * the extents never reach dm.
   */
  protected void setDimension(DimensionRecord dm) {
    dimension.rowCount = dm.rowCount;
    dimension.columnCount = dm.columnCount;
  }

  protected int getColumnCount() {
    return this.dimension.columnCount;
  }

  /**
   * Counts row slots, including null ones, so it can differ from dimension.rowCount. writeSheet's
   * blocking, getRowValues and appendRowBytes all go by this count.
   */
  protected int getRowCount() {
    return this.rows.size();
  }

  /**
   * setCell calls this after ensureRowCapacity, so the slot exists but may be null. Reading the
   * field of a null slot throws NullPointerException, which is caught so that an absent row record
   * falls back to the sheet's column count.
   */
  private int getCellsInRow(int ni) {
    try {
      return ( (RowRecord) this.rows.get(ni)).cellCount;
    }
    catch (NullPointerException ex) {
      return getColumnCount();
    }
  }

  /**
   * Returns null for a row past the slots, a row without a cell vector, or a column past the
   * vector's end; a stored null entry also comes back as null.
   */
  protected Cell getCell(int row, int col) {
    if (row < getRowCount()) {
      ObjectVector rowCells = (ObjectVector) cellRows.get(row);
      if (rowCells != null && rowCells.size() > col) {
        return (Cell) rowCells.get(col);
      }
    }
    return null;
  }

  /**
   * Stores the cell only when its column lies below the row's cellCount, or below the sheet's
   * column count if the row record is absent; otherwise the cell is silently dropped. For a row
   * with cellCount 3, a cell at column 5 is ignored, which is why setCellValueWithXf raises
   * cellCount before calling this.
   */
  protected void setCell(Cell cell) {
    int row = cell.getRow();
    ensureRowCapacity(row);

    int rowCells = getCellsInRow(row);
    int col = cell.getColumn();
    if (col < rowCells) {
      ObjectVector tc = (ObjectVector) this.cellRows.get(row);
      if (tc == null) {
        tc = new ObjectVector(rowCells);
        this.cellRows.set(row, tc);
      }

      while (tc.size() <= col) {
        tc.add( (Object) null);
      }
      tc.set(col, cell);

    }
  }

  /**
   * Only record types 131 and 132 are kept; a BooleanRecord of any other type is ignored.
   */
  protected void setGridlines(BooleanRecord gl) {
    switch (gl.recordType) {
      case 131:
        showGridlines = gl;
        break;
      case 132:
        printGridlines = gl;
        break;
    }
  }

  /**
   * Record types 38 to 41 fill the top, bottom, left and right margin fields; any other type is
   * ignored.
   */
  protected void setMargin(DoubleRecord mar) {
    switch (mar.recordType) {
      case 38:
        topMargin = mar;
        break;
      case 39:
        bottomMargin = mar;
        break;
      case 40:
        leftMargin = mar;
        break;
      case 41:
        rightMargin = mar;
        break;

    }

  }

  protected void setPrintSetup(PrintSetup ps) {
    this.printSetup = ps;
  }

  protected void setPageBreaks(PageBreaks pb) {
    pageBreaks = pb;
  }

  protected void setHorizontalCentered(BooleanRecord hc) {
    this.horizontalCentered = hc;
  }

  protected void setVerticalCentered(BooleanRecord vc) {
    this.verticalCentered = vc;
  }

  protected void setSheetProtected(BooleanRecord pro) {
    this.sheetProtected = pro;
  }

  protected void setFitToPage(ShortRecord ftp) {
    this.fitToPage = ftp;
  }

  protected void setZoomScale(ShortRecord zs) {
    this.zoomScale = zs;
  }

  protected void setScaleFlag(ShortRecord sf) {
    scaleFlag = sf;
  }

  protected void setWindowProtect(BooleanRecord wp) {
    this.windowProtect = wp;
  }

  protected void setEpsilon(DoubleRecord eps) {
    this.epsilon = eps;
  }

  protected void setDisplayZeros(BooleanRecord dz) {
    this.displayZeros = dz;
  }

  protected void setSheetLayout(SheetLayout layout) {
    sheetLayout = layout;
  }

  protected void setColOutline(ColumnOutline outline) {
    colOutline = outline;
  }

  protected void setDefaultColWidth(ShortRecord dcw) {
    this.defaultColWidth = dcw;
  }

  /**
   * Options with zero flags are ignored, so writeSheet falls back to its default built from 0x011d
   * unless nonzero flags were set.
   */
  protected void setSheetOptions(SheetOptions sammo) {
    if (sammo.flags != 0) {
      sheetOptions = sammo;
    }
  }

  protected void setHyperlinks(RowIndexRecord ht) {
    hyperlinks = ht;

  }

  protected void setRowBreaks(ColumnIndexRecord hpb) {
    this.rowBreaks = hpb;
  }

  protected void setHeaderRecord(StringRecord hr) {
    headerRecord = hr;
  }

  protected void setFooterRecord(StringRecord fr) {
    footerRecord = fr;
  }

  private StyleSheet styleSheet;

  protected void setStyleSheet(StyleSheet sts) {
    styleSheet = sts;
  }

  /**
   * Creates the style sheet on the first call and returns that same instance afterwards.
   * writeSheet calls this, so every written sheet that is not of type 32 carries one.
   */
  protected StyleSheet getOrCreateStyleSheet() {
    if (styleSheet == null) {
      styleSheet = new StyleSheet(workbook);
      return styleSheet;
    }
    else {
      return styleSheet;
    }
  }

  protected void setFreezePane(PaneRecord cs) {
    freezePane = cs;
  }

  private PrintRecord printRecord;
  private EndRecord endRecord;

  protected void setPrintRecord(PrintRecord pr) {
    printRecord = pr;
  }

  protected void setEndRecord(EndRecord er) {
    endRecord = er;
  }

  protected void addComment(HyperlinkRecord sc) {
    this.comments.add(sc);
  }

  protected void addRecordBlock(RecordBlock rb) {
    recordBlocks.add(rb);

  }

  /**
   * m is laid out as {ObjectRecord, RecordBlock, TextObject}, the order writeBlockEntries reads.
   * It is attached to the entry of the most recently added block that matches m[0]; with no block
   * or no matching entry, m is dropped.
   */
  protected void attachBlockEntry(Object[] m) throws SQLException {
    if (recordBlocks.size() > 0) {
      BlockEntry entry = ( (RecordBlock) recordBlocks.get(recordBlocks.size() -
          1)).entryFor( (ObjectRecord) m[0]);
      if (entry != null) {

        entry.attachments = m;
      }

    }
  }

  protected void addIndexRecord(ValidationList lb) {
    if (lb.objectId == -1 && recordBlocks.size() > 1) {
    }
    indexRecords.add(lb);
  }

  /**
   * When index records already exist, each cell in the validation's anchor ranges that has no cell
   * yet receives an empty CellPosition. Without index records, only the validation itself is
   * stored.
   */
  protected void addValidation(FileNameRecord dv) {
    validations.add(dv);
    if (indexRecords.size() > 0) {
      RangeRecord[] dvrs = dv.getAnchors();
      for (int i = 0; i < dvrs.length; i++) {
        fillMissingCells(dvrs[i].firstColumn, dvrs[i].firstRow, dvrs[i].lastColumn,
                         dvrs[i].lastRow,
                         dv);
      }
    }
  }

  /**
   * Walks rows pj..pj2 and columns ni..ni2 inclusive; for example, columns 1..2 over rows 0..1
   * checks four positions. setCell drops placeholders beyond a row's cellCount, so not every gap
   * is necessarily filled.
   */
  private void fillMissingCells(int ni, int pj, int ni2, int pj2,
                                FileNameRecord dv) {
    for (int i = pj; i <= pj2; i++) {
      for (int j = ni; j <= ni2; j++) {
        if (getCell(i, j) == null) {
          setCell(new CellPosition(i, j, null));
        }
      }
    }
  }

  /**
   * Linear scan returning the first note at row i, column j, or null.
   */
  private NoteRecord findNote(int i, int j) {
    NoteRecord n = null;
    for (int k = 0; k < notes.size(); k++) {
      NoteRecord candidate = (NoteRecord) notes.get(k);
      if (candidate.row == i && candidate.column == j) {
        n = candidate;
        break;
      }
    }
    return n;

  }

  protected void addNote(NoteRecord note) {
    notes.add(note);
  }

  /**
   * The list is created on the first call. Listeners are kept in registration order, which
   * notifyListeners follows.
   */
  protected void addListener(FormulaListener cl) {
    if (listeners == null) {
      listeners = new ObjectVector();
    }
    else {
      FormulaListener last = (FormulaListener) listeners.get(listeners.size() - 1);
    }

    listeners.add(cl);

  }

  /**
   * Does nothing unless the record reports a change. The listeners are then offered the record in
   * order, and the first whose handle returns true keeps the rest from seeing it.
   */
  protected void notifyListeners(FormulaRecord cve) {
    if (listeners != null && cve.hasChanged()) {
      Object prev = null;
      for (int i = 0; i < listeners.size(); i++) {
        FormulaListener curr = (FormulaListener) listeners.get(i);
        if (curr.handle(cve)) {
          break;
        }
      }
    }
  }

  protected void fireListeners() {
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        FormulaListener curr = (FormulaListener) listeners.get(i);
      }
    }
  }

  /**
   * Appends every range of the record, including ones already present; duplicates are removed only
   * at write time.
   */
  protected void addSharedRecord(MergedCellsRecord cmr) {
    mergeRegions.addAll(cmr.ranges);
  }

  /**
   * Lets each merged region adjust itself for a row inserted at aRow.
   */
  private void shiftRegionRows(int aRow) {
    for (int i = 0; i < mergeRegions.size(); i++) {
      RangeRecord are = (RangeRecord) mergeRegions.get(i);
      are.shiftForInsertedRow(aRow);
    }
  }

  /**
   * A region spanning only aRow is removed from the list; the other regions adjust themselves for
   * the removal.
   */
  private void clearRegionsRow(int aRow) {
    for (int i = 0; i < mergeRegions.size(); i++) {
      RangeRecord are = (RangeRecord) mergeRegions.get(i);
      if ( (are.firstRow == aRow) && (are.lastRow == aRow)) {
        mergeRegions.remove(i);
      }
      else {
        are.shiftForRemovedRow(aRow);
      }
    }
  }

  /**
   * Copies the regions into a new array sized to their count.
   */
  private RangeRecord[] toRegionArray() {
    RangeRecord[] regions = new RangeRecord[mergeRegions.size()];
    mergeRegions.copyInto(regions);
    return regions;
  }

  /**
   * Keeps the first region of each group that sameAs treats as equal, in the original order; for
   * example, A, B, A' with A' the same as A leaves A, B. The check compares each region with every
   * region kept so far.
   */
  private void dedupeRegions() {
    ObjectVector newTable = new ObjectVector(mergeRegions.size());
    for (int i = 0; i < mergeRegions.size(); i++) {
      RangeRecord acr = (RangeRecord) mergeRegions.get(i);
      boolean hasSame = false;

      for (int j = 0; j < newTable.size(); j++) {
        RangeRecord cacr = (RangeRecord) newTable.get(j);
        if (cacr.sameAs(acr)) {

          hasSame = true;
          break;
        }
      }

      if (!hasSame) {
        newTable.add(acr);
      }
    }
    mergeRegions = newTable;
  }

  // Inside each merged region only the first non-empty cell keeps its value.
  private void splitMergedCells() {
    for (int i = 0; i < mergeRegions.size(); i++) {
      RangeRecord acr = (RangeRecord) mergeRegions.get(i);

      boolean encounteredCell = false;
      // Columns form the outer loop, so "first" means first in column-major order. In a 2x2 region
      // with values at (1,0) and (0,1), the cell at row 1, column 0 is kept and the one at row 0,
      // column 1 is replaced.
      for (int c = acr.firstColumn; c <= acr.lastColumn; c++) {
        for (int r = acr.firstRow; r <= acr.lastRow; r++) {
          Cell cv = this.getCell(r, c);
          // A cell of type 0 counts as empty. Every later non-empty cell is replaced by a
          // value-less CellPosition, which drops its style as well.
          if (cv != null && cv.getType() != 0 ) {
            if (!encounteredCell) {
              encounteredCell = true;
              continue;
            }
            else {
              setCell(new CellPosition(r, c, null));
            }
          }
        }
      }
    }
  }

  // Spreads the borders of a merged region's top-left style over the region's edge cells.
  void buildMergedStyles() {
    ObjectVector uniqStyles = new ObjectVector();
    for (int i = 0; i < mergeRegions.size(); i++) {
      RangeRecord acr = (RangeRecord) mergeRegions.get(i);

      Cell cv = getCell(acr.firstRow, acr.firstColumn);

      XFRecord sourceStyle = null;
      if (cv instanceof CellRecord) {
        sourceStyle = workbook.getXf( ( (CellRecord) cv).xfIndex);
      }
      else if (cv instanceof CellRange) {
        sourceStyle = workbook.getXf( ( (CellRange) cv).extraValue);
      }
      else if (cv instanceof InlineStyledCell) {
        sourceStyle = ( (InlineStyledCell) cv).xf;
      }

      // A region is skipped when its top-left position holds no cell with a resolvable style, when
      // that style has no borders, or when its extendBorders flag is off.
      if (sourceStyle == null ) {
        continue;
      }
      if (!sourceStyle.hasBorders()) {
        continue;
      }
      if (!sourceStyle.extendBorders) {
        continue;
      }

      // Style for the top-left cell: a copy with parent 0, side 1 set to line style 0 and colour
      // 32767, and sides 4 and 2 set from the source. Side 3 is also set for a one-row region, and
      // side 5 for a one-column one.
      XFRecord style = new XFRecord(sourceStyle);
      style.parentXf = 0;
      style.setBorder(1, 0, 32767);
      style.setBorder(4, sourceStyle.getBorderStyle(4),
                      sourceStyle.getBorderColor(4));
      style.setBorder(2, sourceStyle.getBorderStyle(2),
                      sourceStyle.getBorderColor(2));

      if (acr.firstRow == acr.lastRow) {
        style.setBorder(3, sourceStyle.getBorderStyle(3),
                        sourceStyle.getBorderColor(3));
      }
      if (acr.firstColumn == acr.lastColumn) {
        style.setBorder(5, sourceStyle.getBorderStyle(5),
                        sourceStyle.getBorderColor(5));
      }

      // uniqStyles pools the styles built during this call, so edge cells that need an equal style
      // share one XFRecord object.
      int styleId = uniqStyles.indexOf(style);

      if (styleId != -1) {
        style = (XFRecord) uniqStyles.get(styleId);

      }
      else {
        uniqStyles.add(style);
      }

      // Only an inline-styled top-left cell is restyled. It keeps an inline style unless the
      // workbook already holds an equal one, in which case it becomes a CellRange with that
      // index. Top-left cells styled by index keep their original style.
      if (cv instanceof InlineStyledCell) {
        if (workbook.indexOfXf(style) < 0) {
          ( (InlineStyledCell) cv).xf = style;
        }
        else {
          setCell(new CellRange(acr.firstRow, acr.firstColumn, cv.getValue(),
                                 workbook.indexOfXf(style)));
        }
      }
      getCell(acr.lastRow, acr.lastColumn);

      // Regions taller than one row give cell (lastRow, firstColumn) a style with sides 4 and 3
      // from the source when the region is also wider than one column. Each row strictly between
      // the first and last row gets, in firstColumn, a style with side 4, plus side 5 for a
      // one-column region. Every edge cell is replaced by a value-less cell: inline-styled when
      // the workbook lacks the style, otherwise a CellRange carrying its index.
      if (acr.firstRow < acr.lastRow) {

        if (acr.firstColumn != acr.lastColumn) {
          XFRecord marginXFDB = new XFRecord(sourceStyle);
          marginXFDB.setBorder(1, 0, 32767);
          marginXFDB.setBorder(4, sourceStyle.getBorderStyle(4),
                               sourceStyle.getBorderColor(4));
          marginXFDB.setBorder(3, sourceStyle.getBorderStyle(3),
                               sourceStyle.getBorderColor(3));
          int marginStyle = uniqStyles.indexOf(marginXFDB);

          if (marginStyle != -1) {
            marginXFDB = (XFRecord) uniqStyles.get(marginStyle);
          }
          else {
            uniqStyles.add(marginXFDB);
          }
          CellPosition marginCellV;
          if (workbook.indexOfXf(marginXFDB) < 0) {
            marginCellV = new InlineStyledCell(acr.lastRow, acr.firstColumn, null, marginXFDB);
          }
          else {
            marginCellV = new CellRange(acr.lastRow, acr.firstColumn, null,
                                         workbook.indexOfXf(marginXFDB));
          }
          setCell(marginCellV);

        }

        for (int k = acr.firstRow + 1; k < acr.lastRow; k++) {
          XFRecord marginXFDB = new XFRecord(sourceStyle);
          marginXFDB.setBorder(1, 0, 32767);

          marginXFDB.setBorder(4, sourceStyle.getBorderStyle(4),
                               sourceStyle.getBorderColor(4));
          if (acr.firstColumn == acr.lastColumn) {
            marginXFDB.setBorder(5, sourceStyle.getBorderStyle(5),
                                 sourceStyle.getBorderColor(5));
          }

          int marginStyle = uniqStyles.indexOf(marginXFDB);

          if (marginStyle != -1) {
            marginXFDB = (XFRecord) uniqStyles.get(marginStyle);
          }
          else {
            uniqStyles.add(marginXFDB);
          }

          CellPosition marginCellV2;

          if (workbook.indexOfXf(marginXFDB) < 0) {
            marginCellV2 = new InlineStyledCell(k, acr.firstColumn, null, marginXFDB);
          }
          else {
            marginCellV2 = new CellRange(k, acr.firstColumn, null,
                                          workbook.indexOfXf(marginXFDB));
          }
          setCell(marginCellV2);

        }
      }

      // Regions wider than one column give cell (firstRow, lastColumn) sides 5 and 2 when they are
      // also taller than one row. The rows between the first and last row get side 5 in
      // lastColumn, and the columns between the first and last column get side 2 in firstRow, plus
      // side 3 for a one-row region.
      if (acr.firstColumn < acr.lastColumn) {

        if (acr.firstRow != acr.lastRow) {
          XFRecord marginXFDB = new XFRecord(sourceStyle);
          marginXFDB.setBorder(1, 0, 32767);
          marginXFDB.setBorder(5, sourceStyle.getBorderStyle(5),
                               sourceStyle.getBorderColor(5));
          marginXFDB.setBorder(2, sourceStyle.getBorderStyle(2),
                               sourceStyle.getBorderColor(2));
          int marginStyle = uniqStyles.indexOf(marginXFDB);
          if (marginStyle != -1) {
            marginXFDB = (XFRecord) uniqStyles.get(marginStyle);
          }
          else {
            uniqStyles.add(marginXFDB);
          }
          CellPosition marginCellV2;
          if (workbook.indexOfXf(marginXFDB) < 0) {
            marginCellV2 = new InlineStyledCell(acr.firstRow, acr.lastColumn, null, marginXFDB);
          }
          else {
            marginCellV2 = new CellRange(acr.firstRow, acr.lastColumn, null,
                                          workbook.indexOfXf(marginXFDB));
          }
          setCell(marginCellV2);
        }

        // In a one-column region lastColumn equals firstColumn, but this loop only runs for wider
        // regions, so these cells never overlap the firstColumn loop above.
        for (int k = acr.firstRow + 1; k < acr.lastRow; k++) {
          XFRecord marginXFDB = new XFRecord(sourceStyle);
          marginXFDB.setBorder(1, 0, 32767);
          marginXFDB.setBorder(5, sourceStyle.getBorderStyle(5),
                               sourceStyle.getBorderColor(5));

          int marginStyle = uniqStyles.indexOf(marginXFDB);
          if (marginStyle != -1) {
            marginXFDB = (XFRecord) uniqStyles.get(marginStyle);
          }
          else {
            uniqStyles.add(marginXFDB);
          }
          CellPosition marginCellV2;

          if (workbook.indexOfXf(marginXFDB) < 0) {
            marginCellV2 = new InlineStyledCell(k, acr.lastColumn, null, marginXFDB);
          }
          else {
            marginCellV2 = new CellRange(k, acr.lastColumn, null,
                                          workbook.indexOfXf(marginXFDB));
          }
          setCell(marginCellV2);

        }

        for (int k = acr.firstColumn + 1; k < acr.lastColumn; k++) {
          XFRecord marginXFDB = new XFRecord(sourceStyle);
          marginXFDB.setBorder(1, 0, 32767);
          marginXFDB.setBorder(2, sourceStyle.getBorderStyle(2),
                               sourceStyle.getBorderColor(2));
          if (acr.firstRow == acr.lastRow) {
            marginXFDB.setBorder(3, sourceStyle.getBorderStyle(3),
                                 sourceStyle.getBorderColor(3));
          }

          int marginStyle = uniqStyles.indexOf(marginXFDB);

          if (marginStyle != -1) {
            marginXFDB = (XFRecord) uniqStyles.get(marginStyle);
          }
          else {
            uniqStyles.add(marginXFDB);
          }

          CellPosition marginCellV3;
          if (workbook.indexOfXf(marginXFDB) < 0) {
            marginCellV3 = new InlineStyledCell(acr.firstRow, k, null, marginXFDB);
          }
          else {
            marginCellV3 = new CellRange(acr.firstRow, k, null,
                                          workbook.indexOfXf(marginXFDB));
          }
          setCell(marginCellV3);

        }

      }

      // Any region larger than one cell gets a style for (lastRow, lastColumn) with sides 5 and 3,
      // plus side 2 for one row and side 4 for one column. A 1x1 region gets no edge cells at all.
      if (acr.firstColumn < acr.lastColumn || acr.firstRow < acr.lastRow) {
        XFRecord marginXFDBTR = new XFRecord(sourceStyle);
        marginXFDBTR.setBorder(1, 0, 32767);

        marginXFDBTR.setBorder(5, sourceStyle.getBorderStyle(5),
                               sourceStyle.getBorderColor(5));
        marginXFDBTR.setBorder(3, sourceStyle.getBorderStyle(3),
                               sourceStyle.getBorderColor(3));

        if (acr.firstRow == acr.lastRow) {
          marginXFDBTR.setBorder(2, sourceStyle.getBorderStyle(2),
                                 sourceStyle.getBorderColor(2));
        }
        if (acr.firstColumn == acr.lastColumn) {
          marginXFDBTR.setBorder(4, sourceStyle.getBorderStyle(4),
                                 sourceStyle.getBorderColor(4));
        }

        int marginStyleTR = uniqStyles.indexOf(marginXFDBTR);

        if (marginStyleTR != -1) {
          marginXFDBTR = (XFRecord) uniqStyles.get(marginStyleTR);
        }
        else {
          uniqStyles.add(marginXFDBTR);
        }

        CellPosition marginCellV3TR;

        if (workbook.indexOfXf(marginXFDBTR) < 0) {
          marginCellV3TR = new InlineStyledCell(acr.lastRow, acr.lastColumn, null,
                                                marginXFDBTR);
        }
        else {
          marginCellV3TR = new CellRange(acr.lastRow,
                                          acr.lastColumn,
                                          null,
                                          workbook.indexOfXf(marginXFDBTR));
        }
        setCell(marginCellV3TR);

        // Columns strictly between the first and last column along lastRow get side 3, plus side 2
        // for one row. In a one-row region lastRow equals firstRow, so these cells replace the
        // ones set by the firstRow loop above.
        for (int i3 = acr.firstColumn + 1; i3 < acr.lastColumn; i3++) {
          XFRecord marginXFDBB = new XFRecord(sourceStyle);

          marginXFDBB.setBorder(1, 0, 32767);

          marginXFDBB.setBorder(3, sourceStyle.getBorderStyle(3),
                                sourceStyle.getBorderColor(3));

          if (acr.firstRow == acr.lastRow) {
            marginXFDBB.setBorder(2, sourceStyle.getBorderStyle(2),
                                  sourceStyle.getBorderColor(2));
          }

          int marginStyle = uniqStyles.indexOf(marginXFDBB);
          if (marginStyle != -1) {
            marginXFDBB = (XFRecord) uniqStyles.get(marginStyle);
          }
          else {
            uniqStyles.add(marginXFDBB);
          }

          CellPosition marginCellV3B;
          if (workbook.indexOfXf(marginXFDBB) < 0) {
            marginCellV3B = new InlineStyledCell(acr.lastRow, i3, null,
                                                 marginXFDBB);
          }
          else {
            marginCellV3B = new CellRange(acr.lastRow, i3, null,
                                           workbook.indexOfXf(marginXFDBB));
          }
          setCell(marginCellV3B);
        }
      }
    }
  }

  /**
   * Maps the style indexes of column ranges, rows and cells through lbm. Only cells below each
   * row's cellCount are visited, and inline-styled cells keep their XFRecord object, since they
   * hold no index.
   */
  void remapIndexes(IndexRemap lbm, IndexRemap trm, IndexRemap ifm) {
    for (int i = 0; i < columnRanges.size(); i++) {
      ColumnInfo colr = (ColumnInfo) columnRanges.get(i);
      colr.xfIndex = lbm.remap(colr.xfIndex);
    }
    if (rows != null) {
      for (int i = 0; i < rows.size(); i++) {
        RowRecord row = (RowRecord) rows.get(i);
        if (row != null) {
          row.xfIndex = lbm.remap(row.xfIndex);
          for (int j = 0; j < row.cellCount; j++) {
            Cell cell = this.getCell(row.rowIndex, j);
            if (cell instanceof CellRecord) {
              CellRecord xfc = (CellRecord) cell;
              xfc.xfIndex = lbm.remap(xfc.xfIndex);
            }
            else if (cell instanceof CellRange) {
              CellRange rkc = (CellRange) cell;
              rkc.extraValue = lbm.remap(rkc.extraValue);
            }
            else if (cell instanceof InlineStyledCell) {

            }
          }
        }
      }
    }
  }

  protected void writeSheet(DataBuffer cf) {

    // For sheet type 32, only the record blocks are written and the method returns, with no index,
    // rows or EOF record.
    if (settings.sheetType == 32 ) {
      this.writeBlockEntries(cf);
      return;
    }


    settings.write(cf, workbook);

    // Number of 32-row blocks, rounded up. For example, 70 row slots give 70 / 32 = 2 with
    // remainder 6, so 3 blocks, the last holding 6 rows.
    int lbc = getRowCount() / 32;
    if (getRowCount() % 32 != 0) {
      lbc++;
    }

    // The index record is written now as a placeholder so that its position is known. Its offsets
    // are filled in as the blocks are written, and its bytes are copied over the placeholder
    // afterwards.
    IndexRecord ildb = new IndexRecord(getRowCount() );
    ildb.recordOffset = cf.size();

    ildb.write(cf, workbook);

    // Each setting left unset gets a default that is stored in its field, so later calls to
    // writeSheet reuse the same record object.
    if (fitToPage == null) {
      fitToPage = new ShortRecord(13, (short) 1);
    }

    fitToPage.write(cf, workbook);

    if (zoomScale == null) {
      zoomScale = new ShortRecord(12, (short) 100);
    }
    zoomScale.write(cf, workbook);

    if (scaleFlag == null) {
      scaleFlag = new ShortRecord(15, (short) 1);
    }

    scaleFlag.write(cf, workbook);

    if (this.windowProtect == null) {
      this.windowProtect = new BooleanRecord(17, false);
    }
    this.windowProtect.write(cf, workbook);

    if (epsilon == null) {
      epsilon = new DoubleRecord(16, 0.001);
    }
    epsilon.write(cf, workbook);

    if (displayZeros == null) {
      displayZeros = new BooleanRecord(95, true);
    }
    displayZeros.write(cf, workbook);

    if (horizontalCentered == null) {
      horizontalCentered = new BooleanRecord(42, false);
    }
    horizontalCentered.write(cf, workbook);

    if (verticalCentered == null) {
      verticalCentered = new BooleanRecord(43, false);
    }
    verticalCentered.write(cf, workbook);

    if (this.sheetProtected == null) {
      sheetProtected = new BooleanRecord(130, true);
    }
    sheetProtected.write(cf, workbook);

    if (sheetLayout == null) {
      sheetLayout = new SheetLayout();

    }
    sheetLayout.write(cf, workbook);

    if (sheetOptions == null) {
      sheetOptions = new SheetOptions(0x011d);
    }
    sheetOptions.write(cf, workbook);

    if (colOutline == null) {
      colOutline = new ColumnOutline();
    }

    colOutline.write(cf, workbook);


    if (hyperlinks != null && hyperlinks.rows.size() > 0) {

      hyperlinks.write(cf, workbook);
    }

    if (rowBreaks != null && rowBreaks.columns.size() > 0) {
      rowBreaks.write(cf, workbook);
    }

    if (headerRecord == null) {
      headerRecord = new StringRecord(0x14, null);

    }
    headerRecord.write(cf, workbook);

    if (footerRecord == null) {
      footerRecord = new StringRecord(0x15, null);

    }
    footerRecord.write(cf, workbook);

    if (showGridlines == null) {
      showGridlines = new BooleanRecord(131, false);
    }

    showGridlines.write(cf, workbook);

    if (printGridlines == null) {
      printGridlines = new BooleanRecord(132, false);
    }

    printGridlines.write(cf, workbook);


    // Margins are written only when set and different from 0.75 for top and bottom, or from 1.0
    // for left and right; a margin set to exactly that value is left out.
    if (topMargin != null && topMargin.value != 0.75) {
      topMargin.write(cf, workbook);
    }

    if (bottomMargin != null && bottomMargin.value != 0.75) {
      bottomMargin.write(cf, workbook);
    }

    if (leftMargin != null && leftMargin.value != 1.0) {
      leftMargin.write(cf, workbook);
    }

    if (rightMargin != null && rightMargin.value != 1.0) {
      rightMargin.write(cf, workbook);
    }

    if (dataValidation != null) {
      dataValidation.write(cf, workbook);
    }

    if (printRecord == null) {
      printRecord = new PrintRecord(workbook);
    }
    printRecord.write(cf, workbook);

    // When the flag is set, it is written as three boolean records of types 18, 0xdd and 99,
    // followed by the Protection record if one was given.
    if (hasFrozenPane) {
      BooleanRecord ps = new BooleanRecord(18, hasFrozenPane);
      ps.write(cf, workbook);

      BooleanRecord ps1 = new BooleanRecord(0xdd, hasFrozenPane);
      ps1.write(cf, workbook);

      BooleanRecord ps2 = new BooleanRecord(99, hasFrozenPane);

      ps2.write(cf, workbook);
      if (protection != null) {
        protection.write(cf, workbook);
      }

    }


    // Remembers where the default column width record starts, so the index record can point at it.
    ildb.defColWidthOffset = cf.size();

    if (defaultColWidth == null) {
      defaultColWidth = new ShortRecord(85, (short) 8);
    }

    defaultColWidth.write(cf, workbook);



    for (int i = 0; i < columnRanges.size(); i++) {
      ColumnInfo colRng = (ColumnInfo) columnRanges.get(i);

      // At most the first 256 column ranges are written; later entries in the list are left out.
      if (i >= 256) {
        break;
      }
      colRng.write(cf, workbook);
    }


    dimension.write(cf, workbook);

    // rows are written in blocks of 32, each block followed by its cells and an offset record
    for (int i = 0; i < lbc; i++) {

      int rowsInThisBlock = 32;
      if (i * 32 + rowsInThisBlock > getRowCount()) {
        rowsInThisBlock = getRowCount() - i * 32;
      }

      // p marks where this block's row records start, and rows0 becomes the offset just after the
      // first non-null row record. Both go into the block's DbCellRecord, together with the start
      // offset of each row's cells collected below. If the block has no non-null row, rows0 stays
      // -1.
      int p = cf.size();
      int rows0 = -1;

      for (int j = 0; j < rowsInThisBlock; j++) {
        int t = i * 32 + j;
        RowRecord row = (RowRecord) rows.get(t);

        if (row != null) {
          row.write(cf, workbook);
          if (rows0 < 0) {
            rows0 = cf.size();
          }
        }
      }
      IntList offsets = new IntList();
      for (int j = 0; j < rowsInThisBlock; j++) {
        int t = i * 32 + j;
        RowRecord row = (RowRecord) rows.get(t);

        if (row != null) {
          offsets.add(cf.size());
          writeRow(row, cf);
        }
      }

      // The block's DbCellRecord starts at the current size, which is stored in the index record
      // before the DbCellRecord is written.
      ildb.setDbCellOffset(i, cf.size());

      new DbCellRecord(cf.size(), p, rows0, offsets).write(cf, workbook);

    }


    // rewrite the index record in place now that the block offsets are known
    ByteUtil.copy(ildb.toBytes(workbook),
                        cf.getBuffer(),
                        ildb.recordOffset + 4);


    writeBlockEntries(cf);

    if (notes.size() > 0) {
      for (int i = 0; i < notes.size(); i++) {
        NoteRecord ei = (NoteRecord) notes.get(i);
        ei.write(cf, workbook);
      }
    }

    getOrCreateStyleSheet().write(cf, workbook);

    // A freeze pane with a nonzero split is followed by selection records: one with first argument
    // 3 always, 1 for a row split, 2 for a column split, and 0 when both splits exist. Without a
    // split, only the selection with argument 3 is written.
    if (freezePane != null &&
        (freezePane.splitRow != 0 || freezePane.splitColumn != 0)) {
      freezePane.write(cf, workbook);
      new SelectionRecord( (byte) 3, 0, 0).write(cf, workbook);
      if (freezePane.splitRow != 0) {
        new SelectionRecord( (byte) 1, 0, freezePane.splitRow).write(cf, workbook);
      }
      if (freezePane.splitColumn != 0) {
        new SelectionRecord( (byte) 2, freezePane.splitColumn, 0).write(cf, workbook);
        if (freezePane.splitRow != 0) {
          new SelectionRecord( (byte) 0, freezePane.splitColumn,
                              freezePane.splitRow).write(cf, workbook);
        }
      }

    }
    else {
      new SelectionRecord( (byte) 3, 0, 0).write(cf, workbook);
    }



    // The end record, and later the comments and index records, are written only when
    // workbook.isBiff8() is true.
    if (workbook.isBiff8()) {
      if (endRecord == null) {
        endRecord = new EndRecord();
      }
      endRecord.write(cf, workbook);

    }


    // A PageBreaks record whose value is 100 is not written.
    if (pageBreaks != null && pageBreaks.getValue() != 100) {
      pageBreaks.write(cf, workbook);
    }

    // Duplicate regions are removed, and all but the first non-empty cell of each region are
    // cleared in memory, before the regions go out in records of up to 1027. For example, 2100
    // regions give chunks of 1027, 1027 and 46. The chunks are still built, but not written, when
    // the workbook omits merged cells.
    if (mergeRegions.size() > 0) {
      dedupeRegions();
      splitMergedCells();
      for (int i = 0; i < mergeRegions.size(); i += 1027) {
        int todo = 1027;
        if (i + 1027 > mergeRegions.size()) {
          todo = mergeRegions.size() - i;
        }

        MergedCellsRecord r = new MergedCellsRecord(mergeRegions, i, todo);
        if (!workbook.omitsMergedCells()) {
          r.write(cf, workbook);
        }
      }
    }

    if (workbook.isBiff8()) {
      for (int i = 0; i < comments.size(); i++) {
        HyperlinkRecord ei = (HyperlinkRecord) comments.get(i);
        ei.write(cf, workbook);
      }
    }

    if (printSetup != null) {
      printSetup.write(cf, workbook);
    }


    if (workbook.isBiff8()) {
      this.writeIndexRecords(cf);
    }


    new EofRecord(0xa).write(cf, workbook);

  }

  /**
   * Writes each block and, after it, the attachments of its entries in the order ObjectRecord,
   * RecordBlock, TextObject, skipping null parts. Each attached entry's length is measured from
   * the entry's position inside the block to the buffer end, just before its own attachments are
   * written: a block at 1000, entry offset 20 and buffer size 1200 give 180. A second pass writes
   * each length as an int four bytes past the entry's start.
   */
  private void writeBlockEntries(DataBuffer cf) {
    for (int i = 0; i < recordBlocks.size(); i++) {
      RecordBlock ebe = (RecordBlock) recordBlocks.get(i);
      ebe.offset = cf.size();
      ebe.write(cf, workbook);
      for (int j = 0; j < ebe.getEntryCount(); j++) {
        BlockEntry cbe = ebe.getEntry(j);
        if (cbe.attachments != null) {
          cbe.length = cf.size() - ebe.offset -
              cbe.offset;
          ObjectRecord dd = (ObjectRecord) cbe.attachments[0];
          RecordBlock eb = (RecordBlock) cbe.attachments[1];
          TextObject cv = (TextObject) cbe.attachments[2];

          if (dd != null) {
            dd.write(cf, workbook);
          }

          if (eb != null) {
            eb.write(cf, workbook);
          }

          if (cv != null) {
            cv.write(cf, workbook);
          }

        }
      }
    }

    // patch the lengths of the entries written above
    for (int i = 0; i < recordBlocks.size(); i++) {
      RecordBlock ebe = (RecordBlock) recordBlocks.get(i);
      for (int j = 0; j < ebe.getEntryCount(); j++) {
        BlockEntry cbe = ebe.getEntry(j);
        if (cbe.attachments != null) {

          cf.putInt(ebe.offset + cbe.offset + 4,
                        cbe.length);
        }
      }
    }
  }

  /**
   * Writes nothing when there are no validations. Otherwise the first index record carries the
   * count, or a new one built from -1 and the count is added; it is written before all the
   * validations, in list order.
   */
  private void writeIndexRecords(DataBuffer cf) {
    if (validations.size() > 0) {
      ValidationList ezbi;

      if (indexRecords.size() == 0) {
        ezbi = new ValidationList(-1, validations.size());
        indexRecords.add(ezbi);
      }
      else {
        ezbi = (ValidationList) indexRecords.get(0);
        ezbi.ruleCount = validations.size();
      }

      ezbi.write(cf, workbook);

      for (int i = 0; i < validations.size(); i++) {
        FileNameRecord dv = (FileNameRecord) validations.get(i);
        dv.write(cf, workbook);
      }

    }
  }

  /**
   * Cells are grouped into runs of the same kind, and a change of kind flushes the pending run, so
   * runs of two or more become one multi-cell record. For example, blank, blank, a cell accepted
   * by RkCell.tryEncode, then text yields one MulBlankRecord, one RkCell and the text cell written
   * directly. Only columns below the row's cellCount are visited.
   */
  private void writeRow(RowRecord row, DataBuffer cf) {
    pendingRefs.clear();

    int dupFlag = KIND_EMPTY;


    for (int i = 0; i < row.cellCount; i++) {
      Cell cell = this.getCell(row.rowIndex, i);
      int cellType;

      if (BlankCell.isBlank(cell)) {
        cellType = KIND_NUMERIC;
      }
      else if (RkCell.tryEncode(scratchIndex, cell, workbook)) {
        cellType = KIND_TEXT;
      }
      else {
        cellType = KIND_EMPTY;
      }
      // Switching kind flushes both pending lists. Only the list of the previous kind can be
      // nonempty here, because the other list was emptied at the last switch.
      if (dupFlag != cellType) {
        flushPending(cf);
        dupFlag = cellType;
      }

      switch (dupFlag) {
        case KIND_NUMERIC:
          pendingPlainCells.add(cell);
          break;
        case KIND_TEXT:
          pendingRefs.add( (Object) new Object[] {
                          cell, new Integer(scratchIndex[0])});
          break;
        default: writeCell(cell, cf);
      }

    }

    flushPending(cf);
  }

  /**
   * A null cell writes nothing. A CellPosition with no value is written only when
   * CellPosition.isSupportedReference accepts it, and then as a BlankCell that keeps its style.
   */
  private void writeCell(Cell cell, DataBuffer cf) {
    if (cell != null) {
      if (cell instanceof CellRecord) {
        ( (CellRecord) cell).write(cf, workbook);
        // A FormulaRecord of type 12 whose value is a String is followed by a StringRecord of type
        // 0x207 holding that string.
        if (cell instanceof FormulaRecord && ( (FormulaRecord) cell).getType() == 12 &&
            cell.getValue() instanceof String) {
          new StringRecord(0x207, (String) cell.getValue()).write(cf, workbook);
        }

      }
      else if (cell instanceof CellPosition) {
        Object v = cell.getValue();

        if (v != null ||
           CellPosition.isSupportedReference(cell)) {
          int xfi = getXfIndex(cell);
          CellRecord cr;

          if (v == null) {
            cr = new BlankCell(cell, xfi);
          }
          else if (v instanceof Number || v instanceof Date) {
            cr = new NumberCell(cell, xfi);
          }
          else if (v instanceof Boolean) {
            cr = new BooleanCell(cell, xfi);
          }
          else {

            String str;
            try {

              str = ValueConverter.toText(v, workbook.getConversionContext());

            }
            catch (SQLException ex) {
              // A value that fails to convert is written as the text of its SQLException rather
              // than stopping the sheet.
              str = ex.toString();
            }
            // When workbook.isBiff8() is true, a string found in the shared table becomes a
            // LabelRecord holding its index; a string not found there, and every string otherwise,
            // is written inline as a LabelCell. setCellValueWithXf registers non-empty String
            // values ahead of time.
            if (workbook.isBiff8()) {
              int idl = workbook.indexOfSharedString(str);

              if (idl >= 0) {
                cr = new LabelRecord(cell, xfi, idl, workbook);
              } else {
                cr = new LabelCell(cell, xfi, str);
              }
            }
            else {
              cr = new LabelCell(cell, xfi, str);
            }

          }

          cr.write(cf, workbook);
        }
      }
    }
  }

  /**
   * Takes the index held by the cell, or looks up an inline style in the workbook. A negative
   * result, such as an inline style the workbook does not hold, falls back to the default index
   * for the cell's value.
   */
  protected int getXfIndex(Cell cell) {
    int xfi = -1;
    if (cell instanceof CellRecord) {
      xfi = ( (CellRecord) cell).xfIndex;
    }
    else if (cell instanceof CellRange) {
      xfi = ( (CellRange) cell).extraValue;
    }
    else if (cell instanceof InlineStyledCell) {
      xfi = workbook.indexOfXf( ( (InlineStyledCell) cell).xf);
    }

    if (xfi < 0) {
      xfi = workbook.getDefaultXfIndex(cell.getValue());
    }
    return xfi;
  }

  /**
   * Runs of two or more go out as one MulRkRecord or MulBlankRecord. A single pending cell is
   * wrapped, unless it already is one, in an RkCell with the stored integer or in a BlankCell with
   * its style index, and is then written through writeCell. Both lists are empty on return.
   */
  private void flushPending(DataBuffer cf) {
    int i;

    if (pendingRefs.size() > 0) {
      if (pendingRefs.size() >= 2 ) {
        new MulRkRecord(pendingRefs, this).write(cf, workbook);
      } else {

        for (i = 0; i < pendingRefs.size(); i++) {
          Object[] tmpCell = (Object[]) pendingRefs.get(i);

          Cell dcell = (Cell) tmpCell[0];
          RkCell cc;
          if (dcell instanceof RkCell) {
            cc = (RkCell) dcell;
          }
          else {
            cc = new RkCell(dcell, getXfIndex(dcell),
                            ( (Number) tmpCell[1]).intValue());
          }
          writeCell(cc, cf);

        }
      }
      pendingRefs.clear();
    }


    if (pendingPlainCells.size() > 0) {
      if (pendingPlainCells.size() >= 2) {
        new MulBlankRecord(pendingPlainCells, this).write(cf, workbook);

      }
      else {
        for (i = 0; i < pendingPlainCells.size(); i++) {
          Cell tcell = (Cell) pendingPlainCells.get(i);

          BlankCell smc;
          if (tcell instanceof BlankCell) {
            smc = (BlankCell) tcell;
          }
          else {
            smc = new BlankCell(tcell, getXfIndex(tcell));
          }
          writeCell(smc, cf);
        }
      }

      pendingPlainCells.clear();
    }

  }

  /**
   * Columns from 256 up are rejected. A column outside every range gets its own range with width
   * psize, or 8 when psize is not positive. Inside an existing range, an unchanged or non-positive
   * width does nothing, and a one-column range is simply resized. A wider range is split: range
   * 2..6 set at column 4 becomes 2..3, 5..6 and a new 4..4 with the new width, each built from the
   * old range.
   */
  protected void setColumnWidth(int ni, int psize) throws SQLException {
    if (ni >= 256) {
      throw SQLState.
          SQLException("A sheet can't have more than 256 columns.",
                       139264);
    }

    ColumnInfo b = findColumnRange(ni);
    if (b == null) {
      if (psize <= 0) {
        psize = 8;
      }
      addColumnRange(new ColumnInfo(ni, psize, workbook));
    }
    else {
      if (psize == b.width ||
          psize <= 0) {
        ;
      }
      else if (b.firstColumn == b.lastColumn) {
        b.width = psize;
      }
      else {
        removeColumnRange(b);
        if (b.firstColumn < ni) {
          addColumnRange(new ColumnInfo(b, b.firstColumn, ni - 1));
        }
        if (b.lastColumn > ni) {
          addColumnRange(new ColumnInfo(b, ni + 1, b.lastColumn));
        }
        ColumnInfo one = new ColumnInfo(b, ni, ni);
        one.width = psize;
        addColumnRange(one);
      }
    }
  }

  /**
   * Rows from 65536 up are rejected. A missing row record is created with the default height and
   * stored; its cell vector is not created here.
   */
  private RowRecord getOrCreateRow(int r) throws SQLException {
    if (r >= 65536) {
      throw SQLState.
          SQLException("A sheet can't have more than 65536 rows.",
                       139264);
    }

    RowRecord row = null;
    if (r < rows.size()) {
      row = (RowRecord) this.rows.get(r);
    }

    if (row == null) {
      row = new RowRecord(r, RowRecord.DEFAULT_HEIGHT, false);
      putRow(row);
    }

    return row;
  }

  protected void setRowHeight(int r, int ht ) throws SQLException {
    RowRecord row = getOrCreateRow(r);
    row.setHeight(ht);

  }

  protected void setRowHidden(int r, boolean wg) throws SQLException {

    RowRecord row = getOrCreateRow(r);
    row.setHidden(wg);

  }

  /**
   * Stores a value with no explicit style, so an existing supported cell passes its style on.
   */
  protected void setCellValue(int defaultRow, int col,
                              Object value) throws SQLException {
    setCellValueWithXf(defaultRow, col, value, UNSET_INDEX);
  }

  /**
   * Throws for columns from 256 up and, through getOrCreateRow, for rows from 65536 up, before
   * anything is changed. On success the row's cellCount covers col, so setCell keeps the cell.
   */
  protected void setCellValueWithXf(int row, int col,
                                    Object value, int xfi) throws SQLException {
    if (col >= 256) {
      throw SQLState.
          SQLException("A sheet can't have more than 256 columns.",
                       139264);
    }

    RowRecord rec = getOrCreateRow(row);


    // For example, writing column 4 into a row with cellCount 2 raises the count to 5, and lifts
    // the dimension to at least 5 columns and rows.size() rows.
    if (col >= rec.cellCount) {
      rec.cellCount = col + 1;
    }

    if (this.dimension.rowCount < rows.size()) {
      this.dimension.rowCount = rows.size();
    }

    if (this.dimension.columnCount < rec.cellCount) {
      this.dimension.columnCount = rec.cellCount;
    }

    Cell cv = null;

    ObjectVector pwrs = null;
    // A ValueWithProperties carries the actual value plus name/value pairs that are applied after
    // the cell is stored.
    if (value instanceof ValueWithProperties) {
      ValueWithProperties pw = (ValueWithProperties) value;
      value = pw.value;
      pwrs = pw.properties;
    }

    // When workbook.isBiff8() is true, a non-empty string is registered in the workbook's shared
    // strings now, so that writeCell can find its index; an empty string is stored as null.
    if (workbook.isBiff8() && value instanceof String) {
      String str = (String) value;
      if (str.length() > 0) {
        workbook.addSharedString(str);
      }
      else {
        value = null;
      }
    }
    // Likewise a date's default style is registered now, as the styles are written before the sheets.
    if (value instanceof Date) {
      workbook.getDefaultXfIndex(value);
    }

    // KEEP_VALUE takes the existing cell's value, or null when there is none, so the style helpers
    // can restyle a cell without touching its content.
    if (xfi == UNSET_INDEX || value == KEEP_VALUE) {

      cv = getCell(row, col);

      if (value == KEEP_VALUE) {
        if (cv == null) {
          value = null;
        }
        else {
          value = cv.getValue();
        }
      }

      // With no style given, a supported existing cell passes on its style index. For example,
      // overwriting a CellRange with index 21 stores the new value as a CellRange with index 21.
      if (xfi == UNSET_INDEX && cv != null &&
          CellPosition.isSupportedReference(cv)) {
        xfi = getXfIndex(cv);
      }
    }

    // The cell is always replaced by a new object: a plain CellPosition when no style was found,
    // otherwise a CellRange holding the index.
    if (xfi == UNSET_INDEX) {
      cv = new CellPosition(row, col, value);
    }
    else {
      cv = new CellRange(row, col, value, xfi);
    }

    setCell(cv);

    // applyBorderStyles calls back into this method with KEEP_VALUE but no properties, so the
    // recursion stops after one level.
    if (pwrs != null) {
      applyBorderStyles(row, col, pwrs);


    }
  }

  /**
   * Looks for a style in this order: the cell's own when it is a supported reference, else the
   * row's when the row is formatted, else the covering column range's. A negative result falls
   * back to the workbook default for the cell's value, or for null. When the cell is absent or
   * unsupported, the row record is created as a side effect, so rows from 65536 up throw.
   */
  private int resolveXfIndex (int row, int col) throws SQLException {
    int xfi = -1;

    Cell cellV = getCell(row, col);
    if (cellV != null && CellPosition.isSupportedReference(cellV)) {
      xfi = getXfIndex(cellV);
    }
    else {
      RowRecord rec = getOrCreateRow(row);
      if (rec.isFormatted()) {
        xfi = rec.xfIndex;
      }
      else {
        ColumnInfo colr = findColumnRange(col);
        if (colr != null) {
          xfi = colr.xfIndex;
        }
      }
    }

    if (xfi < 0) {
      Object value = null;

      if (cellV != null) {
        value = cellV.getValue();
      }
      xfi = workbook.getDefaultXfIndex(value);
    }
    return xfi;
  }

  /**
   * Resolves the current style and copies it. Only when the alignment differs does it find or
   * register the changed copy and restyle the cell, keeping its value. setVerticalAlignment and
   * setIndentLevel follow the same steps.
   */
  protected void setHorizontalAlignment(int row, int col,
                                        byte psh) throws SQLException {
    int shi = resolveXfIndex(row, col);
    XFRecord xfDB = new XFRecord(workbook.getXf(shi));
    if (xfDB.getHorizontalAlignment() != psh) {
      xfDB.setHorizontalAlignment(psh);
      int resxfi;
      if ( (resxfi = workbook.indexOfXf(xfDB)) < 0) {
        workbook.registerXf(xfDB);
        resxfi = workbook.indexOfXf(xfDB);
      }

      setCellValueWithXf(row, col, KEEP_VALUE, resxfi);


    }
  }

  protected void setVerticalAlignment(int row, int col,
                                      byte psv) throws SQLException {
    int svi = resolveXfIndex(row, col);
    XFRecord xfDB = new XFRecord(workbook.getXf(svi));
    if (xfDB.getVerticalAlignment() != psv) {
      xfDB.setVerticalAlignment(psv);
      int resxfi;
      if ( (resxfi = workbook.indexOfXf(xfDB)) < 0) {
        workbook.registerXf(xfDB);
        resxfi = workbook.indexOfXf(xfDB);
      }

      setCellValueWithXf(row, col, KEEP_VALUE, resxfi);

    }
  }

  protected void setIndentLevel(int row, int col,
                                int il) throws SQLException {
    int ili = resolveXfIndex(row, col);
    XFRecord xfDB = new XFRecord(workbook.getXf(ili));
    if (xfDB.getIndent() != il) {
      xfDB.setIndent(il);
      int resxfi;
      if ( (resxfi = workbook.indexOfXf(xfDB)) < 0) {
        workbook.registerXf(xfDB);
        resxfi = workbook.indexOfXf(xfDB);
      }
      setCellValueWithXf(row, col, KEEP_VALUE, resxfi);

    }
  }

  /**
   * Unlike the alignment setters, this applies the border without comparing first, so the cell is
   * restyled even when the index comes out the same. setWrapText does the same for wrapping.
   */
  protected void setBorder(int row, int col,
                           int side, int bl, int color) throws SQLException {
    int borderi = resolveXfIndex(row, col);
    XFRecord xfDB = new XFRecord(workbook.getXf(borderi));
    xfDB.setBorder(side, bl, color);
    int xfToSet;
    if ( (xfToSet = workbook.indexOfXf(xfDB)) < 0) {
      workbook.registerXf(xfDB);
      xfToSet = workbook.indexOfXf(xfDB);
    }
    setCellValueWithXf(row, col, KEEP_VALUE, xfToSet);
  }

  protected void setWrapText(int row, int col,
                             boolean bw) throws SQLException {
    int wrapi = resolveXfIndex(row, col);
    XFRecord xfDB = new XFRecord(workbook.getXf(wrapi));
    xfDB.setWrapText(bw);
    int xfToSet;
    if ( (xfToSet = workbook.indexOfXf(xfDB)) < 0) {
      workbook.registerXf(xfDB);
      xfToSet = workbook.indexOfXf(xfDB);
    }
    setCellValueWithXf(row, col, KEEP_VALUE, xfToSet);

  }

  /**
   * Records the region note, then writes colName, or the note's text when colName is null, into
   * the region's top-left cell with a style built on a newly added font.
   */
  protected void setRegionNote(RangeRecord ar,
                               Object nc, String colName) throws SQLException {
    HyperlinkRecord sc = new HyperlinkRecord(ar, nc, colName);
    addComment(sc);

    int cni = workbook.addFont("Arial", 12,
                               false, 12,
                               0, 1, 400, (byte) 0);

    int bmt0 = workbook.createXf(cni, 0, 1,
                                 false, (byte) 0, (byte) 0,
                                 64);
    setCellValueWithXf(ar.firstRow, ar.firstColumn,
                       colName != null ? colName : sc.toString(),
                       bmt0);
  }

  /**
   * A region reaching past the current extents touches its bottom-right cell with KEEP_VALUE,
   * which creates that row and raises the extents. With 5 rows and 3 columns, a region ending at
   * row 7, column 2 creates row 7 and lifts rowCount to 8. The region is then added without any
   * duplicate check.
   */
  protected void addRegion(RangeRecord cr) throws SQLException {
    if (cr.lastColumn >= dimension.columnCount ||
       cr.lastRow >= dimension.rowCount) {
      setCellValue(cr.lastRow, cr.lastColumn, KEEP_VALUE);
    }
    mergeRegions.add(cr);
  }

  protected void removeRegion(RangeRecord cr) {
    mergeRegions.remove(cr);
  }

  /**
   * Makes sure a cell exists at the position first, keeping its value and style.
   */
  protected void setCellNote(int row, int col,
                             String colName) throws SQLException {

    setCellValueWithXf(row, col,
                       KEEP_VALUE, UNSET_INDEX);

    NoteRecord note = findNote(row, col);
    // When a note already exists at the position, only its author field changes here: it becomes
    // the application name when workbook.isBiff8() is true, and colName otherwise.
    if (note == null) {
      note = new NoteRecord(row, col,
                            colName, workbook);
      addNote(note);
    }
    else {

      if (workbook.isBiff8()) {
        note.author = workbook.getUserInfo().applicationName;
      }
      else {
        note.author = colName;
      }
    }

    // The note's entry in the first record block is found by the note's object id or created. Its
    // attachments become {ObjectRecord, RecordBlock, TextObject}, the order writeBlockEntries
    // expects, reusing any existing parts and setting the text to colName.
    if (workbook.isBiff8()) {
      ObjectRecord dd = null;
      RecordBlock eb = null;
      TextObject cv = null;
      RecordBlock ebc;
      if (recordBlocks.size() == 0) {
        ebc = new RecordBlock();
        addRecordBlock(ebc);
      }
      else {
        ebc = (RecordBlock) recordBlocks.get(0);
      }

      BlockEntry cbc = ebc.findEntryById(note.objectId);
      if (cbc == null) {
        cbc = BlockEntry.create(61442);
        ebc.addEntry(cbc);
      }
      Object[] ncv = cbc.attachments;
      if (ncv != null) {
        dd = (ObjectRecord) ncv[0];
        eb = (RecordBlock) ncv[1];
        cv = (TextObject) ncv[2];
      }
      if (dd == null) {
        dd = new ObjectRecord(25, note.objectId);
      }
      if (eb == null) {
        eb = new RecordBlock();
        eb.addEntry(BlockEntry.createDefault());

      }
      if (cv == null) {
        cv = new TextObject(colName);

      }
      else {
        cv.text = colName;

      }

      cbc.attachments = new Object[] {
          dd, eb, cv};

    }

  }

  /**
   * Negative columns are ignored; column 256, or a sheet already 256 columns wide, throws.
   * Inserting past the extent widens it to defaultCol + 1, and otherwise widens it by one. Cells,
   * notes, comments when workbook.isBiff8() is true, column ranges, merged regions and the
   * rowBreaks column list then shift right from defaultCol.
   */
  protected void insertColumn(int defaultCol) throws SQLException {
    if (defaultCol < 0) {
      return;
    }
    if (defaultCol >= 256 || dimension.columnCount >= 256) {
      throw SQLState.
          SQLException("A sheet can't have more than 256 columns.",
                       139264);
    }

    if (defaultCol >= dimension.columnCount) {
      dimension.columnCount = defaultCol + 1;
    }
    else {
      dimension.columnCount++;
    }

    for (int i = 0; i < rows.size(); i++) {
      RowRecord row = (RowRecord) rows.get(i);

      if (row != null) {
        // Only rows whose cellCount reaches defaultCol are widened, and a row already 256 cells
        // wide is left unshifted. A null slot is inserted into the row's cells, and each later
        // cell is told its column moved.
        if (defaultCol <= row.cellCount) {
          if (row.cellCount < 256) {
            row.cellCount++;
          } else {
            continue;
          }

          ObjectVector rec = (ObjectVector) this.cellRows.get(i);
          if (rec != null && rec.size() >= defaultCol) {
            rec.add(defaultCol, null);

            for (int j = defaultCol + 1; j < rec.size(); j++) {
              Cell cell = (Cell) rec.get(j);
              if (cell != null) {
                cell.shiftForInsertedColumn(defaultCol);
              }
            }

          }
        }
      }
    }

    for (int i = 0; i < this.notes.size(); i++) {
      NoteRecord bia = (NoteRecord) notes.get(i);

      if (bia.column >= defaultCol) {
        bia.column++;
      }

    }

    if (workbook.isBiff8()) {
      for (int i = 0; i < comments.size(); i++) {
        HyperlinkRecord sc = (HyperlinkRecord) comments.get(i);
        sc.shiftForInsertedColumn(defaultCol);
      }
    }

    // A range starting at or after the column moves right, while one that straddles it grows. For
    // example, 2..6 with an insert at 4 becomes 2..7, while an insert at 2 gives 3..7.
    for (int i = 0; i < columnRanges.size(); i++) {
      ColumnInfo b = (ColumnInfo) columnRanges.get(i);

      if (b.firstColumn >= defaultCol) {
        b.firstColumn++;
      }

      if (b.lastColumn >= defaultCol) {
        b.lastColumn++;
      }
    }

    for (int i = 0; i < this.validations.size(); i++) {
      FileNameRecord dv = (FileNameRecord) validations.get(i);
    }

    for (int i = 0; i < mergeRegions.size(); i++) {
      RangeRecord acr = (RangeRecord) mergeRegions.get(i);
      acr.shiftForInsertedColumn(defaultCol);
    }

    if (this.rowBreaks != null) {
      for (int i = 0; i < this.rowBreaks.columns.size();
           i++) {

        if (this.rowBreaks.columns.get(i) >= defaultCol) {
          this.rowBreaks.columns.set(i,
              this.rowBreaks.columns.get(i) + 1);

        }

      }
    }


  }

  /**
   * Columns outside 0..255 are ignored. The row's cell at defaultCol is dropped and later cells
   * shift left. Notes, comments, merged regions and rowBreaks entries that sit exactly in that
   * column are removed, and the rest shift left; comments are handled only when workbook.isBiff8()
   * is true.
   */
  protected void removeColumn(int defaultCol) {
    if (defaultCol < 0 || defaultCol >= 256) {
      return;
    }

    if (defaultCol < dimension.columnCount) {
      dimension.columnCount--;
    }

    for (int i = 0; i < rows.size(); i++) {
      RowRecord row = (RowRecord) rows.get(i);

      if (row != null) {
        if (defaultCol < row.cellCount) {
          row.cellCount--;

          ObjectVector rec = (ObjectVector) this.cellRows.get(i);
          if (rec != null && rec.size() > defaultCol) {
            rec.remove(defaultCol);

            for (int j = defaultCol; j < rec.size(); j++) {
              Cell cell = (Cell) rec.get(j);
              if (cell != null) {
                cell.shiftForRemovedColumn(defaultCol);
              }
            }
          }
        }
      }
    }

    for (int i = 0; i < this.notes.size(); i++) {
      NoteRecord bia = (NoteRecord) notes.get(i);

      if (bia.column == defaultCol) {
        notes.remove(i);
        i--;
      }
      else if (bia.column > defaultCol) {
        bia.column--;
      }

    }

    if (workbook.isBiff8()) {
      for (int i = 0; i < comments.size(); i++) {
        HyperlinkRecord sc = (HyperlinkRecord) comments.get(i);
        if (sc.position.firstColumn == defaultCol && sc.position.lastColumn == defaultCol) {
          comments.remove(i);
          i--;
        }
        else {
          sc.shiftForRemovedColumn(defaultCol);
        }
      }
    }
    for (int i = 0; i < this.validations.size(); i++) {
      FileNameRecord dv = (FileNameRecord) validations.get(i);
    }
    for (int i = 0; i < mergeRegions.size(); i++) {
      RangeRecord acr = (RangeRecord) mergeRegions.get(i);
      if (acr.firstColumn == defaultCol && acr.lastColumn == defaultCol) {
        mergeRegions.remove(i);
        i--;
      }
      else {
        acr.shiftForRemovedColumn(defaultCol);
      }

    }

    if (rowBreaks != null) {
      for (int i = 0; i < this.rowBreaks.columns.size();
           i++) {
        if (this.rowBreaks.columns.get(i) > defaultCol) {
          this.rowBreaks.columns.set(i,
              this.rowBreaks.columns.get(i) - 1);

        }
        else if (this.rowBreaks.columns.get(i) == defaultCol) {
          this.rowBreaks.columns.remove(i);
          i--;
        }
      }
    }



    // A range covering the column is replaced in place by its left part and its shifted right
    // part, and the index skips past both. For example, 2..6 losing column 4 becomes 2..3 and
    // 4..5, while a one-column range 4..4 simply disappears. Ranges after the column move left by
    // one.
    for (int i = 0; i < columnRanges.size(); i++) {
      ColumnInfo b = (ColumnInfo) columnRanges.get(i);
      if (b.firstColumn <= defaultCol && b.lastColumn >= defaultCol) {
        columnRanges.remove(i);
        if (b.firstColumn < defaultCol) {
          columnRanges.add(i, new ColumnInfo(b, b.firstColumn, defaultCol - 1));
          i++;
        }
        if (b.lastColumn > defaultCol) {
          columnRanges.add(i, new ColumnInfo(b, defaultCol, b.lastColumn - 1));
          i++;
        }
        i--;
      }
      else if (b.firstColumn > defaultCol){
        b.firstColumn--;
        b.lastColumn--;
      }
    }

  }

  /**
   * Negative rows are ignored; row 65536, or a sheet already 65536 rows tall, throws. The row
   * extent grows to defaultRow + 1, or by one. Rows, notes, comments when workbook.isBiff8() is
   * true, merged regions and hyperlink rows at or after defaultRow then move down.
   */
  protected void insertRow(int defaultRow) throws SQLException {
    if (defaultRow < 0) {
      return;
    }
    if (defaultRow >= 65536 || dimension.rowCount >= 65536) {
      throw SQLState.
          SQLException("A sheet can't have more than 65536 rows.",
                       139264);
    }

    if (defaultRow >= dimension.rowCount) {
      dimension.rowCount = defaultRow + 1;
    }
    else {
      dimension.rowCount++;
    }

    // A null slot is inserted only when defaultRow lies inside the list; inserting past the end
    // adds nothing. Rows after the new slot update their rowIndex and their cells.
    if (rows.size() > defaultRow) {
      rows.add(defaultRow, null);
      cellRows.add(defaultRow, null);
    }

    for (int i = defaultRow + 1; i < rows.size();
         i++) {
      RowRecord row = (RowRecord) rows.get(i);

      if (row != null) {
        row.rowIndex++;

        ObjectVector rec = (ObjectVector) this.cellRows.get(i);
        if (rec != null) {

          for (int j = 0; j < rec.size(); j++) {
            Cell cell = (Cell) rec.get(j);
            if (cell != null) {
              cell.shiftForInsertedRow(defaultRow);
            }
          }
        }
      }
    }

    for (int i = 0; i < this.notes.size(); i++) {
      NoteRecord bia = (NoteRecord) notes.get(i);

      if (bia.row >= defaultRow) {
        bia.row++;
      }

    }

    if (workbook.isBiff8()) {
      for (int i = 0; i < comments.size(); i++) {
        HyperlinkRecord sc = (HyperlinkRecord) comments.get(i);
        sc.shiftForInsertedRow(defaultRow);
      }
    }

    for (int i = 0; i < this.validations.size(); i++) {
      FileNameRecord dv = (FileNameRecord) validations.get(i);
    }

    for (int i = 0; i < mergeRegions.size(); i++) {
      RangeRecord acr = (RangeRecord) mergeRegions.get(i);
      acr.shiftForInsertedRow(defaultRow);
    }

    if (hyperlinks != null) {
      for (int i = 0; i < this.hyperlinks.rows.size();
           i++) {
        if (this.hyperlinks.rows.get(i) >= defaultRow) {
          this.hyperlinks.rows.set(i,
              this.hyperlinks.rows.get(i) + 1);

        }

      }
    }
  }

  /**
   * Rows outside 0..65535 are ignored. The row's slot is removed from both lists, and later rows,
   * notes, comments, merged regions and hyperlink rows move up. Notes, one-row comments and
   * hyperlink entries on the removed row are deleted, but merged regions are only shifted.
   */
  protected void removeRow(int defaultRow) {
    if (defaultRow < 0 || defaultRow >= 65536) {
      return;
    }

    if (defaultRow < dimension.rowCount) {
      dimension.rowCount--;
    }

    if (rows.size() > defaultRow) {
      rows.remove(defaultRow);
      cellRows.remove(defaultRow);

    }

    for (int i = defaultRow; i < rows.size(); i++) {
      RowRecord row = (RowRecord) rows.get(i);

      if (row != null) {
        row.rowIndex--;

        ObjectVector rec = (ObjectVector) this.cellRows.get(i);
        if (rec != null) {

          for (int j = 0; j < rec.size(); j++) {
            Cell cell = (Cell) rec.get(j);
            if (cell != null) {
              cell.shiftForRemovedRow(defaultRow);
            }
          }
        }
      }
    }

    for (int i = 0; i < this.notes.size(); i++) {
      NoteRecord bia = (NoteRecord) notes.get(i);

      if (bia.row == defaultRow) {
        notes.remove(i);
        i--;
      }
      else if (bia.row > defaultRow) {
        bia.row--;
      }

    }

    if (workbook.isBiff8()) {
      for (int i = 0; i < comments.size(); i++) {
        HyperlinkRecord sc = (HyperlinkRecord) comments.get(i);
        if (sc.position.firstRow == defaultRow && sc.position.lastRow == defaultRow) {
          comments.remove(i);
          i--;
        }
        else {
          sc.shiftForRemovedRow(defaultRow);
        }
      }
    }

    for (int i = 0; i < this.validations.size(); i++) {
      FileNameRecord dv = (FileNameRecord) validations.get(i);
    }
    for (int i = 0; i < mergeRegions.size(); i++) {
      RangeRecord acr = (RangeRecord) mergeRegions.get(i);
      acr.shiftForRemovedRow(defaultRow);
    }

    if (hyperlinks != null) {
      for (int i = 0; i < this.hyperlinks.rows.size();
           i++) {
        if (this.hyperlinks.rows.get(i) > defaultRow) {
          this.hyperlinks.rows.set(i,
              this.hyperlinks.rows.get(i) - 1);

        }
        else if (this.hyperlinks.rows.get(i) ==
                 defaultRow) {
          this.hyperlinks.rows.remove(i);
          i--;
        }
      }
    }
  }

  /**
   * Returns one value per stored cell slot, with null where a slot is empty, so the array can be
   * shorter than the row's cellCount. A row without a cell vector yields null. A row past the
   * slots throws: with 3 slots, asking for row 5 reports "There're only row 3 but you wish to get
   * row 6."
   */
  protected Object[] getRowValues(int row) throws SQLException {
    if (row < getRowCount()) {
      ObjectVector rec = (ObjectVector) this.cellRows.get(row);
      if (rec != null) {

        Object[] rv = new Object[rec.size()];

        for (int i = 0; i < rv.length; i++) {
          Cell tc = (Cell) rec.get(i);
          if (tc != null) {
            rv[i] = tc.getValue();
          }
        }
        return rv;
      }
      else {
        return null;
      }
    }
    throw SQLState.
        SQLException("There're only row " + getRowCount() +
                     " but you wish to get row " +
                     (row + 1) + ".",
                     139264);
  }

  /**
   * Writes the values left to right from column 0. Each goes through setCellValue, so existing
   * styles are kept, and a null array writes nothing.
   */
  protected void setRowValues(int row, Object[] rowValues) throws
      SQLException {
    if (rowValues != null) {
      for (int i = 0; i < rowValues.length; i++) {
        setCellValue(row, i, rowValues[i]);
      }
    }
  }

  /**
   * Appends the values as a new row at index getRowCount() and returns the encoded new row count.
   * An empty array creates no row, so the count stays the same.
   */
  protected byte[] appendRowBytes(Object[] rowValues) throws SQLException {
    setRowValues(getRowCount(), rowValues);
    return ByteCodec.intToBytes(getRowCount());
  }

  /**
   * Rows outside 0..65535 are ignored. With deleteRow, later rows move up through removeRow;
   * otherwise the row's slots are emptied in place and nothing else moves.
   */
  protected void clearRow(int defaultRow, boolean deleteRow) {

    if (defaultRow < 0 || defaultRow >= 65536) {
      return;
    }

    if (deleteRow) {
      removeRow(defaultRow);
    }
    else {
      if (rows.size() > defaultRow) {
        rows.set(defaultRow, null);
        cellRows.set(defaultRow, null);
      }
    }
  }

  // Guesses a column's SQL type from the cells of its first rows and their formats.
  protected void resolveColumnType(ColumnDescriptor cv,
                                   int auto, int firstRow,
                                   FormatContext dbcolData) throws SQLException {

    // A one-column range remembers the type chosen on an earlier call, which skips inference.
    // -80298029 marks "no type yet".
    ColumnInfo b = findColumnRange(cv.columnIndex);
    int ct = (b == null) ? -80298029 : b.defaultType;

    // A negative auto turns inference off; 0 means scanning up to 32767 rows.
    if (ct == -80298029 && auto >= 0) {
      if (auto == 0) {
        auto = 0x7fff;
      }
      IntList ldtc = new IntList();
      IntList alts = new IntList();
      for (int i = 0; i < auto && i < getRowCount(); i++) {

        Cell currCell = getCell(i, cv.columnIndex);

        if (currCell != null) {
          int currCellType = currCell.getType();
          // A cell of type 1111 ends the method, leaving the descriptor and the range's remembered
          // type unchanged.
          if (currCellType == 1111) {
            return;
          }

          // A type-12 cell in row 0 is skipped. Types other than 0, 8 and 93 are collected as
          // found. Cells of those three types are retyped from their style if they are CellRecord,
          // CellRange or InlineStyledCell, keeping their own type when the style suggests 12;
          // other cells of those types are ignored. Type 0 goes to alts rather than ldtc.
          if (i != 0 || currCellType != 12) {
            if (currCellType != 0 && currCellType != 8 && currCellType != 93) {
              if (ldtc.indexOf(currCellType) < 0) {
                ldtc.add(currCellType);
              }
            }
            else if (currCell instanceof CellRecord || currCell instanceof CellRange ||
                     currCell instanceof InlineStyledCell) {
              XFRecord xfdb;
              if (currCell instanceof CellRecord) {
                xfdb = this.workbook.getXf( ( (CellRecord) currCell).xfIndex);
              }
              else if (currCell instanceof CellRange) {
                xfdb = this.workbook.getXf( ( (CellRange) currCell).extraValue);
              }
              else {
                xfdb = ( (InlineStyledCell) currCell).xf;
              }

              int tt = inferCellType(xfdb, currCellType);
              if (currCellType != tt && tt != 12) {
                currCellType = tt;
              }

              if (currCellType == 0) {
                if (alts.indexOf(currCellType) < 0) {
                  alts.add(currCellType);
                }
              }
              else if (ldtc.indexOf(currCellType) < 0) {
                ldtc.add(currCellType);
              }
            }
          }
        }
      }

      // When no type was collected, alts is used instead. If alts is empty too, it is filled from
      // formatted rows starting at firstRow, else from the column range's style, else from style
      // 15.
      if (ldtc.size() == 0) {
        if (alts.size() == 0) {
          for (int i = firstRow;
               i < auto && i < getRowCount(); i++) {
            try {
              RowRecord rec = getOrCreateRow(i);
              if (rec != null && rec.isFormatted()) {
                int tt = inferCellType(this.workbook.getXf(rec.xfIndex), ct);
                if (alts.indexOf(tt) < 0) {
                  alts.add(tt);
                }
              }
            }
            catch (SQLException ex) {}
          }
        }

        if (alts.size() == 0 && b != null) {
          alts.add(inferCellType(this.workbook.getXf(b.xfIndex), ct));
        }

        if (alts.size() == 0) {
          alts.add(inferCellType(this.workbook.getXf(15), ct));
        }
        ldtc = alts;
      }

      // A single candidate becomes the type. With several, 91 and 93 are removed first, and an
      // empty result gives 93. If neither was present, 4 and -5 are removed, and an empty result
      // gives -5. If neither of those was present either, removing 8 to empty gives 8. So {91, 93}
      // gives 93, {4, -5} gives -5, and {4, 8} or {91, 12} leave the type unchanged.
      if (ldtc.size() == 1) {
        ct = ldtc.get(0);
      }
      else if (ldtc.size() > 1) {
        int cs = ldtc.size();
        ldtc.removeValue(91);
        ldtc.removeValue(93);
        if (ldtc.size() == 0) {
          ct = 93;
        }
        else if (cs == ldtc.size()) {
          ldtc.removeValue(4);
          ldtc.removeValue(-5);
          if (ldtc.size() == 0) {
            ct = -5;
          }
          else if (cs == ldtc.size()) {
            ldtc.removeValue(8);
            if (ldtc.size() == 0) {
              ct = 8;
            }
          }
        }
      }
    }

    // Precision follows the chosen type. 12 is turned into -1 with precision 255, and 91 and 93
    // also get the default format. Other types, 92 among them, get no precision call.
    if (ct != -80298029) {
      cv.setType(ct);

      switch (ct) {
        case -5:
          cv.setPrecision(8);
          break;
        case 4:
          cv.setPrecision(4);
          break;
        case 8:
          cv.setPrecision(8);
          break;
        case 12:
          cv.setType(-1);
          cv.setPrecision(255);
          break;
        case 91:
        case 93:
          cv.setPrecision(8);
          ColumnFormatter.applyDefaultFormat(cv, cv.getType(), null, dbcolData);
          break;
        default:
          break;
      }
    }

    // Only a one-column range remembers the type, so the next call for that column uses it
    // directly. When no type was chosen, the range stores the descriptor's current type.
    if (b != null && b.firstColumn == b.lastColumn) {
      b.defaultType = cv.getType();
    }
  }

  /**
   * With no style, dataType is returned unchanged. A date format gives 93, or 91 for format
   * indexes 14 to 17, and 92 for 18 to 21 and 45 to 47. A number format with no fraction digits
   * gives 4, and one with fraction digits gives 8. Any other style gives 12.
   */
  private static final int
      inferCellType(XFRecord xfdb,
                    int dataType) {
    int xfti = dataType;
    if (xfdb != null) {
      if (xfdb.isDateFormat()) {
        xfti = 93;
        switch (xfdb.formatIndex) {
          case 14:
          case 15:
          case 16:
          case 17: xfti = 91;
            break;
          case 18:
          case 19:
          case 20:
          case 21:
          case 45:
          case 46:
          case 47: xfti = 92;
            break;
        }
      }
      else if (xfdb.isNumberFormat()) {
        NumberFormat nf = xfdb.getNumberFormat();
        if (nf.getMaximumFractionDigits() == 0 &&
            nf.getMinimumFractionDigits() == 0) {
          xfti = 4;
        }
        else {
          xfti = 8;
        }
      }
      else {
        xfti = 12;
      }
    }

    return xfti;
  }



  /**
   * Property names are matched case-insensitively, and a later pair with the same name replaces an
   * earlier one. The border and rotation settings restyle the cell once at the end, while the row
   * height and collapse settings change the row record.
   */
  private void applyBorderStyles(int row, int col, ObjectVector pwrs) throws
      SQLException {
    java.util.TreeMap<String, String> ps = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    for (int i = 0; i < pwrs.size(); i++) {
      String[] pw = (String[]) pwrs.get(i);
      ps.put(pw[0], pw[1]);
    }

    int xfi = resolveXfIndex(row, col);
    XFRecord xfDB = new XFRecord(workbook.getXf(xfi));

    boolean modified = false;
    String borderType = (String) ps.get("borderType");
    String lineStyle = (String) ps.get("borderLineStyle");
    String colour = (String) ps.get("borderColour");

    // A border is applied only for a borderType found in BorderTypes.values. An unknown line
    // style, or a colour missing from the palette after upper-casing, keeps the side's current
    // value.
    if (borderType != null || lineStyle != null || colour != null) {
      int side = ByteUtil.indexOf(BorderTypes.values, borderType);
      if (side >= 0) {
        int bii = -1;
        if (lineStyle != null) {
          bii = ByteUtil.indexOf(BorderStyle.borderStyleNames, lineStyle);
        }
        if (bii < 0) {
          bii = xfDB.getBorderStyle(side);
        }
        int colori = -1;
        if (colour != null) {
          colori = ColorFactory.PALETTE.indexOf(colour.toUpperCase());
        }
        if (colori < 0) {
          colori = xfDB.getBorderColor(side);
        }
        xfDB.setBorder(side, bii, colori);

        modified = true;
      }
    }

    String fontName = (String) ps.get("cellFontName");

    String angle = (String) ps.get("rotationAngle");
    if (angle != null) {
      int rotation = Rotation.parse(angle);
      // Negative results from Rotation.parse are ignored.
      if (rotation >= 0) {
        xfDB.setRotation((byte) rotation, this.workbook);
        modified = true;
      }
    }

    if (modified) {
      if ( (xfi = workbook.indexOfXf(xfDB)) < 0) {
        workbook.registerXf(xfDB);
        xfi = workbook.indexOfXf(xfDB);
      }

      setCellValueWithXf(row, col,
                         KEEP_VALUE,
                         xfi);
    }

    String rowHeight = (String) ps.get("rowHeight");
    String rowCollapsed = (String) ps.get("rowCollapsed");
    // "default" selects the default row height; otherwise the number is multiplied by 20 and
    // truncated, so "15" gives 300 and "12.34" gives 246. Unparseable or non-positive values leave
    // the height alone.
    if (rowHeight != null) {
      int hi = -1;
      if (rowHeight.equalsIgnoreCase("default")) {
        hi = RowRecord.DEFAULT_HEIGHT;
      }
      else {
        try {
          hi = (int) (Double.parseDouble(rowHeight) * 20.0);
        }
        catch (NumberFormatException ex) {}
      }

      if (hi > 0) {
        setRowHeight(row, hi);
      }
    }

    // "true", in any letter case, hides the row; any other value shows it.
    if (rowCollapsed != null) {
      setRowHidden(row, rowCollapsed.equalsIgnoreCase("true"));
    }

  }
}
