// Stand-in for the card service, a server that can't be had here. It listens on 127.0.0.1 port 80
// (stubs/hosts points the hosts the app names at it) and answers the app's calls in the XML that
// XMLParser reads, computed from data.txt beside this file and from what it was sent. It writes one
// line per request: method, host, path and parameters.
package cardservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class CardServer {

    static final String BASE = "http://mobile-cards.example";
    static final int DAILY_FACEBOOK_QUOTA = 10;

    static final class Category { String id, parent, name, image; }
    static final class Card { String id, key, name, category, image, video; boolean selection; }
    static final class Event { String name, dayMonth, category; }
    static final class Queued { String id, key, title, date, email; }

    private static CardServer running;

    final List<Category> categories = new ArrayList<>();
    final List<Card> cards = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final Map<String, Queued> queued = new LinkedHashMap<>();
    /** Statistics hits, by path (and external_id for the social ones) and day. */
    final Map<String, Integer> hits = new HashMap<>();
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private int nextId = 9000;

    /** Starts the service once for this JVM; a later call, or one while the port is taken, keeps it. */
    public static synchronized CardServer start() throws IOException {
        if (running == null) {
            CardServer server = new CardServer();
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            } catch (BindException e) {
                System.out.println("card service: port 80 is already taken, using the service there");
                return null;
            }
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newFixedThreadPool(4));
            http.start();
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    /** The requests received so far, one line each. */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    CardServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                CardServer.class.getResourceAsStream("data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                if ("category".equals(f[0])) {
                    Category c = new Category();
                    c.id = f[1]; c.parent = f[2]; c.name = f[3]; c.image = f[4];
                    categories.add(c);
                } else if ("card".equals(f[0])) {
                    Card c = new Card();
                    c.id = f[1]; c.key = f[2]; c.name = f[3]; c.category = f[4];
                    c.selection = "1".equals(f[5]); c.image = f[6]; c.video = f[7];
                    cards.add(c);
                } else if ("event".equals(f[0])) {
                    Event e = new Event();
                    e.name = f[1]; e.dayMonth = f[2]; e.category = f[3];
                    events.add(e);
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        String line = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                + " " + path + " " + params + (params.isEmpty() && body.length > 0 ? " (" + body.length + " bytes)" : "");
        System.out.println("card service: " + line);
        log.add(line);

        byte[] answer;
        String type = "text/xml; charset=utf-8";
        int status = 200;
        synchronized (this) {
            if (path.startsWith("/images/")) {
                answer = image(path.substring("/images/".length()));
                type = "image/png";
                if (answer == null) {
                    status = 404;
                    answer = new byte[0];
                }
            } else {
                answer = answer(path, params).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    String answer(String path, Map<String, String> p) {
        String page = path.substring(path.lastIndexOf('/') + 1);
        switch (page) {
            case "selection.norevue.php": {
                StringBuilder xml = new StringBuilder("<selection>");
                for (Card c : cards) {
                    if (c.selection) {
                        card(xml, c);
                    }
                }
                return xml.append("</selection>").toString();
            }
            case "category_list.norevue.php": {
                String parent = p.getOrDefault("category_id", "");
                StringBuilder xml = new StringBuilder("<categories>");
                for (Category c : categories) {
                    if (c.parent.equals(parent)) {
                        xml.append("<c i=\"").append(c.id).append("\"><l>").append(esc(c.name))
                                .append("</l><p>").append(BASE).append("/images/").append(c.image)
                                .append("</p><nr>").append(cardCount(c.id)).append("</nr><nsc>")
                                .append(subcategories(c.id)).append("</nsc></c>");
                    }
                }
                return xml.append("</categories>").toString();
            }
            case "card_list.norevue.php": {
                StringBuilder xml = new StringBuilder("<cards>");
                for (Card c : cards) {
                    if (c.category.equals(p.get("category_id"))) {
                        card(xml, c);
                    }
                }
                return xml.append("</cards>").toString();
            }
            case "event.norevue.php":
                return events();
            case "ecarte_coord.php":
                return send(p);
            case "send_list.norevue.php":
                return queuedOf(p);
            case "send_remove.norevue.php":
                for (int n = 0; p.containsKey("data[" + n + "][0]"); n++) {
                    Queued q = queued.get(p.get("data[" + n + "][0]"));
                    if (q != null && q.key.equals(p.get("data[" + n + "][1]"))
                            && q.email.equals(p.get("data[" + n + "][2]"))) {
                        queued.remove(q.id);
                    }
                }
                return queuedOf(p);
            case "authorization_socialapi.norevue.php": {
                int used = hits.getOrDefault(statKey("statistics_socialapi.norevue.php", p.get("external_id")), 0);
                return "<p n=\"" + Math.max(0, DAILY_FACEBOOK_QUOTA - used) + "\"/>";
            }
            case "validation_socialapi.norevue.php":
                if (cards.stream().noneMatch(c -> c.id.equals(p.get("f_id_ressource")))) {
                    return "<r><erreur>carte inconnue</erreur></r>";
                }
                return "<r><u>" + BASE + "/carte/envoi/" + (++nextId) + "</u></r>";
            case "statistics_socialapi.norevue.php":
                hits.merge(statKey(page, p.get("external_id")), 1, Integer::sum);
                return "<ok/>";
            default:
                hits.merge(statKey(path, null), 1, Integer::sum);
                return "<ok/>";
        }
    }

    /** A send: one with f_envoi_immediat goes at once; one with a date is queued under a new id and key. */
    private String send(Map<String, String> p) {
        if (p.containsKey("f_envoi_immediat")) {
            return "<r><ok/></r>";
        }
        Queued q = new Queued();
        q.id = String.valueOf(++nextId);
        q.key = Integer.toHexString(q.id.hashCode() * 31 + p.getOrDefault("f_liste_email", "").hashCode());
        q.title = p.getOrDefault("f_libelle_cartepostale", "");
        q.email = p.getOrDefault("f_emetteur_email", "");
        q.date = String.format("%02d/%02d/%s %02d:%02d", Integer.parseInt(p.get("f_jour_cartepostale")),
                Integer.parseInt(p.get("f_mois_cartepostale")), p.get("f_annee_cartepostale"),
                Integer.parseInt(p.get("f_heure_cartepostale")), Integer.parseInt(p.get("f_minute_cartepostale")));
        queued.put(q.id, q);
        return "<envois><c i=\"" + q.id + "\" k=\"" + q.key + "\"/></envois>";
    }

    /** Those of the data[n] sends (id, key, e-mail) that are still queued. */
    private String queuedOf(Map<String, String> p) {
        StringBuilder xml = new StringBuilder("<envois>");
        for (int n = 0; p.containsKey("data[" + n + "][0]"); n++) {
            Queued q = queued.get(p.get("data[" + n + "][0]"));
            if (q != null && q.key.equals(p.get("data[" + n + "][1]")) && q.email.equals(p.get("data[" + n + "][2]"))) {
                xml.append("<c i=\"").append(q.id).append("\" k=\"").append(q.key).append("\"><l>")
                        .append(esc(q.title)).append("</l><d>").append(q.date).append("</d><e>")
                        .append(esc(q.email)).append("</e></c>");
            }
        }
        return xml.append("</envois>").toString();
    }

    /** The events by their next date, today included. */
    private String events() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        List<Object[]> dated = new ArrayList<>();
        for (Event e : events) {
            String[] dm = e.dayMonth.split("/");
            Calendar next = (Calendar) today.clone();
            next.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dm[0]));
            next.set(Calendar.MONTH, Integer.parseInt(dm[1]) - 1);
            if (next.before(today)) {
                next.add(Calendar.YEAR, 1);
            }
            dated.add(new Object[] {next, e});
        }
        dated.sort((a, b) -> ((Calendar) a[0]).compareTo((Calendar) b[0]));
        StringBuilder xml = new StringBuilder("<events>");
        for (Object[] d : dated) {
            Event e = (Event) d[1];
            String date = format.format(((Calendar) d[0]).getTime());
            xml.append("<e d=\"").append(date).append("\" c=\"").append(e.category).append("\" nsc=\"")
                    .append(subcategories(e.category)).append("\"><l>").append(esc(e.name)).append("</l><d>")
                    .append(date).append("</d></e>");
        }
        return xml.append("</events>").toString();
    }

    private void card(StringBuilder xml, Card c) {
        xml.append("<r i=\"").append(c.id).append("\" k=\"").append(c.key).append("\"><l>").append(esc(c.name))
                .append("</l><t>").append(BASE).append("/images/").append(c.image).append("</t><p>").append(BASE)
                .append("/images/").append(c.image).append("</p><u>").append(BASE).append("/carte/").append(c.id)
                .append("</u><m>").append(BASE).append("/videos/").append(c.video).append("</m></r>");
    }

    /** The cards of a category and of its subcategories. */
    private int cardCount(String category) {
        int count = 0;
        for (Card c : cards) {
            if (c.category.equals(category)) {
                count++;
            }
        }
        for (Category c : categories) {
            if (c.parent.equals(category)) {
                count += cardCount(c.id);
            }
        }
        return count;
    }

    private int subcategories(String category) {
        int count = 0;
        for (Category c : categories) {
            if (c.parent.equals(category)) {
                count++;
            }
        }
        return count;
    }

    private static String statKey(String path, String externalId) {
        return path + (externalId == null ? "" : "?" + externalId) + "@"
                + new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    private static byte[] image(String name) throws IOException {
        if (!name.matches("[a-z-]+\\.png")) {
            return null;
        }
        try (InputStream in = CardServer.class.getResourceAsStream("images/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
