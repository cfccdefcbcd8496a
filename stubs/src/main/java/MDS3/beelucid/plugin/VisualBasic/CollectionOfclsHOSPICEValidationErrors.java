package MDS3.beelucid.plugin.VisualBasic;

/**
 * Stand-in for the record validation tool's collection of hospice record errors (outside code that cannot be
 * had).
 */
public class CollectionOfclsHOSPICEValidationErrors extends CollectionOfclsValidationErrors {
}
