package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;

/**
 *  Base class representing a single table-cell.
 *
 */
public abstract class Cell {
    String m_field;
    TableDescriptor m_descriptor     = null;
     public static final int STYLE_EXTENDED      = 1;
     public static final int STYLE_ACTION        = 2;
     public static final int STYLE_GROUP_LAST    = 4;


    /*
     * 	Generates an updateObject row (=piece of JSON) for printAJAX()
     */
    protected String generateUpdateRow(String id, String content) {
        String datatype = "T";
        String beginTag = "<SCRIPT language=\"JavaScript\">";
        String endTag = "</SCRIPT>\n";
        if(content.startsWith(beginTag) && content.endsWith(endTag)) {
            datatype = "S";
            content = content.substring(beginTag.length());
            content = content.substring(0,content.length() - endTag.length());
        }

        String[] slots = new String[]{id, datatype, content};
        return JSHelper.toJSON(slots);
    }    

	protected Cell(String field) {
		m_field = field;
	}

	protected Cell(TableDescriptor descriptor,String field) {
		m_descriptor = descriptor;
		m_field = field;
	}

	/**
	 *  Sets the tableDescriptor attribute of the Cell object
	 *
	 */
	public void setTableDescriptor(TableDescriptor descriptor) {
		m_descriptor = descriptor;
	}

	/**
	 *  Gets the colspan of this Cell object.
	 *
	 * @return    The colspan value
	 */
	public int getColspan() {
		return 1;
	}

	/**
	 * calls {@link #print(IMSession, Result, Result, int, int, int)} with previous row null and <code>resultLine</code> 0.
	 * @param session
	 * @param row
	 * @param col
	 * @throws IOException
	 */
	public void print(IMSession session, Result row, int col, int rowCount) throws IOException {
	    print(session, row, null, 0, col, rowCount);
	}

	/**
	 *  Prints this cell.
	 *
	 * @param  session         the current session
	 * @param  row             row-data of the current row
	 * @param  previousRow			Row-data of the previous Row (for update)
	 * @param  resultLine	   The currently processed line.
	 * @exception  IOException  if writing fails
	 */
	public abstract void print(IMSession session, Result row, Result previousRow, int resultLine, int col, int rowCount) throws
			IOException; 

	public abstract void printAJAX(IMSession session, Result row, Result previousRow, int rowCount, int col) throws
			IOException; 
	/**
	 *  Gets the stylePart attribute of the Cell object
	 *
	 * @param  style  the style number
	 * @return        The stylePart value
	 */
	protected static String getStylePart(int style) {
		return getStylePart(style, null);
	}

	/**
	 *  Gets the stylePart attribute of the Cell object
	 *
	 * @param  style  the style number
	 * @return        The stylePart value
	 */
	protected static String getStylePart(int style, String otherStyles) {
		return " class=\"X"+style+(otherStyles==null?"":" "+otherStyles)+"\" ";
	}

	protected static int getStyle(boolean firstColumn, boolean extended, boolean action, boolean groupLast) {
		if (!firstColumn) {
			return 0;
		}
		int style = 0;
		if (extended) {
			style += STYLE_EXTENDED;
		}
		if (action) {
			style += STYLE_ACTION;
		}

		if (groupLast) {
			style += STYLE_GROUP_LAST;
		}

		return style;
	}

	/**
	 * Converts a column index into letters (0 = A, 25 = Z, 26 = AA, ...).
	 */
	private static String int2Letters(int i) {
		if (i < 26) {
			return "" + ((char) ('A' + i));
		} else {
			return int2Letters(i / 26 - 1) + int2Letters(i % 26);
		}		
	}

	/**
	 * Builds a cell ID from column letters and row number; null for negative coordinates.
	 */
	public static String colRow2ID(int col, int row) {
		if (col >= 0 && row >= 0) {
			return int2Letters(col) + row;
		}
		return null;
	}
	
	
	/**
	 * The opposite of {@link #colRow2ID(int, int)}.
	 */
	public static int id2Row(String fieldID) {
		int row = -1;
		int index = 0;
		while (fieldID.charAt(index) < '0' || fieldID.charAt(index) > '9') {
			index++;
		}

		try {
			row = Integer.parseInt(fieldID.substring(index));
		} catch (NumberFormatException nfe) {
			Helper.DEBUG("Cell.id2Row", "failed to get row number from cellID "
					+ fieldID);
		}
		return row;
	}

	/**
	 * generates an HTML id-attribute from a prefix and the 
	 * coordinates of the cell.
	 * @param prefix
	 * @param col
	 * @param row
	 * @return an empty String if no ID is generated
	 */
	public static String getTDIDTag(String prefix, int col, int row) {
		String id = colRow2ID(col, row);
		return id != null ? " id=\"" + prefix + id + "\"" : "";
	}

}
