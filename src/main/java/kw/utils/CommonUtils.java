/*
 * Static helpers for an Android app: time formatting and parsing, file and folder handling, hex
 * conversion with SHA-1 and AES, launcher shortcuts, network checks, clipboard, zip extraction,
 * private text files, bitmap scaling, NV12 camera frames to bitmaps, and display metrics. Each
 * method stands alone and takes its inputs as arguments. The only shared mutable state is one date
 * formatter, which the three time methods reach only through synchronized methods. Most methods
 * log failures through LogManager and return a fallback value ("", null, 0, -2 or false) instead
 * of throwing.
 */
package kw.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The class only has static members and is never instantiated here. The lint suppression covers
 * the SimpleDateFormat built without a Locale.
 */
@SuppressLint("SimpleDateFormat")
public class CommonUtils
{
	private static String sStringResult;
	private static int sIntResult;
	/**
	 * Used as the tag for the AES error messages logged below.
	 */
	private static final String LOG_TAG = CommonUtils.class.getSimpleName();


	/**
	 * SimpleDateFormat is not thread-safe, and applyPattern changes its state. Each method that
	 * touches it is static synchronized, so they all lock on the class. A pattern set by one call
	 * therefore cannot leak into another call that is formatting at the same moment.
	 */
	private static SimpleDateFormat sSimpleDateFormat = new SimpleDateFormat();


	// ***************************************************************************************
	// 현재 시간을 지정한 포맷 형태로 받아낸다.
	// ***************************************************************************************
	synchronized public static String GetCurrentTime(String strFormat)
	{
		// A malformed pattern makes applyPattern throw. That exception is logged and the method
		// returns "".
		try
		{
			sSimpleDateFormat.applyPattern(strFormat);
			return sSimpleDateFormat.format(System.currentTimeMillis());
		}
		catch (Exception e)
		{
			LogManager.DumpException(e);
		}

		return "";
	}

	// ***************************************************************************************
	// 지정한 시간을 지정한 포맷 형태로 반환한다.
	// ***************************************************************************************
	synchronized public static String GetSpecificTime(long nNewTime, String strFormat)
	{
		try
		{
			// The time is in epoch milliseconds. For example, with pattern "yyyyMMdd" it gives an
			// eight-digit local date.
			sSimpleDateFormat.applyPattern(strFormat);
			return sSimpleDateFormat.format(nNewTime);
		}
		catch (Exception e)
		{
			LogManager.DumpException(e);
		}

		return "";
	}

	/**********************************************************************************
	 * 시간을 형식의 맞추어 ms계산
	 **********************************************************************************/
	synchronized public static long ParseSpecificTime(String strTime, String strFormat)
	{
		try
		{
			// On failure this returns 0, which is also the epoch itself, so callers cannot tell a
			// bad string from midnight on 1970-01-01 UTC.
			sSimpleDateFormat.applyPattern(strFormat);
			return sSimpleDateFormat.parse(strTime).getTime();
		}
		catch (Exception e)
		{
			// 파싱 실패 시 0 반환
		}

		return 0;
	}

