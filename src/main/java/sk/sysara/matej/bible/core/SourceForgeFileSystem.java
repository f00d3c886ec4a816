/*
 * Lists the contents of a SourceForge folder by downloading the project's files web page over
 * HTTPS and scraping the rows of its files table with a regular expression. Connections trust only
 * one embedded CA certificate. getFiles builds a folder URL from the root set in the constructor,
 * calls loadFiles once per folder path and caches the resulting list, so later calls for that path
 * make no request. Each row becomes an inner File, which resolves its own download URL against the
 * download root and lists its children through the same cache. Static helpers split and URL-decode
 * slash-separated paths, and subclasses can override loadFiles to filter or rename entries.
 */
package sk.sysara.matej.bible.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public abstract class SourceForgeFileSystem {
	/**
	 * PEM text of the only CA certificate that createSSLContext puts in the trust store; server
	 * chains must lead to it for loadFiles connections to succeed.
	 */
	private static final String CERTIFICATE =
			"-----BEGIN CERTIFICATE-----\n" +
					"MIIF2DCCA8CgAwIBAgIQTKr5yttjb+Af907YWwOGnTANBgkqhkiG9w0BAQwFADCB\n" +
					"hTELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4G\n" +
					"A1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0ZWQxKzApBgNV\n" +
					"BAMTIkNPTU9ETyBSU0EgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwHhcNMTAwMTE5\n" +
					"MDAwMDAwWhcNMzgwMTE4MjM1OTU5WjCBhTELMAkGA1UEBhMCR0IxGzAZBgNVBAgT\n" +
					"EkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEaMBgGA1UEChMR\n" +
					"Q09NT0RPIENBIExpbWl0ZWQxKzApBgNVBAMTIkNPTU9ETyBSU0EgQ2VydGlmaWNh\n" +
					"dGlvbiBBdXRob3JpdHkwggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQCR\n" +
					"6FSS0gpWsawNJN3Fz0RndJkrN6N9I3AAcbxT38T6KhKPS38QVr2fcHK3YX/JSw8X\n" +
					"pz3jsARh7v8Rl8f0hj4K+j5c+ZPmNHrZFGvnnLOFoIJ6dq9xkNfs/Q36nGz637CC\n" +
					"9BR++b7Epi9Pf5l/tfxnQ3K9DADWietrLNPtj5gcFKt+5eNu/Nio5JIk2kNrYrhV\n" +
					"/erBvGy2i/MOjZrkm2xpmfh4SDBF1a3hDTxFYPwyllEnvGfDyi62a+pGx8cgoLEf\n" +
					"Zd5ICLqkTqnyg0Y3hOvozIFIQ2dOciqbXL1MGyiKXCJ7tKuY2e7gUYPDCUZObT6Z\n" +
					"+pUX2nwzV0E8jVHtC7ZcryxjGt9XyD+86V3Em69FmeKjWiS0uqlWPc9vqv9JWL7w\n" +
					"qP/0uK3pN/u6uPQLOvnoQ0IeidiEyxPx2bvhiWC4jChWrBQdnArncevPDt09qZah\n" +
					"SL0896+1DSJMwBGB7FY79tOi4lu3sgQiUpWAk2nojkxl8ZEDLXB0AuqLZxUpaVIC\n" +
					"u9ffUGpVRr+goyhhf3DQw6KqLCGqR84onAZFdr+CGCe01a60y1Dma/RMhnEw6abf\n" +
					"Fobg2P9A3fvQQoh/ozM6LlweQRGBY84YcWsr7KaKtzFcOmpH4MN5WdYgGq/yapiq\n" +
					"crxXStJLnbsQ/LBMQeXtHT1eKJ2czL+zUdqnR+WEUwIDAQABo0IwQDAdBgNVHQ4E\n" +
					"FgQUu69+Aj36pvE8hI6t7jiY7NkyMtQwDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB\n" +
					"/wQFMAMBAf8wDQYJKoZIhvcNAQEMBQADggIBAArx1UaEt65Ru2yyTUEUAJNMnMvl\n" +
					"wFTPoCWOAvn9sKIN9SCYPBMtrFaisNZ+EZLpLrqeLppysb0ZRGxhNaKatBYSaVqM\n" +
					"4dc+pBroLwP0rmEdEBsqpIt6xf4FpuHA1sj+nq6PK7o9mfjYcwlYRm6mnPTXJ9OV\n" +
					"2jeDchzTc+CiR5kDOF3VSXkAKRzH7JsgHAckaVd4sjn8OoSgtZx8jb8uk2Intzna\n" +
					"FxiuvTwJaP+EmzzV1gsD41eeFPfR60/IvYcjt7ZJQ3mFXLrrkguhxuhoqEwWsRqZ\n" +
					"CuhTLJK7oQkYdQxlqHvLI7cawiiFwxv/0Cti76R7CZGYZ4wUAc1oBmpjIXUDgIiK\n" +
					"boHGhfKppC3n9KUkEEeDys30jXlYsQab5xoq2Z0B15R97QNKyvDb6KkBPvVWmcke\n" +
					"jkk9u+UJueBPSZI9FoJAzMxZxuY67RIuaTxslbH9qh17f4a+Hg4yRvv7E491f0yL\n" +
					"S0Zj/gA0QHDBw7mh3aZw4gSzQbzpgJHqZJx64SIDqZxubw5lT2yHh17zbqD5daWb\n" +
					"QOhTsiedSrnAdyGN/4fy3ryM7xfft0kL0fJuMAsaDk527RH89elWsn2/x20Kk4yl\n" +
					"0MC2Hb46TpSi125sC8KKfPog88Tk5c0NqMuRkrF8hey1FGlmDoLnzc7ILaZRfyHB\n" +
					"NVOFBkpdn627G190\n" +
					"-----END CERTIFICATE-----\n";

	/**
	 * Markers for the scraped region: loadFiles starts keeping lines at the first tbody after the
	 * files_list table opens and stops at the next closing tbody.
	 */
	private static final String START_FILES_LIST_SECTION = "<table id=\"files_list\"";
	private static final String START_SECTION_EXPR = "<tbody>";
	private static final String END_SECTION_EXPR = "</tbody>";

	/**
	 * Row links ending in this suffix are files and have it stripped from their path; all other
	 * links are treated as folders.
	 */
	private static final String FILE_PATH_SUFFIX = "/download";

	/**
	 * Parses the "yyyy-MM-dd HH:mm:ss" text that comes before " UTC" in each row's abbr title; the
	 * static block sets UTC so the Date matches that text.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Keyed by folder path relative to the root, with null stored as ""; entries are never
	 * removed, so each path's listing is fetched at most once per instance.
	 */
	private final Map<String, List<File>> cachedFolders = new HashMap<String, List<File>>();
	private final String rootFolderUrl;
	private final String rootFileDownloadUrl;
	private final Pattern pattern;
	private final SSLContext sslContext;


	/**
	 * A null root becomes "" and a missing trailing slash is added, so "Bibles" becomes "Bibles/"
	 * and relative paths can be appended to both URLs and to the pattern.
	 */
	public SourceForgeFileSystem(String projectName, String rootfolderPath) {
		if (rootfolderPath == null) {
			rootfolderPath = "";
		} else if (!rootfolderPath.endsWith("/")) {
			rootfolderPath = rootfolderPath.concat("/");
		}
		this.rootFolderUrl = "https://sourceforge.net/projects/" + projectName + "/files/" + rootfolderPath;
		this.rootFileDownloadUrl = "https://downloads.sourceforge.net/project/" + projectName + "/" + rootfolderPath;
		// Matches one row of the files table: relative path (group 2), modification date (group 3) and size (group 4)
		this.pattern = Pattern.compile("\\<a href=\\\"(https:\\/\\/sourceforge\\.net)?\\/projects\\/" + Pattern.quote(projectName) + "\\/files\\/" + Pattern.quote(rootfolderPath) + "(.+)?\\\"\\s+title=\\\".+\\s+.+\\s+.+\\<abbr title=\\\"(.*) UTC\\\"\\>.+\\s+.+\\\"files_size_h\\\"\\s+class\\s*=\\s*\\\"opt\\\"\\>(.*)\\<\\/td\\>");
		// Built once per instance and reused for every connection opened by loadFiles.
		this.sslContext = createSSLContext();
	}

	/**
	 * Parses CERTIFICATE as X.509, stores it alone in a new key store of the default type, and
	 * builds a TLS context whose trust managers accept only chains ending in that certificate; any
	 * failure becomes a RuntimeException, which escapes the constructor.
	 */
	private static SSLContext createSSLContext() {
		try {
			InputStream caInput = new ByteArrayInputStream(CERTIFICATE.getBytes());
			Certificate ca;
			try {
				// Parse the embedded CA certificate
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				ca = cf.generateCertificate(caInput);
			} finally {
				caInput.close();
			}
			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with a null stream initializes an empty store; setCertificateEntry throws on
			// a store that was never loaded.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			throw new RuntimeException("Cannot create SSLContext with trusted certificate for SourceForge", e);
		}
	}

	/**
	 * Returns the URL-decoded last path segment, dropping a trailing slash first so folders work
	 * too, e.g. "A/B%20C/" gives "B C"; a path with no slash is decoded whole.
	 */
	public static String getFileName(String filePath) {
		if (filePath == null) {
			return null;
		}
		if (filePath.endsWith("/")) {
			filePath = filePath.substring(0, filePath.length() - 1);
		}
		int s = filePath.lastIndexOf("/") + 1;
		if (s <= 0) {
			s = 0;
		}
		return decodeURL(filePath.substring(s));
	}

	/**
	 * Strips a trailing slash, then keeps everything up to and including the last slash, e.g.
	 * "A/B/" gives "A/"; a top-level path such as "A/" or "A" yields null.
	 */
	public static String getParentPath(String filePath) {
		if (filePath == null) {
			return null;
		}
		if (filePath.endsWith("/")) {
			filePath = filePath.substring(0, filePath.length() - 1);
		}
		int s = filePath.lastIndexOf("/");
		return (s > 0) ? filePath.substring(0, s + 1) : null;
	}

	public static String getParentName(String filePath) {
		// For a top-level path the parent is null, and getFileName passes the null through.
		return getFileName(getParentPath(filePath));
	}

	/**
	 * If UTF-8 is reported unsupported, the failure is logged and the raw text is returned instead
	 * of throwing.
	 */
	private static String decodeURL(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException exception) {
			Log.e("Decode url", "Exception thrown by decoding url");
		}
		return url;
	}

	/**
	 * "A/" and "A" are separate cache keys and produce different URLs. If loadFiles throws,
	 * nothing is cached, so a later call retries the request.
	 */
	public List<File> getFiles(String folderPath) throws Exception {
		if (folderPath == null) {
			folderPath = "";
		}
		if (!this.cachedFolders.containsKey(folderPath)) {
			this.cachedFolders.put(folderPath, loadFiles(this.rootFolderUrl + folderPath));
		}
		return this.cachedFolders.get(folderPath);
	}

	/**
	 * Reads the page line by line, keeps only the files table body, then runs the row pattern over
	 * the joined text and turns each match into a File.
	 */
	protected List<File> loadFiles(String url) throws Exception {
		List<File> files = new ArrayList<File>();
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		connection.setSSLSocketFactory(this.sslContext.getSocketFactory());
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		try {
			StringBuilder contentBuilder = new StringBuilder();
			String line = null;
			// wait stays true until the table body opens; tableMatch makes sure only a tbody after
			// the files_list table counts, so earlier tbody elements are skipped.
			boolean wait = true;
			boolean tableMatch = false;
			while ((line = reader.readLine()) != null) {
				if (!tableMatch && line.contains(START_FILES_LIST_SECTION)) {
					tableMatch = true;
				}
				if (tableMatch) {
					if (wait && line.contains(START_SECTION_EXPR)) {
						wait = false;
					} else if (!wait && line.contains(END_SECTION_EXPR)) {
						// The closing line ends the read, so page content after the table cannot
						// produce matches.
						contentBuilder.append(line);
						break;
					}
				}
				if (wait) {
					continue;
				}
				// Newlines are kept because the pattern relies on \s+ to span the several lines of
				// one row.
				contentBuilder.append(line).append("\n");
			}
			Matcher matcher = this.pattern.matcher(contentBuilder.toString());
			while (matcher.find()) {
				// Group 2 is the link target relative to the root, e.g. "A/B.zip/download" becomes
				// a file with path "A/B.zip", while "A/" stays a folder.
				String path = matcher.group(2);
				boolean folder = true;
				if (path.endsWith(FILE_PATH_SUFFIX)) {
					path = path.substring(0, path.length() - FILE_PATH_SUFFIX.length());
					folder = false;
				}
				// The group 3 date is parsed as UTC, and a parse failure throws and aborts the
				// whole listing; the group 4 size cell is kept as displayed text.
				files.add(new File(path, folder, dateFormat.parse(matcher.group(3)), matcher.group(4)));
			}
		} finally {
			reader.close();
		}
		return files;
	}

	/**
	 * Tells whether getFiles has already cached this path, so a call would make no request; null
	 * maps to "" as in getFiles.
	 */
	public boolean hasLoadedFiles(String path) {
		if (path == null) {
			path = "";
		}
		return cachedFolders.containsKey(path);
	}

	/**
	 * One listing entry; it is an inner class so it can reach the owning instance's download root
	 * and folder cache.
	 */
	public class File implements Comparable<File> {
		private final boolean folder;
		private final String path;
		private final String name;
		private final Date modified;
		private final String size;

		/**
		 * The name is derived by decoding the last segment of the path.
		 */
		private File(String path, boolean folder, Date modified, String size) {
			this.path = path;
			this.folder = folder;
			this.modified = modified;
			this.size = size;
			this.name = SourceForgeFileSystem.getFileName(path);
		}

		/**
		 * Lets subclasses set a display name different from the decoded path segment.
		 */
		protected File(boolean folder, String path, Date modified, String size, String name) {
			this.folder = folder;
			this.path = path;
			this.modified = modified;
			this.size = size;
			this.name = name;
		}

		public boolean isFolder() {
			return this.folder;
		}

		public String getPath() {
			return this.path;
		}

		public String getName() {
			return this.name;
		}

		public Date getModified() {
			return this.modified;
		}

		public String getSize() {
			return this.size;
		}

		/**
		 * Joins the download root with the still-encoded relative path, e.g. root + "A/B.zip";
		 * folders return null.
		 */
		public String getDownloadFileURL() {
			if (this.folder) {
				return null;
			}
			return SourceForgeFileSystem.this.rootFileDownloadUrl + this.path;
		}

		/**
		 * Goes through the owner's cache, so repeat calls make no new request; files return null.
		 */
		public List<File> getFiles() throws Exception {
			if (!this.folder) {
				return null;
			}
			return SourceForgeFileSystem.this.getFiles(this.path);
		}

		/**
		 * Folders sort before files, then by name in String order; a null argument sorts after
		 * this entry.
		 */
		@Override
		public int compareTo(File other) {
			if (other == null) {
				return -1;
			}
			if (this.isFolder() != other.isFolder()) {
				return this.isFolder() ? -1 : 1;
			}
			return this.getName().compareTo(other.getName());
		}
	}
}
