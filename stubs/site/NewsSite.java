/*
 * Stand-in for the news site that the app reads (its RSS feed, its article pages on three hosts and
 * each article's comment feed), which can't be reached here. The app reaches it as its HTTP proxy
 * (JVM settings http.proxyHost=127.0.0.1, http.proxyPort=its port), so the host names in the app
 * stay as they are. Everything it serves is built on each request from the articles in
 * stubs/articles; anything else is 404.
 *
 * On its own: java stubs/site/NewsSite.java [port] [articles folder]
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public class NewsSite {

    static final String FEED_HOST = "www.cubadebate.cu";

    /** One article file: "key: value" lines, then "--- body" and "--- comments" sections. */
    static class Article {
        String slug, host, title, author, summary, body = "";
        Date date;
        List<String> categories = new ArrayList<>();
        List<String[]> comments = new ArrayList<>();

        String path() {
            return host.equals(FEED_HOST) ? "/noticias/" + slug + "/" : "/" + slug + "/";
        }

        String link() {
            return "http://" + host + path();
        }
    }

    private final Path folder;

    public NewsSite(Path folder) {
        this.folder = folder;
    }

    static Date parseDate(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(text.trim());
    }

    static String rfc822(Date date) {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(date);
    }

    List<Article> articles() throws Exception {
        List<Article> articles = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                Article article = new Article();
                article.slug = file.getFileName().toString().replaceAll("\\.txt$", "");
                String section = "head";
                StringBuilder body = new StringBuilder();
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    if (line.startsWith("--- ")) {
                        section = line.substring(4).trim();
                    } else if (section.equals("body")) {
                        body.append(line).append('\n');
                    } else if (section.equals("comments") && !line.trim().isEmpty()) {
                        article.comments.add(line.split("\\s*\\|\\s*", 3));
                    } else if (line.contains(":")) {
                        String key = line.substring(0, line.indexOf(':')).trim();
                        String value = line.substring(line.indexOf(':') + 1).trim();
                        switch (key) {
                            case "host": article.host = value; break;
                            case "title": article.title = value; break;
                            case "author": article.author = value; break;
                            case "summary": article.summary = value; break;
                            case "date": article.date = parseDate(value); break;
                            case "categories":
                                for (String category : value.split(",")) article.categories.add(category.trim());
                                break;
                        }
                    }
                }
                article.body = body.toString();
                articles.add(article);
            }
        }
        articles.sort(Comparator.comparing((Article a) -> a.date).reversed());
        return articles;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String rss(String title, String link, String items) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:wfw=\"http://wellformedweb.org/CommentAPI/\""
                + " xmlns:slash=\"http://purl.org/rss/1.0/modules/slash/\">\n<channel>\n"
                + "<title>" + escape(title) + "</title>\n<link>" + link + "</link>\n" + items + "</channel>\n</rss>\n";
    }

    String feed(List<Article> articles) {
        StringBuilder items = new StringBuilder();
        for (Article a : articles) {
            items.append("<item>\n<title>").append(escape(a.title)).append("</title>\n<link>").append(a.link())
                    .append("</link>\n<pubDate>").append(rfc822(a.date)).append("</pubDate>\n<dc:creator>")
                    .append(escape(a.author)).append("</dc:creator>\n");
            for (String category : a.categories)
                items.append("<category><![CDATA[").append(category).append("]]></category>\n");
            items.append("<description><![CDATA[").append(a.summary).append("]]></description>\n<wfw:commentRss>")
                    .append(a.link()).append("feed/</wfw:commentRss>\n<slash:comments>").append(a.comments.size())
                    .append("</slash:comments>\n</item>\n");
        }
        return rss("Cubadebate", "http://" + FEED_HOST + "/", items.toString());
    }

    String commentFeed(Article a) throws Exception {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < a.comments.size(); i++) {
            String[] c = a.comments.get(i);
            items.append("<item>\n<title>Por: ").append(escape(c[0])).append("</title>\n<link>").append(a.link())
                    .append("#comment-").append(i + 1).append("</link>\n<dc:creator>").append(escape(c[0]))
                    .append("</dc:creator>\n<pubDate>").append(rfc822(parseDate(c[1]))).append("</pubDate>\n<description><![CDATA[")
                    .append(c[2]).append("]]></description>\n</item>\n");
        }
        return rss("Comentarios en: " + a.title, a.link(), items.toString());
    }

    /** The article's page in the layout of its host. */
    static String page(Article a) {
        String head = "<html><head><title>" + escape(a.title) + "</title></head><body>\n";
        String body;
        if (a.host.startsWith("mesaredonda."))
            body = "<section class=\"article\"><article class=\"post\"><h1>" + escape(a.title) + "</h1>\n"
                    + "<div class=\"entry-content\"><div class=\"story-body-text\">\n" + a.body + "</div></div></article></section>\n";
        else if (a.host.startsWith("razonesdecuba."))
            body = "<div id=\"contenido\"><h1>" + escape(a.title) + "</h1>\n<div id=\"texto\">\n" + a.body + "</div></div>\n";
        else
            body = "<section id=\"content\"><div class=\"post\"><h1>" + escape(a.title) + "</h1>\n"
                    + "<div class=\"note_content\">\n" + a.body + "</div></div></section>\n";
        return head + body + "</body></html>\n";
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        String type = "text/plain; charset=UTF-8", text = "Not found";
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = uri.getPath();
            List<Article> articles = articles();
            if (host.equals(FEED_HOST) && path.equals("/feed/")) {
                status = 200;
                type = "application/rss+xml; charset=UTF-8";
                text = feed(articles);
            }
            for (Article a : articles) {
                if (!host.equals(a.host)) continue;
                if (path.equals(a.path())) {
                    status = 200;
                    type = "text/html; charset=UTF-8";
                    text = page(a);
                } else if (path.equals(a.path() + "feed/")) {
                    status = 200;
                    type = "application/rss+xml; charset=UTF-8";
                    text = commentFeed(a);
                }
            }
        } catch (Exception e) {
            status = 500;
            text = e.toString();
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the site on 127.0.0.1 at the port (0: a free one). */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        NewsSite site = new NewsSite(folder);
        server.createContext("/", site::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/articles"));
        System.out.println("Stand-in site on 127.0.0.1:" + server.getAddress().getPort()
                + " (use it as the HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getAddress().getPort() + ")");
    }
}
