package mellevex.layout.validator;

import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.LayoutDataSource;

import java.util.HashSet;
import java.util.Set;

/** Checks a layout's fields against the values of a data source before it is rendered. */
public class Validator {
  private final LayoutDataSource m_ds;
  private final LayoutRoot m_root;
  private final Set<LayoutPart> m_missing = new HashSet<>();

  private Validator(LayoutDataSource ds, LayoutRoot root) {
    m_ds = ds;
    m_root = root;
  }
  /** @return a new validator, set on root */
  public static Validator getValidator(LayoutDataSource ds, LayoutRoot root) {
    Validator v = new Validator(ds, root);
    root.setValidator(v);
    return v;
  }
  /** Finds the mandatory fields that have no value. */
  public void doPreValidation() {
    m_missing.clear();
    m_root.checkMandatory(this);
  }
  public void checkMandatory(LayoutPart part, String field) {
    String v = m_ds.getValue(field);
    if (v == null || v.isBlank()) m_missing.add(part);
  }
  public boolean isMissing(LayoutPart part) {
    return m_missing.contains(part);
  }
}
