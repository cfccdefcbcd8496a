package MDS2;

import MDS3.beelucid.Err;
import MDS3.beelucid.ValidationSpec;

/**
 * Stand-in for the MDS 2 record validation tool (outside code that cannot be had): loads the plain MDS 2
 * specification (MDS2.spec in the specification folder; none is shipped with the program).
 */
public class basMDS2Validation {

	static ValidationSpec specification;

	public static void LoadMDS2SpecCollections(String specDir) {
		try {
			specification = ValidationSpec.load(specDir, "MDS2.spec");
		} catch (Exception e) {
			Err.Description = e.toString();
			throw new IllegalStateException("The MDS 2 specifications cannot be loaded from " + specDir, e);
		}
	}
}
