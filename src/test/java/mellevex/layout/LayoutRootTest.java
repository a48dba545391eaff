/*
 * Tests LayoutRoot parsing, rendering, checking and saving using layout files written from the
 * same two-element body. layout() writes a file with the XML header for a given encoding, and
 * session() gives an IMSession whose request answers getParameter from a map. One test renders a
 * report in several modes, posts values, saves them through DBLayoutDataSource and reads them
 * back. The other tests cover header encodings, parts added after loading together with check
 * errors, and reuse of freed render IDs.
 */
package mellevex.layout;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import org.junit.jupiter.api.Test;

import javax.servlet.http.HttpServletRequest;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static mellevex.layout.LayoutPart.*;
import static org.junit.jupiter.api.Assertions.*;

class LayoutRootTest {
    /**
     * The label uses non-ASCII letters so a wrong decoding of the file is visible in the parsed
     * text.
     */
    static final String BODY = "<areagroup id=\"ReportRoot\">\n <element id=\"Ind\" field=\"IND\" macro=\"TextInput\" mandatory=\"true\" label=\"Gr\u00f6\u00dfe\"/>\n"
        + " <element id=\"Fnd\" field=\"FND\" macro=\"RichTextAreaInput\" width=\"70%\"/>\n</areagroup>\n";

    static String layout(String name, String enc, String text) throws Exception {
        File f = new File(LayoutPart.getLayoutFile(name));
        f.getParentFile().mkdirs();
        // The text is encoded in the charset named in its own header line.
        Files.write(f.toPath(), (LayoutRoot.getXmlHeaderLine(enc) + "\n" + text).getBytes(enc));
        return f.getPath();
    }

