package tallavex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringTableTest {

    @Test
    public void languageSwitchPicksTheRow() {
        StringTable.language = 0;
        assertEquals("Выход", StringTable.getString(2));
        // The "To English" option flips the row the same way.
        StringTable.language = 1 - StringTable.language;
        assertEquals("Exit", StringTable.getString(2));
        assertEquals("", StringTable.getString(100000));
        StringTable.language = 0;
    }
}
