/*
 * Downloads currency rates over HTTP on a background thread and writes them into CMIDlet.rates as
 * decimal strings. The constructor starts the thread, which polls pendingRequest about once a
 * second. A caller sets it to ECB or IMF, and the matching fetch runs and then resets it to -1.
 * Both fetches go through download, which leaves the body in downloadedData. The ECB parser reads
 * code-and-value entries from paragraph tags, while the IMF parser matches quoted currency names
 * and converts each rate against the Euro row with FixedPoint. fetchRateDate runs on the caller's
 * thread.
 */
package unnamed;

import common.CMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RateFetcher implements Runnable {
    public String imfUrl = "http://www.imf.org/external/np/fin/rates/rms_five_pt.cfm";
    public String ecbUrl = "http://www.ecb.int/euro.wml";

    public HttpConnection dcon = null;
    public InputStream dis = null;

    public byte[] downloadedData = new byte[1]; // downloaded data
    public boolean running = true;

    static final int ECB = 1;
    static final int IMF = 2;
    /**
     * Any value other than ECB or IMF, including the initial -1, means there is nothing to do on
     * this pass.
     */
    public int pendingRequest = -1; // what to download (see above)

    private static final String months[] = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};

    public RateFetcher() {
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        // Clearing running ends the loop only after the current pass, which may include a whole
        // download.
        while (running) {
            long start = System.currentTimeMillis();

            if (pendingRequest == ECB) {
                fetchEcbRates();
                pendingRequest = -1;
            } else if (pendingRequest == IMF) {
                fetchImfRates();
                pendingRequest = -1;
            }

            long delta;
            // Each pass takes at least a second, so idle polling sleeps out the rest of it, while
            // a fetch that ran longer goes straight into the next pass.
            if ((delta = System.currentTimeMillis() - start) < 1000) { // if this is too fast, slow it down a bit...
                try {
                    Thread.sleep(1000 - delta);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private final void download(String url) {
        downloadedData = new byte[1]; // a failed download leaves nothing to parse
        try {
            dcon = (HttpConnection) Connector.open(url);
            dis = dcon.openInputStream();
            // read what actually arrives rather than relying on the declared length
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads 1024-byte chunks until read returns -1. An IOException keeps the one-byte
            // array set above.
            while ((n = dis.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, n);
            }

            downloadedData = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
            if (dcon != null) {
                try {
                    dcon.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Get the rates from IMF.
     */
    public final void fetchImfRates() {
        System.out.println("reading IMF rates...");

        download(imfUrl);
        Vector data_rows = new Vector(); // [data, data, ...]
        String data = "";
        // Stops one byte short of the end so downloadedData[a + 1] can be checked. The one-byte
        // array left by a failed download yields no rows.
        for (int a = 0; a + 1 < downloadedData.length; a++) {
            if (downloadedData[a] == '\r' || downloadedData[a] == '\n') {
                // CR LF counts as one break; a lone CR or LF also ends a line.
                if (downloadedData[a] == '\r' && downloadedData[a + 1] == '\n') {
                    a++;
                }

                // an empty line ends the data
                if (data.length() < 2) {
                    // A line of fewer than two characters, not only an empty one, ends the scan.
                    break;
                }

                data_rows.addElement(data.trim());
                data = "";
                continue;
            }

            data += (char) downloadedData[a];
        }

        // process
        String tempRow = null;

        // get the base euro rate
        for (int a = 0; a < data_rows.size(); a++) {
            tempRow = (String) data_rows.elementAt(a);
            // The first row containing "Euro" anywhere supplies the base value. Without such a
            // row, or a readable rate on it, nothing is updated.
            if (tempRow.indexOf("Euro") != -1) {
                break;
            }
            tempRow = null;
        }
        if (tempRow == null) {
            return;
        }
        tempRow = parseRateLine(tempRow);
        if (tempRow == null) {
            return;
        }
        int fixedPointEuroValue = FixedPoint.parseFixed(tempRow);

        for (int a = 0; a < data_rows.size(); a++) {
            tempRow = (String) data_rows.elementAt(a);

            // Only rows starting with a quote are used. The text between the first two quotes is
            // looked up in currencyCodes, so names missing from CurrencyNames are skipped.
            if (tempRow.length() > 0 && tempRow.charAt(0) == '"') {
                data = tempRow;

                final int nameEnd = data.indexOf('\"', 1);
                if (nameEnd == -1) {
                    continue;
                }
                data = data.substring(1, nameEnd);
                data = (String) CMIDlet.currencyCodes.get(data);
                if (data == null || data.equals("EUR")) { // dont include EUR into ratesTable!
                    continue;
                }

                tempRow = parseRateLine(tempRow);
                if (tempRow == null) {
                    continue;
                }
                final int fixedPointRateValue = FixedPoint.parseFixed(tempRow);

                // fixed point division
                final int val = FixedPoint.divideFixed(fixedPointEuroValue, fixedPointRateValue);

                // put result into the big table
                CMIDlet.rates.remove(data);
                // Stores the Euro value divided by the row's value, both in 12-bit fixed point,
                // with four decimals. Eg. 6144 over 8192 is stored as "0.7500".
                CMIDlet.rates.put(data, FixedPoint.formatFixed(val));
            }
        }

        System.out.println("got rates from IMF");
    }

    // takes the number after the second quote, drops its decimal point and puts one after the sixth digit
    private final String parseRateLine(String input) {
        // Finds the first '.' after the second quote and steps back one character, so the number
        // runs from the single digit before that point up to the next quote.
        int nameBegin = input.indexOf('\"'), rateBegin = input.indexOf('\"', nameBegin + 1);
        rateBegin = input.indexOf('.', rateBegin + 1);
        if (rateBegin == -1) {
            return null;
        }
        rateBegin--;
        if (rateBegin < 0) {
            return null;
        }
        final int rateEnd = input.indexOf('\"', rateBegin);
        if (rateEnd == -1) {
            return null;
        }
        String number = input.substring(rateBegin, rateEnd);
        // Numbers under seven characters, point included, are rejected, which keeps substring(0,
        // 6) below in range.
        if (number.length() < 7) {
            return null;
        }
        // Eg. "1.234567" loses its point to become "1234567", then is cut to "123456.7".
        String ripeNumber = new StringBuffer().append(number.charAt(0)).append(number.substring(2, number.length())).toString();
        number = ripeNumber;
        ripeNumber = new StringBuffer().append(number.substring(0, 6)).append(".").append(number.substring(6, number.length())).toString();
        System.out.println(input);
        System.out.println("value: " + ripeNumber);
        return ripeNumber;
    }

    /**
     * Get the rates from ECB.
     */
    public final void fetchEcbRates() {
        System.out.println("reading ECB rates...");

        // download
        download(ecbUrl);

        String tempRow = null; // slow-working crap
        int a = 0;
        while (a < downloadedData.length) {
            tempRow = "";

            // data entries in 'ecb.int' are contained along a line of text, so we will need to manually seperate them
            if (downloadedData[a] == '<') {
                // Only "<p>" starts an entry; the bytes after it are gathered one by one into
                // tempRow.
                if (a + 2 < downloadedData.length && downloadedData[a + 1] == 'p' && downloadedData[a + 2] == '>') {
                    // hacked crap here, but i don't care
                    a += 3;
                    while (a + 3 < downloadedData.length && downloadedData[a] != '<' && downloadedData[a + 1] != '/' && downloadedData[a + 2] != 'p' && downloadedData[a + 3] != '>') {
                        tempRow += (char) downloadedData[a++];
                    }

                    tempRow = tempRow.trim().toUpperCase();
                    // An entry counts when it is longer than three characters, contains ':' and
                    // starts with a code known to currencyNames. Eg. "usd: 1.2281" becomes key
                    // "USD" with value "1.2281".
                    if (tempRow.length() > 3 && tempRow.indexOf(':') != -1 && CMIDlet.currencyNames.get(tempRow.substring(0, 3)) != null) {
                        CMIDlet.rates.remove(tempRow.substring(0, 3));
                        CMIDlet.rates.put(tempRow.substring(0, 3), tempRow.substring(tempRow.indexOf(':') + 1, tempRow.length()).trim());
                    }
                }
            }

            // Also steps past the byte the inner loop stopped on.
            a++;
        }

        // get the new leu
        float ron = Float.parseFloat((String) CMIDlet.rates.get("RON"));

        // calculate the old leu (x10000)
        float rol = ron * 10000;

        // replace the old leu rate
        CMIDlet.rates.remove("ROL");
        // ROL is derived from whatever RON holds after the scan, either a fresh ECB value or the
        // stored one. Eg. 3.61847 gives about 36184.7, written through Float.toString.
        CMIDlet.rates.put("ROL", Float.toString(rol));

        System.out.println("got rates from ECB");
    }

    /**
     * Get the date of the ECB rates from the page's Last-Modified header, eg. "June 17, 2005".
     * Keeps the current date where the page can't be had or carries none.
     */
    public final String fetchRateDate() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(ecbUrl);
            final long modified = connection.getLastModified();
            // getLastModified gives 0 when the header is absent, so the stored date is kept.
            if (modified == 0) {
                return CMIDlet.rateDate;
            }
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTime(new Date(modified));
            // Calendar.MONTH is zero-based, matching months[0] = "January". The date is read in
            // GMT and written as month name, day and year, the same form as the rate date kept in
            // CMIDlet.
            return months[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR);
        } catch (IOException e) {
            return CMIDlet.rateDate;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
