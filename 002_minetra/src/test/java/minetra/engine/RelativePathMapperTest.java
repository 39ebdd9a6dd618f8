package minetra.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RelativePathMapperTest {

    @Test
    public void absolutePathsKeepTheirLastElementOnly() {
        RelativePathMapper mapper = new RelativePathMapper();
        // A trailing separator does not count: the last element of "/srv/old/data/" is "data".
        assertEquals("data", mapper.getPath("/srv/old/data/", "db", "default"));
        assertEquals("log", mapper.getPath("C:\\minetra\\log", null, null));
        // A relative path comes back unchanged.
        assertEquals("data/db", mapper.getPath("data/db", "db", "default"));
        assertNull(mapper.getPath(null, "db", "default"));
    }
}
