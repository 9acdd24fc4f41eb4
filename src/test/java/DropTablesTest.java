import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DropTablesTest {
    @Test
    public void droppedTablesAreNotRebuilt() {
        Fixtures.target(8, 8);
        Rasteriser.method386();
        assertNull(Rasteriser.anIntArray768);
        assertNull(Rasteriser.anIntArray769);
        assertNull(Rasteriser.anIntArray770);
        assertNull(Rasteriser.textures);
        assertNull(Rasteriser.anIntArray778);
        assertNull(Rasteriser.anIntArray780);
        assertThrows(NullPointerException.class, () -> Rasteriser.method395(0.5));
    }
}
