package mellevex.tables;

/** The data of a table row, by field code. */
public abstract class Result {
    public abstract String getValue(String field);
}
