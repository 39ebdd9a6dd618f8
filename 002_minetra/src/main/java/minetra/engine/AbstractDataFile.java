package minetra.engine;

import com.minetra.core.interfaces.MinetraFileIf;

/**
 * Base for data files. Subclasses supply getFileId and the MinetraFileIf methods.
 */
public abstract class AbstractDataFile implements MinetraFileIf {
    /**
     * Abstract so that every concrete data file has to report its own id.
     */
    public abstract long getFileId();
}
