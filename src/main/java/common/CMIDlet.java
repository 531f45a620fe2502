/*
 * Starts the converter and keeps its state in static fields that the rest of the program reads and
 * writes: rates as code-to-decimal-string entries, user-defined currencies, slot settings and the
 * rate date. On start it builds code/name lookup maps from CurrencyNames, loads the saved state
 * from the RMS store "qcc", merges custom currencies into the rates and currency table, then shows
 * a ConverterCanvas. On first run the store is created from built-in defaults. The whole state
 * lives in one record, which saveState rewrites whole and loadState reads back field by field in
 * the same order.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ConverterCanvas;
import unnamed.CurrencyNames;

public class CMIDlet extends MIDlet {
    public static RecordStore recordStore = null;
    public static String rateDate = "";
    /**
     * Maps a code to its rate as a decimal string. It stays null until loadState or resetDefaults
     * fills it, so startApp must load before anything reads it.
     */
    public static Hashtable rates = null;
    public static Hashtable currencyNames = new Hashtable(); // "AUD" => "Australian Dollar"
    public static Hashtable currencyCodes = new Hashtable(); // "Australian Dollar" => "AUD"
    public Display display = null;

    /**
     * selected, slotIndexes and slotLabels are saved and loaded with each index as a single byte.
     * resetDefaults sets selected to 0 and every label to "0" but leaves slotIndexes as they are.
     */
    public static int selected = 0;
    public static int slotIndexes[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    public static String slotLabels[] = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0"};

    public static Vector customCurrencies = new Vector();
    /* [code, name, value, code, name, value, ...] - eg:
     * 		"HAM", "Hamburgers", "4.20"
     * Always a multiple of three; can be empty.
     */

    private static String defaultRateDate = "June 17, 2005";
    /**
     * Read in pairs by resetDefaults; each value is already a decimal string, so it goes into
     * rates unchanged.
     */
    private static String defaultRates[] = {
            // amount per 1 EUR
            "EUR", "1",
            "CHF", "1.54410",
            "AUD", "1.58059",
            "THB", "50.50316",
            "SEK", "9.22480",
            "CZK", "29.98406",
            "PLN", "4.07643",
            "SKK", "38.42602",
            "BWP", "6.76639",
            "BHD", "0.46304",
            "MYR", "4.66850",
            "BND", "2.05916",
            "HUF", "248.396",
            "KWD", "0.35873",
            "INR", "53.54516",
            "IDR", "11800.9",
            "AED", "4.51106",
            "SAR", "4.60599",
            "CAD", "1.51007",
            "LVL", "0.69675",
            "USD", "1.22810",
            "CYP", "0.57401",
            "TDD", "7.66212",
            "BGN", "1.97254",
            "JPY", "133.430",
            "PKR", "73.39126",
            "NOK", "7.89975",
            "GBP", "0.67145",
            "LYD", "1.66002",
            "HKD", "9.54790",
            "MUR", "35.97105",
            "SGD", "2.05044",
            "ZAR", "8.14520",
            "QAR", "4.46918",
            "MXN", "13.28927",
            "CLP", "714.754",
            "COP", "2854.10",
            "KRW", "1240.50",
            "ISK", "79.54035",
            "SIT", "239.565",
            "TRY", "1.67758",
            "BRL", "2.93233",
            "VEB", "2640.41",
            "ARS", "3.52772",
            "CNY", "10.17665",
            "LKR", "122.810",
            "OMR", "0.47286",
            "DKK", "7.44757",
            "ILS", "5.50545",
            "MTL", "0.43573",
            "NZD", "1.71357",
            "IRR", "9701.99",
            "ROL", "36184.7", // old leu: RON x 10000
            "RON", "3.61847",
            "NPR", "88.98567",
            "EEK", "15.65000",
            "HRK", "7.31997",
            "RUB", "35.02910",
            "PHP", "68.11043",
            "ALL", "124.198",
            "DZD", "91.98469",
            "DOP", "36.78159",
            "EGP", "7.14128",
            "LTL", "3.4528",
    };

    public CMIDlet() {
        try {
            Image.createImage("/bg2.png"); // result unused
        } catch (IOException e) {
        }
        display = Display.getDisplay(this);
    }

    public final void startApp() {
        // intitialize HashTables
        for (int i = 0; i < CurrencyNames.currencyTable.length / 2; i++) {
            // Each pair is entered both ways. This runs before mergeCustomCurrencies, so custom
            // '+' codes never reach these two maps.
            currencyNames.put(CurrencyNames.currencyTable[i * 2], CurrencyNames.currencyTable[i * 2 + 1]);
            currencyCodes.put(CurrencyNames.currencyTable[i * 2 + 1], CurrencyNames.currencyTable[i * 2]);
        }

        // Must come first: mergeCustomCurrencies reads customCurrencies and writes into rates, and
        // both are set here.
        loadState();
        mergeCustomCurrencies();

        System.out.println("rates: " + rates.size());
        display.setCurrent(new ConverterCanvas(this));
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        notifyDestroyed();
    }

    // #######################################

    public static final void loadState() {
        try {
            // Opening without create throws when the store doesn't exist yet, which is taken as
            // first run. Defaults are then set and written, so the read below finds record 1.
            recordStore = RecordStore.openRecordStore("qcc", false);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            resetDefaults();
            saveState();
        }
        try {
            recordStore = RecordStore.openRecordStore("qcc", false);

            // load data
            byte[] recordData = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
            DataInputStream dis = new DataInputStream(bais);
            // Reads in exactly the order saveState writes: 13 pairs of index byte and label, the
            // selected byte, the rate date, a rate count byte and that many rate strings, then a
            // custom count byte and that many custom strings.
            for (int a = 0; a < slotIndexes.length; a++) {
                slotIndexes[a] = dis.readByte();
                slotLabels[a] = dis.readUTF();
            }
            selected = dis.readByte();
            rateDate = dis.readUTF();
            // readByte is signed, so a count written as 128 or more comes back negative and the
            // loop reads nothing. Counts only round-trip in 0..127.
            final int rateCount = dis.readByte();
            String tempStr = null;
            String currName = null, currValue = null;
            rates = new Hashtable();
            for (int a = 0; a < rateCount; a++) {
                tempStr = dis.readUTF();
                // The first three characters are taken as the code and the rest as the value, eg.
                // "USD1.22810" splits into "USD" and "1.22810".
                currName = tempStr.substring(0, 3); // name EUR, value 1.0
                currValue = tempStr.substring(3, tempStr.length());
                rates.put(currName, currValue);
            }

            // load custom currencies
            final int customCount = dis.readByte();
            // Replaced rather than cleared, so a count of zero or less leaves it empty.
            customCurrencies = new Vector();
            if (customCount > 0) {
                for (int a = 0; a < customCount; a++) {
                    customCurrencies.addElement(dis.readUTF()); // [code, name, value, code, name, value, ...]
                }
            }

            dis.close();
            bais.close();
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (RecordStoreException e) {
            resetDefaults(); // a record that can't be read: start on the defaults
            return;
        } catch (IOException e) {
            resetDefaults();
            return;
        } finally {
            if (recordStore != null) { // still open when the record can't be read: close it, or saveState can't replace it
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
                recordStore = null;
            }
        }
    }

    public static final void saveState() {
        try {
            // Deleting first makes the store be created fresh, so addRecord below returns record
            // ID 1, the ID loadState reads. A missing store just throws here and is ignored.
            RecordStore.deleteRecordStore("qcc");
        } catch (RecordStoreException e) {
        }
        try {
            recordStore = RecordStore.openRecordStore("qcc", true);
        } catch (RecordStoreException e) {
        }
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            // save data
            for (int a = 0; a < slotIndexes.length; a++) {
                dos.writeByte(slotIndexes[a]);
                dos.writeUTF(slotLabels[a]);
            }
            dos.writeByte(selected);
            dos.writeUTF(rateDate);
            // Written as one byte, keeping only the low 8 bits. Hashtable order is unspecified,
            // but loadState puts each entry back by key, so order doesn't matter.
            dos.writeByte(rates.size());
            for (Enumeration e = rates.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                // Code and value are joined with no separator, eg. "EUR" and "1" become "EUR1".
                dos.writeUTF(key + rates.get(key));
            }

            // save custom currencies
            dos.writeByte(customCurrencies.size());
            if (customCurrencies.size() > 0) {
                for (int a = 0; a < customCurrencies.size(); a++) {
                    dos.writeUTF((String) customCurrencies.elementAt(a));
                }
            }

            dos.close();
            baos.close();

            // write the record to RMS
            final byte[] data = baos.toByteArray();
            // The whole state goes into a single record. Any I/O or store error just returns, and
            // nothing is saved.
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (IOException e) {
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    // add user's custom currencies into the main lists
    public static final void mergeCustomCurrencies() {
        if (customCurrencies.size() == 0) {
            return;
        }

        // customCurrencies holds triples of code, name and value, so there are size/3 currencies.
        final int numcurrencies = customCurrencies.size() / 3;
        Vector newTable = new Vector();

        // fill it with the hard-coded stuff
        for (int a = 0; a < CurrencyNames.currencyTable.length; a++) {
            newTable.addElement(CurrencyNames.currencyTable[a]);
        }

        // now for the meat - go through the custom currencies entered by the user,
        // add them into the new temporary currency table, and also into the rates table!
        for (int a = 0; a < numcurrencies; a++) {
            final String code = (String) customCurrencies.elementAt(a * 3); // code (brr)
            // The rates key is the code with '+' appended, eg. "HAM+", the same code inserted into
            // the table below.
            rates.put(code + "+", customCurrencies.elementAt(a * 3 + 2)); // add the currency is the rates table, under its listed name

            // Looks for the first pair whose code sorts after the custom code by String.compareTo
            // and inserts the new pair in front of it. Eg. "HAM" passes AUD through GBP and stops
            // at HUF. Equal codes are passed over, and when no code sorts after it, i reaches
            // size/2 and the pair goes at the end.
            for (int i = 0; i <= newTable.size() / 2; i++) { // past the last entry: add it at the end
                if (i < newTable.size() / 2 && code.compareTo((String) newTable.elementAt(i * 2)) >= 0) { // comparisons!! ugh!!! cpu!
                    continue;
                }

                // comparison went OK! so add an entry in the currencies array
                newTable.insertElementAt(customCurrencies.elementAt(a * 3 + 1), i * 2); // name
                // Inserting the name and then the code at the same index leaves the code first,
                // keeping the code, name layout every reader steps through.
                newTable.insertElementAt(code + "+", i * 2); // code with a plus!
                break;
            }
        }

        // install the new currencyTable
        CurrencyNames.currencyTable = new String[newTable.size()];
        for (int a = 0; a < newTable.size(); a++) {
            CurrencyNames.currencyTable[a] = (String) newTable.elementAt(a);
        }
    }

    public static final void resetDefaults() {
        // Used both on first run and when the record can't be read. It only sets fields, so
        // saveState must follow for them to persist.
        rateDate = defaultRateDate;
        rates = new Hashtable();
        for (int a = 0; a < defaultRates.length / 2; a++) {
            rates.put(defaultRates[a * 2], defaultRates[a * 2 + 1]);
        }
        for (int a = 0; a < slotLabels.length; a++) {
            slotLabels[a] = "0";
        }
        customCurrencies = new Vector();
        selected = 0;
    }
}
