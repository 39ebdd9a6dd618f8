package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;

/**
 * Task to deserialize user objects from a record file.
 */
public class DeserializeUsers extends MinetraTask {

    private String file;

/** Gets the name of the file to deserialize.
 */
    public String getFile() {
        return file;
    }
/** Set the value of the file to deserialize the user objects. */
    public void setFile(String file) {
        this.file = file;
    }

/** Reads the users from a record file into the database. */
    @Override
    public void minetraExecute(Database database) { 
        try {
        	// A file that cannot be opened raises FileNotFoundException, which is reported as a
        	// BuildException carrying the cause.
        	InputStream in = new BufferedInputStream(new FileInputStream(file));
            MinetraDatabaseIf db = getDatabase();
            // Users are read into the database returned by getDatabase, not into the descriptor
            // argument.
            db.deserializeUsers(in);
        } catch (IOException ioe) {
            throw new BuildException(ioe.getMessage(), ioe);
        }
    }

}
