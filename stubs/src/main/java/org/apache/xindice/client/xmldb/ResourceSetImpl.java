/*
 * Stand-in for a Xindice query result set, which no registry serves: the resources a query found,
 * in order. Members nothing calls answer NOT_IMPLEMENTED.
 */
package org.apache.xindice.client.xmldb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

public class ResourceSetImpl implements ResourceSet {

	private final List<Resource> resources = new ArrayList<Resource>();

	public void addResource(Resource res) {
		resources.add(res);
	}

	public ResourceIterator getIterator() {
		final Iterator<Resource> it = resources.iterator();
		return new ResourceIterator() {
			public boolean hasMoreResources() {
				return it.hasNext();
			}

			public Resource nextResource() throws XMLDBException {
				if (!it.hasNext()) {
					throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, "no more resources");
				}
				return it.next();
			}
		};
	}

	public Resource getResource(long index) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void addAll(ResourceSet set) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void removeResource(long index) throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public Resource getMembersAsResource() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public long getSize() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}

	public void clear() throws XMLDBException {
		throw DatabaseImpl.notImplemented();
	}
}
