package com.minetra.messages;

import com.minetra.error.MinetraExceptionResourceBundle;

public class MinetraGeneralErrorResources extends MinetraExceptionResourceBundle {

	/**
	 * @see java.util.ListResourceBundle
	 */
	@Override
	public Object[][] getContents() { return messageTable; }

	/**
	 * Keys are MinetraGeneralError codes as decimal strings. A code without a row here makes
	 * MinetraResources.getMessage return null.
	 */
	private static final Object[][] messageTable = {
		{asString(MinetraGeneralError.FILE_NOT_FOUND_1), "Could not find file or resolve URL {0}"},
		{asString(MinetraGeneralError.RENAME_FAILED_2), "Could not rename {0} to {1}"},
		{asString(MinetraGeneralError.FILE_EXISTS_1), "File {0} already exists"},
		{asString(MinetraGeneralError.NO_PATH_ATTRIBUTE), "No path attribute found"},
	};

}
