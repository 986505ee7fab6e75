/*
 * Runs the main screen: a list of saved mandalas next to a nine-cell grid (center cell 0, outer
 * cells 1 to 8) that shows the mandala loaded in the shared MandalaDataProvider. List taps reach
 * onListItemClick through ListItemAdapter and load, delete or copy depending on mListMode. Cell
 * taps select a cell, and editing, drilling down and the chart view then act on that cell. Edits
 * go into the provider at once and set mIsEdited, and actions that replace the loaded mandala
 * first offer saveMandala. After each file change mFileList is rebuilt from the provider and
 * wrapped in a new adapter.
 */
package biz.Velvovex.AMandalArt;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AMandalArtActivity extends ListActivity implements
        AMandalArtDefinitions
{

    private Context mContext;
    /**
     * Per-cell views, indexed 0 (center, T) to 8 in the order onCreate adds them, then A to H. The
     * title and content lists share those indices, and each view's tag holds its index as a string
     * that the click and drag handlers parse back.
     */
    private List<TextView> mTitleText;
    private List<DraggableTextView> mContentText;
    /**
     * Child indicators exist only for the eight outer cells, so entry i belongs to cell i + 1
     * (entry 0 is cell A, index 1).
     */
    private List<ImageView> mIndicatorImage;
    /**
     * Entries shown in the list. The list is replaced, not changed in place, whenever the
     * provider's file list is read again, so each rebuild must be followed by a new
     * ListItemAdapter.
     */
    private List<bindData> mFileList;
    /**
     * Entry of the mandala currently loaded in the provider, or null when the grid is empty. Most
     * cell and menu actions return early on null, and the unsaved-changes prompts only appear when
     * it is non-null.
     */
    private bindData mSelectedFileList;
    /**
     * Set when a cell edit or a drag exchange changes the provider's data. A successful
     * saveMandala, loadMandala or any grid reset clears it. It drives the editing marker in the
     * title bar.
     */
    private boolean mIsEdited;
    /**
     * Index (0 to 8) of the highlighted cell, or -1 for none. selectCell toggles it, and
     * dispMandala and loadMandala reset it to -1.
     */
    private int mSelectedIdx;
    /**
     * One of the LIST_MODE_ values. Delete and copy each toggle their own mode and refuse to start
     * while the other one is active.
     */
    private int mListMode;
    /**
     * Sort mode ranges from LIST_SORT_ALPHA_ASC (1) to LIST_SORT_UPDDATE_DESC (4), in the same
     * order as the sort dialog items. It is stored under LIST_SORT_MODE in the PREF_FILE_NAME
     * preferences.
     */
    private int mListSortMode = LIST_SORT_UPDDATE_DESC;
    /**
     * Last word passed to searchMandala, where an empty string means the list shows every file.
     * sortListItems reuses it so that resorting keeps the current filter.
     */
    private String mLatestSearchWord = "";
    private MandalaDataProvider mMandalaDataProvider = null;
    /**
     * Cell contents captured when CellEditActivity is launched. onActivityResult compares the
     * returned text against them to decide whether anything changed.
     */
    private MandalaDataProvider.cellData mPreEditData;
    /**
     * Text field of whichever name-entry dialog was opened last. addMandala, copySelNameMandala
     * and useSelNameTemplateMandala each replace it, and their OK handlers read the field at the
     * moment OK is pressed.
     */
    private EditText mTextDlgEdit;

    /**
     * Builds the grid view lists, wires the cell listeners, restores the saved sort mode and fills
     * the list from the provider. Selection, edit flag and list mode start cleared, with no
     * mandala loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, and setContentView runs
        // below.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screen_w = display.getWidth();
        int screen_h = display.getHeight();

        // Picks the layout by pixel size. Width 1280 with height 768 gets the 1280x768 layout,
        // width 1280 with any other height gets the default layout, and any other width gets the
        // 1024x600 layout. For example, a 1280x800 display loads R.layout.amandalart.
        if (screen_w == 1280)
        {
            if (screen_h != 768)
            {
                setContentView(R.layout.amandalart);
            }
            else
            {
                setContentView(R.layout.amandalart_1280_768);
            }
        }
        else
        {
            setContentView(R.layout.amandalart_1024_600);
        }

        // The action bar must exist before its custom view is installed, so this runs after
        // setContentView.
        this.setActionBar();

        mContext = this;
        mTitleText = new ArrayList<TextView>();
        mContentText = new ArrayList<DraggableTextView>();
        mIndicatorImage = new ArrayList<ImageView>();

        // Order matters: index 0 is the center (T) cell, and A to H become 1 to 8, matching the
        // provider's cell indices. The center has no child indicator, so mIndicatorImage starts at
        // A.
        mTitleText.add((TextView)findViewById(R.id.titleT_text));
        mContentText.add((DraggableTextView)findViewById(R.id.contentT_text));

        mTitleText.add((TextView)findViewById(R.id.titleA_text));
        mContentText.add((DraggableTextView)findViewById(R.id.contentA_text));
        mIndicatorImage.add((ImageView)findViewById(R.id.a_child_image));

        mTitleText.add((TextView)findViewById(R.id.titleB_text));
        mContentText.add((DraggableTextView)findViewById(R.id.contentB_text));
        mIndicatorImage.add((ImageView)findViewById(R.id.b_child_image));

        mTitleText.add((TextView)findViewById(R.id.titleC_text));
        mContentText.add((DraggableTextView)findViewById(R.id.contentC_text));
        mIndicatorImage.add((ImageView)findViewById(R.id.c_child_image));

        mTitleText.add((TextView)findViewById(R.id.titleD_text));
        mContentText.add((DraggableTextView)findViewById(R.id.contentD_text));
        mIndicatorImage.add((ImageView)findViewById(R.id.d_child_image));

        mTitleText.add((TextView)findViewById(R.id.titleE_text));
        mContentText.add((DraggableTextView)findViewById(R.id.contentE_text));
        mIndicatorImage.add((ImageView)findViewById(R.id.e_child_image));

        mTitleText.add((TextView)findViewById(R.id.titleF_text));
        mContentText.add((DraggableTextView)findViewById(R.id.contentF_text));
        mIndicatorImage.add((ImageView)findViewById(R.id.f_child_image));

        mTitleText.add((TextView)findViewById(R.id.titleG_text));
        mContentText.add((DraggableTextView)findViewById(R.id.contentG_text));
        mIndicatorImage.add((ImageView)findViewById(R.id.g_child_image));

        mTitleText.add((TextView)findViewById(R.id.titleH_text));
        mContentText.add((DraggableTextView)findViewById(R.id.contentH_text));
        mIndicatorImage.add((ImageView)findViewById(R.id.h_child_image));

        // setClickListener and the drag handlers read these tags back with Integer.parseInt, so
        // the tags are set before any touch can arrive.
        for (int i = 0; i < MANDALA_CELL_MAX_CNT; i++)
        {
            mTitleText.get(i).setTag(String.valueOf(i));
            mContentText.get(i).setTag(String.valueOf(i));
        }

        setDnDListener();

        setClickListener();

        // The provider is a singleton, so the grid and every file operation work on its single
        // loaded mandala.
        mMandalaDataProvider = MandalaDataProvider.getInstance();

        mListMode = LIST_MODE_EDITING;
        mSelectedIdx = -1;
        mIsEdited = false;
        mSelectedFileList = null;

        // Falls back to newest-updated-first when no sort mode has been saved yet.
        SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        mListSortMode = pref.getInt(LIST_SORT_MODE, LIST_SORT_UPDDATE_DESC);

        mFileList = new ArrayList<bindData>();

        List<MandalaDataProvider.fileData> fileList = mMandalaDataProvider
                .getFileList(this, mListSortMode);

        // Each entry keeps the file name as its identity. The title and modification time are only
        // shown.
        for (MandalaDataProvider.fileData fData : fileList)
        {
            mFileList.add(new bindData(fData.mTitle, fData.mDateModified,
                    fData.mFileName, R.drawable.ic_dialog_dialer));
        }

        ListItemAdapter lAdapter = new ListItemAdapter(this,
                R.layout.list_item, mFileList);
        setListAdapter(lAdapter);

        EditText searchbarEdit = (EditText)findViewById(R.id.searchbar_edit);
        // Runs a search when Enter is released and consumes that event. Key presses and other keys
        // return false, so normal typing still reaches the field.
        searchbarEdit.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean isEnded = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                }
                else if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        EditText edit = (EditText)findViewById(R.id.searchbar_edit);
                        if (edit != null)
                        {
                            String searchWord = edit.getText().toString();
                            searchByUsingWord(searchWord);
                        }
                        isEnded = true;
                    }
                }

                return isEnded;
            }
        });
    }

    /**
     * Installs the custom action bar view and shows the bare application name.
     */
    private void setActionBar()
    {
        getActionBar().setCustomView(getLayoutInflater().inflate(R.layout.action_bar, null));
        setTitleBarString("", false);

        return;
    }

    /**
     * Builds the title from the app name, adds " - " and subString when subString is non-empty,
     * and adds the editing marker when isAdded is true. For example, subString "Goals" with
     * isAdded true gives the app name, " - Goals", then the marker. An empty subString gives only
     * the app name, still with the marker if it is requested.
     */
    private void setTitleBarString(String subString, boolean isAdded)
    {
        String appTtl = getString(R.string.app_name);
        String fileName = subString;
        String addedLit = "";

        String titleStr = "";
        if (fileName.equals(""))
        {
            titleStr = appTtl;
        }
        else
        {
            titleStr = appTtl + " - " + fileName;
        }

        if (isAdded)
        {
            addedLit = "（編集中）";
            titleStr += addedLit;
        }

        ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(titleStr);

        return;
    }

    /**
     * Creates a new mandala after checking that neither delete nor copy mode is active and
     * offering to save pending edits. In the save branch, saveMandala runs before addMandala so
     * the old data is written before the provider loads the new file.
     */
    public void onAddBtnClick(View target)
    {
        if (mListMode == LIST_MODE_DELETING)
        {
            AMandalArtUtility
                    .showDialog(this, "情報", "削除モードを解除してください。");

            return;
        }
        else if (mListMode == LIST_MODE_COPYING)
        {
            AMandalArtUtility
                    .showDialog(this, "情報", "複製モードを解除してください。");

            return;
        }

        // The prompt appears only when there are edits and a mandala is loaded. Otherwise the
        // new-name dialog opens immediately.
        if (mIsEdited && mSelectedFileList != null)
        {
            AMandalArtUtility.showYesNoCancelDialog(this, "確認",
                    "編集中のマンダラは保存されていません。保存しますか？",
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which)
                        {
                            // BUTTON1 saves first, BUTTON3 discards the changes
                            if (which == DialogInterface.BUTTON1)
                            {
                                saveMandala();
                                addMandala();
                            }
                            else if (which == DialogInterface.BUTTON3)
                            {
                                addMandala();
                            }
                        }
                    });
        }
        else
        {
            addMandala();
        }

        return;
    }

    /**
     * Toggles delete mode from editing mode and refuses while copy mode is on. Entering the mode
     * swaps the button icon to a cancel icon and the row layout to list_item_delete, and leaving
     * it restores both. Only mListMode records the mode, and onListItemClick reads it at tap time
     * to decide what a tap does.
     */
    public void onListDeleteBtnClick(View target)
    {
        if (mListMode == LIST_MODE_COPYING)
        {
            AMandalArtUtility
                    .showDialog(this, "情報", "複製モードを解除してください。");
            return;
        }
        else if (mListMode == LIST_MODE_EDITING)
        {
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.ic_menu_close_clear_cancel);
            ImageView imgView = (ImageView)findViewById(R.id.delete_btn_image);
            imgView.setImageBitmap(bitmap);

            ListItemAdapter lAdapter = new ListItemAdapter(this,
                    R.layout.list_item_delete, mFileList);
            setListAdapter(lAdapter);

            mListMode = LIST_MODE_DELETING;
        }
        else
        {
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.ic_menu_delete);
            ImageView imgView = (ImageView)findViewById(R.id.delete_btn_image);
            imgView.setImageBitmap(bitmap);

            ListItemAdapter lAdapter = new ListItemAdapter(this,
                    R.layout.list_item, mFileList);
            setListAdapter(lAdapter);

            mListMode = LIST_MODE_EDITING;
        }

        return;
    }

    /**
     * Mirrors onListDeleteBtnClick for copy mode, using copy_btn_image and list_item_copy, and
     * refuses while delete mode is on.
     */
    public void onListCopyBtnClick(View target)
    {
        if (mListMode == LIST_MODE_DELETING)
        {
            AMandalArtUtility
                    .showDialog(this, "情報", "削除モードを解除してください。");
            return;
        }
        else if (mListMode == LIST_MODE_EDITING)
        {
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.ic_menu_close_clear_cancel);
            ImageView imgView = (ImageView)findViewById(R.id.copy_btn_image);
            imgView.setImageBitmap(bitmap);

            ListItemAdapter lAdapter = new ListItemAdapter(this,
                    R.layout.list_item_copy, mFileList);
            setListAdapter(lAdapter);

            mListMode = LIST_MODE_COPYING;
        }
        else
        {
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.ic_menu_copy);
            ImageView imgView = (ImageView)findViewById(R.id.copy_btn_image);
            imgView.setImageBitmap(bitmap);

            ListItemAdapter lAdapter = new ListItemAdapter(this,
                    R.layout.list_item, mFileList);
            setListAdapter(lAdapter);

            mListMode = LIST_MODE_EDITING;
        }

        return;
    }

    /**
     * Opens a single-choice dialog of the four sort orders and refuses while delete or copy mode
     * is on. Choosing an item resorts at once, and OK only closes the dialog.
     */
    public void onListSortBtnClick(View target)
    {
        if (mListMode == LIST_MODE_COPYING)
        {
            AMandalArtUtility
                    .showDialog(this, "情報", "複製モードを解除してください。");
            return;
        }
        else if (mListMode == LIST_MODE_DELETING)
        {
            AMandalArtUtility
                    .showDialog(this, "情報", "削除モードを解除してください。");
            return;
        }

        final CharSequence[] items = { "マンダラ名の昇順", "マンダラ名の降順",
                "更新日時の昇順", "更新日時の降順" };

        // Sort modes are 1-based, dialog items are 0-based
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle("ソート順の指定")
                .setSingleChoiceItems(items, mListSortMode - 1,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                    int item)
                            {
                                // Only the four listed items map to modes. For example, index 3,
                                // the last item, becomes mode 4, LIST_SORT_UPDDATE_DESC.
                                if (item >= 0 && item <= 3)
                                {
                                    sortListItems(item + 1);
                                }
                            }
                        })
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                    int id)
                            {
                                dialog.cancel();
                            }
                        }).show();

        return;
    }

    /**
     * Rebuilds the list in a new order and saves the choice. Returning early when the mode is
     * unchanged skips a reload when the current item is picked again. The last search word is
     * applied again, so a filtered list stays filtered.
     */
    private void sortListItems(int sortMode)
    {
        if (mListSortMode == sortMode)
        {
            return;
        }

        // The rebuilt list holds new bindData objects, so the loaded mandala's entry is remembered
        // here and looked up again by file name afterward.
        bindData oldBindData = mSelectedFileList;

        mListSortMode = sortMode;

        // Must use the same preference name and key as onCreate so the choice survives a restart.
        SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(LIST_SORT_MODE, mListSortMode);
        editor.commit();

        mFileList = new ArrayList<bindData>();

        if (mLatestSearchWord.equals(""))
        {
            List<MandalaDataProvider.fileData> fileList = mMandalaDataProvider
                    .getFileList(this, mListSortMode);

            for (MandalaDataProvider.fileData fData : fileList)
            {
                mFileList.add(new bindData(fData.mTitle, fData.mDateModified,
                        fData.mFileName, R.drawable.ic_dialog_dialer));
            }
        }
        else
        {
            List<MandalaDataProvider.fileData> fileList = mMandalaDataProvider
                    .getGrepFileList(this, mLatestSearchWord, mListSortMode);

            for (MandalaDataProvider.fileData fData : fileList)
            {
                mFileList.add(new bindData(fData.mTitle, fData.mDateModified,
                        fData.mFileName, R.drawable.ic_dialog_dialer));
            }
        }

        ListItemAdapter lAdapter = new ListItemAdapter(this,
                R.layout.list_item, mFileList);
        setListAdapter(lAdapter);

        if (oldBindData == null)
        {
            return;
        }
        // Matches on file name, the entry's only stable identity. When no entry matches,
        // mSelectedFileList keeps pointing at the old object.
        for (bindData data : mFileList)
        {
            if (oldBindData.mFileName.equals(data.mFileName))
            {
                mSelectedFileList = data;
                break;
            }
        }

        return;
    }

    /**
     * Opens CellEditActivity for the selected cell of the loaded mandala. It does nothing when no
     * mandala is loaded and asks for a cell selection when mSelectedIdx is -1. The menu also calls
     * it with a null target, which is never read.
     */
    public void onEditBtnClick(View target)
    {
        if (mSelectedFileList == null)
        {
            return;
        }

        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの準備に失敗しました。");

            return;
        }

        if (mSelectedIdx == -1)
        {
            AMandalArtUtility.showDialog(this, "情報",
                    "予め、編集したいセルをタップして、選択してください。");

            return;
        }

        // Kept so that onActivityResult can compare the edited text with the original and mark the
        // mandala edited only on a real change.
        mPreEditData = mMandalaDataProvider.getCellData(mSelectedIdx);

        Intent intent = new Intent(this, CellEditActivity.class);
        intent.putExtra("Title", mPreEditData.mTitle);
        intent.putExtra("Content", mPreEditData.mContent);
        intent.putExtra("Index", mSelectedIdx);

        startActivityForResult(intent, REQ_CODE_CELL_EDIT);

        return;
    }

    /**
     * Launches BChartActivity with the loaded mandala's title and its unsaved state as 1 or 0.
     * With nothing loaded it sends an empty title and 0. onActivityResult handles the return under
     * REQ_CODE_BChartView.
     */
    private void dispBChartView()
    {
        Intent intent = new Intent(this, BChartActivity.class);

        if (mSelectedFileList != null)
        {
            intent.putExtra("Title", mSelectedFileList.mTitle);
            if (mIsEdited)
            {
                intent.putExtra("Edited", 1);
            }
            else
            {
                intent.putExtra("Edited", 0);
            }
        }
        else
        {
            intent.putExtra("Title", "");
            intent.putExtra("Edited", 0);
        }

        startActivityForResult(intent, REQ_CODE_BChartView);

        return;
    }

    /**
     * Handles returns from the cell editor and the chart view. Any other request code, or a result
     * other than OK, is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent)
    {
        if (requestCode == REQ_CODE_CELL_EDIT && resultCode == RESULT_OK)
        {
            String title = intent.getStringExtra("Title");
            String content = intent.getStringExtra("Content");

            // The grid and the provider both take the returned text even when nothing changed, and
            // only mIsEdited and the title bar depend on the comparison. mSelectedIdx and
            // mPreEditData must still hold the values set in onEditBtnClick.
            setCellText(mSelectedIdx, title, content);

            // For example, changing only the content from "a" to "b" makes the second test true,
            // so the mandala is marked edited.
            if (!mPreEditData.mTitle.equals(title)
                    || !mPreEditData.mContent.equals(content))
            {
                mIsEdited = true;
                setTitleBarString(mSelectedFileList.mTitle, true);
            }

            mMandalaDataProvider.setCellData(mSelectedIdx, title, content);
        }
        else if (requestCode == REQ_CODE_BChartView && resultCode == RESULT_OK)
        {
            // A missing Index extra reads as 0, and index 0 (the center) is ignored, so only outer
            // cells 1 to 8 are acted on.
            int idx = intent.getIntExtra("Index", 0);
            if (idx > 0 && mSelectedFileList != null)
            {
                // selectCell toggles, so if idx is already selected the first call deselects it
                // and mSelectedIdx becomes -1; the second call then selects it again. With cell 3
                // already selected the index goes 3, then -1, then 3, and moveChildMandala drills
                // into cell 3.
                selectCell(idx);
                if (mSelectedIdx == -1)
                {
                    selectCell(idx);
                }

                moveChildMandala();
            }
        }
    }

    /**
     * Shows a cell's title and content in black, or shows a gray placeholder built from
     * convertToCellLabel(idx) plus a fixed suffix when a part is empty. A null title or content
     * would throw at equals.
     */
    private void setCellText(int idx, String title, String content)
    {
        String cellLabel = AMandalArtUtility.convertToCellLabel(idx);

        if (title.equals(""))
        {
            mTitleText.get(idx).setTextColor(Color.GRAY);
            mTitleText.get(idx).setText(cellLabel + "タイトル");
        }
        else
        {
            mTitleText.get(idx).setTextColor(Color.BLACK);
            mTitleText.get(idx).setText(title);
        }

        if (content.equals(""))
        {
            mContentText.get(idx).setTextColor(Color.GRAY);
            mContentText.get(idx).setText(cellLabel + "コンテンツ");
        }
        else
        {
            mContentText.get(idx).setTextColor(Color.BLACK);
            mContentText.get(idx).setText(content);
        }

    }

    public void onInfoBtnClick(View target)
    {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);

        return;
    }

    /**
     * Lets the eight outer cells, from index 1 up, swap places by drag and drop. The center cell
     * gets neither listener, so it cannot be dragged and nothing can be dropped on it.
     */
    private void setDnDListener()
    {
        for (int i = 1; i < MANDALA_CELL_MAX_CNT; i++)
        {
            mContentText.get(i).setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    // A drag only starts while a mandala is loaded, and the long click is consumed
                    // either way.
                    if (mSelectedFileList != null)
                    {
                        // The dragged cell's index travels as the clip text
                        DraggableTextView srcTextView = (DraggableTextView)view;
                        String srcTag = (String)srcTextView.getTag();
                        ClipData data = ClipData.newPlainText("text", srcTag);
                        view.startDrag(data,
                                new View.DragShadowBuilder(view), view, 0);

                    }

                    return true;
                }
            });

            mContentText.get(i).setOnDragListener(new View.OnDragListener()
            {
                @Override
                public boolean onDrag(View view, DragEvent event)
                {
                    // On a drop, each clip item is read as a source cell index and exchanged with
                    // this cell's index in the provider. The grid is then redrawn, which also
                    // clears the selection. Example: dragging cell 2 onto cell 5 calls
                    // exchangeCell(2, 5).
                    if (event.getAction() == DragEvent.ACTION_DROP)
                    {
                        DraggableTextView dstTextView = (DraggableTextView)view;
                        String dstTag = (String)dstTextView.getTag();
                        int dstIdx = Integer.parseInt(dstTag);

                        ClipData data = event.getClipData();

                        for (int j = 0; j < data.getItemCount(); j++)
                        {
                            ClipData.Item item = data.getItemAt(j);
                            String srcTag = item.getText().toString();
                            int srcIdx = Integer.parseInt(srcTag);

                            mMandalaDataProvider.exchangeCell(srcIdx, dstIdx);

                            dispMandala();

                            // Uses mSelectedFileList, which starting the drag required to be
                            // non-null.
                            mIsEdited = true;
                            setTitleBarString(mSelectedFileList.mTitle, true);
                        }
                    }
                    else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED)
                    {
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Tapping any content view, center included, toggles that cell's selection through its string
     * tag.
     */
    private void setClickListener()
    {
        for (int i = 0; i < MANDALA_CELL_MAX_CNT; i++)
        {
            mContentText.get(i).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String srcTag = (String)view.getTag();
                    int clkIdx = Integer.parseInt(srcTag);
                    selectCell(clkIdx);
                }
            });
        }
    }

    /**
     * Toggles the selection. The previous cell's background is restored first, using theme colors
     * for the center and cell colors otherwise. The clicked cell is then highlighted, unless it
     * was the one already selected, in which case nothing stays selected. Example: with 2
     * selected, clicking 5 restores 2 and highlights 5, and clicking 5 again sets -1.
     */
    private void selectCell(int clickedIdx)
    {
        if (mSelectedIdx != -1)
        {
            if (mSelectedIdx == 0)
            {
                mTitleText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.them_ttl);
                mContentText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.them_con);
            }
            else
            {
                mTitleText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.cell_ttl);
                mContentText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.cell_con);
            }
        }

        if (mSelectedIdx == clickedIdx)
        {
            mSelectedIdx = -1;
        }
        else
        {
            mSelectedIdx = clickedIdx;
            mTitleText.get(mSelectedIdx)
                    .setBackgroundResource(R.color.cursor_ttl);
            mContentText.get(mSelectedIdx)
                    .setBackgroundResource(R.color.cursor_con);
        }

        return;
    }

    /**
     * Adds thirteen items with ids 0 to 12, and onOptionsItemSelected switches on these same ids,
     * so the two must stay in step. The first five are shown as action buttons when there is room,
     * and the rest stay in the overflow menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuItem item1 = menu.add(Menu.NONE, 0, Menu.NONE, "セル編集");
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item1.setIcon(android.R.drawable.ic_menu_edit);
        MenuItem item2 = menu.add(Menu.NONE, 1, Menu.NONE, "親へ");
        item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item2.setIcon(android.R.drawable.arrow_up_float);
        MenuItem item3 = menu.add(Menu.NONE, 2, Menu.NONE, "子へ");
        item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item3.setIcon(android.R.drawable.arrow_down_float);
        MenuItem item4 = menu.add(Menu.NONE, 3, Menu.NONE, "保存");
        item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item4.setIcon(android.R.drawable.ic_menu_save);
        MenuItem item5 = menu.add(Menu.NONE, 4, Menu.NONE, "B型チャート");
        item5.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item5.setIcon(android.R.drawable.ic_dialog_dialer);
        MenuItem item6 = menu.add(Menu.NONE, 5, Menu.NONE, "メール送信");
        item6.setIcon(android.R.drawable.ic_dialog_email);
        MenuItem item7 = menu.add(Menu.NONE, 6, Menu.NONE, "共有");
        item7.setIcon(android.R.drawable.ic_menu_share);
        MenuItem item8 = menu.add(Menu.NONE, 7, Menu.NONE, "週間行動計画の取り込み");
        item8.setIcon(android.R.drawable.ic_menu_share);
        MenuItem item9 = menu.add(Menu.NONE, 8, Menu.NONE, "テンプレートの保存");
        item9.setIcon(android.R.drawable.ic_menu_share);
        MenuItem item10 = menu.add(Menu.NONE, 9, Menu.NONE, "テンプレートの使用");
        item10.setIcon(android.R.drawable.ic_menu_share);
        MenuItem item11 = menu.add(Menu.NONE, 10, Menu.NONE, "SDカードへバックアップ");
        item11.setIcon(android.R.drawable.ic_menu_upload);
        MenuItem item12 = menu.add(Menu.NONE, 11, Menu.NONE, "SDカードからのリストア");
        item12.setIcon(android.R.drawable.ic_menu_upload);
        MenuItem item13 = menu.add(Menu.NONE, 12, Menu.NONE, "情報");
        item13.setIcon(android.R.drawable.ic_dialog_info);

        return true;
    }

    /**
     * Dispatches by item id. Every item, including unknown ids, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case 3:
            saveMandala();
            break;
        case 1:
            moveParentMandala();
            break;
        case 2:
            moveChildMandala();
            break;
        case 0:
            onEditBtnClick(null);
            break;
        case 4:
            dispBChartView();
            break;
        case 5:
            sendEMailMandala();
            break;
        case 6:
            shareMandala();
            break;
        case 7:
            importWeeklyEventsConfirm();
            break;
        case 10:
            backupMandala2SD();
            break;
        case 11:
            restoreMandalaFromSD();
            break;
        case 8:
            saveTemplateMandala2SD();
            break;
        case 9:
            useTemplateMandalaFromSD();
            break;
        case 12:
            onInfoBtnClick(null);
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Called by the adapter's click listeners with the tapped entry. In editing mode a tap loads
     * the entry, in delete mode it asks to delete it, and in copy mode it asks for a name for the
     * copy. Each path first offers to save pending edits.
     */
    private void onListItemClick(bindData data)
    {
        // Any button other than BUTTON1 or BUTTON3 leaves everything unchanged.

        if (mListMode == LIST_MODE_EDITING)
        {
            if (mIsEdited && mSelectedFileList != null)
            {
                AMandalArtUtility.showYesNoCancelDialog(this, "確認",
                        "編集中のマンダラは保存されていません。保存しますか？",
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                if (which == DialogInterface.BUTTON1)
                                {
                                    saveMandala();
                                    // mSelectedFileList is assigned before the load, and it keeps
                                    // the new entry even if loadMandala fails and shows its error.
                                    mSelectedFileList = data;
                                    loadMandala(data.mTitle, data.mFileName);
                                }
                                else if (which == DialogInterface.BUTTON3)
                                {
                                    mSelectedFileList = data;
                                    loadMandala(data.mTitle, data.mFileName);
                                }
                            }
                        });
            }
            else
            {
                mSelectedFileList = data;
                loadMandala(data.mTitle, data.mFileName);
            }
        }
        else if (mListMode == LIST_MODE_DELETING)
        {
            // The loaded mandala cannot be deleted, and entries are compared by file name.
            // Deleting another entry still offers to save the loaded one first, because
            // removeMandala clears the grid.
            if (mSelectedFileList != null
                    && mSelectedFileList.mFileName.equals(data.mFileName))
            {
                AMandalArtUtility
                        .showDialog(this, "情報", "選択中のマンダラは削除できません。");
            }
            else
            {
                if (mIsEdited && mSelectedFileList != null)
                {
                    AMandalArtUtility.showYesNoCancelDialog(this, "確認",
                            "編集中のマンダラは保存されていません。保存しますか？",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which)
                                {
                                    if (which == DialogInterface.BUTTON1)
                                    {
                                        saveMandala();
                                        removeConfirmMandala(data.mTitle,
                                                data.mFileName);
                                    }
                                    else if (which == DialogInterface.BUTTON3)
                                    {
                                        removeConfirmMandala(data.mTitle,
                                                data.mFileName);
                                    }
                                }
                            });
                }
                else
                {
                    removeConfirmMandala(data.mTitle, data.mFileName);
                }
            }
        }
        else
        {
            if (mIsEdited && mSelectedFileList != null)
            {
                AMandalArtUtility.showYesNoCancelDialog(this, "確認",
                        "編集中のマンダラは保存されていません。保存しますか？",
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                if (which == DialogInterface.BUTTON1)
                                {
                                    saveMandala();
                                    copySelNameMandala(data.mTitle,
                                            data.mFileName);
                                }
                                else if (which == DialogInterface.BUTTON3)
                                {
                                    copySelNameMandala(data.mTitle,
                                            data.mFileName);
                                }
                            }
                        });
            }
            else
            {
                copySelNameMandala(data.mTitle, data.mFileName);
            }
        }

        return;
    }

    /**
     * Asks for a name, then appends a new entry with a fresh file name and the current time,
     * selects it and loads it into the provider. The entry sits at the end whatever the sort mode
     * until the list is next rebuilt. The typed name is used as is, including an empty one.
     */
    private void addMandala()
    {
        mTextDlgEdit = new EditText(this);
        mTextDlgEdit.setSingleLine();

        AMandalArtUtility.showTextDialog(this, "新規マンダラ名", mTextDlgEdit,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON1)
                        {
                            String title = mTextDlgEdit.getText().toString();
                            String fileName = AMandalArtUtility
                                    .makeMandalaFileName();
                            String dateTime = AMandalArtUtility
                                    .getFormattedDateTime2();
                            mFileList.add(new bindData(title, dateTime,
                                    fileName, R.drawable.ic_dialog_dialer));
                            mSelectedFileList = mFileList.get(mFileList.size() - 1);
                            loadMandala(title, fileName);
                        }
                    }
                });

        return;
    }

    /**
     * Loads a file into the provider and redraws the grid, then clears the selection and edit flag
     * and shows the title. On failure it shows an error and returns false, leaving those fields as
     * they were.
     */
    private boolean loadMandala(String title, String fileName)
    {
        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの準備に失敗しました。");

            return false;
        }

        if (!mMandalaDataProvider.loadData(this, fileName, title))
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの準備に失敗しました。");

            return false;
        }

        dispMandala();

        // dispMandala has already reset mSelectedIdx; setting it again keeps the rule that a fresh
        // load has no selection.
        mSelectedIdx = -1;
        mIsEdited = false;
        setTitleBarString(title, false);

        return true;
    }

    /**
     * Redraws all nine cells from the provider, clears the selection, then updates the child
     * indicators.
     */
    private void dispMandala()
    {
        for (int i = 0; i < MANDALA_CELL_MAX_CNT; i++)
        {
            MandalaDataProvider.cellData cData = mMandalaDataProvider
                    .getCellData(i);
            setCellText(i, cData.mTitle, cData.mContent);
        }

        // Restores the highlighted cell's normal background before dropping the selection, so a
        // newly drawn mandala shows no cursor.
        if (mSelectedIdx != -1)
        {
            if (mSelectedIdx == 0)
            {
                mTitleText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.them_ttl);
                mContentText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.them_con);
            }
            else
            {
                mTitleText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.cell_ttl);
                mContentText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.cell_con);
            }
            mSelectedIdx = -1;
        }

        // Runs last, so the indicators reflect the provider's current layer.
        setChildIndicator();
    }

    /**
     * Blanks every cell, without the gray placeholders, and restores the selected cell's
     * background. mSelectedIdx is not reset here; each caller sets it to -1 right after.
     */
    private void clearMandala()
    {
        for (int i = 0; i < MANDALA_CELL_MAX_CNT; i++)
        {
            mTitleText.get(i).setText("");
            mContentText.get(i).setText("");
        }

        if (mSelectedIdx != -1)
        {
            if (mSelectedIdx == 0)
            {
                mTitleText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.them_ttl);
                mContentText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.them_con);
            }
            else
            {
                mTitleText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.cell_ttl);
                mContentText.get(mSelectedIdx)
                        .setBackgroundResource(R.color.cell_con);
            }
        }
    }

    /**
     * Writes the loaded mandala through the provider after stamping its entry with the current
     * time. It returns true without doing anything when there are no edits or nothing is loaded,
     * so callers can call it unconditionally. A false result means an error dialog was shown, and
     * mIsEdited stays set.
     */
    private boolean saveMandala()
    {
        if (mIsEdited == false || mSelectedFileList == null)
        {
            return true;
        }

        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの保存に失敗しました。");

            return false;
        }

        mSelectedFileList.mDateTime = AMandalArtUtility
                .getFormattedDateTime2();

        if (!mMandalaDataProvider.saveData(mSelectedFileList.mDateTime))
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの保存に失敗しました。");

            return false;
        }
        mIsEdited = false;
        setTitleBarString(mSelectedFileList.mTitle, false);

        // A new adapter redraws the list so the entry's updated time shows. This path always uses
        // the plain list_item layout.
        ListItemAdapter lAdapter = new ListItemAdapter(this,
                R.layout.list_item, mFileList);
        setListAdapter(lAdapter);

        return true;
    }

    /**
     * Copies the loaded mandala's file into the Templates folder on the external card, saving
     * pending edits first so the template holds the latest text. With no mandala or no card it
     * returns true, showing at most an info dialog. Only a save or copy failure returns false.
     */
    private boolean saveTemplateMandala2SD()
    {
        if (mSelectedFileList == null)
        {
            return true;
        }

        if (AMandalArtUtility.isMountedExSD() == false)
        {
            AMandalArtUtility.showDialog(this, "情報",
                    "本機能を利用するには、外部SDカードを挿入する必要があります。");
            return true;
        }

        if (saveMandala() == false)
        {
            return false;
        }

        String dirName = "Templates";

        String filePath = getFilesDir().getAbsolutePath() + "/"
                + mSelectedFileList.mFileName;

        if (!AMandalArtUtility.copyFile2SD(this, filePath, mSelectedFileList.mFileName, dirName))
        {
            AMandalArtUtility.showDialog(this, "エラー", "テンプレートの保存に失敗しました。");
            return false;
        }

        // Builds the folder path shown in the message from the external storage root, the app name
        // and dirName.
        String dstDir = Environment.getExternalStorageDirectory() +
                "/" + getString(R.string.app_name) + "/" + dirName;

        AMandalArtUtility.showDialog(this, "情報", "テンプレートとして保存しました。" +
                "\r\n" + "【テンプレートフォルダ名：" + dstDir + "】");

        return true;
    }

    /**
     * Asks a yes/no question before deleting, and only BUTTON1 deletes.
     */
    private void removeConfirmMandala(String title, String fileName)
    {
        AMandalArtUtility.showYesNoDialog(this, "確認",
                "マンダラ [" + title + "] " + "を削除して良いですか？",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON1)
                        {
                            removeMandala(title, fileName);
                        }
                    }
                });

        return;
    }

    /**
     * Deletes the file through the provider, then rebuilds the unfiltered list in the current sort
     * order. It keeps the list_item_delete layout so the list stays in delete mode, and then
     * resets the grid and all selection state. mLatestSearchWord is left unchanged.
     */
    private boolean removeMandala(String title, String fileName)
    {
        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの削除に失敗しました。");

            return false;
        }

        if (!mMandalaDataProvider.removeData(this, fileName))
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの削除に失敗しました。");

            return false;
        }

        mFileList = new ArrayList<bindData>();

        List<MandalaDataProvider.fileData> fileList = mMandalaDataProvider
                .getFileList(this, mListSortMode);

        for (MandalaDataProvider.fileData fData : fileList)
        {
            mFileList.add(new bindData(fData.mTitle, fData.mDateModified,
                    fData.mFileName, R.drawable.ic_dialog_dialer));
        }

        ListItemAdapter lAdapter = new ListItemAdapter(this,
                R.layout.list_item_delete, mFileList);
        setListAdapter(lAdapter);

        clearMandala();

        mSelectedFileList = null;
        mSelectedIdx = -1;
        mIsEdited = false;
        setTitleBarString("", false);

        return true;
    }

    /**
     * Asks for the copy's name. On OK it creates a fresh file name and timestamp and passes them,
     * with the source file name, to copyMandala. Other buttons do nothing.
     */
    private void copySelNameMandala(String title, String fileName)
    {
        mTextDlgEdit = new EditText(this);
        mTextDlgEdit.setSingleLine();

        AMandalArtUtility.showTextDialog(this, "複製先のマンダラ名", mTextDlgEdit,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON1)
                        {
                            String dstTitle = mTextDlgEdit.getText()
                                    .toString();
                            String dstFileName = AMandalArtUtility
                                    .makeMandalaFileName();
                            String dstDateTime = AMandalArtUtility
                                    .getFormattedDateTime2();
                            copyMandala(fileName, dstTitle, dstFileName,
                                    dstDateTime);
                        }
                    }
                });

        return;
    }

    /**
     * Duplicates srcFileName under a new title and file name through the provider. It then
     * rebuilds the list with the list_item_copy layout so copy mode stays visible, and resets the
     * grid and selection as a delete does.
     */
    private boolean copyMandala(String srcFileName, String dstTitle,
            String dstFileName, String dstDateTime)
    {
        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの複製に失敗しました。");

            return false;
        }

        if (!mMandalaDataProvider.copyMandala(this, srcFileName, dstTitle,
                dstFileName, dstDateTime))
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの複製に失敗しました。");

            return false;
        }

        mFileList = new ArrayList<bindData>();

        List<MandalaDataProvider.fileData> fileList = mMandalaDataProvider
                .getFileList(this, mListSortMode);

        for (MandalaDataProvider.fileData fData : fileList)
        {
            mFileList.add(new bindData(fData.mTitle, fData.mDateModified,
                    fData.mFileName, R.drawable.ic_dialog_dialer));
        }

        ListItemAdapter lAdapter = new ListItemAdapter(this,
                R.layout.list_item_copy, mFileList);
        setListAdapter(lAdapter);

        clearMandala();

        mSelectedFileList = null;
        mSelectedIdx = -1;
        mIsEdited = false;
        setTitleBarString("", false);

        return true;
    }

    /**
     * Moves the provider up one layer and redraws. When the provider returns false, an info dialog
     * reports the top level. With no mandala loaded it does nothing.
     */
    private boolean moveParentMandala()
    {
        if (mSelectedFileList == null)
        {
            return true;
        }

        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの準備に失敗しました。");

            return false;
        }

        if (mMandalaDataProvider.moveParentLayer() == false)
        {
            AMandalArtUtility.showDialog(this, "情報", "最上位のマンダラです。");
        }
        else
        {
            dispMandala();
        }

        return true;
    }

    /**
     * Drills into the selected outer cell's child layer. It needs a loaded mandala and a selected
     * cell other than the center (0). A false result from the provider is reported as the cell
     * needing a title and content first. A successful move redraws the grid and clears the
     * selection.
     */
    private boolean moveChildMandala()
    {
        if (mSelectedFileList == null)
        {
            return true;
        }

        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの準備に失敗しました。");

            return false;
        }

        if (mSelectedIdx == -1)
        {
            AMandalArtUtility.showDialog(this, "情報",
                    "子マンダラを掘り下げるには、予めセルを選択して、タイトルとコンテンツを記入してください。");

            return true;
        }
        else if (mSelectedIdx == 0)
        {
            AMandalArtUtility.showDialog(this, "情報", "中心セルの子マンダラは作成できません。");

            return true;
        }

        if (mMandalaDataProvider.moveChildLayer(mSelectedIdx) == false)
        {
            AMandalArtUtility.showDialog(this, "情報",
                    "子マンダラを掘り下げるには、予めタイトルとコンテンツを記入してください。");
        }
        else
        {
            dispMandala();
        }

        return true;
    }

    private boolean sendEMailMandala()
    {
        if (mSelectedFileList != null)
        {
            if (AMandalArtUtility.isMountedExSD() == false)
            {
                AMandalArtUtility.showDialog(this, "情報",
                        "本機能を利用するには、外部SDカードを挿入する必要があります。");
                return true;
            }

            String filePath = getFilesDir().getAbsolutePath() + "/"
                    + mSelectedFileList.mFileName;
            if (!AMandalArtUtility.copyFile2SD(this, filePath, TMP_SD_FILE_NAME, "tmp"))
            {
                AMandalArtUtility.showDialog(this, "エラー", "メール送信に失敗しました。");
                return false;
            }

            // Built from the same app name, tmp folder and TMP_SD_FILE_NAME that were passed to
            // copyFile2SD just above.
            String tmpFilePath = Environment.getExternalStorageDirectory() +
                    "/" + getString(R.string.app_name) + "/tmp/" + TMP_SD_FILE_NAME;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, "aMandalArt OPML File");
            intent.setType("text/plain");

            Uri fileUri = Uri.parse("file://" + tmpFilePath);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            startActivity(Intent.createChooser(intent,
                    "メールクライアントを選択してください。"));
        }
        return true;
    }

    /**
     * Sends the loaded mandala's file contents as plain text through a chooser, without needing an
     * external card.
     */
    private boolean shareMandala()
    {
        if (mSelectedFileList != null)
        {
            String filePath = getFilesDir().getAbsolutePath() + "/"
                    + mSelectedFileList.mFileName;
            String content = AMandalArtUtility.readFileString(this, filePath);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);

            startActivity(Intent.createChooser(intent,
                    "送り先のアプリを選択してください。"));
        }
        return true;
    }

    /**
     * Offers to save pending edits and then imports. A missing provider shows an error instead.
     */
    private void importWeeklyEventsConfirm()
    {
        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー", "週間行動計画の取り込みに失敗しました。");
        }
        else if (mIsEdited && mSelectedFileList != null)
        {
            AMandalArtUtility.showYesNoCancelDialog(this, "確認",
                    "編集中のマンダラは保存されていません。保存しますか？",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON1)
                            {
                                saveMandala();
                                importWeeklyEvents();
                            }
                            else if (which == DialogInterface.BUTTON3)
                            {
                                importWeeklyEvents();
                            }
                        }
                    });
        }
        else
        {
            importWeeklyEvents();
        }

        return;
    }

    /**
     * Creates a new mandala from calendar events over a date period. The first and last dates form
     * the title, and a fresh file is loaded. Each day's events become one cell, and cells 0 and 8
     * get fixed headings before the result is saved. It returns false when the calendar cannot be
     * read or the save fails.
     */
    private boolean importWeeklyEvents()
    {
        CalendarProvider calProvider = new CalendarProvider(this);
        if (calProvider.makeEventData() == false)
        {
            AMandalArtUtility.showDialog(this, "エラー", "本端末で、Googleカレンダーが利用できなくなっています。");

            return false;
        }

        List<String> datePeriod = calProvider.getDatePeriod();
        // Needs at least one date, because an empty period would throw at get(0).
        String startDate = datePeriod.get(0);
        String endDate = datePeriod.get(datePeriod.size() - 1);

        String title = "週間行動計画 " + startDate + "～" + endDate;
        String fileName = AMandalArtUtility
                .makeMandalaFileName();
        String dateTime = AMandalArtUtility
                .getFormattedDateTime2();
        mFileList.add(new bindData(title, dateTime, fileName,
                R.drawable.ic_dialog_dialer));

        mSelectedFileList = mFileList.get(mFileList.size() - 1);
        // Loaded before the loop, so the setCellData calls below write into the new mandala
        // instead of the one shown before.
        loadMandala(title, fileName);

        for (int i = 0; i < datePeriod.size(); i++)
        {
            // The cell title is characters 5 to 9 of the date string, followed by the day-of-week
            // literal for position i.
            String date = datePeriod.get(i).substring(5, 10);
            String cellTitle = date + calProvider.getDayOfWeekLiteral(i);
            StringBuffer buf = new StringBuffer();

            List<CalendarProvider.eventData> eventList = calProvider
                    .getTargetEventList(i);

            // Each event adds two lines. The first is a bullet with either the all-day marker or
            // the first five characters of the start and end times, and the second is the event
            // title indented by a full-width space. Every line ends with CRLF.
            for (CalendarProvider.eventData data : eventList)
            {
                if (data.mAllDay)
                {
                    buf.append("●[終日]\r\n");
                }
                else
                {
                    buf.append("●"
                            + data.mStartTime.substring(0, 5)
                            + "～"
                            + data.mEndTime.substring(0, 5) + "\r\n");
                }

                buf.append("　" + data.mTitle + "\r\n");
            }

            String cellContent = buf.toString();
            int cellIdx = AMandalArtUtility
                    .convertWeeklyIdx2CellIdx(i);

            // Only positive cell indices are written, so days mapped to 0 or below are skipped.
            // Cells 0 and 8 are then overwritten with fixed headings, which replaces anything the
            // loop placed in cell 8.
            if (cellIdx > 0)
            {
                setCellText(cellIdx, cellTitle, cellContent);
                mMandalaDataProvider.setCellData(cellIdx, cellTitle,
                        cellContent);
            }
        }

        setCellText(0, "今週の目標・役割", "");
        mMandalaDataProvider.setCellData(0, "今週の目標・役割", "");
        setCellText(8, "今週の評価・感想・対策", "");
        mMandalaDataProvider.setCellData(8, "今週の評価・感想・対策", "");

        // The saved entry keeps the timestamp it was created with.
        mSelectedFileList.mDateTime = dateTime;

        if (!mMandalaDataProvider.saveData(mSelectedFileList.mDateTime))
        {
            AMandalArtUtility.showDialog(this, "エラー", "週間行動計画の取り込みに失敗しました。");
            return false;
        }

        // Redraws the list so the appended entry appears.
        ListItemAdapter lAdapter = new ListItemAdapter(this,
                R.layout.list_item, mFileList);
        setListAdapter(lAdapter);

        return true;
    }

    /**
     * Copies every internal mandala file into a new Backup_ folder on the external card, named
     * from the current time. It stops with an error at the first failed copy; files copied before
     * that point are not removed.
     */
    private boolean backupMandala2SD()
    {
        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー",
                    "データのバックアップに失敗しました。");

            return false;
        }

        if (AMandalArtUtility.isMountedExSD() == false)
        {
            AMandalArtUtility.showDialog(this, "情報",
                    "本機能を利用するには、外部SDカードを挿入する必要があります。");
            return true;
        }

        String dirName = "Backup_" + AMandalArtUtility.getFormattedDateTime();

        // The copy order does not matter, so no sort is requested.
        List<MandalaDataProvider.fileData> fileList = mMandalaDataProvider.getFileList(this, LIST_SORT_NONE);

        for (MandalaDataProvider.fileData fData : fileList)
        {
            String filePath = getFilesDir().getAbsolutePath() + "/"
                    + fData.mFileName;

            if (!AMandalArtUtility.copyFile2SD(this, filePath, fData.mFileName, dirName))
            {
                AMandalArtUtility.showDialog(this, "エラー",
                        "データのバックアップに失敗しました。");
                return false;
            }
        }

        String dstDir = Environment.getExternalStorageDirectory() +
                "/" + getString(R.string.app_name) + "/" + dirName;

        AMandalArtUtility.showDialog(this, "情報", "データのバックアップが完了しました。" +
                "\r\n" + "【バックアップフォルダ名：" + dstDir + "】");

        return true;
    }

    /**
     * Checks the provider and the card, offers to save pending edits, then shows the backup folder
     * picker.
     */
    private void restoreMandalaFromSD()
    {
        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー",
                    "データのリストアに失敗しました。");

            return;
        }

        if (AMandalArtUtility.isMountedExSD() == false)
        {
            AMandalArtUtility.showDialog(this, "情報",
                    "本機能を利用するには、外部SDカードを挿入する必要があります。");
            return;
        }

        if (mIsEdited && mSelectedFileList != null)
        {
            AMandalArtUtility.showYesNoCancelDialog(this, "確認",
                    "編集中のマンダラは保存されていません。保存しますか？",
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which)
                        {
                            if (which == DialogInterface.BUTTON1)
                            {
                                saveMandala();
                                restoreMandalaDialog();
                            }
                            else if (which == DialogInterface.BUTTON3)
                            {
                                restoreMandalaDialog();
                            }
                        }
                    });
        }
        else
        {
            restoreMandalaDialog();
        }

        return;
    }

    /**
     * Lists the backup folders reported by the provider, and an empty list ends with an info
     * dialog. Choosing a folder restores it at once, with no further confirmation.
     */
    private void restoreMandalaDialog()
    {
        List<String> dirList = mMandalaDataProvider.getBackupDirList(this);

        if (dirList.size() == 0)
        {
            AMandalArtUtility.showDialog(this, "情報", "バックアップフォルダはありません。");
            return;
        }

        final String[] dirItems = new String[dirList.size()];

        for (int i = 0; i < dirList.size(); i++)
        {
            dirItems[i] = dirList.get(i);
        }

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle("リストア対象のバックアップフォルダを選択してください")
                .setItems(dirItems, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        restoreMandala(dirItems[which]);
                    }
                }).show();

        return;
    }

    /**
     * Copies the chosen backup's files back into internal storage, then rebuilds the list and
     * clears the grid. The current files go to getRestoreFileList as chkList, and only the files
     * it returns are copied.
     */
    private boolean restoreMandala(String selBackupDir)
    {
        List<bindData> chkList = new ArrayList<bindData>();

        List<MandalaDataProvider.fileData> fileList = mMandalaDataProvider.getFileList(this,
                LIST_SORT_NONE);

        for (MandalaDataProvider.fileData fData : fileList)
        {
            chkList.add(new bindData(fData.mTitle, fData.mDateModified,
                    fData.mFileName, R.drawable.ic_dialog_dialer));
        }

        String backupDir = Environment.getExternalStorageDirectory() +
                "/" + getString(R.string.app_name) + "/" + selBackupDir + "/";

        fileList = mMandalaDataProvider.getRestoreFileList(this,
                selBackupDir, chkList);

        // The copy call is the left operand, so each file is still attempted after an earlier
        // failure, and restored ends false if any copy failed. Example: copies returning false and
        // then true give false && true, then true && false, which is false.
        boolean restored = true;
        for (MandalaDataProvider.fileData fData : fileList)
        {
            restored = AMandalArtUtility.copyFile2MainUnit(this, backupDir + fData.mFileName,
                    fData.mFileName) && restored;
        }

        // The list and grid are reset even when some copies failed, and the error dialog comes
        // afterward.
        mFileList = new ArrayList<bindData>();

        fileList = mMandalaDataProvider.getFileList(this, mListSortMode);

        for (MandalaDataProvider.fileData fData : fileList)
        {
            mFileList.add(new bindData(fData.mTitle, fData.mDateModified,
                    fData.mFileName, R.drawable.ic_dialog_dialer));
        }

        ListItemAdapter lAdapter = new ListItemAdapter(this,
                R.layout.list_item, mFileList);
        setListAdapter(lAdapter);

        clearMandala();

        mSelectedFileList = null;
        mSelectedIdx = -1;
        mIsEdited = false;
        setTitleBarString("", false);

        if (!restored)
        {
            AMandalArtUtility.showDialog(this, "エラー", "データのリストアに失敗しました。");
            return false;
        }
        AMandalArtUtility.showDialog(this, "情報", "データのリストアが完了しました。");

        return true;
    }

    /**
     * Uses the same guards as restoring (provider, card, save prompt) and then opens the template
     * picker.
     */
    private void useTemplateMandalaFromSD()
    {
        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー",
                    "テンプレートを使用できませんでした。");
            return;
        }

        if (AMandalArtUtility.isMountedExSD() == false)
        {
            AMandalArtUtility.showDialog(this, "情報",
                    "本機能を利用するには、外部SDカードを挿入する必要があります。");
            return;
        }

        if (mIsEdited && mSelectedFileList != null)
        {
            AMandalArtUtility.showYesNoCancelDialog(this, "確認",
                    "編集中のマンダラは保存されていません。保存しますか？",
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which)
                        {
                            if (which == DialogInterface.BUTTON1)
                            {
                                saveMandala();
                                useTemplateMandalaDialog();
                            }
                            else if (which == DialogInterface.BUTTON3)
                            {
                                useTemplateMandalaDialog();
                            }
                        }
                    });
        }
        else
        {
            useTemplateMandalaDialog();
        }

        return;
    }

    /**
     * Reads templates from the Templates folder, the folder saveTemplateMandala2SD writes to, and
     * lists them by title. templateList is final so the click handler can map the chosen position
     * back to its entry.
     */
    private void useTemplateMandalaDialog()
    {
        final List<MandalaDataProvider.fileData> templateList = mMandalaDataProvider
                .getTemplateFileList(this, "Templates");

        if (templateList.size() == 0)
        {
            AMandalArtUtility.showDialog(this, "情報", "テンプレートはありません。");
            return;
        }

        final String[] templateItems = new String[templateList.size()];

        for (int i = 0; i < templateList.size(); i++)
        {
            templateItems[i] = templateList.get(i).mTitle;
        }

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle("使用テンプレートを選択してください")
                .setItems(templateItems, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        useSelNameTemplateMandala(templateList.get(which));
                    }
                }).show();

        return;
    }

    /**
     * Asks for the new mandala's name, then creates it from the chosen template with a fresh file
     * name and timestamp.
     */
    private void useSelNameTemplateMandala(MandalaDataProvider.fileData template)
    {
        mTextDlgEdit = new EditText(this);
        mTextDlgEdit.setSingleLine();

        AMandalArtUtility.showTextDialog(this, "（テンプレートを使用した）新規マンダラ名",
                mTextDlgEdit, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON1)
                        {
                            String dstTitle = mTextDlgEdit.getText()
                                    .toString();
                            String dstFileName = AMandalArtUtility
                                    .makeMandalaFileName();
                            String dstDateTime = AMandalArtUtility
                                    .getFormattedDateTime2();
                            useTemplateMandala(template, dstTitle,
                                    dstFileName, dstDateTime);
                        }
                    }
                });
    }

    /**
     * Creates a new mandala from the template through the provider, rebuilds the list and resets
     * the grid. It then selects the new entry by file name and loads it. If no entry matches,
     * mSelectedFileList stays null while the mandala is still loaded.
     */
    private boolean useTemplateMandala(MandalaDataProvider.fileData template, String dstTitle,
            String dstFileName, String dstDateTime)
    {
        if (!mMandalaDataProvider.useTemplateMandala(this, "Templates", template.mFileName, dstTitle,
                dstFileName, dstDateTime))
        {
            AMandalArtUtility.showDialog(this, "エラー",
                    "テンプレートの使用に失敗しました。");

            return false;
        }

        mFileList = new ArrayList<bindData>();

        List<MandalaDataProvider.fileData> fileList = mMandalaDataProvider.getFileList(
                this, mListSortMode);

        for (MandalaDataProvider.fileData fData : fileList)
        {
            mFileList.add(new bindData(fData.mTitle, fData.mDateModified,
                    fData.mFileName, R.drawable.ic_dialog_dialer));
        }

        ListItemAdapter lAdapter = new ListItemAdapter(this,
                R.layout.list_item, mFileList);
        setListAdapter(lAdapter);

        clearMandala();

        mSelectedFileList = null;
        mSelectedIdx = -1;
        mIsEdited = false;
        setTitleBarString("", false);

        for (bindData data : mFileList)
        {
            if (data.mFileName.equals(dstFileName))
            {
                mSelectedFileList = data;
                break;
            }
        }
        // The load clears the edit flag and shows the new title.
        loadMandala(dstTitle, dstFileName);

        return true;
    }

    /**
     * Hides the soft keyboard first, then refuses in delete or copy mode and offers to save
     * pending edits before searching. searchWord is final so the dialog handler can use it.
     */
    private void searchByUsingWord(final String searchWord)
    {
        EditText edit = (EditText)findViewById(R.id.searchbar_edit);
        InputMethodManager im = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(edit.getWindowToken(), 0);

        if (mListMode == LIST_MODE_DELETING)
        {
            AMandalArtUtility
                .showDialog(this, "情報", "削除モードを解除してください。");
            return;
        }
        else if (mListMode == LIST_MODE_COPYING)
        {
            AMandalArtUtility
                    .showDialog(this, "情報", "複製モードを解除してください。");
            return;
        }

        if (mIsEdited && mSelectedFileList != null)
        {
            AMandalArtUtility.showYesNoCancelDialog(this, "確認",
                    "編集中のマンダラは保存されていません。保存しますか？",
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON1)
                            {
                                saveMandala();
                                searchMandala(searchWord);
                            }
                            else if (which == DialogInterface.BUTTON3)
                            {
                                searchMandala(searchWord);
                            }
                        }
                    });
        }
        else
        {
            searchMandala(searchWord);
        }

        return;
    }

    /**
     * Stores the word for later resorts. It then lists all files for an empty word, or the
     * provider's grep results otherwise, in the current sort order. The grid and selection are
     * cleared after each search.
     */
    private boolean searchMandala(String searchWord)
    {
        if (mMandalaDataProvider == null)
        {
            AMandalArtUtility.showDialog(this, "エラー", "データの検索に失敗しました。");

            return false;
        }

        mLatestSearchWord = searchWord;

        mFileList = new ArrayList<bindData>();

        if (searchWord.equals(""))
        {
            List<MandalaDataProvider.fileData> fileList = mMandalaDataProvider.getFileList(
                    this, mListSortMode);

            for (MandalaDataProvider.fileData fData : fileList)
            {
                mFileList.add(new bindData(fData.mTitle, fData.mDateModified,
                        fData.mFileName, R.drawable.ic_dialog_dialer));
            }
        }
        else
        {
            List<MandalaDataProvider.fileData> fileList = mMandalaDataProvider.getGrepFileList(
                    this, searchWord, mListSortMode);

            for (MandalaDataProvider.fileData fData : fileList)
            {
                mFileList.add(new bindData(fData.mTitle, fData.mDateModified,
                        fData.mFileName, R.drawable.ic_dialog_dialer));
            }
        }

        ListItemAdapter lAdapter = new ListItemAdapter(this,
                R.layout.list_item, mFileList);
        setListAdapter(lAdapter);

        clearMandala();

        mSelectedFileList = null;
        mSelectedIdx = -1;
        mIsEdited = false;
        setTitleBarString("", false);

        return true;
    }

    /**
     * Sets each of the eight indicators from hasChildern for cells 1 to 8. Indicator i belongs to
     * cell i + 1, so i = 0 checks cell 1 (A) and i = 7 checks cell 8 (H).
     */
    private void setChildIndicator()
    {
        for (int i = 0; i < 8; i++)
        {
            ImageView imgView = mIndicatorImage.get(i);

            int imgId = (mMandalaDataProvider.hasChildern(i + 1)) ?
                    R.drawable.indicator_child_yes : R.drawable.indicator_child_no;

            imgView.setImageResource(imgId);
        }

        return;
    }

    /**
     * List entry for one mandala file. mFileName identifies the file, mDateTime is shown and is
     * refreshed on save, and mImageResourceId is the icon shown beside the entry.
     */
    class bindData
    {
        public String mTitle = "";
        public String mDateTime = "";
        public String mFileName = "";
        public int mImageResourceId = 0;

        public bindData(String title, String dateTime, String fileName,
                int imageResourceId)
        {
            mTitle = title;
            mDateTime = dateTime;
            mFileName = fileName;
            mImageResourceId = imageResourceId;
        }
    }

    /**
     * Caches a row's views in its tag, so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        TextView mTitleText;
        TextView mDateTimeText;
        ImageView mImageView;
    }

    /**
     * Adapter over the given bindData list, with the row layout chosen by the caller: list_item,
     * list_item_delete or list_item_copy. The same holder code runs for each layout, so every
     * layout needs the title_text, datetime_text and imageview ids.
     */
    public class ListItemAdapter extends ArrayAdapter<bindData>
    {

        private LayoutInflater inflater;
        private int layoutId;

        public ListItemAdapter(Context context, int layoutId,
                List<bindData> objects)
        {
            // Resource 0 is passed because getView inflates layoutId itself.
            super(context, 0, objects);
            inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutId = layoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            View view = convertView;
            // Inflates a row and caches a new holder only for new rows; recycled rows reuse the
            // holder stored in their tag.
            if (view == null)
            {
                view = inflater.inflate(layoutId, parent, false);

                holder = new ViewHolder();

                holder.mTitleText = (TextView)view
                        .findViewById(R.id.title_text);
                holder.mDateTimeText = (TextView)view
                        .findViewById(R.id.datetime_text);
                holder.mImageView = (ImageView)view.findViewById(R.id.imageview);

                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)view.getTag();
            }

            final bindData data = getItem(position);

            holder.mTitleText.setText(data.mTitle);
            holder.mDateTimeText.setText(data.mDateTime);
            holder.mImageView.setImageResource(data.mImageResourceId);

            // The listeners read the entry from the view's tag, which is set again on every bind,
            // so a recycled row reports the entry it currently shows.
            holder.mTitleText.setTag(data);
            holder.mDateTimeText.setTag(data);
            holder.mImageView.setTag(data);

            // The title, time and icon all route a tap to onListItemClick with the row's entry.
            holder.mTitleText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    bindData listData = (bindData)v.getTag();
                    onListItemClick(listData);
                }
            });

            holder.mDateTimeText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    bindData listData = (bindData)v.getTag();
                    onListItemClick(listData);
                }
            });

            holder.mImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    bindData listData = (bindData)v.getTag();
                    onListItemClick(listData);
                }
            });

            return view;
        }
    }
}
