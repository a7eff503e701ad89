/*
 * Wraps another Fetcher and keeps each download in a directory file named by the SHA-1 hex of its
 * URL. open first deletes expired files, then resumes an existing partial file or starts a new
 * one. The body is copied to disk in full, renamed to a completed file, and handed back as a
 * TempFileStream that deletes it on close. Header, timeout and status calls go straight to the
 * delegate, so getStatusCode and getHeader describe the delegate's last request. abort sets a flag
 * and aborts the delegate, and appendPartial reads that flag under the same lock to report a read
 * failure as AbortedException.
 */
package com.obrorio.android.download;

import com.obrorio.android.util.Utils;
import com.obrorio.android.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

// Fetcher that stores downloads as partial files on disk and resumes them
// with HTTP Range requests, checking that the overlapping tail still matches.
public final class ResumableFetcher implements Fetcher {

	/**
	 * Only read or written in synchronized code: abort and the catch block of appendPartial.
	 */
	private boolean aborted;
	private Logger log = Logger.root().child(this);
	private Fetcher delegate;
	private FileStore store;
	/**
	 * Number of trailing bytes requested again and compared on resume; a partial file shorter than
	 * this is discarded.
	 */
	private static int tailSize = 100;

	public ResumableFetcher(Fetcher delegate, File dir) {
		this.delegate = delegate;
		store = new FileStore(dir);
	}

	@Override
	public final synchronized void abort() {
		log.debug("abort");
		aborted = true;
		delegate.abort();
	}

	@Override
	public final void setTimeout(long timeout) {
		delegate.setTimeout(timeout);
	}

	@Override
	public final void removeHeader(String header) {
		delegate.removeHeader(header);
	}

	@Override
	public final void addHeader(String header, String value) {
		delegate.addHeader(header, value);
	}

	@Override
	public final int getStatusCode() {
		return delegate.getStatusCode();
	}

	@Override
	public final InputStream open(String url) throws AbortedException, IOException {
		log.debug("get");
		log.debug("url: " + url);
		// Runs before the lookup so a partial file past its age is not resumed.
		store.invalidateExpired();
		File partial = store.findPartialFile(url);
		if(partial != null) {
			return resumePartial(partial, url);
		} else {
			return startPartial(url);
		}
	}

	@Override
	public final String getHeader(String header) {
		return delegate.getHeader(header);
	}

	private InputStream startPartial(String url) throws IOException, AbortedException {
		log.debug("initPartial");
		log.debug("url: " + url);
		File tmp = store.createPartialFile(url);
		// resumePartial leaves a Range header on the delegate, so a restart after a failed resume
		// must drop it to receive the whole body.
		delegate.removeHeader("Range");
		InputStream istream = delegate.open(url);
		return appendPartial(tmp, istream);
	}

	private InputStream resumePartial(File partial, String url) throws IOException, AbortedException {
		InputStream istream;
		InputStream firstStream;
		log.debug("resumePartial");
		log.debug("url: " + url);
		FileInputStream cachedStream;
		long pl = partial.length();
		log.logValue("pl", pl);
		firstStream = null;
		cachedStream = null;
		try {
			if(pl < tailSize) {
				partial.delete();
				return startPartial(url);
			}
			// For a 1000-byte partial this asks for bytes=900-, so a 206 reply starts at offset
			// 900 and its first 100 bytes must equal the file's last 100.
			delegate.addHeader("Range", "bytes=" + (pl - tailSize) + "-");
			firstStream = delegate.open(url);
			// A 200 reply carries the full body and is returned directly without touching disk.
			// Clearing firstStream keeps the finally block from closing it.
			if(delegate.getStatusCode() == 200) {
				log.debug("partials not supported");
				istream = firstStream;
				firstStream = null;
				return istream;
			}
			byte firstTail[] = new byte[tailSize];
			// An error status (anything but 206) carries no part of the file. A single read may
			// return fewer bytes than requested. Both are treated as a failed tail check and restart
			// the download.
			if(delegate.getStatusCode() != 206 || firstStream.read(firstTail) < tailSize) {
				log.debug("cannot read tail");
				// The partial file needs no delete here because createPartialFile removes and
				// recreates it.
				return startPartial(url);
			}
			cachedStream = new FileInputStream(partial);
			cachedStream.skip(pl - tailSize);
			byte cachedTail[] = new byte[tailSize];
			if(cachedStream.read(cachedTail) != tailSize) {
				log.debug("cannot read tail from partial");
				partial.delete();
				return startPartial(url);
			}
			// Sample the first, middle and last byte of the overlapping tail
			if(firstTail[0] != cachedTail[0] || 
			 		firstTail[tailSize / 2] != cachedTail[tailSize / 2] || 
					firstTail[tailSize - 1] != cachedTail[tailSize - 1]) {
				log.debug("tails doesn't match");
				partial.delete();
				return startPartial(url);
			}
			// appendPartial closes the response stream itself
			InputStream responseStream = firstStream;
			firstStream = null;
			return appendPartial(partial, responseStream);
		}
		finally {
			if(cachedStream != null) {
				Utils.closeQuietly(cachedStream);
			}
			if(firstStream != null) {
				Utils.closeQuietly(firstStream);
			}
		}
	}

