/*
 * Stand-in for the departures service (its proxy and its direct API), which can't be reached here.
 * It computes the next trains from timetable.csv beside it and answers
 * GET <base>gare/<from>/depart/<to> as the app calls it: JSON with the base /proxy/, XML with the
 * base /, 401 without an Authorization header, 404 elsewhere. Loopback only.
 * Run: java stubs/departures/DeparturesServer.java <port> [timetable]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeparturesServer {
    private static final Pattern PATH = Pattern.compile("(/(?:proxy/)?)gare/([^/]+)/depart/([^/]*)");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final int TRAINS = 10;

    /** One line of the timetable: a service that leaves every few minutes and calls at its stops. */
    static class Service {
        String mission, status;
        LocalTime first;
        int every, statusEvery, number;
        Map<String, Integer> stops = new LinkedHashMap<>();
        String terminus;
    }

    /** One train that calls at the asked station. */
    static class Passage {
        LocalDateTime time;
        String number, mission, terminus, status;
    }

    private final List<Service> services = new ArrayList<>();

    DeparturesServer(List<String> rows) {
        for (String row : rows) {
            if (row.isEmpty() || row.startsWith("#"))
                continue;
            String[] f = row.split(";", -1);
            Service s = new Service();
            s.mission = f[1];
            s.first = LocalTime.parse(f[2]);
            s.every = Integer.parseInt(f[3]);
            for (String stop : f[4].split(" ")) {
                String[] p = stop.split("@");
                s.stops.put(p[0], Integer.parseInt(p[1]));
                s.terminus = p[0];
            }
            s.status = f[5];
            s.statusEvery = f[6].isEmpty() ? 0 : Integer.parseInt(f[6]);
            s.number = 100000 * (services.size() + 1);
            services.add(s);
        }
    }

    /** The next trains that call at from after now and, when to is given, call at to after from. */
    List<Passage> next(String from, String to, LocalDateTime now) {
        List<Passage> found = new ArrayList<>();
        for (Service s : services) {
            Integer atFrom = s.stops.get(from);
            if (atFrom == null || from.equals(s.terminus) || (to != null && (s.stops.get(to) == null || s.stops.get(to) <= atFrom)))
                continue;
            // Yesterday's late trains and today's and tomorrow's, so that a query near midnight finds some.
            for (int day = -1; day <= 1; day++) {
                LocalDateTime start = LocalDate.from(now).plusDays(day).atTime(s.first);
                for (int k = 0; start.plusMinutes((long) k * s.every).toLocalDate().equals(start.toLocalDate()); k++) {
                    LocalDateTime call = start.plusMinutes((long) k * s.every + atFrom);
                    if (call.isBefore(now))
                        continue;
                    Passage p = new Passage();
                    p.time = call;
                    p.number = String.valueOf(s.number + k);
                    p.mission = s.mission;
                    p.terminus = s.terminus;
                    p.status = s.statusEvery > 0 && k % s.statusEvery == 0 ? s.status : null;
                    found.add(p);
                }
            }
        }
        found.sort((a, b) -> a.time.compareTo(b.time));
        return found.subList(0, Math.min(TRAINS, found.size()));
    }

    static String xml(String from, List<Passage> passages) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<passages gare=\"" + from + "\">\n");
        for (Passage p : passages) {
            b.append("<train><date mode=\"R\">").append(DATE.format(p.time)).append("</date><num>").append(p.number)
                    .append("</num><miss>").append(p.mission).append("</miss><term>").append(p.terminus).append("</term>");
            if (p.status != null)
                b.append("<etat>").append(p.status).append("</etat>");
            b.append("</train>\n");
        }
        return b.append("</passages>\n").toString();
    }

    static String json(List<Passage> passages) {
        StringBuilder b = new StringBuilder("{\"trains\":[");
        for (Passage p : passages) {
            if (b.charAt(b.length() - 1) == '}')
                b.append(',');
            b.append("{\"date\":{\"mode\":\"R\",\"text\":\"").append(DATE.format(p.time)).append("\"},\"num\":\"")
                    .append(p.number).append("\",\"miss\":\"").append(p.mission).append("\",\"term\":\"")
                    .append(p.terminus).append('"');
            if (p.status != null)
                b.append(",\"etat\":\"").append(p.status).append('"');
            b.append('}');
        }
        return b.append("]}").toString();
    }

    void handle(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        int code = 200;
        String type = "text/plain", body;
        // Any Authorization header passes here, whatever its credentials; an authenticated service
        // checks them.
        if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
            code = 401;
            body = "Unauthorized";
        } else if (!"GET".equals(exchange.getRequestMethod()) || !m.matches()) {
            code = 404;
            body = "Not found";
        } else {
            List<Passage> passages = next(m.group(2), m.group(3).isEmpty() ? null : m.group(3),
                    LocalDateTime.now().withSecond(0).withNano(0).plusMinutes(1));
            if (m.group(1).equals("/proxy/")) {
                type = "application/json";
                body = json(passages);
            } else {
                type = "application/vnd.sncf.transilien.od.depart+xml";
                body = xml(m.group(2), passages);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String timetable = args.length > 1 ? args[1] : "stubs/departures/timetable.csv";
        DeparturesServer stub = new DeparturesServer(Files.readAllLines(Paths.get(timetable), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Departures stand-in on http://127.0.0.1:" + args[0] + "/ (proxy: /proxy/)");
    }
}
