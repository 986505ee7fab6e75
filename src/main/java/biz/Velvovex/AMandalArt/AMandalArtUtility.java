/*
 * Static helpers for the app. They show toasts and AlertDialogs whose buttons all report to one
 * caller-supplied listener, and they build timestamps that name new mandala files. They also copy
 * files to external storage or to the app's private files directory, read a text file into one
 * string, and turn indexes into cell labels or cell positions. No method keeps state between
 * calls.
 */
package biz.Velvovex.AMandalArt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ユーティリティ系クラス
 *
 */
public class AMandalArtUtility implements AMandalArtDefinitions
{


	/*
	 * トースト表示
	 */
	public static void toast(Context con,String str) {
		Toast.makeText(con, str, Toast.LENGTH_SHORT).show();
	}

	/*
	 * ダイアログ(yes/no)
	 */
	public static void showYesNoDialog(Context con, String title, String msg, DialogInterface.OnClickListener lister ){
		// Both buttons share one listener; its which argument is DialogInterface.BUTTON_POSITIVE
		// for Yes and BUTTON_NEGATIVE for No.
		AlertDialog.Builder ad = new AlertDialog.Builder(con);
		ad.setTitle(title);
		ad.setMessage(msg);
		ad.setPositiveButton("Yes", lister);
		ad.setNegativeButton("No", lister);
		ad.show();
	}

	/*
	 * ダイアログ(yes/no/cancel)
	 */
	public static void showYesNoCancelDialog(Context con, String title, String msg, DialogInterface.OnClickListener lister ){
		// Yes arrives as BUTTON_POSITIVE, No as BUTTON_NEUTRAL and Cancel as BUTTON_NEGATIVE, so
		// callers must test for neutral to detect No.
		AlertDialog.Builder ad = new AlertDialog.Builder(con);
		ad.setTitle(title);
		ad.setMessage(msg);
		ad.setPositiveButton("Yes", lister);
		ad.setNeutralButton("No", lister);
		ad.setNegativeButton("Cancel", lister);
		ad.show();
	}

	/*
	 * ダイアログ
	 */
	public static void showDialog(Context con, String title, String msg ){
		AlertDialog.Builder ad = new AlertDialog.Builder(con);
		ad.setTitle(title);
		ad.setMessage(msg);
		// With a null listener, Yes only dismisses the dialog.
		ad.setPositiveButton("Yes", null);
		ad.show();
	}

	/*
	 * 編集ダイアログ
	 */
	public static void showTextDialog(Context con, String title, EditText vw, DialogInterface.OnClickListener lister ){
		AlertDialog.Builder ad = new AlertDialog.Builder(con);
		ad.setTitle(title);
		// The caller keeps the EditText and reads its text in the listener when OK arrives as
		// BUTTON_POSITIVE.
		ad.setView(vw);
		ad.setPositiveButton("OK", lister);
		ad.setNegativeButton("キャンセル", lister);
		ad.show();
	}

	/*
	 * 現在の日付時刻を取得(yyyyMMdd_HHmmss)
	 */
	public static String getFormattedDateTime(){
		String ret;
		// The result is always 15 characters wide and fields run from year to second, so names
		// built from it sort in time order as plain strings.
		Date datetime = new Date();
		// Pattern letters "HH" give the hour 00 to 23. The default locale and time zone apply.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
		ret = sdf.format(datetime);
		return ret;
	}
	/*
	 * 現在の日付時刻を取得(yyyy.MM.dd HH:mm:ss)
	 */
	public static String getFormattedDateTime2(){
		String ret;
		Date datetime = new Date();
		// Uses the same "HH" hour as above.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy'.'MM'.'dd' 'HH':'mm':'ss");
		ret = sdf.format(datetime);
		return ret;
	}

	/*
	 * 新しいマンダラ用のファイル名を取得
	 */
	public static String makeMandalaFileName(){
		// Gives AM_, the 15-character timestamp, then .opml; two calls within the same second
		// return the same name.
		return "AM_" + getFormattedDateTime() + FILE_EXTENSION;
	}

