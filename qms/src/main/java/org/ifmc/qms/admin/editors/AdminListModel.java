package org.ifmc.qms.admin.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The rows of an administration table; the table hears of each row added, removed or changed.
 */
public class AdminListModel {

	/** Told of the changes to the rows. */
	public interface Listener {
		void objectAdded(Object o);

		void objectRemoved(Object o);

		void objectChanged(Object o);
	}

	private final List<Object> objects = new ArrayList<Object>();

	private final List<Listener> listeners = new ArrayList<Listener>();

	public AdminListModel() {
	}

	public AdminListModel(Collection<?> objects) {
		if (objects != null) {
			this.objects.addAll(objects);
		}
	}

	public Object[] getObjects() {
		return objects.toArray();
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void addObject(Object o) {
		objects.add(o);
		for (Listener l : new ArrayList<Listener>(listeners)) {
			l.objectAdded(o);
		}
	}

	public void removeObject(Object o) {
		objects.remove(o);
		for (Listener l : new ArrayList<Listener>(listeners)) {
			l.objectRemoved(o);
		}
	}

	/**
	 * The row changed, or is a new copy of a row: it takes the place of the row equal to it, or of
	 * the row of its class with the same id.
	 */
	public void objectChanged(Object o) {
		int index = objects.indexOf(o);
		for (int i = 0; index < 0 && i < objects.size(); i++) {
			Object row = objects.get(i);
			if (row != null && o != null && row.getClass() == o.getClass() && idOf(row) != null
					&& idOf(row).equals(idOf(o))) {
				index = i;
			}
		}
		if (index >= 0) {
			objects.set(index, o);
		}
		for (Listener l : new ArrayList<Listener>(listeners)) {
			l.objectChanged(o);
		}
	}

	/** The value of the row's getId(), or null. */
	private static Object idOf(Object o) {
		try {
			return o.getClass().getMethod("getId").invoke(o);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
