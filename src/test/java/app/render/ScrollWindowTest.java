package app.render;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** ScrollWindow's string helpers, which the item texts and HUD notices are built with. */
public class ScrollWindowTest {

    @Test(timeout = 5000)
    public void anEmptyDelimiterLeavesTheTextWhole() {
        assertArrayEquals(new String[] {"a=b"}, ScrollWindow.split("a=b", ""));
        assertEquals("a=b", ScrollWindow.replaceAll("a=b", "", "+"));
    }
}
