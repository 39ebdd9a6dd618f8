package minetra.engine;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;

/**
 * Maps the paths stored in a backup or a master's log onto paths relative to the bootstrap
 * directory of the federation being restored or replicated: a relative path is kept, an absolute
 * one is replaced by its last element, so the files land in a directory of that name beside the
 * new bootstrap file.
 */
public final class RelativePathMapper implements MinetraFederationFactoryIf.PathMapper {

    public String getPath(String originalPath, String databaseName, String segmentId) {
        if (originalPath == null || !isAbsolute(originalPath)) {
            return originalPath;
        }
        // Both separators are looked at, as the paths may come from another platform.
        int end = originalPath.length();
        // Trailing separators are dropped first, so "/data/db/" gives "db" and not an empty name.
        while (end > 0 && isSeparator(originalPath.charAt(end - 1))) {
            end--;
        }
        int start = end;
        // The scan also stops at ':', so "C:" alone maps to an empty string and "C:db" maps to
        // "db".
        while (start > 0 && !isSeparator(originalPath.charAt(start - 1)) && originalPath.charAt(start - 1) != ':') {
            start--;
        }
        return originalPath.substring(start, end);
    }

    private static boolean isAbsolute(String path) {
        // A leading separator, or a letter followed by ':', counts as absolute. "C:db" is
        // therefore absolute, while "db/x" is returned unchanged.
        return (path.length() > 0 && isSeparator(path.charAt(0)))
                || (path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0)));
    }

    private static boolean isSeparator(char c) {
        return c == '/' || c == '\\';
    }
}
