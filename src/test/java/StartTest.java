/*
 * Starts the MIDlet without passing the trial, checks the trial screen, the default rates, date
 * and names, and the single saved record, then ends the countdown and checks the converter view's
 * commands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import common.CMIDlet;
import unnamed.ConverterCanvas;

public class StartTest {

    @Test
    public void startShowsTheTrialThenTheConverter() throws Exception {
        ConverterCanvas canvas = Phone.start();

        // State 70 is the trial screen, with its countdown still running.
        assertEquals(70, canvas.state);
        assertTrue(canvas.countdown > 250);
        assertEquals("June 17, 2005", CMIDlet.rateDate);
        assertEquals("1.22810", CMIDlet.rates.get("USD"));
        assertEquals("Euro", CMIDlet.currencyNames.get("EUR"));
        // the defaults were saved on the first run
        RecordStore saved = RecordStore.openRecordStore("qcc", false);
        assertEquals(1, saved.getNumRecords());
        saved.closeRecordStore();

        Phone.passTrial(canvas);
        assertEquals(10, canvas.state);
        assertEquals(Arrays.asList("About", "Exit", "Help", "Update"), Phone.commands(canvas));
    }
}
