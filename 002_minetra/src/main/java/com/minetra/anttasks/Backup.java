package com.minetra.anttasks;

import com.minetra.anttasks.types.Database;

/**
 * Creates a backup from a database federation.
 * 
 * <PRE>
 * &lt;!-- Creates a backup of the given database decided by the databaseref id--&gt;
 * &lt;backup file="full.backup"  databaseref="mydatabase" incremental="false"/&gt;
 * 
 * &lt;!-- Standalone backup example, sets the flag next to incremental --&gt;
 * &lt;backup file="inc.backup" databaseref="id" incremental="true" standalone="true" /&gt;
 * </PRE> 
 * 
 * Options set in this command:
 * <UL>
 *   <LI><b>file</b> (String, required): name of the file to backup the database to</LI>
 *   <LI><b>overwrite</b> (Boolean): overwrite backup file if it exists, default is false</LI>
 *   <LI><b>incremental</b> (Boolean): flag to indicate that a incremental backup should be performed, default is false</LI>
 *   <LI><b>keeplogfiles</b> (Boolean): flag to indicate that the transaction logs should not be removed after the backup, default is false</LI>
 *   <LI><b>standalone</b> (Boolean): flag to indicate that this incremental backup is/has to become a standalone backup, default is false</LI>
 * </UL>
 */
public class Backup extends MinetraTask
{
    /**
     * There is no default. A null file is rejected by require before any backup work starts.
     */
    private String file;

    /**
     * incremental, keeplogfiles, standalone and overwrite all default to false, so an unconfigured
     * task makes a full backup that refuses to replace an existing file.
     */
    private boolean incremental;

    private boolean keeplogfiles;

    private boolean standalone;

    private boolean    overwrite;

    /**
     * Gets the file the backup of the database will be created in.
     *
     * @return the name of the file to backup the database to.
     */
    public String getFile()
    {
        return this.file;
    }

    /**
     * Sets the file the backup of the database will be created in.
     * 
     * @param file
     *                 file to backup the database to.
     */
    public void setFile(String file)
    {
        this.file = file;
    }

    /**
     * Sets whether an existing backup file may be overwritten.
     *
     * @param overwrite
     *                true: will overwrite the backup file if it exists, false:
     *                will make the backup task fail when creating a backup and
     *                the backup file exists.
     */
    public void setOverwrite(boolean overwrite)
    {
        this.overwrite = overwrite;
    }

    /**
     * gets the overwrite attribute, which determines if the backup task may
     * overwrite an existing backup file.
     *
     * @return true when task may overwrite existing backup files, otherwise
     *         false.
     */
    public boolean getOverwrite()
    {
        return this.overwrite;
    }
    
    /**
     * get flag to indicate if an incremental backup should be performed. 
     * 
     * @return true when an incremental backup should be performed, otherwise false.
     */
    public boolean isIncremental()
    {
        return incremental;
    }
    
    /**
     * set flag to indicate that an incremental backup should be performed. 
     * 
     * @param yesno true for an incremental backup, otherwise false.
     */
    public void setIncremental(boolean yesno)
    {
        this.incremental = yesno;
    }
    
    /**
     * get flag to determine if the transaction log files should be preserved after the backup
     * has been created. 
     * 
     * @return true when the log files should be kept, otherwise false.
     */
    public boolean isKeeplogfiles()
    {
        return keeplogfiles;
    }
    
    /**
     * set flag to indicate if the transaction log files after the backup should be kept. 
     * 
     * @param yesno true to keep the log files, otherwise false.
     */
    public void setKeeplogfiles(boolean yesno)
    {
        this.keeplogfiles = yesno;
    }
    
    /**
     * gets flag to indicate if the incremental backup being performed should become a
     * standalone backup.
     *  
     * @return true when the backup should become standalone, otherwise false.
     */
    public boolean isStandalone()
    {
        return standalone;
    }
    
    /**
     * sets the flag which indicates if an incremental backup should become a standalone backup. 
     * 
     * @param yesno true for a standalone backup, otherwise false.
     */
    public void setStandalone(boolean yesno)
    {
        this.standalone = yesno;
    }
    
    /**
     * Performs the actual backup of the database.
     *
     * @param database the database to execute the backup on.
     */
    @Override
    public void minetraExecute(Database database)
    {
        // flags starts at zero, so a plain full backup passes no option bits. Each enabled option
        // adds its own bit. For example, incremental plus standalone gives 1 | 4 = 5, and all
        // three options give 7.
        int flags = 0;
        require(getFile(),"file");
        // option bits: 1 = incremental, 2 = keep log files, 4 = standalone
        if(isIncremental())  flags |= 1;
        if(isKeeplogfiles()) flags |= 2;
        if(isStandalone())   flags |= 4;
        // The bootstrap name is only used in the log line written before the backup. When
        // overwrite is false, an existing file is reported through the failonerror handling of
        // userAction.
        userAction.backup(getSession(),getFile(),flags,database.getBootstrap(),getOverwrite());
    }
}
