/*
 * Shared constants for the app: list edit, delete and copy modes, list sort modes, the nine cells
 * of a mandala, the file extension and file names, and request codes. Classes read them by
 * implementing the interface, as the utility class does.
 */
package biz.Velvovex.AMandalArt;

public interface AMandalArtDefinitions
{
	// ListViewのモード
	static final int LIST_MODE_EDITING = 0;
	static final int LIST_MODE_DELETING = 1;
	static final int LIST_MODE_COPYING = 2;

	// ListViewのソートモード
	static final int LIST_SORT_NONE = 0;
	static final int LIST_SORT_ALPHA_ASC = 1;
	static final int LIST_SORT_ALPHA_DESC = 2;
	static final int LIST_SORT_UPDDATE_ASC = 3;
	static final int LIST_SORT_UPDDATE_DESC = 4;

	// マンダラのセル数
	static final int MANDALA_CELL_MAX_CNT = 9;

	// ファイル拡張子
	static final String FILE_EXTENSION = ".opml";

	// 定数定義
	static final String TMP_SD_FILE_NAME = "aMandalArt.opml";
	static final String PREF_FILE_NAME = "AMandalArtPref";
	static final String LIST_SORT_MODE = "ListSortMode";

	// リクエストコード
	static final int REQ_CODE_CELL_EDIT = 0;
	static final int REQ_CODE_BChartView = 1;

}
