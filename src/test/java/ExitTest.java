/*
 * Starts the converter, reads its private rateLoader field by reflection, types 42 and presses
 * Exit, then checks that the screen and fetcher loops stopped, that the emulator's current MIDlet
 * changed, and that 42 was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import common.CMIDlet;
import unnamed.ConverterCanvas;
import unnamed.RateFetcher;

public class ExitTest {

    @Test
    public void exitSavesStopsBothLoopsAndEndsTheMidlet() throws Exception {
        ConverterCanvas canvas = Phone.startConverter();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Field rateLoader = ConverterCanvas.class.getDeclaredField("rateLoader");
        rateLoader.setAccessible(true);
        RateFetcher fetcher = (RateFetcher) rateLoader.get(canvas);
        Phone.keys(canvas, 52, 50);

        Phone.press(canvas, "Exit");
        assertFalse(canvas.running);
        assertFalse(fetcher.running);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // Overwriting the label first shows that loadState, not the value left in memory, brings
        // 42 back.
        CMIDlet.slotLabels[0] = "0";
        CMIDlet.loadState();
        assertEquals("42", CMIDlet.slotLabels[0]);
    }
}