	/*
	 * 外部SDCard使用可能チェック
	 */
	public static boolean isMountedExSD()
	{
		// True only for MEDIA_MOUNTED; a read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as not
		// usable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/*
	 * ファイルをSDカードにコピー
	 */
	public static boolean copyFile2SD(Context con, String srcFilePath, String dstFileName, String subDirName){
		File srcFile = new File(srcFilePath);

		// The destination is external storage, then the app name, then subDirName. The result of
		// mkdirs is ignored, so a directory that cannot be made shows up as an exception when the
		// output stream opens, and the method returns false.
		String dstDir = Environment.getExternalStorageDirectory().toString() + "/" + con.getString(R.string.app_name) + "/" + subDirName;
		File dstDirFile = new File(dstDir);
		dstDirFile.mkdirs();
		String dstFilePath = dstDir + "/" + dstFileName;
		File dstFile = new File(dstFilePath);

		InputStream in = null;
		OutputStream out = null;
		boolean copied = false;
		try
		{
			in = new FileInputStream(srcFile);
			// An existing file with this name is overwritten.
			out = new FileOutputStream(dstFile);

			int DEFAULT_BUFFER_SIZE = 1024 * 4;
			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
			int n;
			// Copies in 4 KB chunks until read returns -1 at end of file, writing only the n bytes
			// actually read each time.
			while ((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
			}
			// Set only after the whole loop finishes, so any exception leaves copied false.
			copied = true;
		}catch (Exception e)
		{
		}finally{
			try{
				if (in != null){in.close();}
				if (out != null){out.close();}
			}catch (Exception e){}
		}
		// A failed copy leaves no partial file behind and returns false.
		if (!copied && out != null){dstFile.delete();}
		return copied;
	}

	/*
	 * ファイルを本体にコピー
	 */
	public static boolean copyFile2MainUnit(Context con, String srcFilePath, String dstFileName){
		File srcFile = new File(srcFilePath);

		// Same copy as copyFile2SD, but into the app's private files directory, with no
		// subdirectory.
		String dstFilePath = con.getFilesDir().getAbsolutePath() + "/" + dstFileName;
		File dstFile = new File(dstFilePath);

		InputStream in = null;
		OutputStream out = null;
		boolean copied = false;
		try
		{
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(dstFile);

			int DEFAULT_BUFFER_SIZE = 1024 * 4;
			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
			}
			copied = true;
		}catch (Exception e)
		{
		}finally{
			try{
				if (in != null){in.close();}
				if (out != null){out.close();}
			}catch (Exception e){}
		}
		// A failed copy leaves no partial file behind and returns false.
		if (!copied && out != null){dstFile.delete();}
		return copied;
	}

	/*
	 * ファイルをテキストにする
	 */
	public static String readFileString(Context con, String srcFilePath){
		File srcFile = new File(srcFilePath);
		StringBuffer fileStr = new StringBuffer();
		String rtnStr = "";

		// The try-with-resources block closes the reader on every path, including the early
		// returns.
		try (BufferedReader br = new BufferedReader(new FileReader(srcFile))) {
			String s;
			do {
				if ((s = br.readLine()) == null)
					break;
				fileStr.append(s);
				// Every line is ended again with CRLF whatever its original ending, so a last line
				// without a newline gains one.
				fileStr.append("\r\n");
			} while (true);
			rtnStr = fileStr.toString();
		} catch (FileNotFoundException e) {
			// rtnStr is only assigned after the loop ends. A missing file or a read error
			// therefore returns the empty string and drops any lines already read.
			return rtnStr;
		} catch (IOException e) {
			return rtnStr;
		}
		return rtnStr;
	}


	/*
	 * セルインデックスをセルのラベルに変換
	 */
	public static String convertToCellLabel(int idx){
		// 0 is the theme and 1 to 8 map to cells A to H, each label ending in a space; any other
		// index gives the empty string.
		String rtnText = "";
		switch (idx)
		{
			case 0:
				rtnText = "テーマ ";
				break;
			case 1:
				rtnText = "Aセル ";
				break;
			case 2:
				rtnText = "Bセル ";
				break;
			case 3:
				rtnText = "Cセル ";
				break;
			case 4:
				rtnText = "Dセル ";
				break;
			case 5:
				rtnText = "Eセル ";
				break;
			case 6:
				rtnText = "Fセル ";
				break;
			case 7:
				rtnText = "Gセル ";
				break;
			case 8:
				rtnText = "Hセル ";
				break;
		}
		return rtnText;
	}

	/*
	 * 項目インデックスをセルインデックスに変換
	 */
	public static int convertWeeklyIdx2CellIdx(int idx){
		// Maps item indexes 0 to 6 to cells 6, 3, 7, 2, 4, 5, 1. For example, item 0 becomes cell
		// 6, which convertToCellLabel shows as "Fセル ". Cell 8 is never produced, and any index
		// outside 0 to 6 falls back to 0, the theme.
		int newIdx = 0;
		switch (idx){
			case 0:
				newIdx = 6;
				break;
			case 1:
				newIdx = 3;
				break;
			case 2:
				newIdx = 7;
				break;
			case 3:
				newIdx = 2;
				break;
			case 4:
				newIdx = 4;
				break;
			case 5:
				newIdx = 5;
				break;
			case 6:
				newIdx = 1;
				break;
		}
		return newIdx;
	}
}
