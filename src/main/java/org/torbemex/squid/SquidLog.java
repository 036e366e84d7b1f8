/*
 * Reads squid access log lines from a file, standard input or a tree of per-server directories,
 * parses each line into a SquidLog record, and hands records through a bounded queue to one
 * OutWriter thread. OutWriter either passes each record to the aggregator alone, or routes it by
 * partition name to a PartWriter thread, started on first use, which passes it to the aggregator
 * and then inserts it into PostgreSQL or writes a csv row plus a companion sql script. The static
 * flags that main sets (toDB, facts, aggregate, partitions, continuous) are read by every thread,
 * so they must be set before parseFile or parseDir runs. close must run after reading ends: it
 * drains OutWriter first, then each PartWriter, then the aggregator.
 */
package org.torbemex.squid;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

// Parses squid access logs into fact rows and aggregates, stored to database or csv files
public class SquidLog {
	/**
	 * Number of queued items between commits or flushes in each PartWriter; also the progress
	 * interval in db mode.
	 */
	public static final int block = 10000;
	/**
	 * Lines between progress messages in parseFile; main sets it to block for db output and to ten
	 * times block for csv.
	 */
	public static int report = block; // 10000 or 100000
	public static final String delimiter = ",";
	public static final String quote = "\"";
	/**
	 * Byte buffer size of each csv PrintStream.
	 */
	public static final int bufferSize = 1024000;
	/**
	 * These three formats are null until a writer thread assigns its own instances just before
	 * use, because SimpleDateFormat is not thread-safe; getPartition needs nameFormat set first.
	 */
	SimpleDateFormat timeFormat;
	SimpleDateFormat dateFormat;
	SimpleDateFormat nameFormat;
	public String server;
	public Date time;
	public long duration;
	public String clientip;
	public String resultcode;
	public String resultsubcode;
	public long bytes;
	public String method;
	public String host;
	public String cachecode;
	public String cachesubcode;
	public String mime;
	public String mimesub;

	// Foreign keys - split from fact table
	volatile long server_id;
	/**
	 * time_id holds whole epoch seconds and is set by parse; no method of this class assigns the
	 * other ids, and checkID rejects a row whose id is still zero.
	 */
	volatile long time_id;
	volatile long clientip_id;
	volatile long resultcodes_id;
	volatile long method_id;
	volatile long host_id;
	volatile long cachecodes_id;
	volatile long mimes_id;

	// bounds of the day containing time_id, in seconds
	long min_time_id, max_time_id;

	/**
	 * Raw input line, kept so OutWriter can quote it when storing fails.
	 */
	String line;

	/**
	 * One PartWriter per partition name; OutWriter adds entries and each PartWriter removes its
	 * own entry when its run ends.
	 */
	static ConcurrentHashMap<String, PartWriter> writers = new ConcurrentHashMap<String, PartWriter>();
	static OutWriter writer;
	/**
	 * Capacity 20000: parseFile blocks on put when OutWriter falls behind, which bounds memory.
	 */
	static LinkedBlockingQueue<SquidLog> q = new LinkedBlockingQueue<SquidLog>(20000);
	static String tmpDir = System.getProperty("java.io.tmpdir") + File.separator;
	static boolean printStat = true;
	static boolean partitions = true;
	static boolean toDB = false;
	static boolean aggregate = true;
	static boolean facts = false;
	/**
	 * Volatile because the shutdown hook clears it while the main thread's read loop and fopen
	 * keep testing it.
	 */
	static volatile boolean continuous = false;
	static Aggregator aggregator;

	public SquidLog() {
	}

	/**
	 * Parsing happens at construction; a short line or a non-numeric field throws out of the
	 * tokenizer or number parser, and parseFile wraps that failure.
	 */
	public SquidLog(String server, String line) {
		parse(server, line);
	}

	public void store() {
	}

	/**
	 * Each record owns its calendar, which uses the default time zone, so day bounds are local
	 * midnights.
	 */
	Calendar cal = Calendar.getInstance();

