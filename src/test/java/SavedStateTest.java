import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import common.CMIDlet;
import unnamed.ConverterCanvas;
import unnamed.CurrencyNames;

public class SavedStateTest {

    @Test
    public void savedStateAndCustomCurrenciesComeBackAtTheNextStart() throws Exception {
        ConverterCanvas first = Phone.startConverter();
        CMIDlet.slotIndexes[1] = 9; // EUR
        CMIDlet.slotLabels[1] = "2";
        CMIDlet.selected = 1;
        CMIDlet.rateDate = "May 1, 2020";
        CMIDlet.rates.put("USD", "1.5");
        // Custom currencies are flat triples of code, name and units per euro.
        CMIDlet.customCurrencies.addElement("HAM");
        CMIDlet.customCurrencies.addElement("Hamburgers");
        CMIDlet.customCurrencies.addElement("4.20");
        CMIDlet.customCurrencies.addElement("ZZZ");
        CMIDlet.customCurrencies.addElement("Zorkmids");
        CMIDlet.customCurrencies.addElement("2");
        CMIDlet.saveState();
        // Reset after saving, so what the restart shows can only come from the store.
        CMIDlet.resetDefaults();

        // the host starts the MIDlet again
        ((CMIDlet) MIDletBridge.getCurrentMIDlet()).startApp();
        // Waits until startApp has put up a new screen in place of the first.
        ConverterCanvas canvas = Phone.waitFor(() -> Phone.screen() != first ? Phone.screen() : null);
        assertEquals(9, CMIDlet.slotIndexes[1]);
        assertEquals("2", CMIDlet.slotLabels[1]);
        assertEquals(1, CMIDlet.selected);
        assertEquals("May 1, 2020", CMIDlet.rateDate);
        assertEquals("1.5", CMIDlet.rates.get("USD"));
        assertEquals(Arrays.asList("HAM", "Hamburgers", "4.20", "ZZZ", "Zorkmids", "2"), CMIDlet.customCurrencies);

        // A custom code is listed with a + and sorted in by its code.
        int ham = Arrays.asList(CurrencyNames.currencyTable).indexOf("HAM+");
        assertEquals(Arrays.asList("GBP", "Pound Sterling", "HAM+", "Hamburgers", "HUF"),
                Arrays.asList(CurrencyNames.currencyTable).subList(ham - 2, ham + 3));
        // one that sorts after every other is listed last
        assertEquals(Arrays.asList("ZAR", "South African Rand", "ZZZ+", "Zorkmids"),
                Arrays.asList(CurrencyNames.currencyTable).subList(CurrencyNames.currencyTable.length - 4, CurrencyNames.currencyTable.length));

        Phone.passTrial(canvas);
        // UP to row 0, h to HAM+, DOWN to row 1 (EUR), then 2: row 0 shows 2 × 4.20 = 8.40.
        Phone.keys(canvas, -1, 104, -2, 50);
        Phone.paint(canvas);
        assertEquals("HAM+", CurrencyNames.currencyTable[CMIDlet.slotIndexes[0] * 2]);
        assertEquals("8.40", CMIDlet.slotLabels[0]);

        // a truncated record: the MIDlet starts on the defaults, and what it saves next comes back
        RecordStore.deleteRecordStore("qcc");
        RecordStore store = RecordStore.openRecordStore("qcc", true);
        // A one-byte record can't be read as saved state, so loading falls back to the defaults.
        store.addRecord(new byte[] {9}, 0, 1);
        store.closeRecordStore();
        CMIDlet.rates = null; // as in a new run
        ((CMIDlet) MIDletBridge.getCurrentMIDlet()).startApp();
        // No wait here: startApp has loaded the state before it returns.
        assertEquals("1.22810", CMIDlet.rates.get("USD"));
        CMIDlet.rateDate = "May 2, 2020";
        CMIDlet.saveState();
        CMIDlet.loadState();
        assertEquals("May 2, 2020", CMIDlet.rateDate);
    }
}
