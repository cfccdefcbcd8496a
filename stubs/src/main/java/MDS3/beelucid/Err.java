package MDS3.beelucid;

/**
 * Stand-in for the record validation tool's error object (outside code that cannot be had): the text of the
 * last error the tool met.
 */
public class Err {

	public static String Description = "";
}
