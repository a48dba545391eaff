/*
 * Renders a layout field as a rich-text editor script in editing mode and as read-only HTML
 * otherwise. getHtml reads the plain value and the stored HTML, uses the HTML only when the plain
 * value matches its checksum, and otherwise shows the HTML-encoded plain value. Used HTML that
 * contains a closing div goes through cleanUpHTML. checkProperties sets the editor width, which
 * getHtml passes to writeRichText.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StyleToolbox;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.util.Helper;
import mellevex.util.JSHelper;

import java.io.IOException;

public class RichTextAreaInputMacro extends TextInputMacro {
	/**
	 * Property key read by checkProperties to override the editor width.
	 */
	public final static String WIDTH = "width";


	protected String width   = "100%";
	
	
	/**
	 *  Replaces typographic quotes by plain ones and line breaks by blanks.
	 *
	 * @param  text          the text to make safe for the rich text editor
	 *
	 */

	public static String rteSafe(String text)  { 
	      				 // Line breaks become blanks so the value stays on one line inside the
	      				 // generated writeRichText call.
	      				 return text.replace((char) 0x91, '\'').
	                      replace((char) 0x92, '\'').
	                      replace((char) 0x93, '"').
	                      replace((char) 0x94, '"').
	                      replace('\n', ' ').
	                      replace('\r', ' ');
	}

	/**
	 * Writes the script and style includes plus the initRTE call. The writeRichText function that
	 * getHtml's editing script calls is not defined in this class.
	 */
	public static void printIncludeAndInit(IMSession imSession)
			throws IOException {
			JSHelper.printJsInclude(imSession.out,"/cases/js/rte_lang/en.js");
			JSHelper.printJsInclude(imSession.out, "/cases/js/richtext.js");
            imSession.out.println(StyleToolbox.getStyleFile("/cases/rtef/rte.css"));
            imSession.out.println(StyleToolbox.getStyleFile("/cases/rtef/MsWord.css"));
			imSession.out.println(
							"\n<SCRIPT LANGUAGE=\"JavaScript\">\n\tinitRTE('/cases/rtef/images/', '/cases/rtef/', '', true);\n</script>");
			
	
	}
	
	
	/**
	 *  Constructor for the RichTextAreaInputMacro object
	 *
	 */

	public RichTextAreaInputMacro(LayoutPart field) {
		super(field);
	}


	@Override
	public void checkProperties() throws IMException {
		super.checkProperties();
		// Runs after the superclass checks. The current width ("100%" unless already changed) is
		// the default when the property is absent.
		width = getProperty(WIDTH, width);
	}


	/**
	 *  Removes the margin-left div containers (keeping their content) and
	 *  converts the report alignment classes into align attributes.
	 *
	 * @param  html  the html content
	 * @return       the cleaned up html
	 */

    public static String cleanUpHTML(String html) {
        Helper.writeTextFile(IMEnvBase.getEnv("TMP") + "/cleanUpHTML.txt", html);
        String oldHtml = html;

        String lowerHtml = html.toLowerCase();
        // Positions are found in the lowercase copy, which makes the search case-insensitive, and
        // are then applied to html.
        int containerStart = lowerHtml.indexOf("<div style=margin-left:");
        while (containerStart != -1) {
            int containerPos = containerStart + 1;
            int depth = 1;
            int containerEnd = -1;
            // Finds the matching close tag by counting nested opens: each "<div" before the next
            // "</div>" raises depth, and each close lowers it. Example: "<div
            // style=margin-left:9><div>a</div></div>" reaches depth 2, drops to 1 at the first
            // close and to 0 at the second.
            while (depth > 0) {
               containerEnd = lowerHtml.indexOf("</div>", containerPos);
               int nextContainerStart = lowerHtml.indexOf("<div", containerPos);

               if (nextContainerStart >= 0 && containerEnd >= nextContainerStart){
                   depth++;
                   containerPos = nextContainerStart+1;
               }
               else {
                   if (containerEnd < 0) {
                       // No closing tag is left while depth is still positive, so the whole input
                       // is rejected.
                       throw new RuntimeException("malformed html content: "+oldHtml);
                   }
                   depth--;
                   containerPos = containerEnd+1;
               }
            }

            // The closing tag is cut first because it lies after the opening one, so
            // containerStart stays valid. Then the opening tag up to its '>' is cut, which keeps
            // the content.
            html = html.substring(0, containerEnd) + html.substring(containerEnd+6);
            containerEnd = html.indexOf('>', containerStart);
            html = html.substring(0, containerStart) + html.substring(containerEnd+1);
            lowerHtml = html.toLowerCase();
            // Searching again from the start also catches nested or later margin-left containers
            // exposed by this pass.
            containerStart = lowerHtml.indexOf("<div style=margin-left:");
        }

        html = Helper.replaceCaseInsensitively(html, "<div class=report_left>", "<div align=\"left\">");
        html = Helper.replaceCaseInsensitively(html, "<div class=report_center>", "<div align=\"center\">");
        html = Helper.replaceCaseInsensitively(html, "<div class=report_right>", "<div align=\"right\">");

        return html;
    }

	
	public String getHtml(String originalName,  OperatingMode operatingMode, LayoutDataSource layoutDS, String ajaxTableID) {
		String value = getValue(layoutDS, ajaxTableID);
		value = (value == null) ? "" : value;
		String html = getHTMLValue(layoutDS);
		html = (html == null) ? "" : html;

		// A mismatch between the plain value and the checksum means the stored HTML is not used,
		// and the encoded plain value is shown instead.
		String checksum = getChecksum(layoutDS);
		if (!isEquivalent(value, checksum)) {
			Helper.DEBUG("checksum failed: "+checksum+" VS "+createChecksum(value));
            html = Helper.htmlEncode(value, false, true);
		} else {
			if (html.toLowerCase().contains("</div>")) {
				html = cleanUpHTML(html);
			}
            else {
                Helper.DEBUG("no conversion needed");
            }
		}


		// The editor is written only when editing and when the data source allows editing this
		// field. The field's form input name becomes the editor's control name.
		if (operatingMode.equals(EDITING) && layoutDS.isEditable(m_field)) {
			String urlControlName = layoutDS.getFormInputName(m_field);
			return	
				"<script language=\"JavaScript\" type=\"text/javascript\">\n" +
				"writeRichText('"+urlControlName+"', "+ JSHelper.toJSON(rteSafe(html))+", '', '"+width+"', true);\n" +
				"</script>"
				;
		}
		else {
			return "<DIV class=\"rteIntDiv\">"+html+"</DIV>";
		}

	}

	/**
	 * Returns the UI name of the field, if there is one.
	 */
	protected String getFieldName() {
		String fuiname = getFieldUIName(m_field.m_sfieldID);
		if (fuiname != null) {
			return fuiname;
		}
		//default: return regular field name
		return m_field.m_sfieldID;
	}

	protected String getValue(LayoutDataSource layoutDS) {
		return getValue(layoutDS, null);
	}

	public String getFocusID(DBLayoutDataSource layoutDS) {
		return null;
	}

}
