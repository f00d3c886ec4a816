/*
 * Wraps a stream and counts the bytes consumed by reads and skips, so getProgress reports the
 * position from the start; mark and reset restore this count together with the underlying
 * position.
 */
package sk.sysara.matej.bible.base.utilities;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream {

	public ProgressInputStream(final InputStream in) {
		super(in);
	}

	/**
	 * Volatile so a thread polling getProgress sees the latest count written by the reading
	 * thread.
	 */
	private volatile long mark = 0, location = 0;

	public long getProgress() {
		return location;
	}

	@Override
	public int read() throws IOException {
		final int ret = super.read();

		if (ret != -1)
			location++;

		return ret;
	}

	@Override
	public int read(final byte[] buffer, final int off, final int len) throws IOException {
		final int read = super.read(buffer, off, len);
		if (read > 0)
			location += read;
		return read;
	}

	@Override
	public long skip(final long len) throws IOException {
		final long skipped = super.skip(len);
		if (skipped > 0L)
			location += skipped;
		return skipped;
	}

	@Override
	public void mark(final int readlimit) {
		super.mark(readlimit);
		mark = location;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		if (location != mark)
			location = mark;
	}
}
