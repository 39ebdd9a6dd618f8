/*
 * Keeps a library's version spaces in a linked list whose head pointer is stored in the library
 * itself. New spaces are prepended, and releasing one destroys it only when it was actually
 * unlinked.
 */
package minetra.engine;

/**
 * Administration of all the VersionSpaces of a library.
 */
public final class VersionSpaceSet
	extends LinkedNodeList<VersionSpace>
{

	private final StoredLibrary library;
	
	public VersionSpaceSet(StoredLibrary lib) {
	  this.library = lib;
	}
	
	public void addVersion(VersionSpace versionSpace){
		PageNodeEntry vlnode = PageNodeEntry.create(library,versionSpace);
		prepend(vlnode);
	}

	public void removeVersion(VersionSpace versionSpace){
		unlinkElement(versionSpace);
	}

	@Override
	public PageEntry<VersionSpace> getHead(){
		return library.getVersionSpacesListHead();
	}

	@Override
	public void setHead(PageEntry<VersionSpace> node){
		library.setVersionSpacesListHead((PageNodeEntry)node);
	}

	@Override
	public void releaseElement(VersionSpace o){
		if (unlinkElement(o))
			o.destroy();
	}
}
