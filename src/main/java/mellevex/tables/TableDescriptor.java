package mellevex.tables;

import mellevex.imtables.IMFieldManager;

/** A table: its parameters and the field manager of its data table. */
public class TableDescriptor {
    TableParams m_params;
    IMFieldManager m_fieldManager;

    /** @param name not used here */
    public TableDescriptor(String name) {
    }

    public void setTableParams(TableParams params) { m_params = params; }
    public void setFieldManager(IMFieldManager fm) { m_fieldManager = fm; }
}