    static IMSession session(Map<String, String> params) {
        IMSession s = new IMSession(new StringWriter(), "doc");
        // A dynamic proxy stands in for the servlet request; getParameter looks up the map and
        // every other method returns null.
        s.imRequest = new IMRequest((HttpServletRequest) Proxy.newProxyInstance(LayoutRootTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (o, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : null));
        return s;
    }

    @Test
    void reportIsRenderedInEachModeValidatedStoredAndSaved() throws Exception {
        String file = layout("report.xml", "ISO-8859-1", "<layout type=\"report\">\n" + BODY);
        // nanoTime gives each run a fresh study key, so earlier saved values do not show up.
        String study = "report." + System.nanoTime();
        LayoutRoot root = LayoutRoot.parseFile(file, null);
        String edit = root.getHtml("", EDITING, new DBLayoutDataSource(session(Map.of()), study, true));
        // With the mandatory field still empty, editing mode marks it and focuses its input.
        assertTrue(edit.startsWith("<style") && edit.contains("layoutMandatoryEmpty\" id=\"Ind\"><span class=\"layoutLabel\">Gr\u00f6\u00dfe"), edit);
        assertTrue(edit.contains("my_getelementbyid(\"cF_Ind\").focus()"), edit);

        // Posted fields are named cF_ plus the element ID.
        DBLayoutDataSource posted = new DBLayoutDataSource(session(Map.of("cF_Ind", "a<b", "cF_Fnd", "<b>x</b><br>y &amp; z")), study, true);
        posted.save(root);
        DBLayoutDataSource ds = new DBLayoutDataSource(session(Map.of()), study, false);
        // The rich text is read back as plain text: the br tag becomes a newline and the entity is
        // decoded.
        assertEquals("x\ny & z", ds.getValue("FND"));
        String view = root.getHtml("", VIEWING, ds);
        // Viewing escapes the plain input but shows the rich-text value as HTML inside its div.
        assertTrue(view.contains("a&lt;b</div>") && view.contains("<DIV class=\"rteIntDiv\"><b>x</b><br>y &amp; z</DIV>"), view);
        assertFalse(view.contains("layoutMandatoryEmpty") || view.contains("focus()"));
        String batch = root.getHtml("", BATCHAPPROVING, new DBLayoutDataSource(session(Map.of()), study, true));
        String viewer = root.getHtml("", VIEWEREDITING, new DBLayoutDataSource(session(Map.of()), study, true));
        assertNotEquals(batch, viewer);
        assertTrue(viewer.contains("font-size: smaller") && viewer.contains("writeRichText('cF_Fnd'"), viewer);
        assertFalse(root.getHtml("", PRINTFRIENDLY, ds).equals(view));

        String copy = file.replace("report.xml", "reportcopy.xml");
        root.save(copy);
        // Saving writes a UTF-8 header even though the source file was ISO-8859-1.
        assertTrue(Files.readString(new File(copy).toPath(), StandardCharsets.UTF_8).startsWith(LayoutRoot.getXmlHeaderLine("UTF-8") + "\n<layout type=\"report\">"));
        // A saved copy parses back to the same XML, so the round trip loses nothing.
        assertEquals(root.generateXML(""), LayoutRoot.parseFile(copy, null).generateXML(""));
    }

    @Test
    void headerPicksTheEncodingAndTheLayoutLineIsOptional() throws Exception {
        for (String enc : new String[] {"ISO-8859-1", "UTF-8"}) {
            // The second argument supplies the layout type, so the file can omit the layout line.
            LayoutRoot root = LayoutRoot.parseFile(layout("enc.xml", enc, BODY), "report");
            assertEquals("Gr\u00f6\u00dfe", root.findPart("Ind").getProperty("label", null), enc);
            assertEquals("RichTextAreaInputMacro", ((Element) root.findPart("Fnd")).m_macro.getClass().getSimpleName());
        }
        String bad = layout("bad.xml", "ISO-8859-1", BODY);
        // A header with no encoding must make parsing fail.
        Files.writeString(new File(bad).toPath(), "<?xml version=\"1.0\"?>\n" + BODY);
        assertThrows(RuntimeException.class, () -> LayoutRoot.parseFile(bad, null));
    }

    @Test
    void addedPartIsSavedAndShownWithItsCheckError() throws Exception {
        String file = layout("added.xml", "UTF-8", "<layout type=\"report\">\n" + BODY);
        LayoutRoot root = LayoutRoot.parseFile(file, null);
        // The new element gets the generated ID element1 and is placed at index 1, after Ind.
        root.findPart("ReportRoot").addChild("Ind", "element", null);
        root.check();
        root.save();
        LayoutRoot saved = LayoutRoot.parseFile(file, null);
        assertEquals("element1", saved.findPart("ReportRoot").getChildren().get(1).getID());
        String html = saved.getHtml("", XMLEDITING, new DBLayoutDataSource(session(Map.of()), "", false));
        assertTrue(html.contains("id=\"addChildForm\"") && html.contains("name=\"cFileName\" value=\"added.xml\""), html);
        // XML-editing mode shows the escaped source of the new element next to its check error.
        assertTrue(html.contains("&lt;element id=&quot;element1&quot;/&gt; <b class=\"layoutError\">element1: no field</b>"), html);
        // Both calls are expected to throw: addChild with an empty first argument on the Ind
        // element, and checkErrorMessages while the check error remains.
        assertThrows(mellevex.exception.IMException.class, () -> saved.findPart("Ind").addChild("", "element", null));
        assertThrows(mellevex.exception.IMException.class, saved::checkErrorMessages);
    }

    @Test
    void freedRenderIdsAreHandedOutAgain() {
        String a = LayoutRoot.generateRenderID(), b = LayoutRoot.generateRenderID();
        assertNotEquals(a, b);
        LayoutRoot.destructRenderStuff(a);
        // A freed ID is handed out again by the next call, so a is freed a second time to clean
        // up.
        assertEquals(a, LayoutRoot.generateRenderID());
        LayoutRoot.destructRenderStuff(a);
        LayoutRoot.destructRenderStuff(b);
    }
}
