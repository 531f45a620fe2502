/*
 * Serves a temporary rate file through RateServer on the loopback and routes the emulator's HTTP
 * through it with the JVM proxy properties, so Update fetches these rates instead of the public
 * pages. update() presses Update, checks loading state 30 with its single Abort command, and waits
 * for state 10. The tests share one screen and one server, so rate checks either reload from
 * storage or reset the defaults first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import common.CMIDlet;
import unnamed.ConverterCanvas;
import unnamed.FixedPoint;
import unnamed.RateFetcher;

public class UpdateTest {
    static ConverterCanvas canvas;
    static HttpServer rates;

    @BeforeClass
    public static void startPhoneAndRates() throws Exception {
        Path file = Files.createTempFile("rates", ".txt");
        file.toFile().deleteOnExit();
        // The lines cover an ordinary rate, yen, RON, gold and a lower-case code, each a separate
        // parsing case.
        Files.writeString(file, "2026-12-10\nUSD 1.2281 U.S. Dollar\nJPY 133.43 Japanese Yen\n"
                + "RON 4.9745 Romanian New Leu\nXAU 0.0005 Gold\nchf 0.9371 Swiss Franc\n");
        // Port 0 takes any free port, and throughTheStandIn reads back the port that was chosen.
        rates = RateServer.start(file, 0);
        canvas = Phone.startConverter();
    }

    @AfterClass
    public static void stopRates() {
        rates.stop(0);
    }

    @Before
    public void throughTheStandIn() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(rates.getAddress().getPort()));
    }

    static void update() throws Exception {
        Phone.press(canvas, "Update");
        assertEquals(30, canvas.state);
        assertEquals(Arrays.asList("Abort"), Phone.commands(canvas));
        Phone.waitFor(() -> canvas.state == 10);
    }

    @Test
    public void updateLoadsSavesAndShowsTheEcbRates() throws Exception {
        update();

        CMIDlet.rates = null;
        CMIDlet.loadState();
        // Neither page body carries a date, so this one reaches the app only through the ECB
        // page's Last-Modified header.
        assertEquals("December 10, 2026", CMIDlet.rateDate);
        assertEquals("1.2281", CMIDlet.rates.get("USD"));
        assertEquals("133.43", CMIDlet.rates.get("JPY"));
        assertEquals("0.9371", CMIDlet.rates.get("CHF")); // a lower-case entry
        // RON's 4.9745 is stored under ROL as 49745, ten thousand times larger.
        assertEquals(49745f, Float.parseFloat((String) CMIDlet.rates.get("ROL")), 0.01f);
        assertNull(CMIDlet.rates.get("XAU"));
        assertEquals(Arrays.asList("About", "Exit", "Help", "Update"), Phone.commands(canvas));
    }

    @Test
    public void abortWhileLoadingReturnsToTheConverter() throws Exception {
        Phone.press(canvas, "Update");
        Phone.press(canvas, "Abort");
        assertEquals(10, canvas.state);
        assertEquals(Arrays.asList("About", "Exit", "Help", "Update"), Phone.commands(canvas));
    }

    @Test
    public void updateWithTheStandInDownKeepsRatesAndDate() throws Exception {
        update(); // the page of an earlier update is not parsed again
        CMIDlet.resetDefaults();
        Hashtable before = new Hashtable(CMIDlet.rates);
        // The socket only finds a free port and is closed at once, so nothing listens there and
        // the fetch fails.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(free.getLocalPort()));
        }
        update();
        assertEquals(before, CMIDlet.rates);
        assertEquals("June 17, 2005", CMIDlet.rateDate);
    }

    @Test
    public void imfRatesBecomeRatesPerEuro() {
        CMIDlet.resetDefaults();
        RateFetcher fetcher = new RateFetcher();
        fetcher.running = false;
        fetcher.fetchImfRates();
        assertEquals(133.43f, Float.parseFloat((String) CMIDlet.rates.get("JPY")), 0.05f);
        assertEquals(1.2281f, Float.parseFloat((String) CMIDlet.rates.get("USD")), 0.001f);
        assertEquals("1", CMIDlet.rates.get("EUR"));
        assertNull(CMIDlet.rates.get("XAU"));

        // a page whose lines end in a bare line feed
        rates.createContext("/lf", exchange -> {
            byte[] page = "\"Euro\"\t\"1.228100\"\n\"Japanese Yen\"\t\"0.006000\"\n\n".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Host and proxy stay the same and only the path changes; here 1.2281 / 0.006 ≈ 204.68.
        fetcher.imfUrl = "http://www.imf.org/lf";
        fetcher.fetchImfRates();
        assertEquals(204.68f, Float.parseFloat((String) CMIDlet.rates.get("JPY")), 0.05f);
    }

    @Test
    public void fixedPointRules() {
        // Fixed point here has 12 fraction bits: 3 is 12288, and 1.5 is 1.5 × 4096 = 6144.
        assertEquals(3 << 12, FixedPoint.parseFixed("3"));
        assertEquals(6144, FixedPoint.parseFixed("1.5"));
        assertEquals(-9216, FixedPoint.parseFixed("-2.25"));
        assertEquals("-2.2500", FixedPoint.formatFixed(-9216));
        assertEquals("-2.0000", FixedPoint.formatFixed(FixedPoint.divideFixed(3 << 12, FixedPoint.parseFixed("-1.5"))));
        // a large numerator is pre-scaled rather than overflowing
        String yen = FixedPoint.formatFixed(FixedPoint.divideFixed(FixedPoint.parseFixed("122810.0"), FixedPoint.parseFixed("000920.4")));
        assertEquals(133.43f, Float.parseFloat(yen), 0.05f);
    }
}
