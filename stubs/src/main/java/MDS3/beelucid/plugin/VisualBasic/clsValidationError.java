package MDS3.beelucid.plugin.VisualBasic;

/**
 * Stand-in for the record validation tool's error entry (outside code that cannot be had): one finding of a
 * check, with public fields as the callers read them.
 */
public class clsValidationError {

	/** FATAL, ERROR or WARNING */
	public String Type;
	public String id;
	public String itemID;
	public String itemvalue;
	public String Text;

	public clsValidationError(String type, String id, String itemID, String itemvalue, String text) {
		this.Type = type;
		this.id = id;
		this.itemID = itemID;
		this.itemvalue = itemvalue;
		this.Text = text;
	}
}
