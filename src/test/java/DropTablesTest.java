import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DropTablesTest {
    @Test
    public void droppedTablesAreNotRebuilt() {
        Fixtures.target(8, 8);
        Class25_Sub1_Sub4_Sub1.method386();
        assertNull(Class25_Sub1_Sub4_Sub1.anIntArray768);
        assertNull(Class25_Sub1_Sub4_Sub1.anIntArray769);
        assertNull(Class25_Sub1_Sub4_Sub1.anIntArray770);
        assertNull(Class25_Sub1_Sub4_Sub1.aClass25_Sub1_Sub4_Sub4Array772);
        assertNull(Class25_Sub1_Sub4_Sub1.anIntArray778);
        assertNull(Class25_Sub1_Sub4_Sub1.anIntArray780);
        assertThrows(NullPointerException.class, () -> Class25_Sub1_Sub4_Sub1.method395(0.5));
    }
}