	/**
	 * File.createTempFile adds random characters between the prefix and the suffix, and it uses
	 * ".tmp" when the suffix is null. The file is created in the public Pictures folder. On any
	 * failure this returns null.
	 */
	public static File GetTempFilePath(String suffix)
	{
		try
		{
			return File.createTempFile(GetCurrentTime("yyyyMMdd_HHmmss") + "_Temp", suffix, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		}
		catch (Exception e)
		{
			LogManager.DumpException(e);
		}

		return null;
	}

	/**
	 * Sums the byte lengths of regular files and recurses into every entry that is not a file. A
	 * folder holding a 10-byte file and a subfolder with a 5-byte file gives 15.
	 */
	public static long GetFolderSize(File dir)
	{
		long size = 0;
		File[] fileList = dir.listFiles();

		for (File file : fileList)
		{
			if (file.isFile())
			{
				size += file.length();
			}
			else
			{
				size += GetFolderSize(file);
			}
		}

		return size;
	}

	/**
	 * Removes a tree from the bottom up. File.delete only removes an empty directory, so the
	 * children must go first. Failed deletes are ignored, and a missing path does nothing.
	 */
	public static void DeleteFolder(File dir)
	{
		if (dir.exists())
		{
			if (dir.isDirectory())
			{
				for (File file : dir.listFiles())
				{
					if (file.isDirectory())
					{
						DeleteFolder(file);
					}
					else
					{
						file.delete();
					}
				}
			}

			dir.delete();
		}
	}

	public static String GetCurrentPos(int nStepCount)
	{
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		if (ste.length > nStepCount)
		{
			StackTraceElement e = ste[nStepCount];
			String name = e.getClassName();
			return name.substring(name.lastIndexOf(".") + 1) + "." + e.getMethodName() + "():" + e.getLineNumber();
		}
		return "";
	}

	public static String GetCurrentPos()
	{
		// The call through this overload adds one frame, so the index is one deeper than when
		// GetCurrentPos(int) is called directly.
		return GetCurrentPos(3);
	}

	// ***************************************************************************************
	// System 함수
	// ***************************************************************************************
	private static byte[] ConvertToByteArray(String s)
	{
		// Reads two hex digits per byte, high nibble first, so "a5" becomes the single byte 0xA5.
		// This is the inverse of ConvertToHex and is used to turn the AES hex text back into
		// bytes.
		if (s == null)
			return null;

		int nLen = s.length();
		byte[] bResult = new byte[nLen / 2];

		for (int i = 0; i < nLen; i += 2)
		{
			bResult[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}

		return bResult;
	}

	/**
	 * Gives two lowercase hex characters per byte with no separators. A null array gives "". The
	 * byte 0xFF (-1) becomes "ff" because each nibble is masked to 4 bits after the sign-extending
	 * shift.
	 */
	public static String ConvertToHex(byte[] data)
	{
		if (data == null)
			return "";

		final StringBuilder stringBuilder = new StringBuilder();

		for (byte byteChar : data)
		{
			// 상위 4비트부터 출력하고 다음에 하위 4비트를 출력한다
			int nibble = (byteChar >>> 4) & 0x0000000F;

			// The do-while runs exactly twice: first with the high nibble, then after the
			// reassignment with the low one.
			int i = 0;
			do
			{
				if (nibble >= 0 && nibble <= 9)
				{
					// 0x30 is '0' and 0x61 is 'a', so the nibble 11 becomes 'b'.
					stringBuilder.append((char) (nibble + 0x30));
				}
				else
				{
					stringBuilder.append((char) ((nibble - 10) + 0x61));
				}

				nibble = byteChar & 0x0000000F;
			} while ((i++) < 1);
		}

		return stringBuilder.toString();
	}

	/**********************************************************************************
	 * SHA-1 hash 함수 ( java 에서 기본적으로 제공하는 함수 )
	 **********************************************************************************/
	public static String GetSHA1(String input)
	{
		// The input is hashed as UTF-8 and returned as 40 hex characters. If the algorithm or
		// charset is missing, the method returns null.
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(input.getBytes("UTF-8"));

			return ConvertToHex(digest.digest());
		}
		catch (NoSuchAlgorithmException errInfo)
		{
			LogManager.DumpException(errInfo);
		}
		catch (UnsupportedEncodingException errInfo)
		{
			LogManager.DumpException(errInfo);
		}

		return null;
	}

	/**
	 * ISO-8859-1 writes exactly one byte per char, so input.length() matches the encoded byte
	 * count.
	 */
	public static String GetSHA1_ISO_8859_1(String input)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(input.getBytes("iso-8859-1"), 0, input.length());

			return ConvertToHex(digest.digest());
		}
		catch (NoSuchAlgorithmException errInfo)
		{
			LogManager.DumpException(errInfo);
		}
		catch (UnsupportedEncodingException errInfo)
		{
			LogManager.DumpException(errInfo);
		}

