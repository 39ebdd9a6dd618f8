package com.minetra.messages;

import com.minetra.error.MinetraExceptionResourceBundle;

/**
 * Resources for backup/restore Exceptions
 */
public final class MinetraBackupResources extends MinetraExceptionResourceBundle {

  /**
   * Bootstrap file not found. Most probably you didn't restore the full backup before restoring the incremental one.
   */
  public static final int BOOTSTRAP_PROBABLY_WRONG_ORDER = 1;

  /**
   * Incremental backup file does not belong to this federation.
   */
  public static final int BOOTSTRAP_FEDERATION_MISMATCH = 2;

  /**
   * Attempting incremental backup without preceding full backup.
   */
  public static final int INCREMENTAL_WITHOUT_FULL = 3;

  /**
   * Invalid magic number in backup data, not a backup file.
   */
  public static final int INVALID_MAGIC_NUMBER = 4;

  /**
   * Incompatible version number in backup data.
   */
  public static final int VERSION_ERROR = 5;

  /**
   * Attempt to restore incremental backup at incorrect time, probably because a server was run on the federation after restoring the previous full or incremental backup.
   */
  public static final int INCORRECT_RESTORE_TIME = 6;

  /**
   * Unexpected end of backup data.
   */
  public static final int UNEXPECTED_EOF = 7;


  /**
   * @see java.util.ListResourceBundle
   */
  @Override
  public Object[][] getContents() {
    // This returns the shared array itself, with one row per code above, keyed by the decimal form
    // of the code.
    return messageTable;
  }

  /**
   * Only two templates take arguments: key 1 uses {0} for the bootstrap file, and key 5 uses {0}
   * for the expected version and {1} for the version found. All others are fixed text. Keys are
   * only unique within this bundle.
   */
  private static final Object[][] messageTable = {
    {asString(BOOTSTRAP_PROBABLY_WRONG_ORDER), "Bootstrap file {0} not found. Most probably you didn''t restore the full backup before restoring the incremental one."},
    {asString(BOOTSTRAP_FEDERATION_MISMATCH), "Incremental backup file does not belong to this federation"},
      {asString(INCREMENTAL_WITHOUT_FULL), "Attempting incremental backup without preceding full backup"},
      {asString(INVALID_MAGIC_NUMBER), "Invalid magic number in backup data, not a backup file"},
      {asString(VERSION_ERROR), "Incompatible version number in backup data: expected {0} found {1}"},
      {asString(INCORRECT_RESTORE_TIME), "Attempt to restore incremental backup at incorrect time, probably because a server was run on the federation after restoring the previous full or incremental backup"},
      {asString(UNEXPECTED_EOF), "Unexpected end of backup data"},
  };
}
