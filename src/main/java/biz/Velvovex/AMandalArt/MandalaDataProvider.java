/*
 * Keeps one shared in-memory DOM of a mandala chart stored as an OPML file, and lists, copies,
 * restores and deletes such files in the app's private files folder and in a folder named after
 * the app on external storage. loadData must run first: it sets the file path that saveData
 * writes, the dateModified node that saveData rewrites, and the current layer that the cell
 * getters, setters and layer moves walk from. Each layer is an outline whose text is the center
 * title, whose first child outline "content" holds the center content, and whose next child
 * outline "children" holds eight cells built the same way. File lists come from reading each file
 * whose name ends in opml line by line for its title and date, then sorting through FileDataTmp
 * and FileListComparator. A detached copy of a layer in mTmpCurrentLayer lets callers browse a
 * child layer without touching the loaded document.
 */
package biz.Velvovex.AMandalArt;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements AMandalArtDefinitions for the LIST_SORT_ constants that the list builders and
 * FileDataTmp switch on.
 */
public class MandalaDataProvider implements AMandalArtDefinitions
{
	/** シングルトン・インスタンス */
	private static MandalaDataProvider mInstance = new MandalaDataProvider();

	/** ファイルリスト */
	private List<fileData> mFileList = new ArrayList<fileData>();

	/** データファイルのパス */
	private String mFilePath;
	/** 現在のDocument */
	private Document mDocument = null;
	/** 現在のOPMLノード */
	private Element mOpmlNode = null;
	/** 現在の最終更新ノード */
	private Node mLastModified = null;
	/** 現在の操作階層 */
	private Node mCurrentLayer = null;
	/** 現在の操作階層（一時編集用） */
	private Node mTmpCurrentLayer = null;

	/***
	 * コンストラクタ
	 */
	private MandalaDataProvider() {}

	/***
	 * インスタンスの取得
	 */
	public static MandalaDataProvider getInstance()
	{
		// The instance is created when the class loads, so every caller shares one document, one
		// file path and one current layer.
		return mInstance;
	}

	/***
	 * ファイルリストの取得
	 */
	public List<fileData> getFileList(Context context, final int sortMode)
	{
		// mFileList is cleared and refilled here and in getGrepFileList, and the same list object
		// is returned each time, so a list a caller kept from an earlier call changes with the
		// next one.
		mFileList.clear();
		return getFileList(context, context.getFilesDir().getAbsolutePath(), mFileList, sortMode);
	}

