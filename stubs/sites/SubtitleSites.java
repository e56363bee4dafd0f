/*
 * Stand-in for the two subtitle sites that the app reads, www.opensubtitles.org (with
 * dl.opensubtitles.org) and subscene.com, which can't be reached here. One HTTPS server on
 * 127.0.0.1:443 answers for those host names, routed by the Host header; the app's JVM resolves
 * them to this machine through stubs/sites/hosts (-Djdk.net.hosts.file) and trusts the
 * certificate that this server makes with keytool at its start (-Djavax.net.ssl.trustStore).
 *
 * Its catalogue is the folder movies/ beside this file: a folder a movie, "Title (year)", holding
 * its subtitles, "<two-letter language> <release name>.srt". A search matches the query's words
 * against the titles, a movie's page lists its subtitles, and a download is a zip made from the
 * .srt. A title without a year has no IMDb link. Bodies are gzipped for a client that accepts
 * gzip, as the real sites do. The answers take the shapes that the app's readers expect:
 * XmlPullHelper.parseMoviesOS and parseSubtitlesOS for opensubtitles, SCProvider's div.title, td.a1
 * and a#downloadButton.
 *
 * Start, from the project's root: java stubs/sites/SubtitleSites.java KEYSTORE [PORT]
 * (it prints "ready" once it listens).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SubtitleSites {
    static final String PASSWORD = "stubsites";
    static final Map<String, String[]> LANGUAGES = Map.of(
            "en", new String[]{"eng", "English"}, "fr", new String[]{"fre", "French"},
            "es", new String[]{"spa", "Spanish"}, "de", new String[]{"ger", "German"},
            "it", new String[]{"ita", "Italian"});

    record Subtitle(int id, String language, String release, Path file) {}

    record Movie(int id, String title, String slug, List<Subtitle> subtitles) {}

    static final List<Movie> movies = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        File keystore = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        loadCatalogue(Path.of("stubs", "sites", "movies"));
        if (!keystore.exists()) makeKeystore(keystore);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SubtitleSites::handle);
        server.start();
        System.out.println("ready");
    }

    static void loadCatalogue(Path folder) throws IOException {
        File[] movieFolders = folder.toFile().listFiles(File::isDirectory);
        Arrays.sort(movieFolders);
        for (File movieFolder : movieFolders) {
            int movieId = movies.size() + 1;
            String title = movieFolder.getName();
            List<Subtitle> subtitles = new ArrayList<>();
            File[] files = movieFolder.listFiles((dir, name) -> name.endsWith(".srt"));
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().substring(0, file.getName().length() - 4);
                subtitles.add(new Subtitle(movieId * 100 + subtitles.size() + 1, name.substring(0, 2),
                        name.substring(3), file.toPath()));
            }
            String slug = title.replaceAll("\\s*\\(\\d+\\)", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
            movies.add(new Movie(movieId, title, slug, subtitles));
        }
    }

    static void makeKeystore(File keystore) throws IOException, InterruptedException {
        keystore.getAbsoluteFile().getParentFile().mkdirs();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "sites", "-keyalg", "RSA",
                "-validity", "3650", "-dname", "CN=subtitle sites stand-in",
                "-ext", "SAN=dns:www.opensubtitles.org,dns:dl.opensubtitles.org,dns:subscene.com")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            byte[] body = null;
            String type = "text/html; charset=utf-8";
            Matcher m;
            if (host.equals("www.opensubtitles.org")
                    && (m = Pattern.compile("/en/search2/sublanguageid-([^/]+)/moviename-([^/]+)/xml").matcher(path)).matches()) {
                body = osMovies(m.group(1), decode(m.group(2)));
                type = "text/xml; charset=utf-8";
            } else if (host.equals("www.opensubtitles.org")
                    && (m = Pattern.compile("/en/getSub/sublanguageid-([^/]+)/idmovie-(\\d+)/xml").matcher(path)).matches()) {
                body = osSubtitles(m.group(1), Integer.parseInt(m.group(2)));
                type = "text/xml; charset=utf-8";
            } else if (host.equals("dl.opensubtitles.org")
                    && (m = Pattern.compile("/en/download/sub/(\\d+)").matcher(path)).matches()) {
                body = zip(Integer.parseInt(m.group(1)));
                type = "application/zip";
            } else if (host.equals("subscene.com") && path.equals("/subtitles/title") && query != null
                    && query.startsWith("q=")) {
                // Only a query string that begins with q= is taken, and everything after "q=",
                // including any later parameters, is read as the search text, whereas a real
                // server reads its parameters in any order.
                body = scMovies(decode(query.substring(2)));
            } else if (host.equals("subscene.com")
                    && (m = Pattern.compile("/subtitles/([a-z0-9-]+)").matcher(path)).matches()) {
                body = scSubtitles(m.group(1));
            } else if (host.equals("subscene.com")
                    && (m = Pattern.compile("/subtitles/[a-z0-9-]+/[a-z]+/(\\d+)").matcher(path)).matches()) {
                body = scDownloadPage(Integer.parseInt(m.group(1)));
            } else if (host.equals("subscene.com")
                    && (m = Pattern.compile("/subtitles/download/(\\d+)").matcher(path)).matches()) {
                body = zip(Integer.parseInt(m.group(1)));
                type = "application/zip";
            } else if (path.equals("/")) {
                body = page("").getBytes(StandardCharsets.UTF_8);
            }
            // Every host and path not matched above gets a 404 "not found", whereas the real sites
            // serve their other pages as well.
            send(exchange, body == null ? 404 : 200, type, body == null ? "not found".getBytes() : body);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Every word of the query (split on spaces and '+') is in the title, case aside. */
    static List<Movie> search(String query) {
        List<String> words = Arrays.stream(query.toLowerCase(Locale.ROOT).split("[\\s+]+"))
                .filter(w -> !w.isEmpty()).toList();
        return movies.stream().filter(movie -> !words.isEmpty()
                && words.stream().allMatch(movie.title().toLowerCase(Locale.ROOT)::contains)).toList();
    }

    /** "all", or a comma list of three-letter codes. */
    static boolean inLanguages(String languages, Subtitle subtitle) {
        return languages.equals("all") || Arrays.asList(languages.split(","))
                .contains(LANGUAGES.get(subtitle.language())[0]);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String name(Movie movie) {
        return movie.title().replaceAll("\\s*\\(\\d+\\)", "");
    }

    static byte[] osMovies(String languages, String query) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<opensubtitles><search><results>\n");
        for (Movie movie : search(query)) {
            if (movie.subtitles().stream().noneMatch(s -> inLanguages(languages, s))) continue;
            xml.append("<subtitle><MovieName><![CDATA[").append(name(movie)).append("]]></MovieName><MovieID");
            if (!movie.title().equals(name(movie))) {
                xml.append(" LinkImdb=\"/redirect/http://www.imdb.com/find?q=").append(movie.slug()).append('"');
            }
            xml.append('>').append(movie.id()).append("</MovieID></subtitle>\n");
        }
        return xml.append("</results></search></opensubtitles>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] osSubtitles(String languages, int movieId) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<opensubtitles><search><results>\n");
        for (Movie movie : movies) {
            if (movie.id() != movieId) continue;
            for (Subtitle subtitle : movie.subtitles()) {
                if (!inLanguages(languages, subtitle)) continue;
                xml.append("<subtitle><IDSubtitle Link=\"/en/subtitles/").append(subtitle.id()).append('/')
                        .append(movie.slug()).append('-').append(subtitle.language())
                        .append("\" LinkDownload=\"https://dl.opensubtitles.org/en/download/sub/").append(subtitle.id())
                        .append("\">").append(subtitle.id()).append("</IDSubtitle></subtitle>\n");
            }
        }
        return xml.append("</results></search></opensubtitles>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String page(String content) {
        return "<!DOCTYPE html>\n<html><body>\n" + content + "</body></html>\n";
    }

    static byte[] scMovies(String query) {
        StringBuilder html = new StringBuilder();
        for (Movie movie : search(query)) {
            html.append("<div class=\"title\"><a href=\"/subtitles/").append(movie.slug()).append("\">")
                    .append(escape(movie.title())).append("</a></div>\n");
        }
        return page(html.toString()).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] scSubtitles(String slug) {
        Movie movie = movies.stream().filter(m -> m.slug().equals(slug)).findFirst().orElse(null);
        if (movie == null) return null;
        StringBuilder html = new StringBuilder("<table>\n");
        for (Subtitle subtitle : movie.subtitles()) {
            String language = LANGUAGES.get(subtitle.language())[1];
            html.append("<tr><td class=\"a1\"><a href=\"/subtitles/").append(slug).append('/')
                    .append(language.toLowerCase(Locale.ROOT)).append('/').append(subtitle.id()).append("\">")
                    .append("<span class=\"l r\">").append(language).append("</span>")
                    .append("<span>").append(escape(subtitle.release())).append("</span></a></td></tr>\n");
        }
        return page(html.append("</table>\n").toString()).getBytes(StandardCharsets.UTF_8);
    }

    static Subtitle subtitle(int id) {
        return movies.stream().flatMap(m -> m.subtitles().stream()).filter(s -> s.id() == id).findFirst().orElse(null);
    }

    static byte[] scDownloadPage(int id) {
        if (subtitle(id) == null) return null;
        return page("<a id=\"downloadButton\" href=\"/subtitles/download/" + id + "\">Download</a>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    static byte[] zip(int id) throws IOException {
        Subtitle subtitle = subtitle(id);
        if (subtitle == null) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(subtitle.release() + "." + subtitle.language() + ".srt"));
            zip.write(Files.readAllBytes(subtitle.file()));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
