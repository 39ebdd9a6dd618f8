/*
 * Declares a single version within a version space: its metadata, branch, labels, creator, dates,
 * predecessor and successors, plus branch creation and removal. Its content can be read or checked
 * out as a DOM Document, through a serializer or stream, or as a library child. Checking in a
 * Document or a library child returns a MinetraVersionIf.
 */
package com.minetra.versioning.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public interface MinetraVersionIf extends MinetraObjectIf {

	public void abort();

	public Map<String, String> getMetadata();
	public MinetraBranchIf getBranch();
	public String getLabel();
	public String getId();
	public MinetraVersionSpaceIf getVersionSpace();
	public Date getDate();
	public MinetraUserIf getCreator();
	public MinetraUserIf getCheckedOutBy();
	public Date getCheckoutDate();
	public MinetraVersionIf getPreviousVersion();
	/**
	 * Successors come back as an iterable of versions rather than a single one, so a version may
	 * have several next versions.
	 */
	public IterableIterator<? extends MinetraVersionIf> getNextVersions();

	public MinetraBranchIf createBranch();
	public MinetraBranchIf createBranch(MinetraLibraryChildIf doc);

	public void remove();

	public IterableIterator<String> getLabels();
	public void addLabel(String label);

	// Get and check out document copies of this version:
	public Document	checkOut();
	public Document checkOut(DOMImplementation doc);
	/**
	 * Output goes through a caller-supplied DOM Load and Save serializer and output, so the caller
	 * controls the serializer's settings and the destination.
	 */
	public void		writeToSerializer(LSSerializer writer, LSOutput output);
	public Document	getAsDocument(DOMImplementation implementation);
	public Document	getAsDocument();
	public void		checkOut(OutputStream out) throws IOException;
	public void		getAsStream(OutputStream out) throws IOException;
	public MinetraLibraryChildIf checkOutLibraryChild(MinetraLibraryIf library);
	public MinetraLibraryChildIf checkOutLibraryChild();
	public MinetraLibraryChildIf getAsLibraryChild(MinetraLibraryIf library);
	public MinetraLibraryChildIf getAsLibraryChild();

	// Check in documents
	public MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf doc);
	public MinetraVersionIf checkIn(Document version);
}
