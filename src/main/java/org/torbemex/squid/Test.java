/*
 * Follows a file like tail -f, echoing each line to standard output and counting them. At end of
 * file it polls once a second, and it reopens the file once it has been modified and has shrunk.
 * fopen picks gzip, standard input or plain reading by the name, and stores the raw disk stream in
 * the shared fIn, which parseFile checks with available() before reopening.
 */
package org.torbemex.squid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.zip.GZIPInputStream;

public class Test {
	/**
	 * Raw stream behind the last reader opened from disk; opening "-" leaves it as it was.
	 */
	static FileInputStream fIn;
	/**
	 * When true, a missing file is retried instead of failing, and end of file is polled instead
	 * of ending the loop.
	 */
	static boolean continuous = true;
	public static BufferedReader fopen(File file) {
		BufferedReader in = null;
		while (in == null) {
			try {
				if (file.getName().endsWith(".gz")) {
					fIn = new FileInputStream(file);
					in = new BufferedReader(new InputStreamReader(
							new GZIPInputStream(fIn)));
				}
				else if ("-".equals(file.getName()))
					in = new BufferedReader(new InputStreamReader(System.in));
				else {
					fIn = new FileInputStream(file);
					in = new BufferedReader(new InputStreamReader(fIn));
				}
			} catch (FileNotFoundException fnfe) {
				System.err.println(file + " does not exist - sleeping");
				if (!continuous)
					throw new RuntimeException("File not found: " + file, fnfe);
				try {
					// Retries once a second; an interrupt breaks the loop, so null is returned.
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
		File file = new File(fileName);
		String line = null;
		long count = 0;
		long time = System.currentTimeMillis();
		try {
			time = System.currentTimeMillis();
			long ftime = file.lastModified();
			long len = file.length();
			BufferedReader in = fopen(file);
			// While continuous is true, this loop is left only through an exception.
			while ((line = in.readLine()) != null || continuous) {
				if (line == null) {
					// An unchanged timestamp or a length no smaller than before is not treated as
					// truncation; e.g. len 500 growing to 800 just records the new values and
					// sleeps.
					if (file.lastModified() == ftime || file.length() >= len) {
						ftime = file.lastModified();
						len = file.length();
						Thread.sleep(1000);
						continue;
					}
					// file was truncated: reopen it once the old stream is drained
					System.err.println("modified: "
							+ new Date(file.lastModified()) + " "
							+ fIn.available());
					// Reopens only once nothing is left unread in the old stream.
					if (fIn.available() == 0) {
						in.close();
						in = fopen(file);
						ftime = file.lastModified();
						len = file.length();
					}
				} else {
					System.out.println(line);
					count++;
				}
			}
			in.close();
		} catch (Exception e) {
			// Wraps any failure, including an interrupted sleep, with the last line read.
			throw new RuntimeException("Cannot parse file " + file + ", last line read: " + line, e);
		}
		time = System.currentTimeMillis() - time;
	}

	public static void main(String[] args) throws Exception {
		parseFile("proxy.example", args[0]);
	}

}
