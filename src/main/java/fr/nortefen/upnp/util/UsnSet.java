/*
 * Set of USN objects, deduplicated by their text form, which filter narrows to one device.
 */
package fr.nortefen.upnp.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class UsnSet extends HashSet {

	private static final long serialVersionUID = 252255369171012344L;

	public UsnSet() {
		super();
	}

	public UsnSet(Collection c) {
		super(c);
	}

	public UsnSet filter(String udn) {
		UsnSet target = new UsnSet();
		for (Iterator i = this.iterator(); i.hasNext();) {
			USN usn = (USN) i.next();
			// Matches the UDN exactly, so the argument needs the "uuid:" prefix that every USN
			// keeps.
			if (usn.hasUDN(udn))
				target.add(usn);
		}
		return target;
	}

}
