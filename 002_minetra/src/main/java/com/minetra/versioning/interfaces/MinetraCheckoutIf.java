/*
 * Declares a checkout taken on a branch: one of two kinds given by the int constants, the
 * checked-out node or metadata key, the user and date, a numeric id, a node copy, and abort.
 */
package com.minetra.versioning.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Date;

import org.w3c.dom.Node;

public interface MinetraCheckoutIf extends MinetraObjectIf {

	public int CHECKOUT_TYPE_NODE = 1;
	public int CHECKOUT_TYPE_METADATA = 2;

	public String DELETE_METADATA_FIELD = new String();

	public MinetraBranchIf getBranch();

	public int getType();
	public MinetraNodeIf getCheckedOutNode();
	public String getCheckedOutMetadataKey();
	public MinetraUserIf getCheckedOutBy();
	public Date getCheckoutDate();

	public long getId();

	public Node getNodeCopy();

	public void abort();
}
