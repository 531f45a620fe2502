import static org.junit.Assert.assertEquals;

import java.util.Arrays;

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
        CMIDlet.customCurrencies.addElement("HAM");
        CMIDlet.customCurrencies.addElement("Hamburgers");
        CMIDlet.customCurrencies.addElement("4.20");
        CMIDlet.saveState();
        CMIDlet.resetDefaults();

        // the host starts the MIDlet again
        ((CMIDlet) MIDletBridge.getCurrentMIDlet()).startApp();
        ConverterCanvas canvas = Phone.waitFor(() -> Phone.screen() != first ? Phone.screen() : null);
        assertEquals(9, CMIDlet.slotIndexes[1]);
        assertEquals("2", CMIDlet.slotLabels[1]);
        assertEquals(1, CMIDlet.selected);
        assertEquals("May 1, 2020", CMIDlet.rateDate);
        assertEquals("1.5", CMIDlet.rates.get("USD"));
        assertEquals(Arrays.asList("HAM", "Hamburgers", "4.20"), CMIDlet.customCurrencies);

        int ham = Arrays.asList(CurrencyNames.currencyTable).indexOf("HAM+");
        assertEquals(Arrays.asList("GBP", "Pound Sterling", "HAM+", "Hamburgers", "HUF"),
                Arrays.asList(CurrencyNames.currencyTable).subList(ham - 2, ham + 3));

        Phone.passTrial(canvas);
        Phone.keys(canvas, -1, 104, -2, 50);
        Phone.paint(canvas);
        assertEquals("HAM+", CurrencyNames.currencyTable[CMIDlet.slotIndexes[0] * 2]);
        assertEquals("8.40", CMIDlet.slotLabels[0]);
    }
}
