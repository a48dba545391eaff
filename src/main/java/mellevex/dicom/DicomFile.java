package mellevex.dicom;

/** A parsed DICOM file, its values looked up by the database's column names. */
public class DicomFile {
    private static final String[][] DBNAMES = {{"PBACQDATE", "0008,0022"}, {"PBACQTIME", "0008,0032"}};

    DicomParser m_parser;

    DicomFile(DicomParser parser) {
        m_parser = parser;
    }

    public static DicomFile createDicomFile(DicomParser parser) {
        return new DicomFile(parser);
    }

    public DicomParser getDicomParser() {
        return m_parser;
    }

    /** @return the file's value for the database column <code>name</code>, null if none */
    public String getValueForDbName(String name) {
        for (String[] n : DBNAMES) {
            if (n[0].equals(name)) {
                return m_parser.getValue(n[1]);
            }
        }
        return null;
    }
}
