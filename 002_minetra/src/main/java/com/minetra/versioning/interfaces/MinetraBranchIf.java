/*
 * Declares a branch of versioned content. A branch has labels and an id, and its head can be read
 * as a library child or a document. Its versions can be listed, optionally ordered, or the one for
 * a date can be fetched. The branch can be deleted, and it hands out checkouts of nodes or
 * metadata fields, which a check-in call returns as a version.
 */
package com.minetra.versioning.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Date;
import java.util.Map;

import org.w3c.dom.Node;

public interface MinetraBranchIf extends MinetraObjectIf {

	public IterableIterator<String> getLabels();
	public void addLabel(String label);

	public String getId();
	public MinetraLibraryChildIf getHeadLibraryChild();
	public MinetraDocumentIf getHeadDocument();

	public IterableIterator<? extends MinetraVersionIf> getVersions();
	public IterableIterator<? extends MinetraVersionIf> getVersions(boolean ordered);
	public MinetraVersionIf getVersionByDate(Date date);

	public void delete();

	public MinetraCheckoutIf checkOutNode(Node node, Object metadata);
	public MinetraCheckoutIf checkOutMetadataField(String key);
	public IterableIterator<? extends MinetraCheckoutIf> getCheckouts();
	/**
	 * The wildcard bounds accept maps between any Node subtypes, such as Element to Element.
	 */
	public MinetraVersionIf checkInNodesAndMetadata(Map<? extends Node, ? extends Node> labeledCopies,
			Map<String, String> metadata, int check);
}
