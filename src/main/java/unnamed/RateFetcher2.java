package unnamed;

import common.CMIDlet;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RateFetcher2 {
    private static final String months[] = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};

    /**
     * Get the date of the ECB rates from the page's Last-Modified header, eg. "June 17, 2005".
     * Keeps the current date where the page can't be had or carries none.
     */
    public final String fetchRateDate() {
        HttpConnection dcon = null;
        try {
            dcon = (HttpConnection) Connector.open(RateFetcher.ecbUrl);
            final long modified = dcon.getLastModified();
            if (modified == 0) {
                return CMIDlet.rateDate;
            }
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTime(new Date(modified));
            return months[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR);
        } catch (IOException e) {
            return CMIDlet.rateDate;
        } finally {
            if (dcon != null) {
                try {
                    dcon.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
