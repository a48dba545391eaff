package mellevex.actions;

/** Tells of each new study of a list: DcAction.runAction1 logs it (there is no mail). */
public class NotifyAction extends DcAction {
    public String getExtension() { return "notify"; }
    public String getName() { return "Notify"; }
    public String getFID() { return "notify"; }
}
