package mellevex.dicom;

import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the top-level tags of a DICOM file from the output of dcmtk's <code>dcmdump</code>. */
public class DicomParser {
    // "(0008,0022) DA [20240101]   # 8, 1 AcquisitionDate"; "(0028,0010) US 512   # ..."
    private static final Pattern LINE = Pattern.compile("^\\((\\w{4},\\w{4})\\) \\w\\w (?:\\[(.*)\\]|([^(\\s]\\S*))\\s+#");

    String m_fileName;
    HashMap<String, String> m_values = new HashMap<String, String>();

    public DicomParser(String fileName) {
        m_fileName = fileName;
    }

    public String getFileName() {
        return m_fileName;
    }

    public void parse() throws IOException, InterruptedException {
        RunCommandResult res = Helper.runCommandEx(new String[] {"dcmdump", "+L", m_fileName}, null);
        if (res.getExitCode() != 0) {
            throw new IOException("dcmdump " + m_fileName + ": " + res.getError());
        }
        m_values.clear();
        for (String line : res.getOutput().split("\n")) {
            Matcher m = LINE.matcher(line);
            if (m.find()) {
                m_values.putIfAbsent(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            }
        }
    }

    /** @return the value of tag "gggg,eeee" (lower case hex), null if the file has no value for it */
    public String getValue(String tag) {
        return m_values.get(tag);
    }
}
