package com.minetra.anttasks.types;

/**
 * The base class for the Ant types that name a library child by its path in a database.
 */
public class PathDataType extends BasicDataType {

    /**
     * The path of the library child, such as "/" for the root library.
     */
    private String path;

    /**
     * Get the path. An unset path fails the build with message 20000.
     */
    public String getPath() {
        // Checked on read, not on set, so an unset path fails only when a task asks for it.
        require(path, "path");
        return path;
    }

    /**
     * Set the path.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