	/***
	 * ファイルリストの取得（共通化）
	 */
	private List<fileData> getFileList(Context context, String path, List<fileData> targetList, final int sortMode)
	{
		// Each entry carries the sort mode so the comparator needs no outside state; the sorted
		// entries are then copied into new fileData objects appended to targetList, which is not
		// cleared here.
		List<FileDataTmp> fileListTmp = new ArrayList<FileDataTmp>();

		// ファイルリスト作成
		final File[] files = new File(path).listFiles();
		// Only names ending in opml are read; every other entry in the folder is skipped.
		for (int i = 0; i < files.length; i++)
		{
			final File file = files[i];
			String fname = file.getName();
			if (fname.endsWith("opml"))
			{
				String title = "";
				String dateModified = "";
				try (BufferedReader br = new BufferedReader(new FileReader(file)))
				{
					String line;
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						int st, ed;
						// Parsing is line based. The element must start its trimmed line, as
						// saveData's indented output writes it; a title that runs on to later lines
						// keeps its first line, and its XML escapes are undone. A file that lacks
						// either value is left out of the list.
						if (line.startsWith("<title>"))
						{
							// Example: the trimmed line <title>Plan &amp; goals</title> gives st
							// 7, leaves Plan &amp; goals</title>, finds ed at 16 and unescapes to
							// Plan & goals.
							st = line.indexOf(">") + 1;
							line = line.substring(st);
							ed = line.indexOf("</title>");
							title = ((ed < 0) ? line : line.substring(0, ed))
								.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
						}
						else if (line.startsWith("<dateModified>"))
						{
							st = line.indexOf(">") + 1;
							line = line.substring(st);
							ed = line.indexOf("</dateModified>");
							// Unlike the title, the date is kept as written, and the date sort
							// modes and getRestoreFileList compare it as a plain string.
							dateModified = line.substring(0, ed);
						}
					}
				}
				catch (FileNotFoundException e) {}
				catch (IOException e) {}
				// Read errors are swallowed above, so an unreadable file ends with empty values
				// and is dropped by this check.
				if (!title.equals("") && !dateModified.equals(""))
				{
					fileData data = new fileData();
					data.mFileName		= fname;
					data.mTitle			= title;
					data.mDateModified	= dateModified;
					fileListTmp.add(new FileDataTmp(data, sortMode));
				}
			}
		}
		Object[] aObject = fileListTmp.toArray();
		// LIST_SORT_NONE keeps the order that listFiles returned, which is unspecified.
		if (sortMode != LIST_SORT_NONE)
		{
			// Arrays.sort on objects is a stable merge sort, so entries the comparator rates equal
			// keep their listing order.
			Arrays.sort(aObject, new FileListComparator());
		}
		for (int i = 0; i < aObject.length; i++)
		{
			fileData dataTmp = ((FileDataTmp)aObject[i]).getFile();

			fileData data = new fileData();
			data.mFileName		= dataTmp.mFileName;
			data.mTitle			= dataTmp.mTitle;
			data.mDateModified	= dataTmp.mDateModified;
			targetList.add(data);
		}
		return targetList;
	}

	/***
	 * grepファイルリストの取得
	 */
	public List<fileData> getGrepFileList(Context context, String searchWord, int sortMode)
	{
		// Same scan as getFileList, with one more condition: a file is listed only if some line
		// contains searchWord, case-sensitively, at position 15 or later.
		mFileList.clear();
		List<FileDataTmp> fileListTmp = new ArrayList<FileDataTmp>();
		String path = context.getFilesDir().getAbsolutePath();

		// ファイルリスト作成
		final File[] files = new File(path).listFiles();
		for (int i = 0; i < files.length; i++)
		{
			boolean isSearchHit = false;
			final File file = files[i];
			String fname = file.getName();
			if (fname.endsWith("opml"))
			{
				String title = "";
				String dateModified = "";
				try (BufferedReader br = new BufferedReader(new FileReader(file)))
				{
					String line;
					while ((line = br.readLine()) != null)
					{
						line = line.trim();
						int st, ed;
						if (line.startsWith("<title>"))
						{
							st = line.indexOf(">") + 1;
							line = line.substring(st);
							ed = line.indexOf("</title>");
							title = ((ed < 0) ? line : line.substring(0, ed))
								.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
						}
						else if (line.startsWith("<dateModified>"))
						{
							st = line.indexOf(">") + 1;
							line = line.substring(st);
							ed = line.indexOf("</dateModified>");
							dateModified = line.substring(0, ed);
						}
						// The structural content and children marker lines are skipped, so a
						// searchWord such as content does not match every file through its
						// skeleton.
						if (!line.equals("<outline text=\"content\">")
							&& !line.equals("<outline text=\"children\">"))
						{
							// indexOf runs on the trimmed line, or, after a title or dateModified
							// line, on the text left after its opening tag. 15 is the length of
							// <outline text=" so in a cell line a match counts only from the
							// attribute value on: in <outline text="Goal"> searching Goal gives
							// 15, a hit, while searching outline gives 1, no hit. An empty
							// searchWord gives 0 on each line, so nothing is listed.
							int idx = line.indexOf(searchWord);
							if (idx >= 15) // 見出し以降
							{
								isSearchHit = true;
							}
						}
					}
				}
				catch (FileNotFoundException e) {}
				catch (IOException e) {}
				if (!title.equals("") && !dateModified.equals("") && isSearchHit)
				{
					fileData data = new fileData();
					data.mFileName		= fname;
					data.mTitle			= title;
					data.mDateModified	= dateModified;
					fileListTmp.add(new FileDataTmp(data, sortMode));
				}
			}
		}
		Object[] aObject = fileListTmp.toArray();
		if (sortMode != LIST_SORT_NONE)
		{
			Arrays.sort(aObject, new FileListComparator());
		}
		for (int i = 0; i < aObject.length; i++)
		{
			fileData dataTmp = ((FileDataTmp)aObject[i]).getFile();

			fileData data = new fileData();
			data.mFileName		= dataTmp.mFileName;
			data.mTitle			= dataTmp.mTitle;
			data.mDateModified	= dataTmp.mDateModified;
			mFileList.add(data);
		}
		return mFileList;
	}

	/***
	 * バックアップ・ディレクトリ・リストの取得
	 */
	public List<String> getBackupDirList(Context context)
	{
		List<String> dirList = new ArrayList<String>();

		// Backups live under the external storage root in a folder named by the app_name string
		// resource.
		String path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name);
		final File dir = new File(path);

		// ファイルリスト作成（ディレクトリ一覧）
		final File[] files = dir.listFiles();
		// A missing folder makes listFiles return null, and an empty one an empty array; both give
		// an empty list.
		if (files == null || files.length == 0)
		{
			return dirList;
		}
		List<DataTmp> alist = new ArrayList<DataTmp>();
		for (int i = 0; i < files.length; i++)
		{
			// Hidden entries are left out before sorting.
			if (!files[i].isHidden())
			{
				alist.add(new DataTmp(files[i]));
			}
		}
		Object[] aObject = alist.toArray();
		// DataComparator puts plain files before folders and orders each group by absolute path
		// descending, ignoring case, so Backup_2 comes before Backup_1.
		Arrays.sort(aObject, new DataComparator());
		for (int i = 0; i < aObject.length; i++)
		{
			String fname = ((DataTmp)aObject[i]).getFile().getName();
			// Any entry whose name contains Backup_ anywhere is kept, file or folder.
			if (fname.indexOf("Backup_") >= 0)
			{
				dirList.add(fname);
			}
		}
		return dirList;
	}

	/***
	 * 復旧ファイルリストの取得
	 */
	public List<fileData> getRestoreFileList(Context context, String backupDirName, List<AMandalArtActivity.bindData> chkList)
	{
		// The backup folder sits under the same app folder used by getBackupDirList, so
		// backupDirName is one of the names that method returns.
		String path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/" + backupDirName;

		// 全ファイルリスト作成
		List<fileData> fileList = new ArrayList<fileData>();
		// LIST_SORT_NONE, so backup entries keep directory listing order.
		fileList = getFileList(context, path, fileList, LIST_SORT_NONE);

		// 復旧対象ファイルのみを抽出
		List<fileData> decidedFileList = new ArrayList<fileData>();
		// A backup file is dropped only when chkList holds the same file name with a date string
		// that sorts equal to or after the backup's; files missing from chkList, or whose backup
		// date sorts later, are returned for restore.
		for (fileData data : fileList)
		{
			boolean isTarget = true;
			for (AMandalArtActivity.bindData check : chkList)
			{
				if (data.mFileName.equals(check.mFileName)
					&& data.mDateModified.compareTo(check.mDateTime) <= 0)
				{
					isTarget = false;
					break;
				}
			}
			if (isTarget)
			{
				fileData decideData = new fileData();
				decideData.mFileName		= data.mFileName;
				decideData.mTitle			= data.mTitle;
				decideData.mDateModified	= data.mDateModified;
				decidedFileList.add(decideData);
			}
		}
		return decidedFileList;
	}

	/***
	 * テンプレート・ファイル・リストの取得
	 */
	public List<fileData> getTemplateFileList(Context context, String templateDirName)
	{
		// Templates are read from a named folder beside the backups on external storage.
		String path = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/" + templateDirName;

		List<fileData> fileList = new ArrayList<fileData>();
		File chkDir = new File(path);
		if(! chkDir.exists())
		{
			// テンプレート・フォルダーが存在しないためテンプレートファイルのチェック処理を行わず、空のリストを返す。
			return fileList;
		}
		// The existence check above means the shared scan runs only on a folder that is present;
		// templates are always listed by title ascending.
		fileList = getFileList(context, path, fileList, LIST_SORT_ALPHA_ASC);
		return fileList;
	}

	/***
	 * マンダラのコピー
	 */
	public boolean copyMandala(Context context,
				String srcFileName, String dstTitle, String dstFileName, String dstDateTime)
	{
		// Source and target both sit in the app's files folder; FileWriter creates the target or
		// overwrites an existing one.
		String srcFilePath = context.getFilesDir().getAbsolutePath() + "/" + srcFileName;
		File srcFile = new File(srcFilePath);
		String dstFilePath = context.getFilesDir().getAbsolutePath() + "/" + dstFileName;
		File dstFile = new File(dstFilePath);

		// The copy is line by line, and title and date are replaced only where the trimmed line
		// starts with the tag, the same rule getFileList reads by.
		try (BufferedReader br = new BufferedReader(new FileReader(srcFile));
			BufferedWriter bw = new BufferedWriter(new FileWriter(dstFile)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				String chkLine = line.trim();
				if (chkLine.startsWith("<title>"))
				{
					// & is escaped before < so the &lt; just written is not turned into &amp;lt;.
					// Example: A<B & C becomes A&lt;B &amp; C, which getFileList unescapes back to
					// A<B & C; the new line loses its indentation, which the trimming readers
					// ignore.
					line = "<title>" + dstTitle.replace("&", "&amp;").replace("<", "&lt;") + "</title>";
				}
				else if (chkLine.startsWith("<dateModified>"))
				{
					line = "<dateModified>" + dstDateTime + "</dateModified>";
				}
				bw.write(line);
				bw.newLine();
			}
		}
		catch (FileNotFoundException e) {return false;}
		catch (IOException e) {return false;}
		return true;
	}

	/***
	 * テンプレート・マンダラの適用
	 */
	public boolean useTemplateMandala(Context context, String templateDirName, String templateFileName, String dstTitle, String dstFileName, String dstDateTime)
	{
		// The template comes from external storage while the new mandala goes into the app's files
		// folder, with the same title and date rewriting as copyMandala.
		String srcFilePath = Environment.getExternalStorageDirectory()
			+ "/" + context.getString(R.string.app_name)
			+ "/" + templateDirName + "/" + templateFileName;
		File srcFile = new File(srcFilePath);
		String dstFilePath = context.getFilesDir().getAbsolutePath() + "/" + dstFileName;
		File dstFile = new File(dstFilePath);

		try (BufferedReader br = new BufferedReader(new FileReader(srcFile));
			BufferedWriter bw = new BufferedWriter(new FileWriter(dstFile)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				String chkLine = line.trim();
				if (chkLine.startsWith("<title>"))
				{
					line = "<title>" + dstTitle.replace("&", "&amp;").replace("<", "&lt;") + "</title>";
				}
				else if (chkLine.startsWith("<dateModified>"))
				{
					line = "<dateModified>" + dstDateTime + "</dateModified>";
				}
				bw.write(line);
				bw.newLine();
			}
		}
		catch (FileNotFoundException e) {return false;}
		catch (IOException e) {return false;}
		return true;
	}

	/***
	 * データの読込
	 */
	public boolean loadData(Context context, String fileName, String title)
	{
		// DOMの提供先からDocumentを取得
		mFilePath = context.getFilesDir().getAbsolutePath() + "/" + fileName;
		File file = new File(mFilePath);
		// A missing file is not created on disk here; a new skeleton document is built in memory
		// and reaches the file only when saveData runs.
		if (file.exists() == false)
		{
			try
			{
				// ドキュメントを構築する
				mDocument = DocumentBuilderFactory
							.newInstance()
							.newDocumentBuilder()
							.newDocument();

				// 基本構造を作成する
				mOpmlNode = mDocument.createElement("opml");
				mDocument.appendChild(mOpmlNode);
				Attr opmlAttr = mDocument.createAttribute("version");
				opmlAttr.setValue("2.0");
				mOpmlNode.setAttributeNode(opmlAttr);
				Element headNode = mDocument.createElement("head");
				mOpmlNode.appendChild(headNode);
				Element element = mDocument.createElement("title");
				headNode.appendChild(element);
				element.appendChild(mDocument.createTextNode(title));
				element = mDocument.createElement("dateModified");
				headNode.appendChild(element);
				// This text node is what saveData later replaces, which is why the element is kept
				// in mLastModified.
				element.appendChild(mDocument.createTextNode(AMandalArtUtility.getFormattedDateTime2()));
				mLastModified = element;
				// The body gets one root outline from appendRootChildSkeleton, and that outline
				// becomes the current layer: a blank center and eight blank cells.
				Element bodyNode = mDocument.createElement("body");
				mOpmlNode.appendChild(bodyNode);

				// ルートオブジェクト
				mCurrentLayer = appendRootChildSkeleton(bodyNode);
			}
			catch (Exception e) {return false;}
		}
		else
		{
			// DOM parseを使ってXMLの読み込みを楽にする
			try
			{
				DocumentBuilder docbuilder = DocumentBuilderFactory
					.newInstance()
					.newDocumentBuilder();
				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(mFilePath)))
				{
					// The parsed tree replaces any earlier document, so nodes held from a previous
					// file, including mTmpCurrentLayer, no longer belong to mDocument.
					mDocument = docbuilder.parse(in);
				}

				// 最終更新ノードと操作階層を取得
				mOpmlNode = mDocument.getDocumentElement();
				NodeList list = mOpmlNode.getChildNodes();
				// Each non-text child of opml is visited: head yields the dateModified node, and
				// any other element, expected to be body, sets the current layer.
				for (int i = 0; i < list.getLength(); i++)
				{
					Node tagNode = list.item(i);
					if (!tagNode.getNodeName().equals("#text"))
					{
						if (tagNode.getNodeName().equals("head"))
						{
							NodeList headTagNodeList = tagNode.getChildNodes();
							for (int j = 0; j < headTagNodeList.getLength(); j++)
							{
								Node headTagNode = headTagNodeList.item(j);
								if (!headTagNode.getNodeName().equals("#text"))
								{
									if(headTagNode.getNodeName().equals("dateModified"))
									{
										mLastModified = headTagNode;
									}
								}
							}
						}
						else
						{
							// The body's first child is taken to be the whitespace text that
							// indented output puts before the root outline, so its next sibling is
							// the root outline.
							Node node = tagNode.getFirstChild();
							node.getNodeName();
							mCurrentLayer = node.getNextSibling();
							mCurrentLayer.getNodeName();
						}
					}
				}
			}
			catch (Exception e) {return false;}
		}
		return true;
	}

	/***
	 * セルデータの取得
	 * @return null - 操作階層なし
	 */
	public cellData getCellData(final int index)
	{
		// Without a loaded layer there is nothing to read, and null is returned.
		if (mCurrentLayer == null)
		{
			return null;
		}
		cellData data = new cellData();
		// Index 0 is the center: its title is the layer's own text and its content is the first
		// outline inside the layer's content outline. Indexes 1 to 8 read the same two values from
		// the cell getNodeTop finds.
		if (index == 0)
		{
			Node nodeTitle = mCurrentLayer.getAttributes().getNamedItem("text");
			data.mTitle = nodeTitle.getNodeValue();

			Node node = mCurrentLayer.getFirstChild();  //先頭のコンテントノード
			// Each #text check skips one whitespace node, which appears after parsing indented
			// output but not in a freshly built document, so both shapes are walked alike.
			if (node.getNodeName().equals("#text"))    //「#text」ノード?
			{
				node = node.getNextSibling();
			}
			node = node.getFirstChild();				//先頭のセルlv1
			if (node.getNodeName().equals("#text"))    //「#text」ノード?
			{
				node = node.getNextSibling();
			}
			Node nodeContent = node.getAttributes().getNamedItem("text");
			data.mContent = nodeContent.getNodeValue();
		}
		else
		{
			Node nodeTop = getNodeTop(index);
			Node nodeTitle = nodeTop.getAttributes().getNamedItem("text");
			data.mTitle = nodeTitle.getNodeValue();

			Node node = nodeTop.getFirstChild();  //先頭のコンテントノード
			if (node.getNodeName().equals("#text"))            //「#text」ノード?
			{
				node = node.getNextSibling();
			}
			node = node.getFirstChild();  //先頭のセルlv2
			if (node.getNodeName().equals("#text"))            //「#text」ノード?
			{
				node = node.getNextSibling();
			}
			Node nodeContent = node.getAttributes().getNamedItem("text");
			data.mContent = nodeContent.getNodeValue();
		}
		return data;
	}

	/***
	 * セルデータの取得（一時編集用）
	 * @return null - 操作階層なし
	 */
	public cellData getTmpCellData(final int index)
	{
		// Same walk as getCellData but over mTmpCurrentLayer, the detached copy set by
		// moveTmpChildLayer, so it never reads the loaded document.
		if (mTmpCurrentLayer == null)
		{
			return null;
		}
		cellData data = new cellData();
		if (index == 0)
		{
			Node nodeTitle = mTmpCurrentLayer.getAttributes().getNamedItem("text");
			data.mTitle = nodeTitle.getNodeValue();

			Node node = mTmpCurrentLayer.getFirstChild();  //先頭のコンテントノード
			if (node.getNodeName().equals("#text"))    //「#text」ノード?
			{
				node = node.getNextSibling();
			}
			node = node.getFirstChild();         //先頭のセルlv1
			if (node.getNodeName().equals("#text"))    //「#text」ノード?
			{
				node = node.getNextSibling();
			}
			Node nodeContent = node.getAttributes().getNamedItem("text");
			data.mContent = nodeContent.getNodeValue();
		}
		else
		{
			Node nodeTop = getTmpNodeTop(index);
			Node nodeTitle = nodeTop.getAttributes().getNamedItem("text");
			data.mTitle = nodeTitle.getNodeValue();

			Node node = nodeTop.getFirstChild();  //先頭のコンテントノード
			if (node.getNodeName().equals("#text"))            //「#text」ノード?
			{
				node = node.getNextSibling();
			}
			node = node.getFirstChild();  //先頭のセルlv2
			if (node.getNodeName().equals("#text"))            //「#text」ノード?
			{
				node = node.getNextSibling();
			}
			Node nodeContent = node.getAttributes().getNamedItem("text");
			data.mContent = nodeContent.getNodeValue();
		}
		return data;
	}

	/***
	 * セルデータのセット
	 */
	public void setCellData(final int index, String title, String content)
	{
		Node nodeTop;
		if (mCurrentLayer == null)
		{
			return;
		}
		Element elementTitle;
		Attr attr;

		// Index 0 writes the center, 1 to 8 a surrounding cell; changes stay in memory until
		// saveData.
		if (index == 0)
		{
			nodeTop = mCurrentLayer;
		}
		else
		{
			nodeTop = getNodeTop(index);
		}
		//セルのタイトルの設定
		elementTitle = (Element)nodeTop;
		// setAttributeNode replaces the element's existing text attribute rather than adding a
		// second one.
		attr = mDocument.createAttribute("text");
		attr.setValue(title);
		elementTitle.setAttributeNode(attr);

		//セルのコンテントの設定
		Node node = nodeTop.getFirstChild();  //コンテントノード
		if (node.getNodeName().equals("#text"))    //「#text」ノード?
		{
			node = node.getNextSibling();
		}
		node = node.getFirstChild();  //先頭のセルlv2
		if (node.getNodeName().equals("#text"))    //「#text」ノード?
		{
			node = node.getNextSibling();
		}
		Element elementContent = (Element)node;
		attr = mDocument.createAttribute("text");
		attr.setValue(content);
		elementContent.setAttributeNode(attr);
	}

	/***
	 * データの保存
	 */
	public boolean saveData(String lastModified)
	{
		try {
			// Without a loaded document there is no date node, and nothing is written.
			if (mLastModified == null) return false;

			// 最終更新日時の設定
			Node node = mLastModified.getFirstChild();
			// The date node's single text child is swapped for lastModified, stored as given;
			// getFileList later reads it back from the written dateModified line.
			mLastModified.removeChild(node);
			mLastModified.appendChild(mDocument.createTextNode(lastModified));

			// XMLファイルに変更を適用する
			TransformerFactory tfactory = TransformerFactory.newInstance();
			Transformer transformer = tfactory.newTransformer();
			// Indented output puts each element on its own line, which the line-based readers in
			// this class depend on, and re-parsing it yields the whitespace text nodes the tree
			// walks skip.
			transformer.setOutputProperty("indent", "yes");
			File outputfile = new File(mFilePath);
			// The target is mFilePath, the file named by the most recent loadData call.
			transformer.transform(new DOMSource(mDocument), new StreamResult(outputfile));
		}
		catch(Exception e) {
			return false;
		}
		return true;
	}

	/***
	 * データの削除
	 */
	public boolean removeData(Context context, String fileName)
	{
		// Only the app's files folder is touched; false comes back when the file is missing or
		// delete fails, and the loaded document is left as it is.
		String filePath = context.getFilesDir().getAbsolutePath() + "/" + fileName;
		File file = new File(filePath);
		if (file.exists())
		{
			return file.delete();
		}
		return false;
	}

	/***
	 * 親階層に移動
	 */
	public boolean moveParentLayer()
	{
		if (mCurrentLayer == null)
		{
			return false;
		}

		//場所：テンプレートオブジェクト　→　contentオブジェクト　→　先頭のセルlv1データ
		//→　各0～8セルlv1データ　→　contentオブジェクト　→　セルlv2オブジェクト[0]　→　rootオブジェクト

		Node node = mCurrentLayer.getParentNode();
		// A layer's parent is either body, for the root, or the children outline of the cell
		// above, so two parent steps reach the enclosing layer. Example: from cell 3 of the root
		// layer, the parent is the root's children outline, whose parent is the root outline.
		if (node != null)
		{
			// The root layer has no layer above it, so the move is refused.
			if (node.getNodeName().equals("body"))
			{
				return false;
			}
			else
			{
				node = node.getParentNode();
				if (node != null)
				{
					mCurrentLayer = node;
					return true;
				}
			}
		}
		return false;
	}

	/***
	 * サブ階層に移動
	 * @param index - 選択セル番号
	 * @return false - 編集内容なし
	 */
	public boolean moveChildLayer(int index)
	{
		if (mCurrentLayer == null)
		{
			return false;
		}

		//サブ階層に潜る際、ダミーの子構造を自動生成する。
		cellData chkData = getCellData(index);
		// A cell is entered only when both its title and content are filled in; otherwise the
		// layer stays put and false is returned.
		if (chkData.mTitle.equals("") || chkData.mContent.equals(""))
		{
			return false;
		}

		//場所：テンプレートオブジェクト　→　contentオブジェクト　→　0番の子てぇーぶる
		Node nodeTop = getNodeTop(index);
		// After the content outline, the next non-text sibling is the cell's children outline, if
		// it has one.
		Node chkNode = nodeTop.getFirstChild();  //コンテントノード
		if (chkNode.getNodeName().equals("#text"))    //「#text」ノード?
		{
			chkNode = chkNode.getNextSibling();
		}
		chkNode = chkNode.getNextSibling();   //0番セルの子Children
		if ((chkNode != null) && (chkNode.getNodeName().equals("#text")))    //「#text」ノード?
		{
			chkNode = chkNode.getNextSibling();
		}

		// 子データが存在しない場合は子構造を生成
		if (chkNode == null)
		{
			// A cell without one gets a blank children outline with eight cells, so every entered
			// layer has the full nine-cell shape; this change is in the document and is written by
			// the next saveData.
			appendChildSkeleton(nodeTop);
		}
		// The entered cell itself becomes the layer, so its text is now the center title.
		mCurrentLayer = nodeTop;
		return true;
	}

	/***
	 * サブ階層に移動（一時編集用）
	 * @param index - 選択セル番号
	 * @return false - 編集内容なし、または子データなし
	 */
	public boolean moveTmpChildLayer(final int index)
	{
		if (mCurrentLayer == null)
		{
			return false;
		}
		// The deep clone is not attached to the document, so reads through it never change what
		// saveData writes; it is rebuilt from the current layer on each call.
		mTmpCurrentLayer = mCurrentLayer.cloneNode(true);

		cellData chkData = getTmpCellData(index);
		if (chkData.mTitle.equals("") || chkData.mContent.equals(""))
		{
			return false;
		}

		//場所：テンプレートオブジェクト　→　contentオブジェクト　→　0番の子てぇーぶる
		Node nodeTop = getTmpNodeTop(index);
		Node chkNode = nodeTop.getFirstChild();  //コンテントノード
		if (chkNode.getNodeName().equals("#text"))    //「#text」ノード?
		{
			chkNode = chkNode.getNextSibling();
		}
		chkNode = chkNode.getNextSibling();   //0番セルの子Children
		if ((chkNode != null) && (chkNode.getNodeName().equals("#text")))    //「#text」ノード?
		{
			chkNode = chkNode.getNextSibling();
		}

		// 子データが存在しない場合はfalseを返す
		if (chkNode == null)
		{
			// Unlike moveChildLayer, no children are built; a cell without them returns false,
			// leaving mTmpCurrentLayer on the cloned layer.
			return false;
		}
		// mTmpCurrentLayer now points to the chosen cell inside the clone.
		mTmpCurrentLayer = nodeTop;
		return true;
	}

	/***
	 * セルの交換
	 */
	public boolean exchangeCell(int idx1, int idx2)
	{
		if (mCurrentLayer == null)
		{
			return false;
		}

		// 移動先データを保管（テキストのみ）
		cellData data1 = getCellData(idx1);
		// Both cells are read before either is written, since the first setCellData overwrites
		// idx2's text.
		cellData data2 = getCellData(idx2);

		// テキストを移動
		setCellData(idx2, data1.mTitle, data1.mContent);
		setCellData(idx1, data2.mTitle, data2.mContent);

		// 下階層が存在する場合は、下階層を移動する
		// - idx1 -
		Node node1children = getChildrenTop(idx1);
		// Each children outline is detached before any is attached, so idx1's subtree is not moved
		// into idx2 and then picked up again by the idx2 lookup.
		Node node1top = getNodeTop(idx1);
		if (node1children != null)
		{
			node1children = node1top.removeChild(node1children);
			clearChildren(idx1);
		}
		// - idx2 -
		Node node2children = getChildrenTop(idx2);
		Node node2top = getNodeTop(idx2);
		if (node2children != null)
		{
			node2children = node2top.removeChild(node2children);
			clearChildren(idx2);
		}
		// 交換
		if (node1children != null)
		{
			// appendChild puts the moved children outline last, after the content outline, where
			// getChildrenTop and moveChildLayer look for it. If only idx1 had children, idx2 gets
			// them and idx1 ends with none.
			node2top.appendChild(node1children);
		}
		if (node2children != null)
		{
			node1top.appendChild(node2children);
		}
		return true;
	}

	/**
	 * Builds a root outline with blank text, holding a content outline with one blank outline and
	 * then the children outline from appendChildSkeleton; the root outline is returned as
	 * appended.
	 */
	private Node appendRootChildSkeleton(Node root)
	{
		Element rootElement = mDocument.createElement("outline");
		Node skeletonRoot = root.appendChild(rootElement);

		Attr attr = mDocument.createAttribute("text");
		attr.setValue("");
		rootElement.setAttributeNode(attr);

		Element element2 = mDocument.createElement("outline");
		rootElement.appendChild(element2);
		attr = mDocument.createAttribute("text");
		attr.setValue("content");
		element2.setAttributeNode(attr);

		Element element3 = mDocument.createElement("outline");
		element2.appendChild(element3);
		attr = mDocument.createAttribute("text");
		attr.setValue("");
		element3.setAttributeNode(attr);

		appendChildSkeleton(rootElement);
		return skeletonRoot;
	}

	private void appendChildSkeleton(Node rootElement)
	{
		//子構造を生成する。
		//・「children」オブジェクトに8個の子供オブジェクトを生成。
		//　また、その子オブジェクト、その子text属性テキストも3階層分構築する。
		Element childRootElement;
		Element c_ele1, c_ele2, c_ele3;
		Attr c_attr;
		childRootElement = mDocument.createElement("outline");
		rootElement.appendChild(childRootElement);
		c_attr = mDocument.createAttribute("text");
		c_attr.setValue("children");
		childRootElement.setAttributeNode(c_attr);
		// Eight cells, which with the center make the nine-square grid; each has a content outline
		// holding one blank outline, and no children of its own until moveChildLayer adds them.
		for (int i = 0; i < 8; i++)
		{
			c_ele1 = mDocument.createElement("outline");
			childRootElement.appendChild(c_ele1);
			c_attr = mDocument.createAttribute("text");
			c_attr.setValue("");
			c_ele1.setAttributeNode(c_attr);
			c_ele2 = mDocument.createElement("outline");
			c_ele1.appendChild(c_ele2);
			c_attr = mDocument.createAttribute("text");
			c_attr.setValue("content");
			c_ele2.setAttributeNode(c_attr);
			c_ele3 = mDocument.createElement("outline");
			c_ele2.appendChild(c_ele3);
			c_attr = mDocument.createAttribute("text");
			c_attr.setValue("");
			c_ele3.setAttributeNode(c_attr);
		}
	}

	/**
	 * Expects the current layer to have both a content and a children outline, as the skeleton
	 * builders ensure.
	 */
	private Node getNodeTop(final int index)
	{
		//場所：テンプレートノード　→　contentノード　→　先頭のセルlv1データ
		//→　各9セルlv1データ　→　contentノード　→　セルlv2オブジェクト[0]。
		Node nodeTop = mCurrentLayer.getFirstChild();
		if (nodeTop.getNodeName().equals("#text"))
		{
			nodeTop = nodeTop.getNextSibling();
		}
		// The content outline comes first; its next sibling is the children outline.
		nodeTop = nodeTop.getNextSibling();
		if (nodeTop.getNodeName().equals("#text"))
		{
			nodeTop = nodeTop.getNextSibling();
		}
		nodeTop = nodeTop.getFirstChild();      //先頭のセルlv1
		if (nodeTop.getNodeName().equals("#text"))
		{
			nodeTop = nodeTop.getNextSibling();
		}
		// The loop steps index minus 1 times past the first cell, so index 3 takes two steps;
		// index 0 and 1 both return the first cell, since the loop does not run.
		int ix = 0;
		while (ix < index - 1)
		{
			nodeTop = nodeTop.getNextSibling();  //「9マス or 8セル」
			if (nodeTop.getNodeName().equals("#text"))
			{
				nodeTop = nodeTop.getNextSibling();
			}
			ix++;
		}
		return nodeTop;
	}

	/**
	 * Same walk as getNodeTop, over the detached copy in mTmpCurrentLayer.
	 */
	private Node getTmpNodeTop(final int index)
	{
		//場所：テンプレートノード　→　contentノード　→　先頭のセルlv1データ
		//→　各9セルlv1データ　→　contentノード　→　セルlv2オブジェクト[0]。
		Node nodeTop = mTmpCurrentLayer.getFirstChild();
		if (nodeTop.getNodeName().equals("#text"))
		{
			nodeTop = nodeTop.getNextSibling();
		}
		nodeTop = nodeTop.getNextSibling();
		if (nodeTop.getNodeName().equals("#text"))
		{
			nodeTop = nodeTop.getNextSibling();
		}
		nodeTop = nodeTop.getFirstChild();      //先頭のセルlv1
		if (nodeTop.getNodeName().equals("#text"))
		{
			nodeTop = nodeTop.getNextSibling();
		}
		int ix = 0;
		while (ix < index - 1)
		{
			nodeTop = nodeTop.getNextSibling();  //「9マス or 8セル」
			if (nodeTop.getNodeName().equals("#text"))
			{
				nodeTop = nodeTop.getNextSibling();
			}
			ix++;
		}
		return nodeTop;
	}

	/**
	 * Returns the node after the cell's content outline, or null when the cell has no children;
	 * exchangeCell uses the null to skip moving.
	 */
	private Node getChildrenTop(final int index)
	{
		Node nodeTop = getNodeTop(index);
		Node childrenTop = nodeTop.getFirstChild();  // contentノード
		if (childrenTop.getNodeName().equals("#text"))
		{
			childrenTop = childrenTop.getNextSibling();
		}
		childrenTop = childrenTop.getNextSibling();  // childrenノード
		if (childrenTop != null && childrenTop.getNodeName().equals("#text"))
		{
			childrenTop = childrenTop.getNextSibling();
		}
		return childrenTop;
	}

	/**
	 * Same walk as getChildrenTop with a null check at each step, so a cell without content or
	 * children returns false instead of throwing.
	 */
	public boolean hasChildern(final int index)
	{
		Node nodeTop = getNodeTop(index);
		Node childrenTop = nodeTop.getFirstChild();  // contentノード
		if (childrenTop == null)
		{
			return false;
		}
		if (childrenTop.getNodeName().equals("#text"))
		{
			childrenTop = childrenTop.getNextSibling();
			if (childrenTop == null)
			{
				return false;
			}
		}
		childrenTop = childrenTop.getNextSibling();  // childrenノード
		if (childrenTop == null)
		{
			return false;
		}
		if (childrenTop.getNodeName().equals("#text"))
		{
			Node node = childrenTop.getNextSibling();
			if (node == null)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the cell's children outline from the document, returning false when the cell has
	 * none.
	 */
	private boolean clearChildren(final int index)
	{
		Node nodeTop = getNodeTop(index);
		Node childrenTop = nodeTop.getFirstChild();  // contentノード
		if (childrenTop == null)
		{
			return false;
		}
		if (childrenTop.getNodeName().equals("#text"))
		{
			childrenTop = childrenTop.getNextSibling();
			if (childrenTop == null)
			{
				return false;
			}
		}
		childrenTop = childrenTop.getNextSibling();  // childrenノード
		if (childrenTop == null)
		{
			return false;
		}
		if (childrenTop.getNodeName().equals("#text"))
		{
			childrenTop = childrenTop.getNextSibling();
			if (childrenTop == null)
			{
				return false;
			}
		}
		nodeTop.removeChild(childrenTop);
		return true;
	}

	/** リスト表示データ */
	class fileData
	{
		/**
		 * The bare file name within its folder, which copy, remove and restore matching join to a
		 * folder path or compare by.
		 */
		public String mFileName;
		public String mTitle;
		public String mDateModified;
	}

	/** セルデータ */
	class cellData
	{
		/**
		 * Both default to empty, the value moveChildLayer and moveTmpChildLayer treat as an
		 * unfilled cell.
		 */
		public String mTitle = "";
		public String mContent = "";
	}

	//ファイルリスト格納用クラス
	final class FileDataTmp
	{
		private fileData _data = null;
		/**
		 * Every wrapper in one list gets the same mode, so a comparison between two entries never
		 * mixes modes.
		 */
		private int _sortMode;

		public FileDataTmp(fileData data, final int sortMode)
		{
			_data = data;
			_sortMode = sortMode;
		}

		public fileData getFile()
		{
			return _data;
		}

		/**
		 * Returns 0 for LIST_SORT_NONE, for any mode outside 1 to 4, or when either side has no data,
		 * which leaves such pairs unordered.
		 */
		public int Compare(FileDataTmp cmp)
		{
			int ret = 0;
			if ((cmp == null) || (cmp._data == null) || (_data == null))
			{
				return ret;
			}
			switch (_sortMode)
			{
				case LIST_SORT_NONE:
					 ret = 0;
					 break;
				case LIST_SORT_ALPHA_ASC:	// Title昇順
					// The negation pairs with the swapped call in FileListComparator, so this case
					// sorts A to Z.
					ret = -_data.mTitle.compareToIgnoreCase(cmp._data.mTitle);
					break;
				case LIST_SORT_ALPHA_DESC:	// Title降順
					ret = _data.mTitle.compareToIgnoreCase(cmp._data.mTitle);
					break;
				case LIST_SORT_UPDDATE_ASC:	// Modified昇順
					ret = -_data.mDateModified.compareToIgnoreCase(cmp._data.mDateModified);
					break;
				case LIST_SORT_UPDDATE_DESC:	// Modified降順
					ret = _data.mDateModified.compareToIgnoreCase(cmp._data.mDateModified);
					break;
			}
			return ret;
		}
	}

	//ソートクラス
	final class FileListComparator implements Comparator
	{
		public int compare(Object former, Object latter)
		{
			// Arguments are swapped. Example, title ascending: former Apple, latter Banana gives
			// -(Banana against Apple), which is negative, so Apple comes first.
			return(((FileDataTmp)latter).Compare((FileDataTmp)former));
		}
	}

	//ソートクラス
	final class DataComparator implements Comparator
	{
		public int compare(Object former, Object latter)
		{
			// The same argument swap as FileListComparator, so DataTmp.Compare runs with latter as
			// this.
			return(((DataTmp)latter).Compare((DataTmp)former));
		}
	}

	//ソート用
	final class DataTmp
	{
		private File _data = null;

		public DataTmp(File data)
		{
			_data = data;
		}

		public File getFile()
		{
			return _data;
		}

		public int Compare(DataTmp cmp)
		{
			String str1 = _data.getAbsolutePath();
			String str2 = cmp._data.getAbsolutePath();
			if ((cmp == null) || (cmp._data == null) || (_data == null))
			{
				return 0;
			}
			// With this as latter: two files or two folders compare latter's path against
			// former's, giving descending order; a folder latter returns -1, placing the file
			// former first.
			if (_data.isDirectory() == cmp._data.isDirectory())
			{
				return str1.compareToIgnoreCase(str2);
			}
			else
			{
				if (_data.isDirectory())
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
		}
	}
}
