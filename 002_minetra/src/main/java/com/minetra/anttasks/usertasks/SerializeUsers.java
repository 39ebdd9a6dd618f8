package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Task to serialize user objects to a record file.
 * 
 */
public class SerializeUsers extends MinetraTask {

    private String file;

    /** Gets the name of the file to serialize.
     */
    public String getFile() {
        return file;
    }
    /** Set the value of the file to write the user objects. */
    public void setFile(String file) {
        this.file = file;
    }

    /** Writes all the users in the database to a record file. */
    @Override
    public void minetraExecute(Database database) {
        MinetraDatabaseIf db = getDatabase();
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // Every user in the database from getDatabase is written. An unwritable path ends in a
            // BuildException carrying the IOException.
            db.serializeUsers(out);
        } catch (IOException ioe) {
            throw new BuildException(ioe.getMessage(), ioe);
        }
    }

}
