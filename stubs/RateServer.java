/*
 * Stand-in for the two rate pages that RateFetcher downloads, the European Central
 * Bank's and the IMF's, which can't be reached here. A small HTTP server on this machine's loopback
 * that publishes the rates of a data file, read anew at each request:
 *
 *   2005-06-17                          the rates' date
 *   USD 1.22810 U.S. Dollar             one line per currency: code, units per 1 euro, name
 *
 * The emulator is pointed at it by the JVM's proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); it answers by the request's path.
 *
 * Run: java stubs/RateServer.java DATAFILE [PORT]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public final class RateServer {

    public static HttpServer start(Path dataFile, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/euro.wml", exchange -> send(exchange, dataFile, false));
        server.createContext("/external/np/fin/rates/rms_five_pt.cfm", exchange -> send(exchange, dataFile, true));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, Path dataFile, boolean imf) throws IOException {
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        StringBuilder page = new StringBuilder();
        if (imf) {
            // U.S. dollars that one unit buys, the euro among them as "Euro"; an empty line ends the data
            double usdPerEuro = Double.parseDouble(rate("USD", lines)[1]);
            page.append(String.format(Locale.ROOT, "\"Euro\"\t\"%.6f\"\r\n", usdPerEuro));
            for (String[] rate : rates(lines)) {
                double usdPerUnit = usdPerEuro / Double.parseDouble(rate[1]);
                page.append(String.format(Locale.ROOT, "\"%s\"\t\"%.6f\"\r\n", rate[2], usdPerUnit));
            }
            page.append("\r\n");
        } else {
            // a WML deck with one <p>CODE: rate</p> per currency, units per 1 euro
            page.append("<?xml version=\"1.0\"?>\n<wml>\n<card id=\"rates\" title=\"Euro rates\">\n");
            for (String[] rate : rates(lines)) {
                page.append("<p>").append(rate[0]).append(": ").append(rate[1]).append("</p>\n");
            }
            page.append("</card>\n</wml>\n");
            LocalDate date = LocalDate.parse(lines.get(0).trim());
            exchange.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(date.atStartOfDay(ZoneOffset.UTC)));
        }
        byte[] body = page.toString().getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", imf ? "text/plain" : "text/vnd.wap.wml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<String[]> rates(List<String> lines) {
        return lines.stream().skip(1).map(String::trim).filter(line -> !line.isEmpty())
                .map(line -> line.split("\\s+", 3)).toList();
    }

    private static String[] rate(String code, List<String> lines) {
        return rates(lines).stream().filter(rate -> rate[0].equals(code)).findFirst().orElseThrow();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Rate stand-in for the ECB and IMF pages on 127.0.0.1:" + server.getAddress().getPort());
    }
}
