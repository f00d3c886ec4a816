package sk.sysara.matej.bible.base.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class FileUtil {

	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * Returns the display name of the document, or the last path segment of a file: Uri; null when
	 * the name is not known.
	 */
	public static String getFileName(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getLastPathSegment();
		}
		String name = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (index >= 0) {
						name = cursor.getString(index);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return name;
	}

	/**
	 * Copies the file, creating the parent directories of dst; an existing dst is overwritten.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		copyToFile(new FileInputStream(src), dst);
	}

	/**
	 * Copies the content of the Uri to the file, creating the parent directories of dst.
	 */
	public static void copyFile(Context context, Uri src, File dst) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(src);
		if (in == null) {
			throw new IOException("Cannot open '" + src + "'");
		}
		copyToFile(in, dst);
	}

	/**
	 * Writes the file to the Uri, replacing its content.
	 */
	public static void copyFile(Context context, File src, Uri dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out;
		try {
			out = context.getContentResolver().openOutputStream(dst, "wt");
		} catch (IOException e) {
			in.close();
			throw e;
		}
		if (out == null) {
			in.close();
			throw new IOException("Cannot open '" + dst + "'");
		}
		copy(in, out);
	}

	/**
	 * Copies the asset to the path, creating its parent directories.
	 */
	public static void copyAsset(AssetManager assetManager, String assetPath, String destPath) throws IOException {
		copyToFile(assetManager.open(assetPath), new File(destPath));
	}

	/**
	 * Deletes the file, or the directory with all its content. Returns true if it was deleted.
	 */
	public static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * Deletes the file of a file: Uri, or the document of any other Uri. Returns true if it was
	 * deleted; failures are logged.
	 */
	public static boolean deleteFile(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return deleteFile(new File(uri.getPath()));
		}
		try {
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			Log.e("DELETE_FILE", "Cannot delete '" + uri + "'", e);
			return false;
		}
	}

	/**
	 * Formats the size in bytes for reading, with 1024 per unit, e.g. 512 gives "512 B" and 1536
	 * gives "1.5 KB".
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " " + SIZE_UNITS[0];
		}
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.getDefault(), "%.1f %s", size, SIZE_UNITS[unit]);
	}

	/**
	 * formatSize of the file length.
	 */
	public static String formatFileSize(File file) {
		return formatSize(file.length());
	}

	/**
	 * True if the directory of the target has at least the given number of usable bytes; an
	 * unknown size (below 0) counts as enough.
	 */
	public static boolean hasEnoughSpace(File target, long bytes) {
		if (bytes < 0) {
			return true;
		}
		File dir = target.getAbsoluteFile().getParentFile();
		return dir != null && dir.getUsableSpace() >= bytes;
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readInputStreamContent(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void copyToFile(InputStream in, File dst) throws IOException {
		OutputStream out;
		try {
			File parent = dst.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("Cannot create directory '" + parent + "'");
			}
			out = new FileOutputStream(dst);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		copy(in, out);
	}

	/**
	 * Copies everything from in to out, then closes both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}
}
