/*
 * Static helpers used across the app: connectivity and locale checks, HTTP calls, downloads with
 * progress, unzipping and file copies, formatting of values and prices, and sampled bitmap
 * decoding. Every stream copy goes through the private copy method, which reports progress and
 * stops on cancel only when it is given a task.
 */
package com.calmenia.mbc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.calmenia.mbc.gui.Session;
import com.calmenia.mbc.task.AsyncTaskExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Network, file, picture and text helpers.
 */
public class Utils {

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) Session.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static Locale getCurrentLocale() {
		// From Android N the configuration holds a list of locales, and its first entry is the one
		// in use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Session.getAppContext().getResources().getConfiguration().getLocales().get(0);
		return Session.getAppContext().getResources().getConfiguration().locale;
	}

	/** Replaces the characters a file name cannot hold with '_'. */
	public static String replaceBadCharacters(String name) {
		// Backslash, slash, colon, star, question mark, double quote, angle brackets and pipe each
		// become '_', so "a/b:c" gives "a_b_c".
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public static Date removeOneMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar clamps the day to the end of a shorter month, so the 31st can come back as the
		// 30th or earlier.
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTime();
	}

	/** Whether a reply of callPHP accepts the request: "KO", the server's refusal, and no reply do not. */
	public static boolean isAccepted(String reply) {
		return reply.length() != 0 && !reply.equals("KO");
	}

	/** "?product=PRODUCT&user_email=USER": how the licence server's calls name the user's code for a product. */
	public static String codeQuery(String product) throws UnsupportedEncodingException {
		return "?product=" + URLEncoder.encode(product, "UTF-8") + "&user_email=" + URLEncoder.encode(Session.getIdUser(), "UTF-8");
	}

	/** GETs the URL and returns the trimmed reply, or "" when the request fails. */
	public static String callPHP(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// getInputStream sends the request and throws on HTTP error codes, so those also end
			// in "".
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				copy(in, body, null, 0, 0, 0, 0);
				return body.toString(StandardCharsets.UTF_8.name()).trim();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Downloads the URL to the current picture folder under fileName. When a task is given, the
	 * progress goes to its publish(step, position, 0, 0), position moving from startPos to endPos,
	 * and a cancelled task stops the download. Returns true when the whole file was written.
	 */
	public static boolean downloadFileFromWeb(String url, String fileName, AsyncTaskExecutor<?, ?, ?> task, int step, int startPos, int endPos) {
		File file = new File(Session.getCurrentPictureFolder(), fileName);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				// getContentLength is -1 when the server gives no length; copy then reports only
				// startPos.
				return copy(in, out, task, connection.getContentLength(), step, startPos, endPos);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any failure removes the partial file, while a cancel returns false and leaves what
			// was written.
			file.delete();
			return false;
		}
	}

	/** Copies in to out; with a task, reports progress and stops (returning false) once it is cancelled. */
	private static boolean copy(InputStream in, OutputStream out, AsyncTaskExecutor<?, ?, ?> task, long length, int step, int startPos, int endPos) throws IOException {
		byte[] buffer = new byte[8192];
		int read, position = startPos;
		long total = 0;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			total += read;
			if (task != null) {
				if (task.isCancelled())
					return false;
				// The position grows in line with the bytes read: with startPos 10, endPos 20 and
				// a length of 1000, 500 bytes give 10 + 10*500/1000 = 15; total is a long, so the
				// product does not overflow.
				int newPosition = length > 0 ? (int) (startPos + (endPos - startPos) * total / length) : startPos;
				if (newPosition != position)
					task.publish(step, position = newPosition, 0, 0);
			}
		}
		return true;
	}

	/** Extracts every entry of the zip file into destDir; false when it cannot be read or written. */
	public static boolean unzip(String zipPath, String destDir) {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are created for entries whose folder entry comes later or is
				// missing.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					// Reading the zip stream stops at the end of the current entry, so the stream
					// is left in place for getNextEntry.
					copy(zip, out, null, 0, 0, 0, 0);
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A parameter value as shown: "" when display is not "YES", or when hideIfEmptyOr0 is "YES"
	 * and the value is empty or 0; a PRICE goes through ReformatPrice; else the value and its unit.
	 */
	public static String Convert(String value, String unit, String type, String hideIfEmptyOr0, String display) {
		if (value == null || !"YES".equals(display))
			return "";
		// Normalized only for the zero test: a comma as decimal mark becomes a dot, so "0,00" is
		// hidden.
		String number = value.trim().replace(',', '.');
		// The pattern matches "0", "00.0" and "." alike, while "0.5" is not hidden.
		if ("YES".equals(hideIfEmptyOr0) && (number.isEmpty() || number.matches("0*\\.?0*")))
			return "";
		if ("PRICE".equals(type))
			return ReformatPrice(value, unit);
		// With no unit, or with an empty value, the value is returned alone, so an empty value
		// never gains a lone unit.
		return unit == null || unit.isEmpty() || value.isEmpty() ? value : value + " " + unit;
	}

	/** "12,5" and "€" give "12.50 €" (decimals as the locale writes them); text that is no number stays as it is. */
	public static String ReformatPrice(String value, String unit) {
		String price;
		try {
			// The locale decides the decimal mark: in French, "12,5" gives "12,50".
			price = String.format(Locale.getDefault(), "%.2f", Double.parseDouble(value.trim().replace(',', '.')));
		} catch (NumberFormatException e) {
			price = value;
		}
		return unit == null || unit.isEmpty() ? price : (price + " " + unit).trim();
	}

	public static Drawable getDrawable(Context context, int resId) {
		return ContextCompat.getDrawable(context, resId);
	}

	public static void copyFile(File source, String destDir, String destName) throws IOException {
		File dir = new File(destDir);
		// The destination folder is created when missing, and an existing one is used as it is.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + destDir);
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(new File(dir, destName))) {
			copy(in, out, null, 0, 0, 0, 0);
		}
	}

	/** Decodes the picture scaled down by a power of 2 while it stays at least reqWidth by reqHeight. */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the size into options and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Halves while the next halving still covers the request: a 4000x3000 picture asked at
		// 1000x700 goes to 2, then to 4 (1000x750), and stops because 500x375 is too small.
		while (options.outHeight / (sample * 2) >= reqHeight && options.outWidth / (sample * 2) >= reqWidth)
			sample *= 2;
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
