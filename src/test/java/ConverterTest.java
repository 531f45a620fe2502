/*
 * Drives one emulated converter screen, shared by the whole class, through key releases, command
 * presses and paints, then checks the slot state kept in CMIDlet. Each test starts from restored
 * defaults, so none depends on what an earlier test left. Typed amounts appear in the selected
 * row's label at once, but the other rows' converted labels change only when the screen is
 * painted.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import common.CMIDlet;
import unnamed.ConverterCanvas;
import unnamed.CurrencyNames;

public class ConverterTest {
    /**
     * Negative codes are arrow keys; the others are character codes: * is 42, # is 35, e is 101, u
     * is 117, R is 82, and the digits 0 to 9 are 48 to 57.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35, KEY_E = 101, KEY_U = 117, KEY_R = 82;
    static ConverterCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.startConverter();
    }

    @Before
    public void defaults() {
        CMIDlet.resetDefaults();
        // Points slot row n at the nth currency, so every row's currency is known before any key
        // is pressed.
        for (int row = 0; row < CMIDlet.slotIndexes.length; row++) {
            CMIDlet.slotIndexes[row] = row;
        }
        Phone.paint(canvas);
    }

    static String currency(int row) {
        // Currencies sit in pairs in the table with the code first, so a slot's index is doubled
        // to reach its code.
        return CurrencyNames.currencyTable[CMIDlet.slotIndexes[row] * 2];
    }

    @Test
    public void typedAmountIsConvertedInTheOtherRows() {
        // Two presses of e step through EEK to EUR in row 0; DOWN, u and UP set row 1 to USD and
        // return the selection to row 0.
        Phone.keys(canvas, KEY_E, KEY_E, DOWN, KEY_U, UP);
        assertEquals("EUR", currency(0));
        assertEquals("USD", currency(1));
        Phone.keys(canvas, 49, 50, 51, 52, POUND, 53);
        // At the default USD rate of 1.22810, 1234.5 euros give 1516.08945, shown rounded to two
        // places with a thousands separator.
        Phone.paint(canvas);
        assertEquals("1234.5", CMIDlet.slotLabels[0]);
        assertEquals("1,516.09", CMIDlet.slotLabels[1]);

        // a lone 0 takes no more zeros and is replaced by the next digit; # adds one point only
        Phone.keys(canvas, STAR, 48, 48);
        assertEquals("0", CMIDlet.slotLabels[0]);
        // The second # is ignored, leaving 0.04; painting then gives 0.04 × 1.22810 ≈ 0.049, shown
        // as 0.05.
        Phone.keys(canvas, POUND, POUND, 48, 52);
        assertEquals("0.04", CMIDlet.slotLabels[0]);
        Phone.paint(canvas);
        assertEquals("0.05", CMIDlet.slotLabels[1]);
        // The star clears the entry; 0.001 euro is about 0.0012 dollars, which shows as 0.00.
        Phone.keys(canvas, STAR, 48, POUND, 48, 48, 49);
        Phone.paint(canvas);
        assertEquals("0.00", CMIDlet.slotLabels[1]);

        // an entry stops growing at its length limit
        Phone.keys(canvas, STAR);
        // Twenty nines are typed, but only thirteen are kept.
        for (int i = 0; i < 20; i++) {
            Phone.keys(canvas, 57);
        }
        assertEquals("9999999999999", CMIDlet.slotLabels[0]);
    }

    @Test
    public void upAndDownMoveTheSelectionWrapAndClearTheAmounts() {
        Phone.keys(canvas, 55, DOWN);
        assertEquals(1, CMIDlet.selected);
        assertEquals("0", CMIDlet.slotLabels[0]);
        // Two UPs from row 1 pass row 0 and wrap to the last row.
        Phone.keys(canvas, UP, UP);
        assertEquals(canvas.rowCount - 1, CMIDlet.selected);
        Phone.keys(canvas, DOWN);
        assertEquals(0, CMIDlet.selected);
    }

    @Test
    public void leftRightAndLettersChangeTheRowsCurrency() {
        Phone.keys(canvas, LEFT);
        assertEquals("ZAR", currency(0));
        Phone.keys(canvas, RIGHT, RIGHT);
        assertEquals("BGN", currency(0));
        // A letter jumps to the next code starting with it: e goes from BGN to EEK, and again to
        // EUR.
        Phone.keys(canvas, KEY_E);
        assertEquals("EEK", currency(0));
        Phone.keys(canvas, KEY_E);
        assertEquals("EUR", currency(0));
    }

    @Test
    public void helpAndAboutShowTheirBoxAndBackReturns() throws Exception {
        Phone.press(canvas, "Help");
        // State 40 is the help box, whose only command is Back; 10 is the converter view.
        assertEquals(40, canvas.state);
        assertEquals(Arrays.asList("Back"), Phone.commands(canvas));
        Phone.press(canvas, "Back");
        assertEquals(10, canvas.state);

        Phone.press(canvas, "About");
        assertEquals(60, canvas.state);
        Phone.paint(canvas);
        Phone.press(canvas, "Back");
        assertEquals(10, canvas.state);
        assertEquals(Arrays.asList("About", "Exit", "Help", "Update"), Phone.commands(canvas));
    }

    @Test
    public void resetAsksAndYesRestoresAndSavesTheDefaults() throws Exception {
        CMIDlet.rates.put("USD", "2");
        CMIDlet.rateDate = "May 1, 2020";
        // The typed 7 stays in row 0 while R opens the reset question, state 50.
        Phone.keys(canvas, 55, KEY_R);
        assertEquals(50, canvas.state);
        Phone.press(canvas, "No");
        assertEquals(10, canvas.state);
        assertEquals("2", CMIDlet.rates.get("USD"));
        assertEquals("7", CMIDlet.slotLabels[0]);

        Phone.keys(canvas, KEY_R);
        Phone.press(canvas, "Yes");
        assertEquals(10, canvas.state);
        assertEquals("0", CMIDlet.slotLabels[0]);
        // With rates cleared, loadState must read the saved record, which shows that Yes stored
        // the default rates and date.
        CMIDlet.rates = null;
        CMIDlet.loadState();
        assertEquals("1.22810", CMIDlet.rates.get("USD"));
        assertEquals("June 17, 2005", CMIDlet.rateDate);
        assertEquals(Arrays.asList("About", "Exit", "Help", "Update"), Phone.commands(canvas));
    }
}
