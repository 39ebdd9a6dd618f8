/*
 * Declares a named container of branches and versions. A branch can be looked up by label or id
 * and a version by id or label, and the whole space can be removed.
 */
package com.minetra.versioning.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.util.interfaces.IterableIterator;

public interface MinetraVersionSpaceIf extends MinetraObjectIf {

	public IterableIterator<? extends MinetraBranchIf> getBranches();
	public MinetraBranchIf getBranchByLabel(String label);
	public MinetraBranchIf getBranchById(String branchId);

	public IterableIterator<? extends MinetraVersionIf> getVersions();
	public MinetraVersionIf getVersionById(String versionId);
	public MinetraVersionIf getVersionByLabel(String label);

	public String getName();
	public void remove();

}
