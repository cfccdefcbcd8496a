package MDS3.beelucid.plugin.VisualBasic;

/**
 * Stand-in for the record validation tool's collection of MDS 2 record errors (outside code that cannot be
 * had).
 */
public class CollectionOfclsMDS2ValidationErrors extends CollectionOfclsValidationErrors {
}
