/*
 * Tests the rich-text-area input macro. The first test renders one field element through a
 * database-backed data source in editing and viewing modes. It checks the editor's script call,
 * the cleaned HTML shown for viewing, and the plain stored value that is shown once the database
 * row is overwritten directly. The second test calls the static HTML cleanup on its own.
 */
package mellevex.layout.macro.input;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.Element;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.DBLayoutDataSource;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.StringWriter;

import static mellevex.layout.LayoutPart.*;
import static org.junit.jupiter.api.Assertions.*;

class RichTextAreaInputMacroTest {
    @Test
    void editorGetsRteSafeHtmlAndViewGetsCleanedHtmlOrThePlainValue() throws Exception {
        LayoutRoot root = LayoutRoot.createLayoutRoot("report");
        Element e = new Element(root);
        // The width given here reappears as the '50%' argument of the editor's script call.
        e.parseXML("<element id=\"F\" field=\"F\" macro=\"RichTextAreaInput\" width=\"50%\"/>", null);
        e.init();
        // A unique study id per run keeps rows from earlier runs out of the lookups.
        String study = "rte." + System.nanoTime();
        DBLayoutDataSource ds = new DBLayoutDataSource(new IMSession(new StringWriter(), "doc"), study, true);
        ds.setValue("F", "left\nright", "<div style=margin-left:40px><div class=report_right>\u0093q\u0094</div>\n</div>");
        assertEquals("writeRichText('cF_F', \"\\u003cdiv align=\\\"right\\\"\\u003e\\\"q\\\"\\u003c/div\\u003e \", '', '50%', true);",
            e.getHtml("", EDITING, ds, null).split("\n")[1]);
        // The file is deleted before viewing so the assertion after rendering shows that rendering
        // did not write it.
        File shared = new File("/tmp/cleanUpHTML.txt");
        shared.delete();
        assertTrue(e.getHtml("", VIEWING, ds, null).contains("<DIV class=\"rteIntDiv\"><div align=\"right\">\u0093q\u0094</div>\n</DIV>"));
        assertFalse(shared.exists(), "the field's HTML stays out of the shared temp folder");

        // A fresh data source is built after the direct update, so it reads the changed row; the
        // plain text is HTML-escaped and its newline rendered as BR.
        var st = IMEnv.getDB().prepareStatement("update Dcreport set VALUE='a<b\nc' where STYIUID=?");
        st.setString(1, study);
        st.executeUpdate();
        ds = new DBLayoutDataSource(new IMSession(new StringWriter(), "doc"), study, false);
        assertTrue(e.getHtml("", EDITING, ds, null).contains("<DIV class=\"rteIntDiv\">a&lt;b<BR>c</DIV>"));
    }

    @Test
    void cleanUpDropsMarginContainersKeepingNestedContent() {
        // REPORT_CENTER still maps to align center, so class matching ignores case; the nested
        // class=x DIV and the text between are kept, and both margin containers are dropped.
        assertEquals("A<div align=\"center\">b<DIV class=x>c</DIV>d</div>e<div align=\"left\">f</div>",
            RichTextAreaInputMacro.cleanUpHTML("A<DIV style=margin-left:40px><div class=REPORT_CENTER>b<DIV class=x>c</DIV>d</div>e"
                + "<div style=margin-left:80px><div class=report_left>f</div></div></div>"));
        // An input whose margin container is never closed and whose inner div has no alignment
        // class must throw.
        assertThrows(RuntimeException.class, () -> RichTextAreaInputMacro.cleanUpHTML("<div style=margin-left:4px><div>x</div>"));
    }
}