		return null;
	}

	/**********************************************************************************
	 * AES 암호화 / 복호화 ( 결과는 hex 문자열 )
	 **********************************************************************************/
	public static String GetAesEncode(String strOrg, String strKey)
	{
		// The key bytes come from the platform default charset. AES accepts only 16-, 24- or
		// 32-byte keys, and any other length ends in InvalidKeyException. The ciphertext comes
		// back as hex through ConvertToHex, and every failure returns "".
		try
		{
			// AES 생성
			Cipher cip = Cipher.getInstance("AES");

			// ENCRYPT 모드로 AES 생성
			SecretKeySpec skeySpec;
			skeySpec = new SecretKeySpec(strKey.getBytes(), "AES");
			cip.init(Cipher.ENCRYPT_MODE, skeySpec);

			// doFinal(data 처리)
			byte[] bResult = cip.doFinal(strOrg.getBytes("UTF-8"));

			return ConvertToHex(bResult);
		}
		catch (NoSuchAlgorithmException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, NoSuchAlgorithmException");
			LogManager.DumpException(e);

		}
		catch (NoSuchPaddingException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, NoSuchPaddingException");
			LogManager.DumpException(e);

		}
		catch (InvalidKeyException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, InvalidKeyException");
			LogManager.DumpException(e);

		}
		catch (IllegalBlockSizeException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, IllegalBlockSizeException");
			LogManager.DumpException(e);

		}
		catch (BadPaddingException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, BadPaddingException");
			LogManager.DumpException(e);

		}
		catch (UnsupportedEncodingException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, UnsupportedEncodingException");
			LogManager.DumpException(e);

		}


		return "";
	}

	/**
	 * The reverse of GetAesEncode: the hex is decoded to bytes, decrypted with the same key bytes,
	 * and turned into a String with the default charset. Every failure returns "".
	 */
	public static String GetAesDecode(String strOrg, String strKey)
	{
		try
		{
			// AES 생성
			Cipher cip = Cipher.getInstance("AES");

			// DECRYPT 모드로 AES 생성
			SecretKeySpec skeySpec;
			skeySpec = new SecretKeySpec(strKey.getBytes(), "AES");
			cip.init(Cipher.DECRYPT_MODE, skeySpec);

			// doFinal(data 처리)
			byte[] bResult = cip.doFinal(ConvertToByteArray(strOrg));

			return new String(bResult);
		}
		catch (NoSuchAlgorithmException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, NoSuchAlgorithmException");
			LogManager.DumpException(e);
		}
		catch (NoSuchPaddingException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, NoSuchPaddingException");
			LogManager.DumpException(e);
		}
		catch (InvalidKeyException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, InvalidKeyException");
			LogManager.DumpException(e);
		}
		catch (IllegalBlockSizeException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, IllegalBlockSizeException");
			LogManager.DumpException(e);
		}
		catch (BadPaddingException e)
		{
			LogManager.DumpError(LOG_TAG, "AesDecode Error, BadPaddingException");
			LogManager.DumpException(e);
		}


		return "";
	}

	/********************************************************************************************************************

		PhoneUtil Function

	********************************************************************************************************************/
	static public void AddShortcut(Context context, int iconId) {
		// The launcher broadcast carries the app's own launch intent, its label as the name, and
		// the given drawable id as the icon. If the label lookup fails, the name extra is null.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		Intent shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		shortcutIntent.setPackage(null);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		String title = null;
		try {
			final PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			title = pm.getApplicationLabel(ai).toString();
		} catch (Exception e) {
			LogManager.DumpException(e);
		}

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		shortcut.putExtra("duplicate", false);

		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, iconId);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		context.sendBroadcast(shortcut);
	}

	static public void DelShortcut(Context context) {
		// The name and the launch intent must match the ones AddShortcut sent, or the launcher has
		// nothing to remove.
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		String title = null;

		try {
			final PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			title = pm.getApplicationLabel(ai).toString();
		} catch (Exception e) {
			LogManager.DumpException(e);
		}

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

		Intent shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		context.sendBroadcast(shortcut);
	}

	static public boolean HasShortcut(Context context) {

		// Looks for a launcher favorites row whose title equals the app label. The content
		// authority depends on the platform version checked below. It returns true when at least
		// one row matches, and false if the query returns null.
		String title = null;
		try {
			final PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			title = pm.getApplicationLabel(ai).toString();
		} catch (Exception e) {
			LogManager.DumpException(e);
		}

		final String uriStr;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			uriStr = "content://com.android.launcher.settings/favorites?notify=true";
		} else {
			uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
		}
		Uri CONTENT_URI = Uri.parse(uriStr);
		Cursor c = context.getContentResolver().query(CONTENT_URI, null, "title=?", new String[] { title }, null);

		boolean found = c != null && c.getCount() > 0;
		if (c != null) c.close();
		return found;
	}

	/**
	 * Returns false at once for an empty address or a non-positive count or wait. nCount is only
	 * checked here and is not used otherwise.
	 */
	static public boolean PingIP(final String strIP, final int nCount, final int nWaitTimeSec)
	{
		final AtomicBoolean reachable = new AtomicBoolean(false);
		final AtomicBoolean done = new AtomicBoolean(false);

		if(TextUtils.isEmpty(strIP) || nWaitTimeSec <= 0 || nCount <= 0)
		{
			return reachable.get();
		}

		// The blocking DNS lookup and the reachability probe run on a worker thread. The two
		// AtomicBooleans carry its result and completion back to this thread.
		new Thread(){
			@Override
			public void run() {
				try {
					InetAddress inet = InetAddress.getByName(strIP);
					if(inet.isReachable(nWaitTimeSec * 1000)){
						reachable.set(true);
					}
				} catch (Exception e) {
					LogManager.DumpException(e);
				}
				done.set(true);
			}
		}.start();

		// Polls every 100 ms until the worker finishes or the wait has passed. For example, with
		// nWaitTimeSec 2 the loop gives up after about 2000 ms. At that point the worker may still
		// be running, and false is returned unless it had already set reachable.
		long now = System.currentTimeMillis();
		while(done.get() == false)
		{
			try
			{
				if(System.currentTimeMillis() - now > nWaitTimeSec*1000)
				{
					break;
				}

				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				// An interrupt is only printed, and the loop keeps polling until the deadline.
				e.printStackTrace();
			}
		}

		return reachable.get();
	}

	public static void CopyToClipboard(Context context, String txt) {

		// Before Honeycomb only the text-package ClipboardManager exists. Later versions use
		// ClipData on the content-package manager.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager cmb = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(txt);

		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text label",txt);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Returns 0 after every entry is extracted and the zip file is deleted. It returns -2 if
	 * opening the source or setting up the destination fails, or if extraction fails. The trailing
	 * slash is added so that entry names can be joined to the path directly.
	 */
	public static int unZip(String strZipFile, String strDestPath) throws IOException
	{
		final int BUFFER = 8192;
		byte[] data = new byte[BUFFER];

		ZipInputStream zipFile;
		String strCanonicalDest;

		try
		{
			if (!strDestPath.endsWith("/"))
			{
				strDestPath = strDestPath + "/";
			}

			File destPath = new File(strDestPath);

			if (!destPath.isDirectory())
			{
				destPath.mkdirs();
			}

			// The canonical destination plus a separator is the prefix that every extracted path
			// must start with.
			strCanonicalDest = destPath.getCanonicalPath() + File.separator;

			zipFile = new ZipInputStream(new BufferedInputStream(new FileInputStream(strZipFile), BUFFER));
		}
		catch (Exception e)
		{
			LogManager.DumpException(e);
			return -2;
		}

		try
		{
			try
			{
				ZipEntry entry;

				while ((entry = zipFile.getNextEntry()) != null)
				{
					String strEntry = strDestPath + entry.getName();

					// .json 이외의 파일은 확장자를 떼고 저장한다
					int nPos = entry.getName().lastIndexOf(".");
					// Only names with a dot past position 0 lose their extension, unless ".json"
					// appears anywhere in the name. For example, "img/a.png" is saved as "img/a",
					// while "data.json" keeps its name.
					if (nPos > 0 && !entry.getName().contains(".json"))
					{
						strEntry = strDestPath + entry.getName().substring(0, nPos);
					}

					File entryFile = new File(strEntry);

					// 대상 폴더 밖을 가리키는 항목은 건너뛴다
					if (!entryFile.getCanonicalPath().startsWith(strCanonicalDest))
					{
						continue;
					}

					if (entry.isDirectory())
					{
						if (!entryFile.isDirectory())
						{
							entryFile.mkdirs();
						}

						continue;
					}

					// Parent folders are created because zips may list a file without listing its
					// directory entry.
					File entryDir = entryFile.getParentFile();

					if (null != entryDir)
					{
						if (!entryDir.isDirectory())
						{
							entryDir.mkdirs();
						}
					}

					BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(entryFile, false), BUFFER);

					try
					{
						int nReadCount;

						// Reads to -1, which marks the end of the current entry, not of the whole
						// archive.
						while ((nReadCount = zipFile.read(data, 0, BUFFER)) != -1)
						{
							dest.write(data, 0, nReadCount);
						}

						zipFile.closeEntry();
					}
					finally
					{
						dest.flush();
						dest.close();
					}
				}
			}
			catch (Throwable th)
			{
				// The stream is closed before rethrowing. The outer catch then logs the error and
				// returns -2, so the source zip is not deleted on failure.
				zipFile.close();
				throw th;
			}

			zipFile.close();

			File fFile = new File(strZipFile);

			if (fFile.exists())
			{
				fFile.delete();
			}

			return 0;
		}
		catch (Exception e)
		{
			LogManager.DumpException(e);
			return -2;
		}
	}

	/* Checks if external storage is available for read and write */
	static public boolean isExternalStorageWritable() {

		// Only a fully mounted state counts as writable.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available to at least read */
	static public boolean isExternalStorageReadable() {
		// A read-only mount also counts as readable.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the folder under the public Pictures directory, creating it if needed. It returns
	 * null only when the folder is missing and mkdirs fails.
	 */
	static public File getPublicAlbumStorageDir(String albumName) {
		// Get the directory for the user's public pictures directory.
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), albumName);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				return null;
			}
		}
		return file;
	}

	/**
	 * Leaves an empty file in place. After this, ReadPrivateFile gets null from readLine, not "".
	 */
	static public void ClearPrivateFile(Context context, String strDir, String strName) {
		WritePrivateFile(context, strDir, strName, "");
	}

	/**
	 * Reads only the first line, decoded as UTF-8, from files/strDir/strName under the app's files
	 * folder. A missing file or an error gives "", and an empty file gives null.
	 */
	static public String ReadPrivateFile(Context context, String strDir, String strName) {
		String temp = "";

		try {
			// 텍스트 파일 경로 
			String strPath = context.getFilesDir() + "/" + strDir + "/" + strName;

			File text = new File(strPath);
			if (text.exists()) {
				FileInputStream fileIn = new FileInputStream(text);
				InputStreamReader InputRead = new InputStreamReader(fileIn, "UTF8");

				BufferedReader stdReader = new BufferedReader(InputRead);

				temp = stdReader.readLine(); // 텍스트파일의 첫번째 줄을 읽어 온다. 
				stdReader.close();
				InputRead.close();
				fileIn.close();
			}
		} catch (Exception e) {
			LogManager.DumpException(e);
		}

		return temp;
	}

	/**
	 * Creates the folder if needed and deletes any old file. The append-mode stream therefore
	 * starts from an empty file, so the net effect is an overwrite. The text is written with the
	 * default charset, which is UTF-8 on Android and matches the reader.
	 */
	static public void WritePrivateFile(Context context, String strDir, String strName, String strBuffer) {
		try {
			String strPath = context.getFilesDir() + "/" + strDir;

			// 폴더 생성 
			File dir = new File(strPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			strPath += "/" + strName;
			// 텍스트 파일 생성 
			File file = new File(strPath);
			if (file.exists()) {
				file.delete();
			}

			FileOutputStream fos = new FileOutputStream(file, true);
			fos.write(strBuffer.getBytes());
			fos.close();
		} catch (Exception e) {
			LogManager.DumpException(e);
		}
	}

	/**
	 * Stretches to exactly the target size, with no aspect ratio kept. For example, 200x100 to
	 * 100x100 gives ratioX 0.5 and ratioY 1.0. The filter flag smooths the resampled pixels, and
	 * the source bitmap is left unchanged.
	 */
	static public Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

		float ratioX = newWidth / (float) bitmap.getWidth();
		float ratioY = newHeight / (float) bitmap.getHeight();

		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(ratioX, ratioY, 0, 0);

		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

		return scaledBitmap;
	}

	public static boolean isNetworkConnected(Context context) {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null) {
				// A network must be both connected and available to count. A missing manager or no
				// active network gives false.
				if (info.isConnected() && info.isAvailable()) {
					result = true;
				}
			}
		}
		return result;
	}

	static public Bitmap convertNV12toBitmap(byte[] data, int width, int height) {

		try {

			// NV12 holds a full Y plane followed by interleaved U,V pairs at quarter resolution,
			// which is 1.5 bytes per pixel. A 4x2 frame must be exactly 12 bytes. Any mismatch, or
			// any later exception, returns null.
			if (width <= 0 || height <= 0 || (data.length != (width * height * 3 / 2)))
				throw new Exception();

			int R = 0;
			int G = 0;
			int B = 0;

			int imageSize = width * height;

			// 최대값 (18비트 고정소수점)
			final int MAX_VALUE = 262143;

			int[] rgb = new int[imageSize];

			int Y = 0;
			int U = 0;
			int V = 0;

			int yPos = 0;
			int uvPos = imageSize;
			int pos = 0;

			for (int j = 0; j < height; j++) {

				// Each UV row serves two Y rows, so rows 0 and 1 both start at imageSize, and rows
				// 2 and 3 start one width further on.
				pos = j / 2 * width + uvPos;

				for (int i = 0; i < width; i++) {
					Y = data[yPos] & 0xff;

					Y = Y - 16;
					if (Y < 0) Y = 0;

					// One U,V pair covers two horizontal pixels, so a new pair is read only on
					// even columns.
					if ((i & 1) == 0) {
						U = (data[pos++] & 0xff) - 128;
						V = (data[pos++] & 0xff) - 128;
					}

					// 정수 근사 yuv -> rgb 변환
					int scaledY = Y * 1192;
					R = scaledY + V * 1634;
					G = scaledY - V * 833 - U * 400;
					B = scaledY + U * 2066;

					// Clamping to 18 bits keeps the top 8 bits, bits 10 to 17, as the channel
					// value.
					R = (R < 0) ? 0 : ((R > MAX_VALUE) ? MAX_VALUE : R);
					G = (G < 0) ? 0 : ((G > MAX_VALUE) ? MAX_VALUE : G);
					B = (B < 0) ? 0 : ((B > MAX_VALUE) ? MAX_VALUE : B);

					// The shifts move bits 10 to 17 of each channel into the red, green and blue
					// bytes, with alpha fixed at 0xFF. The white example from above becomes 261048
					// >> 10 = 254 in each channel.
					rgb[yPos++] = 0xff000000 | ((R << 6) & 0xff0000) | ((G >> 2) & 0xff00) | ((B >> 10) & 0xff);
				}
			}

			Bitmap bitmap = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);

			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Takes the same size check as convertNV12toBitmap, then lets the platform do the colour
	 * conversion through a JPEG round trip at quality 80. The result is lossy, and any failure
	 * returns null.
	 */
	static public Bitmap convertNV12toBitmapWithJpeg(byte[] data, int width, int height) {

		try {
			if (width <= 0 || height <= 0 || (data.length != (width * height * 3 / 2)))
				throw new Exception();

			// YuvImage takes NV21, whose chroma pairs are V then U: swap NV12's U, V pairs.
			byte[] nv21 = data.clone();
			// The loop starts at the chroma plane and swaps each byte pair. The Y plane is copied
			// unchanged by clone.
			for (int k = width * height; k + 1 < nv21.length; k += 2) { nv21[k] = data[k + 1]; nv21[k + 1] = data[k]; }
			YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
			byte[] rawImage = baos.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
			baos.close();

			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the platform's declared navigation bar height in pixels. It returns 0 if the resource
	 * does not exist, and it does not check whether a bar is on screen.
	 */
	@SuppressLint("NewApi")
	static public int getVirtualButtonHeight(Context context) {

		Resources resources = context.getResources();
		int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (id > 0) {
			return resources.getDimensionPixelSize(id);
		}
		return 0;
	}

	@SuppressLint("NewApi")
	static public boolean checkSoftKeys(Context context, Point point) {
		// The point is reset first, so it reads 0,0 whenever false is returned, including below
		// API 17.
		point.x = point.y = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			//New pleasant way to get real metrics
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);

			int fullWidth = realMetrics.widthPixels;
			int fullHeight = realMetrics.heightPixels;

			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			int smallWidth = metrics.widthPixels;
			int smallHeight = metrics.heightPixels;

			// x always gets the gap along the long side. For example, a portrait screen of
			// 1080x1920 real and 1080x1794 usable gives x=126 and y=0, which returns true.
			if (fullWidth >= fullHeight) {
				point.x = Math.abs(fullWidth-smallWidth);
				point.y = Math.abs(fullHeight-smallHeight);
			} else {
				point.x = Math.abs(fullHeight-smallHeight);
				point.y = Math.abs(fullWidth-smallWidth);
			}

			return point.x!=0 || point.y!=0;
		} else
			return false;
	}

	static public boolean isLandscape(Context context)
	{
		DisplayMetrics displayMetrics = getDisplayMetrics(context);
		return displayMetrics.widthPixels > displayMetrics.heightPixels;
	}

	/**
	 * The context must be an Activity, or the cast throws. The diagonal uses usable pixels over
	 * the physical dpi. For example, 1200x1920 at 240 dpi is 5x8 inches, a diagonal of about 9.4,
	 * which counts as a tablet at 7 inches or more.
	 */
	static public boolean isTablet( Context context )
	{
		Activity activity = (Activity)context;

		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// Without navigation bar height

		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		float dpiX = displayMetrics.xdpi;
		float dpiY = displayMetrics.ydpi;

		// Diagonal in inches
		float widthIn = width / dpiX;
		float heightIn = height / dpiY;
		double diagonalIn = Math.sqrt(Math.pow(widthIn, 2) + Math.pow(heightIn, 2));

		double screenTypeInches = 7;

		return diagonalIn >= screenTypeInches;
	}

	/**
	 * Does the same lookup as getVirtualButtonHeight.
	 */
	public static int getVirtualButtonHeightPixel(Context context)
	{
		Resources resources = context.getResources();
		int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (id > 0)
			return resources.getDimensionPixelSize(id);
		return 0;
	}

	/**
	 * Returns the metrics from the context's resources, which may exclude system bars, unlike the
	 * real metrics used in checkSoftKeys.
	 */
	public static DisplayMetrics getDisplayMetrics( Context context )
	{
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Dp单位 转 对应的像素单位px
	 */
	public static float dp2px( Context context,float dpValue )
	{
		// Rounds to a whole pixel but returns it as a float. With density 2.75, 10 dp becomes
		// 27.5, which rounds to 28.
		return Math.round(getDisplayMetrics(context).density * dpValue);
	}

	/**
	 * 像素单位px 转 对应的Dp单位
	 */
	public static float px2dp( Context context,float pxValue )
	{
		return Math.round(pxValue / getDisplayMetrics(context).density);
	}

	/**
	 * Sp单位 转 对应的像素单位px
	 */
	public static float sp2px( Context context,float spValue )
	{
		// scaledDensity includes the user's font scale, so the same sp value grows when the system
		// text size is raised.
		return Math.round(getDisplayMetrics(context).scaledDensity * spValue);
	}

	/**
	 * 像素单位px 转 对应的Sp单位
	 */
	public static float px2sp( Context context,float pxValue )
	{
		return Math.round(pxValue / getDisplayMetrics(context).scaledDensity);
	}

	/**
	 * 获取屏幕宽度（像素）
	 */
	public static int getScreenWidthPx( Context context )
	{
		return getDisplayMetrics(context).widthPixels;
	}

	/**
	 * 获取屏幕高度（像素）
	 */
	public static int getScreenHeightPx( Context context )
	{
		return getDisplayMetrics(context).heightPixels;
	}

	/**
	 * Builds a file URI from the absolute path and broadcasts a media scan request, so the file
	 * shows up in gallery apps.
	 */
	@SuppressLint("NewApi")
	public static void addMediaToSystem(Context context, File f)
	{
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.parse("file://" + f);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);

	}
}