	/**
	 * Whitespace-separated tokens are read in a fixed order: time, duration, client, result code,
	 * bytes, method, URL, ident, cache code, mime type.
	 */
	void parse(String serverName, String line) {
		server = serverName;
		this.line = line;
		StringTokenizer st = new StringTokenizer(line);
		String sTime = st.nextToken();
		// keep whole seconds only, fractional part is dropped
		sTime = sTime.substring(0, sTime.indexOf(".")) + "000";
		time = new Date(Long.parseLong(sTime));
		time_id = time.getTime() / 1000;
		// Clearing hour, minute and second gives local midnight; adding one day gives the next
		// midnight, so a day across a clock change is not 86400 seconds long.
		cal.setTimeInMillis(time_id * 1000);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		min_time_id = cal.getTimeInMillis() / 1000;
		cal.add(Calendar.DATE, 1);
		max_time_id = cal.getTimeInMillis() / 1000;
		if (min_time_id > time_id || time_id >= max_time_id) {
			throw new RuntimeException("Invalid time_id");
		}
		// Parsed as int, so a duration beyond the int range throws.
		duration = Integer.parseInt(st.nextToken());
		clientip = st.nextToken();
		resultcode = st.nextToken();
		int pos = 0;
		// Split only at a slash after the first character: "TCP_MISS/200" gives "TCP_MISS" and
		// "200"; without a slash resultsubcode stays null.
		if ((pos = resultcode.indexOf("/")) > 0) {
			resultsubcode = resultcode.substring(pos + 1);
			resultcode = resultcode.substring(0, pos);
		}
		bytes = Long.parseLong(st.nextToken());
		method = st.nextToken();
		String url = st.nextToken();
		// Internal, cache_object and error URLs are kept whole as the host.
		if (url.startsWith("internal")) {
			host = url;
		} else if (url.startsWith("cache_object")) {
			host = url;
		} else if (url.startsWith("error")) {
			host = url;
		} else if (url.startsWith("rtsp")) {
			pos = (url.indexOf("//"));
			if (pos > 0) {
				int end = url.indexOf("/", pos + 3);
				if (end > 0) {
					host = url.substring(pos + 2, end);
				} else {
					error("Invalid host in " + url + ": " + line);

					host = url.substring(pos + 2);
				}
			} else {
				error("Invalid host in " + url + ": " + line);
				host = url;
			}
		} else if ("CONNECT".equals(method)) {
			// A CONNECT target is already host:port, so it is kept whole.
			host = url;
		} else {
			try {
				// java.net.URL extracts the host; an unparsable URL is kept whole, and only
				// about:blank URLs are left out of the error log.
				URL req = new URL(url);
				host = req.getHost();
			} catch (MalformedURLException mue) {
				host = url;
				if (!url.startsWith("http://about:blank")) {
					error("Cannot parse URL " + url + " - " + mue);
				}
			}

		}
		// The ident token is read and discarded to reach the cache code.
		st.nextToken(); // client ident
		cachecode = st.nextToken();
		// Same split as the result code; the subcode is capped at 80 characters, and without a
		// slash it is empty.
		if ((pos = cachecode.indexOf("/")) > 0) {
			cachesubcode = cachecode.substring(pos + 1);
			cachecode = cachecode.substring(0, pos);
			if (cachesubcode.length() > 80) {
				error("Truncating too long cachesubcode: " + cachesubcode);
				cachesubcode = cachesubcode.substring(0, 80);
			}
		} else {
			cachesubcode = "";
		}
		// Lowercased, and quotes are stripped so csv quoting stays intact.
		mime = st.nextToken().toLowerCase();
		if ((pos = mime.indexOf("\"")) >= 0) {
			// video/webm;+codecs=""vp9"",vorbis"
			error("Invalid mime: " + mime + " - fixed");
			mime = mime.replaceAll("\"", "");
		}
		// Subtype capped at 60 characters; a type without a slash that is longer than 30 is cut to
		// 30.
		if ((pos = mime.indexOf("/")) > 0) {
			mimesub = mime.substring(pos + 1);
			mime = mime.substring(0, pos);
			if (mimesub.length() > 60) {
				error("Truncating too long mime subtype: " + mimesub.length() + " " + mimesub);
				mimesub = mimesub.substring(0, 60);
			}
		} else {
			if (mime.length() > 30) {
				error("Truncating too long mime: " + mime.length() + " " + mime);
				mime = mime.substring(0, 30);
			} else {
				mimesub = "";
			}
		}
		// A null host falls back to an empty string; a host of 100 characters or more is cut to
		// exactly 100, and quotes are stripped after the cut.
		if (host == null) {
			error("Null host in " + line);
			host = "";
		} else if (host.length() >= 100) {
			error("Truncating too long host: " + host.length() + " " + host);
			host = host.substring(0, 100);
		}
		if ((pos = host.indexOf("\"")) >= 0) {
			host = host.replaceAll("\"", "");
		}
	}

