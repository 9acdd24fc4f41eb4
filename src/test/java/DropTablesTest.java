/*
 * Checks that dropTables sets every lookup table to null and that setBrightness then throws
 * NullPointerException instead of rebuilding them.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DropTablesTest {
    @Test
    public void droppedTablesAreNotRebuilt() {
        Fixtures.target(8, 8);
        Rasteriser.dropTables();
        assertNull(Rasteriser.sineTable);
        assertNull(Rasteriser.cosineTable);
        assertNull(Rasteriser.rowOffsets);
        assertNull(Rasteriser.textures);
        assertNull(Rasteriser.textureLastUsed);
        assertNull(Rasteriser.hslToRgb);
        assertThrows(NullPointerException.class, () -> Rasteriser.setBrightness(0.5));
    }
}
