/*
 * Checks Cell's static helpers for spreadsheet-style IDs and td id attributes, and builds AJAX
 * update rows through an anonymous subclass with empty print methods.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CellTest {
    @Test
    void idsAndUpdateRows() {
        // Columns are zero-based, so 27 gives AB and 25 gives Z.
        assertEquals("AB7", Cell.colRow2ID(27, 7));
        assertEquals("Z0", Cell.colRow2ID(25, 0));
        assertNull(Cell.colRow2ID(-1, 3));
        assertEquals(12, Cell.id2Row("AB12"));
        assertEquals(" id=\"tC3\"", Cell.getTDIDTag("t", 2, 3));
        assertEquals("", Cell.getTDIDTag("t", 0, -1));
        Cell c = new Cell("F") {
            public void print(IMSession s, Result r, Result p, int l, int col, int n) {}
            public void printAJAX(IMSession s, Result r, Result p, int n, int col) {}
        };
        // A script wrapper is stripped and tagged S; bare text is tagged T.
        assertEquals("[\"C3\",\"S\",\"go()\"]", c.generateUpdateRow("C3", "<SCRIPT language=\"JavaScript\">go()</SCRIPT>\n"));
        assertEquals("[\"C3\",\"T\",\"go()\"]", c.generateUpdateRow("C3", "go()"));
    }
}