	private InputStream appendPartial(File partial, InputStream istream) throws IOException, AbortedException {
		byte buf[];
		log.debug("appendPartial");
		log.logValue("partial", partial.getAbsolutePath());
		FileOutputStream out = null;
		File completedFile = null;
		boolean tempFileCreated = false;
		// Each read fills at most this buffer and writes only the n bytes actually returned.
		buf = new byte[65535];
		try {
			// Append mode adds the new bytes after the existing content, so a resumed response writes
			// after the overlap that was already stored. Opened in the try, so a failure here still
			// closes the response stream.
			out = new FileOutputStream(partial, true);
			for(;;) {
				int n;
				try {
					n = istream.read(buf);
				} 
				catch (IOException e) {
					// keep the partial file so the download can be resumed later
					tempFileCreated = true;
					// The wrapped exception still carries the cause and is handled by the outer
					// catch like any other IOException.
					throw new IOException(e);
				}
				if(n == -1) {
					break;
				}
				out.write(buf, 0, n);
			}
			// Takes the name up to its first dot, so "<hash>.partial" becomes "<hash>.completed".
			// An empty file is created first, and renameTo then moves the partial onto it.
			completedFile = store.createCompletedFile(partial);
			partial.renameTo(completedFile);
			log.logValue("completed", completedFile.getAbsolutePath());
			// The flag tells the finally block to keep the files; the completed file is deleted
			// later by TempFileStream.close.
			tempFileCreated = true;
			return new TempFileStream(completedFile, log);
		} catch (IOException e) {
			synchronized(this) {
				if(aborted) {
					log.debug("aborted, stop downloading NOW");
					throw new AbortedException(e);
				}
				throw e;
			}
		} finally {
			Utils.closeQuietly(out);
			Utils.closeQuietly(istream);
			log.logValue("thecase", tempFileCreated);
			// Any other failure, such as a write or rename error, deletes both files so the next
			// open starts over.
			if(!tempFileCreated) {
				if(partial != null) {
					partial.delete();
				}
				if(completedFile != null) {
					completedFile.delete();
				}
			}
		}
	}

	/**
	 * Names files by the SHA-1 hex of the URL plus a suffix, and expires them by last-modified
	 * time.
	 */
	static final class FileStore {

		/**
		 * Ages in seconds (60 h for partials, 1 h for completed files); they are turned into
		 * milliseconds below, since they are compared against millisecond differences.
		 */
		private static long PARTIAL_MAX_AGE = 0x34bc0L;
		private static long COMPLETED_MAX_AGE = 0xe10L;
		private final File dir;
		private long partialMaxAge;
		private long completedMaxAge;
		private Logger log;

		FileStore(File file) {
			partialMaxAge = PARTIAL_MAX_AGE * 1000;
			completedMaxAge = COMPLETED_MAX_AGE * 1000;
			log = Logger.root().child(this);
			dir = file;
		}

		private void clear() {
			log.debug("clear");
			String names[] = dir.list();
			long now = (new Date()).getTime();
			if(names == null) {
				return;
			}
			int i = 0;
			int length = names.length;
			while(i < length) {
				String name = names[i];
				(new File(dir, name)).delete();
				i++;
			}
		}

		/**
		 * Any earlier partial is removed so a restarted download begins from an empty file.
		 */
		final File createPartialFile(String url) throws IOException {
			File file = new File(dir, Utils.sha1Hex(url) + ".partial");
			if(file.exists()) {
				file.delete();
			}
			file.createNewFile();
			return file;
		}

		final File createCompletedFile(File f) throws IOException {
			String parts[] = f.getName().split("\\.");
			File completed = new File(dir, parts[0] + ".completed");
			if(completed.exists()) {
				completed.delete();
			}
			completed.createNewFile();
			return completed;
		}

		final File findPartialFile(String url) {
			File file = new File(dir, Utils.sha1Hex(url) + ".partial");
			if(file.exists()) {
				return file;
			} else {
				return null;
			}
		}

		final void invalidateExpired() {
			log.debug("invalidatePartials");
			String names[] = dir.list();
			long now = (new Date()).getTime();
			if(names == null) {
				return;
			}
			int i = 0;
			int length = names.length;
			while(i < length) {
				String name = names[i];
				File file = new File(dir, name);
				long lastTime = file.lastModified();
				log.logValue("f", file.getAbsolutePath());
				long delta = now - lastTime;
				log.logValue("delta", delta);
				// && binds tighter than ||, so each suffix is checked against its own limit. A
				// completed file modified 2 h ago has a delta of 7,200,000 ms, above 3,600,000,
				// and is deleted. Files with other suffixes are never deleted here.
				if(name.endsWith("partial") && delta > partialMaxAge || name.endsWith("completed") && delta > completedMaxAge) {
					log.debug("invalidated");
					file.delete();
				}
				i++;
			}
		}

	}

	/**
	 * Clearing file after the first close means a second close neither logs nor deletes again.
	 */
	public static final class TempFileStream extends FileInputStream {

		private File file;
		private Logger log;

		public TempFileStream(File tmpfile, Logger logger) throws FileNotFoundException {
			super(tmpfile);
			file = tmpfile;
			log = logger;
		}

		@Override
		public final void close() throws IOException {
			try {
				super.close();
			}
			finally {
				if(file != null) {
					log.debug("invalidate");
					file.delete();
					file = null;
				}
			}
		}
	}

}
