package mellevex.imtables;

public class IMFieldManager extends IMBaseFieldManager {
    /** The types table is not read: a value is handed on as the database gives it. */
    public IMFieldManager(String fieldsTable, String typesTable, String dataTable) {
        super(fieldsTable, dataTable);
    }

    /** @return the value on one line, backslashes and line breaks escaped */
    public String displayProcessable(String value, String field) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }
}