	/**
	 * Starts the single OutWriter once; parseFile calls this for every file, and later calls reuse
	 * the running thread until close clears it.
	 */
	static void init() {
		if (writer == null) {
			writer = new OutWriter();
			// Writer threads never keep the JVM alive: close() waits for them at the end of a run.
			writer.setDaemon(true);
			writer.start();
		}
	}

	/**
	 * OutWriter closes first so that every queued record reaches its PartWriter before those
	 * close; the map iterator tolerates PartWriters removing themselves meanwhile.
	 */
	public static void close() throws SQLException, FileNotFoundException {
		writer.close();
		if (facts) {
			Iterator<PartWriter> it = writers.values().iterator();
			while (it.hasNext()) {
				PartWriter out = it.next();
				out.close();
			}
		}
		if (aggregate) {
			aggregator.close();
		}
		// Cleared so a later init starts a fresh OutWriter.
		writer = null;
	}

	/**
	 * Stream of the most recently opened file, read by parseFile's available() check; opening
	 * standard input leaves it unchanged.
	 */
	static FileInputStream fIn;

	/**
	 * Gzip files are decompressed and "-" means standard input; a missing file throws unless
	 * continuous, in which case it is retried every second, and an interrupt during that wait
	 * returns null.
	 */
	public static BufferedReader fopen(File file) {
		BufferedReader in = null;
		while (in == null) {
			try {
				if (file.getName().endsWith(".gz")) {
					fIn = new FileInputStream(file);
					in = new BufferedReader(new InputStreamReader(new GZIPInputStream(fIn)));
				} else if ("-".equals(file.getName())) {
					in = new BufferedReader(new InputStreamReader(System.in));
				} else {
					fIn = new FileInputStream(file);
					in = new BufferedReader(new InputStreamReader(fIn));
				}
			} catch (FileNotFoundException fnfe) {
				System.err.println(file + " does not exist - sleeping");

				if (!continuous) {
					throw new RuntimeException("File not found: " + file, fnfe);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					break;
				}

			} catch (IOException ioe) {
				ioe.printStackTrace();
				System.exit(1);
			}
		}
		return in;
	}

	public static void parseFile(String serverName, String fileName) {
		init();
		File file = new File(fileName);
		String line = null;
		long count = 0;
		long time = System.currentTimeMillis();
		try {
			// The aggregator is created before the first record is queued, so writer threads find
			// it in place.
			if (aggregate && (aggregator == null)) {
				aggregate();
			}
			// Reset so aggregator setup time is excluded from the rate.
			time = System.currentTimeMillis();
			long len = file.length();
			long ftime = file.lastModified();
			BufferedReader in = fopen(file);
			// In continuous mode the loop outlives end of file: a null line means no new data yet.
			while (((line = in.readLine()) != null) || continuous) {
				if (line == null) { // continous operation
					// file replaced by a shorter one - reopen once the old one is drained
					if (file.lastModified() != ftime && file.length() < len) {
						if (fIn.available() == 0) {
							in.close();
							in = fopen(file);
							ftime = file.lastModified();
							len = file.length();
						}
					} else {
						ftime = file.lastModified();
						len = file.length();
						Thread.sleep(1000);
					}
				} else {
					SquidLog log = new SquidLog(serverName, line);
					// Blocks while the queue is full.
					q.put(log);
					count++;
					// Integer division tests for a multiple: with report 100000, count 200000
					// passes and 200001 does not.
					if (printStat && count / report * report == count) {
						error("Processed " + count + " lines, rate " + count * 1000 / (System.currentTimeMillis() - time)
								+ "/s");
					}
				}
			}
			in.close();
		} catch (Exception e) {
			// Any failure, including a parse exception, ends this file and reports the last line
			// read.
			throw new RuntimeException("Cannot parse file " + file + ", last line read: " + line, e);
		}
		time = System.currentTimeMillis() - time;
		// Math.max keeps the divisor at least 1 ms.
		error("Processed " + count + " lines in " + time + " ms, rate " + (count * 1000 / Math.max(time, 1)) + "/s");
	}

	/**
	 * Recursion depth of parseDir; only parseDir changes it.
	 */
	private static int parseLevel = 0;

