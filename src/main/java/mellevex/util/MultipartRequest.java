package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The parameters of a multipart/form-data request: the one a page received, or one to send.
 * Type 0 is a text value, type 1 a local file that is sent as a file part.
 */
public class MultipartRequest {
    private final List<String[]> m_params = new ArrayList<>();

    public void addParam(String name, String value, int type) {
        m_params.add(new String[]{name, value, Integer.toString(type)});
    }

    public void addOrReplaceParam(String name, String value, int type) {
        for (Iterator<String[]> it = m_params.iterator(); it.hasNext(); )
            if (it.next()[0].equals(name))
                it.remove();
        addParam(name, value, type);
    }

    public String getParameter(String name) {
        for (String[] p : m_params)
            if (p[0].equals(name))
                return p[1];
        return null;
    }

    public String[] getParameterValues(String name) {
        List<String> values = new ArrayList<>();
        for (String[] p : m_params)
            if (p[0].equals(name))
                values.add(p[1]);
        return values.isEmpty() ? null : values.toArray(new String[0]);
    }

    /** Writes the request body, its parts separated by <code>boundary</code>. */
    public void writeTo(OutputStream out, String boundary) throws IOException {
        for (String[] p : m_params) {
            StringBuilder head = new StringBuilder("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"");
            boolean file = "1".equals(p[2]);
            if (file)
                head.append("; filename=\"").append(new File(p[1]).getName()).append("\"\r\nContent-Type: application/octet-stream");
            out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(file ? Files.readAllBytes(new File(p[1]).toPath()) : p[1].getBytes(StandardCharsets.UTF_8));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
