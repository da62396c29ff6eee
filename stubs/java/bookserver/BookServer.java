/*
 * Stand-in for the company's book server, which the app reaches at app_host and which can't be
 * had here. It serves the books of a folder of its own, <books>/<fup>/<bkid>/ (the book's
 * <bkid>.xml and the page images and videos that it lists) with <books>/<fup>/company.properties,
 * and computes every answer from those files: the book list and company name (getInfoApp.php),
 * the zips, update checks and updates (api/fbApi.php), covers, and the online pages.
 *
 * Run: java -cp target/test-classes bookserver.BookServer [port] [books folder]
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BookServer {
	private final File books;
	/** The zips made for act=upd, by name, until act=del removes them. */
	public final Map<String, byte[]> updates = new ConcurrentHashMap<>();
	private HttpServer server;

	public BookServer(File books) {
		this.books = books;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		new BookServer(new File(args.length > 1 ? args[1] : "stubs/books")).start(port);
		System.out.println("Book server stand-in on http://localhost:" + port + "/");
	}

	public BookServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		// OnlineActivity asks for //xform3_client/..., which URI would read as a host
		String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("^/+", "");
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = "text/plain; charset=ISO-8859-1";
		byte[] out;
		try {
			if (path.equals("getInfoApp.php")) {
				q.putAll(query(new String(body, StandardCharsets.ISO_8859_1)));
				out = ascii("bklist".equals(q.get("act")) ? bookList(q.get("fup")) : companyInfo(q.get("fup")));
			} else if (path.equals("api/fbApi.php")) {
				out = ascii(api(q, ex.getRequestHeaders().getFirst("Content-Type"), body));
			} else if (path.startsWith("zip/")) {
				String[] fb = path.substring(4).replace(".zip", "").split("/");
				out = zip(fb[0], fb[1]);
				type = "application/zip";
			} else if (path.startsWith("upd/") && updates.containsKey(path.substring(4))) {
				out = updates.get(path.substring(4));
				type = "application/zip";
			} else if (path.equals("mobiler/index.php") || path.equals("xform3_client/contact3.php")) {
				String self = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
				out = (path.startsWith("mobiler") ? bookPage(q.get("fup"), q.get("bkid"), self)
						: contactPage(q.get("fup"), q.get("erpid"), q.get("lang"))).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=UTF-8";
			} else if (path.startsWith("data/") && !path.contains("..") && new File(books, path.substring(5)).isFile()) {
				out = Files.readAllBytes(new File(books, path.substring(5)).toPath());
				type = "image/jpeg";
			} else {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
		} catch (Exception e) {
			out = ascii("error=1\n" + e + "\n");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		try {
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} catch (IOException gone) {
			// the app opened the address and let it go (DownloadFileAsync connects twice)
		}
		ex.close();
	}

	/** act=dw, upc, upd and del of api/fbApi.php. */
	private String api(Map<String, String> q, String contentType, byte[] body) throws Exception {
		String act = q.get("act");
		if ("del".equals(act)) {
			return updates.remove(q.get("time")) != null ? "error=0\ndeleted " + q.get("time") + "\n"
					: "error=1\nno such file " + q.get("time") + "\n";
		}
		if ("dw".equals(act)) {
			File dir = bookDir(q.get("fup"), q.get("bid"));
			return dir == null ? "error=1\nno book " + q.get("bid") + "\n"
					: "error=0\nzip/" + q.get("fup") + "/" + q.get("bid") + ".zip\n";
		}
		String[] part = filePart(contentType, body);
		String bid = part[0].replaceAll("\\.xml$", "");
		File dir = null;
		for (File fup : listDirs(books))
			if (dir == null)
				dir = bookDir(fup.getName(), bid);
		if (dir == null)
			return "error=1\nno book " + bid + "\n";
		byte[] current = xml(dir);
		byte[] sent = part[1].getBytes(StandardCharsets.ISO_8859_1);
		if ("upc".equals(act)) {
			return "error=0\nupdate=" + !Arrays.equals(sent, current) + "\nchecked " + bid + "\n";
		}
		String fup = dir.getParentFile().getName();
		String name = bid + "-" + System.nanoTime() + ".zip";
		updates.put(name, zip(fup, bid));
		List<String> gone = files(root(sent));
		gone.removeAll(files(root(current)));
		List<String> del = new ArrayList<>();
		for (String f : gone)
			del.add("data/" + fup + "/" + bid + "/" + f);
		return "error=0\nupd/" + name + "\ndel=" + String.join(",", del) + "\nupdate of " + bid + "\n";
	}

	private String bookList(String fup) throws Exception {
		StringBuilder sb = new StringBuilder("{");
		int slot = 0;
		for (File dir : listDirs(new File(books, fup))) {
			Element book = root(xml(dir));
			List<String> pages = children(book, "page");
			sb.append(slot == 0 ? "" : ",").append(json(dir.getName())).append(":{\"prvg\":").append(slot++)
					.append(",\"title\":").append(json(book.getAttribute("title")))
					.append(",\"bkType\":").append(json(book.getAttribute("type")))
					.append(",\"previge\":").append(json(pages.isEmpty() ? "" : pages.get(0)))
					.append(",\"pages\":").append(pages.size())
					.append(",\"openPwd\":").append(json(book.getAttribute("password")))
					.append(",\"fup\":").append(json(fup)).append(",\"bkid\":").append(json(dir.getName())).append("}");
		}
		return sb.append("}").toString();
	}

	private String companyInfo(String fup) throws IOException {
		Properties p = company(fup);
		return "{\"com_name_tw\":" + json(p.getProperty("com_name_tw")) + ",\"com_name_cn\":"
				+ json(p.getProperty("com_name_cn")) + ",\"com_name_en\":" + json(p.getProperty("com_name_en")) + "}";
	}

	private String bookPage(String fup, String bkid, String self) throws Exception {
		File dir = bookDir(fup, bkid);
		Element book = root(xml(dir));
		StringBuilder sb = new StringBuilder(head(book.getAttribute("title")));
		for (String page : children(book, "page"))
			sb.append("<img src=\"/data/").append(fup).append("/").append(bkid).append("/").append(html(page)).append("\" width=\"100%\">\n");
		return sb.append("<p><a href=\"javascript:android.goLine('").append(html(self.replace("'", "%27")))
				.append("')\">Share on LINE</a></p>\n").append(tail()).toString();
	}

	private String contactPage(String fup, String erpid, String lang) throws IOException {
		return head(company(fup).getProperty("com_name_" + lang, "")) + "<form method=\"post\">\n"
				+ "<input type=\"hidden\" name=\"erpid\" value=\"" + html(erpid) + "\">\n"
				+ "<p>Name <input name=\"name\"></p>\n<p>Message <textarea name=\"msg\"></textarea></p>\n"
				+ "<p><button>Send</button></p>\n</form>\n" + tail();
	}

	private static String head(String title) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + html(title) + "</title>\n"
				+ "<script>function assignWebView(){document.body.setAttribute('data-app','android');}</script>\n"
				+ "</head><body>\n<h1>" + html(title) + "</h1>\n";
	}

	private static String tail() {
		return "<p><a href=\"javascript:android.closeWeb()\">Close</a></p>\n</body></html>\n";
	}

	/** The book's files as data/<fup>/<bkid>/..., then its xml as offlineplayer/<fup>/<bkid>.xml, each folder an entry. */
	private byte[] zip(String fup, String bkid) throws Exception {
		File dir = bookDir(fup, bkid);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String entry : new String[] {"data/", "data/" + fup + "/", "data/" + fup + "/" + bkid + "/"})
			zip.putNextEntry(new ZipEntry(entry));
		byte[] xml = xml(dir);
		for (String f : files(root(xml))) {
			zip.putNextEntry(new ZipEntry("data/" + fup + "/" + bkid + "/" + f));
			zip.write(Files.readAllBytes(new File(dir, f).toPath()));
		}
		zip.putNextEntry(new ZipEntry("offlineplayer/"));
		zip.putNextEntry(new ZipEntry("offlineplayer/" + fup + "/"));
		zip.putNextEntry(new ZipEntry("offlineplayer/" + fup + "/" + bkid + ".xml"));
		zip.write(xml);
		zip.close();
		return bytes.toByteArray();
	}

	private File bookDir(String fup, String bkid) {
		if (fup == null || bkid == null || (fup + bkid).contains("/") || (fup + bkid).contains(".."))
			return null;
		File dir = new File(books, fup + "/" + bkid);
		return new File(dir, bkid + ".xml").isFile() ? dir : null;
	}

	/** The book's xml, <bkid>.xml in its folder. */
	private static byte[] xml(File dir) throws IOException {
		return Files.readAllBytes(new File(dir, dir.getName() + ".xml").toPath());
	}

	private static List<File> listDirs(File dir) {
		List<File> dirs = new ArrayList<>();
		File[] all = dir.listFiles(File::isDirectory);
		if (all != null)
			dirs.addAll(Arrays.asList(all));
		dirs.sort(null);
		return dirs;
	}

	private Properties company(String fup) throws IOException {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(new File(books, fup + "/company.properties")), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	private static Element root(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(xml)).getDocumentElement();
	}

	private static List<String> children(Element e, String tag) {
		List<String> names = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (tag == null ? n instanceof Element : tag.equals(n.getNodeName()))
				names.add(n.getTextContent().trim());
		return names;
	}

	/** Every file that the book's xml lists: its pages and videos. */
	private static List<String> files(Element book) {
		return children(book, null);
	}

	/** The part named file1 of a multipart body: its file name and content. */
	private static String[] filePart(String contentType, byte[] body) {
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end > 0 && part.substring(0, end).contains("name=\"file1\"")) {
				String name = part.substring(0, end).replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
				return new String[] {name, part.substring(end + 4, part.length() - 2)};
			}
		}
		throw new IllegalArgumentException("no file1 part");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return q;
	}

	/** A JSON string; characters past ASCII as \\uXXXX, since the app reads replies as ISO-8859-1. */
	private static String json(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static String html(String s) {
		return (s == null ? "" : s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