	/**
	 * The server parameter is the parent path, not a server name: parseDir(null, "logs") finds
	 * "logs/proxy1", recurses with name "logs/proxy1", and parses its files with server "proxy1".
	 * Files directly under a directory take that directory's name as server.
	 */
	static void parseDir(String server, String name) throws IOException {
		if (aggregate && (aggregator == null)) {
			aggregate();
		}
		parseLevel++;
		if (server != null) {
			name = server + "/" + name;
		}
		File dir = new File(name);
		if (dir.exists() && dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					parseDir(name, file.getName());
				} else {
					error("Processing server " + dir.getName() + " log " + file.getName());
					parseFile(dir.getName(), file.getCanonicalPath());
				}
			}
		} else {
			error("No such directory: " + name);
		}
		parseLevel--;
	}

	/**
	 * Builds the aggregator from etc/SquidLog.xml, resolved against the working directory, with
	 * either a database connection or the temp directory; any failure exits.
	 */
	static void aggregate() {
		try {
			if (toDB) {
				aggregator = new Aggregator("etc/SquidLog.xml", connect());
			} else {
				aggregator = new Aggregator("etc/SquidLog.xml", tmpDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Progress messages go to standard error as well, keeping standard output free.
	 */
	static void error(String what) {
		System.err.println(what);
	}

	static void println(String what) {
		System.out.println(what);
	}

	/**
	 * Column names in the same order as csv() and the copy and insert column lists.
	 */
	public String header() {
		StringBuilder sb = new StringBuilder();
		printField("server_id", sb);
		printField("time_id", sb);
		printField("duration", sb);
		printField("clientip_id", sb);
		printField("resultcodes_id", sb);
		printField("bytes", sb);
		printField("method_id", sb);
		printField("host_id", sb);
		printField("cachecodes_id", sb);
		printLast("mimes_id", sb);
		return sb.toString();
	}

	/**
	 * Every value is quoted and comma separated; the ids must already be assigned.
	 */
	public String csv() {
		StringBuilder sb = new StringBuilder();
		printField(server_id, sb);
		printField(time_id, sb);
		printField(duration, sb);
		printField(clientip_id, sb);
		printField(resultcodes_id, sb);
		printField(bytes, sb);
		printField(method_id, sb);
		printField(host_id, sb);
		printField(cachecodes_id, sb);
		printLast(mimes_id, sb);
		return sb.toString();
	}

	/**
	 * With partitions on, the name is "p_" + server + "_" + yyyyMMdd + "_get" or "_other", giving
	 * each server, day and GET/non-GET split its own table or file.
	 */
	public String getPartition() {
		StringBuilder sb = new StringBuilder();
		if (partitions) {
			sb.append("p_");
			sb.append(server);
			sb.append("_");
			sb.append(nameFormat.format(time));
			sb.append("_");
			if ("GET".equals(method)) {
				sb.append("get");
			} else {
				sb.append("other");
			}
		} else {
			sb.append("squidlog");
		}
		return sb.toString();
	}

	/**
	 * A table name as quoted SQL, so a server name with dashes or dots stays one name; folded to
	 * lower case as an unquoted name is.
	 */
	static String quoted(String table) {
		return "\"" + table.toLowerCase() + "\"";
	}

	/**
	 * Polls every 100 ms until the agg_method aggregate holds a GET row, since its database id
	 * fixes the method split; an interrupt is printed and the wait continues.
	 */
	public String getCheck() {
		StringBuilder sb = new StringBuilder();
		sb.append("CHECK ( server_id = ");
		sb.append(server_id);
		Aggregate aMethod = aggregator.aggregates.get("agg_method");
		AggRow row = null;
		// wait until the GET method row is known
		while ((row = aMethod.get("GET")) == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		if ("GET".equals(method)) {
			sb.append(" and method_id = ");
			sb.append(row.db_id);
		} else {
			sb.append(" and method_id <> ");
			sb.append(row.db_id);
		}
		// Time bounds are this row's local day, matching the day in the partition name.
		sb.append(" and time_id >= ");
		sb.append(min_time_id);
		sb.append(" and time_id < ");
		sb.append(max_time_id);
		sb.append(" )");

		return sb.toString();
	}

	/**
	 * An unlogged child table of squidlog with autovacuum off, constrained by getCheck so each
	 * partition holds one server and day.
	 */
	public String getCreate() {
		StringBuilder sb = new StringBuilder();
		sb.append("create unlogged table ");
		sb.append(quoted(getPartition()));
		sb.append(" ( ");
		sb.append(getCheck());
		sb.append(" ) inherits ( squidlog ) with ( oids = false, autovacuum_enabled = false )");
		return sb.toString();
	}

	/**
	 * Last column: quoted with no trailing delimiter.
	 */
	void printLast(String val, StringBuilder sb) {
		sb.append("\"");
		sb.append(val);
		sb.append("\"");
	}

	/**
	 * csv() passes a primitive long here, which is boxed to Long for this overload.
	 */
	void printLast(Long val, StringBuilder sb) {
		sb.append("\"");
		sb.append(val);
		sb.append("\"");
	}

	void printField(String val, StringBuilder sb) {
		sb.append("\"");
		sb.append(val);
		sb.append("\"");
		sb.append(delimiter);
	}

	void printField(long val, StringBuilder sb) {
		sb.append("\"");
		sb.append(val);
		sb.append("\"");
		sb.append(delimiter);
	}

	/**
	 * Formats with the writer thread's timeFormat, which must be assigned first.
	 */
	void printField(Date val, StringBuilder sb) {
		sb.append("\"");
		sb.append(timeFormat.format(val));
		sb.append("\"");
		sb.append(delimiter);
	}

	/**
	 * Sole consumer of q; it runs on its own thread so reading and storing overlap.
	 */
	public static class OutWriter extends Thread {
		public volatile boolean active = true;
		SquidLog log = null;
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd");

		@Override
		public void run() {
			setName("OutWriter");
			// Once active is cleared the loop still drains the queue; the 100 ms poll timeout lets
			// it recheck active while the queue is empty.
			while (active || q.size() > 0) {
				try {
					log = q.poll(100, TimeUnit.MILLISECONDS);
					if (log != null) {
						process(log);
					}
				} catch (InterruptedException ie) {
					active = false;
				} catch (Exception e) {
					// Any storage failure ends the whole process.
					error("Cannot store " + log.line + " - " + e);
					active = false;
					e.printStackTrace();
					System.exit(1);
				}
			}
			error("OutWriter closed, q size=" + q.size());
		}

		/**
		 * Only this thread creates PartWriters, so the get-then-put on writers cannot race; in csv
		 * mode the header is queued before start, making it the first line of the file.
		 */
		public void process(SquidLog log) throws Exception {
			log.timeFormat = timeFormat;
			log.dateFormat = dateFormat;
			log.nameFormat = nameFormat;
			if (!facts) {
				// aggregates only: no fact writers
				aggregator.process(log);
				return;
			}

			String part = log.getPartition();
			PartWriter out = writers.get(part);
			if (out == null) {
				if (toDB) {
					out = new PartWriter(part, log);
					writers.put(part, out);
					out.start();
				} else {
					String file = tmpDir + part + ".csv";
					out = new PartWriter(part, file);
					writers.put(part, out);

					out.println(log.header());
					out.start();
				}
			}
			out.store(log);
		}

		/**
		 * Waits until the queue is drained and its last row is handed on.
		 */
		public void close() {
			// join returns once run has drained the queue, so every record has reached a
			// PartWriter or the aggregator.
			active = false;
			try {
				join();
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * One thread per partition, with its own queue of up to 1000 items: SquidLog rows, or Strings
	 * printed verbatim.
	 */
	public static class PartWriter extends Thread {
		String file;
		PrintStream out;
		LinkedBlockingQueue outq = new LinkedBlockingQueue(1000);
		volatile boolean active = true;
		String partition;
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMdd");
		Connection conn;
		String sCreate;
		PreparedStatement sInsert;
		/**
		 * Items taken so far; each multiple of block triggers a commit or flush.
		 */
		int count = 0;

		public PartWriter(String partition, String file) {
			super(partition);
			setDaemon(true);
			this.partition = partition;
			this.file = file;
		}

		public PartWriter(String partition, SquidLog log) {
			super(partition);
			setDaemon(true);
			this.partition = partition;
		}

		/**
		 * A separate connection per partition, with autocommit off; in single mode the partition
		 * name is "squidlog", so rows go to that table.
		 */
		public void dbSetup() throws Exception {
			conn = connect();
			sInsert = conn.prepareStatement("insert into " + quoted(partition)
					+ " (server_id,time_id,duration,clientip_id,resultcodes_id,bytes,method_id,host_id,cachecodes_id,mimes_id)"
					+ " values (?,?,?,?,?,?,?,?,?,?)");
		}

		/**
		 * Blocks while outq is full, slowing OutWriter to this writer's pace.
		 */
		public void store(SquidLog log) {
			try {
				outq.put(log);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}

		public void println(String what) {
			try {
				outq.put(what);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}

		}

		/**
		 * Binds the ten columns in header order; rows are committed in blocks by run, not here.
		 */
		public void insert(SquidLog log) throws SQLException {
			checkID(log);
			sInsert.setLong(1, log.server_id);
			sInsert.setLong(2, log.time_id);
			sInsert.setLong(3, log.duration);
			sInsert.setLong(4, log.clientip_id);
			sInsert.setLong(5, log.resultcodes_id);
			sInsert.setLong(6, log.bytes);
			sInsert.setLong(7, log.method_id);
			sInsert.setLong(8, log.host_id);
			sInsert.setLong(9, log.cachecodes_id);
			sInsert.setLong(10, log.mimes_id);
			sInsert.executeUpdate();
		}

		/**
		 * Zero means an id was never assigned, so the row is rejected rather than stored with a
		 * dangling key.
		 */
		void checkID(SquidLog log) {
			if (log.server_id == 0) {
				throw new RuntimeException("server_id == 0");
			}
			if (log.time_id == 0) {
				throw new RuntimeException("time_id == 0");
			}
			if (log.clientip_id == 0) {
				throw new RuntimeException("clientip_id == 0");
			}
			if (log.resultcodes_id == 0) {
				throw new RuntimeException("resultcodes_id == 0");
			}
			if (log.method_id == 0) {
				throw new RuntimeException("method_id == 0");
			}
			if (log.host_id == 0) {
				throw new RuntimeException("host_id == 0");
			}
			if (log.cachecodes_id == 0) {
				throw new RuntimeException("cachecodes_id == 0");
			}
			if (log.mimes_id == 0) {
				throw new RuntimeException("mimes_id == 0");
			}
		}

		@Override
		public void run() {
			try {
				// A failed connection or file open ends the process before any row is taken.
				if (toDB) {
					dbSetup();
				} else {
					out = new PrintStream(new BufferedOutputStream(new FileOutputStream(file), bufferSize));
					error("New files: " + file + ", sql");
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			Object what;
			SquidLog log = null;
			while (active || outq.size() > 0) {
				try {
					what = outq.take();
					if (what instanceof SquidLog) {
						log = (SquidLog) what;
						log.timeFormat = timeFormat;
						log.dateFormat = dateFormat;
						log.nameFormat = nameFormat;

						// The aggregator runs before the row is written, so the ids written below
						// are read after it.
						if (aggregator != null) {
							aggregator.process(log);
						}
						if (toDB) {
							// The partition is created once the first row has its ids.
							if (partitions && sCreate == null) {
								sCreate = log.getCreate();
								Statement s = conn.createStatement();
								error("Creating new partition: " + sCreate);
								s.execute(sCreate);
								conn.commit();
								s.close();
							}
							insert(log);
						} else {
							out.println(log.csv());
						}
					} else if (what == null) {
						active = false;
					} else {
						// Strings come from println, which in csv mode is only the header.
						out.println(what);
					}
					count++;
					// Commits or flushes at 10000, 20000 and so on; the final partial block is
					// committed after the loop.
					if (count / block * block == count) {
						commit();
					}
				} catch (InterruptedException ie) {
					active = false;
				} catch (Exception e) {
					active = false;
					e.printStackTrace();
					System.exit(1);
				}
			}
			if (toDB) {
				try {
					commit();
					sInsert.close();
					conn.close();
					error("Finished " + partition + ", q size=" + outq.size());
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					System.exit(1);
				}
			} else {
				out.close();
				error("Closed " + file + ", q size=" + outq.size());

				// The script holds the create statement built from the last row, for its server
				// and day, and a copy command loading the csv with its header line skipped.
				String sql = tmpDir + partition + ".sql";
				try {
					PrintStream out = new PrintStream(new FileOutputStream(sql));
					if (partitions) {
						out.println(log.getCreate() + ";");
					}
					out.println("copy " + quoted(partition)
							+ " (server_id,time_id,duration,clientip_id,resultcodes_id,bytes,method_id,host_id,cachecodes_id,mimes_id)"
							+ " from '" + file + "' null 'null' csv header;");
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Leaves writers holding only running writers.
			writers.remove(partition);
		}

		/**
		 * Database mode commits the transaction; csv mode flushes the buffered file.
		 */
		public void commit() throws SQLException {
			if (toDB) {
				conn.commit();
			} else {
				out.flush();
			}
		}

		public void close() {
			// Interrupts only when outq is empty, to unblock take(); otherwise waits until it
			// drains. Either way returns once the last row is written.
			yield();
			// Cleared first, so a row still in hand that swallows the interrupt ends the loop too.
			active = false;
			// Polls every 100 ms until run has emptied outq; an interrupt here is reported and the
			// wait continues.
			if (outq.size() > 0) {
				error("Closing " + file + " with " + outq.size() + " lines active " + active);
				while (outq.size() > 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						System.err.println(this + " Interrupted while waiting for queue");
					}
				}
			} else {
				interrupt();
			}
			try {
				join();
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Loads the PostgreSQL JDBC driver and turns autocommit off, so every commit() call marks a
	 * transaction boundary.
	 */
	public static Connection connect() throws ClassNotFoundException, SQLException {
		Class.forName("org.postgresql.Driver");
		Properties props = new Properties();
		props.put("user", "postgres");
		props.put("password", "");
		Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost/squidlog", props);
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * True once a thread has called System.exit, as every error of a run does: that thread then
	 * waits for the shutdown hook, so the hook must not wait for the run to close.
	 */
	static boolean exitCalled() {
		// System.exit delegates to Runtime.exit, so a Runtime.exit frame in any thread's stack
		// means an exit is in progress.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if ("java.lang.Runtime".equals(e.getClassName()) && "exit".equals(e.getMethodName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static void main(String[] args) throws Exception {
		// At least four arguments are needed, and the first must be db or csv.
		if ((args.length < 4) || (!"db".equalsIgnoreCase(args[0]) && !"csv".equalsIgnoreCase(args[0]))) {
			error("Args: <db|csv> <facts|aggregate|all> <single|part> [<server> <log> [cont]|<dir>]");
			error("      db: store to database");
			error("      csv: generate csv file(s) in " + tmpDir);
			error("      facts: generate only log facts table/files");
			error("      aggregate: generate only aggregates");
			error("      all: generate facts and aggregates");
			error("      single: output single file/table");
			error("      part: generate files/tables for partitioned fact table");
			error("      server: name of server generated this log");
			error("      log: log file name, - for stdin");
			error("      cont: continous operation - read live log");
			error("      dir: directory containing subdirectories for each server,");
			error("           each subdir containing log files");
			System.exit(1);
		}

		// Database output reports every block lines, csv output every ten blocks.
		toDB = ("db".equalsIgnoreCase(args[0]));
		if (toDB) {
			report = block;
		} else {
			report = block * 10;
		}
		// Choosing facts alone ends the run with an exception before anything is read.
		if ("facts".equals(args[1])) {
			// todo: support "no facts" situation
			facts = true;
			aggregate = false;
			throw new RuntimeException("facts only - broken");

		} else if ("aggregate".equals(args[1])) {
			facts = false;
			aggregate = true;
		} else if ("all".equals(args[1])) {
			facts = true;
			aggregate = true;
		} else {
			error("Invalid argument: " + args[1]);
			System.exit(1);
		}
		if ("part".equalsIgnoreCase(args[2])) {
			partitions = true;
		} else if ("single".equalsIgnoreCase(args[2])) {
			partitions = false;
		} else {
			error("Invalid argument: " + args[2]);
			System.exit(1);
		}

		// Five or more arguments name one server and log file; exactly four name a directory tree.
		if (args.length > 4) {
			if ((args.length > 5) && "cont".equalsIgnoreCase(args[5])) {
				continuous = true;
				// Ctrl-C or SIGTERM ends the reading at the end of the file; main then closes as
				// at the end of any run before the JVM exits.
				final Thread main = Thread.currentThread();
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						// Clearing the flag lets parseFile's loop end at the next empty read.
						continuous = false;
						try {
							// Rechecked every 100 ms so the hook stops waiting once main ends or
							// an exit starts.
							while (main.isAlive() && !exitCalled()) {
								main.join(100);
							}
						} catch (InterruptedException ie) {
						}
					}
				});
			}
			parseFile(args[3], args[4]);
		} else {
			parseDir(null, args[3]);
		}

		// Runs only after reading has ended, normally or through the shutdown hook.
		close();
	}

}
