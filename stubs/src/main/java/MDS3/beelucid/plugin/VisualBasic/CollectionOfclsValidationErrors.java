package MDS3.beelucid.plugin.VisualBasic;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the record validation tool's error collections (outside code that cannot be had): the entries
 * in the order they were found, indexed from 1 to Count() as a Visual Basic collection is.
 */
public class CollectionOfclsValidationErrors {

	private final List<clsValidationError> items = new ArrayList<clsValidationError>();

	public int Count() {
		return items.size();
	}

	public clsValidationError get_Item(int index) {
		return items.get(index - 1);
	}

	public void Add(clsValidationError error) {
		items.add(error);
	}
}
