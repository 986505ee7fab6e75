/*
 * Exercises the mandala list beside the board. Each test writes three OPML files straight into the
 * files directory, then restarts so the list loads them. In the default order the newest
 * dateModified comes first: alpha, ガンマ, Beta. State is read back through footer icon resource ids,
 * the sel_image mark every row shows, the row titles and the files left on disk. Copy mode and
 * delete mode each block the other mode, sorting and search until they are turned off.
 */
package biz.Velvovex.AMandalArt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 12 to 15: delete mode, copy mode, sort and search of the mandala list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ListJobsTest
{
    private static final int OK = AlertDialog.BUTTON_POSITIVE;

    /** Writes alpha (March), Beta (January) and ガンマ (February) as saveData does, then restarts. */
    private static AMandalArtActivity startWithThree() throws Exception
    {
        // The first start only supplies the files directory. The second start comes after the
        // writes, so its list holds all three.
        File dir = Ui.start().getFilesDir();
        put(dir, "AM_20240301_090000.opml", "alpha", "2024.03.01 09:00:00", "果物", "赤いりんご");
        put(dir, "AM_20240101_090000.opml", "Beta", "2024.01.01 09:00:00", "野菜", "緑の葉 note");
        put(dir, "AM_20240201_090000.opml", "ガンマ", "2024.02.01 09:00:00", "果物", "黄色いバナナ");
        return Ui.start();
    }

    private static void put(File dir, String file, String title, String time, String theme,
            String content) throws Exception
    {
        // The arguments go in unescaped, so callers must pass no &, < or double quote. The body is
        // a theme outline with a content outline and a children outline of eight empty outer
        // cells.
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                + "<opml version=\"2.0\">\n<head>\n<title>" + title + "</title>\n<dateModified>" + time
                + "</dateModified>\n</head>\n<body>\n<outline text=\"" + theme + "\">\n<outline text=\"content\">\n"
                + "<outline text=\"" + content + "\"/>\n</outline>\n<outline text=\"children\">\n");
        for (int i = 0; i < 8; i++)
        {
            s.append("<outline text=\"\">\n<outline text=\"content\">\n<outline text=\"\"/>\n</outline>\n</outline>\n");
        }
        s.append("</outline>\n</outline>\n</body>\n</opml>\n");
        Files.write(new File(dir, file).toPath(), s.toString().getBytes("UTF-8"));
    }

    /** The resource id of a footer button's icon. */
    private static int icon(AMandalArtActivity a, int viewId)
    {
        // Footer icons are bitmaps, so the resource id is taken from the shadow bitmap rather than
        // the drawable.
        BitmapDrawable d = (BitmapDrawable)((ImageView)a.findViewById(viewId)).getDrawable();
        return shadowOf(d.getBitmap()).getCreatedFromResId();
    }

    /** The sel_image drawable every row shows (0: plain list_item rows). */
    private static int rowMark(AMandalArtActivity a)
    {
        // -1 is returned only for an empty list. Each row is inflated with a null convertView, and
        // the assertion requires every row to share one mark.
        int mark = -1;
        for (int i = 0; i < a.getListAdapter().getCount(); i++)
        {
            ImageView sel = (ImageView)a.getListAdapter().getView(i, null, a.getListView())
                    .findViewById(R.id.sel_image);
            int m = sel == null ? 0 : shadowOf(sel.getDrawable()).getCreatedFromResId();
            assertTrue(mark == -1 || mark == m);
            mark = m;
        }
        return mark;
    }

    private static void search(AMandalArtActivity a, String word)
    {
        // The search runs on the Enter key, so both halves of a key press are sent after the text
        // is set.
        EditText edit = (EditText)a.findViewById(R.id.searchbar_edit);
        edit.setText(word);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Ui.idle();
    }

    private static void refused(String message)
    {
        assertEquals(message, Ui.message());
        Ui.press(OK);
    }

    @Test
    public void deleteModeDeletesTheTappedMandala() throws Exception
    {
        AMandalArtActivity a = startWithThree();
        Ui.tap(a, R.id.delete_btn_image);
        // Delete mode swaps the footer icon for a close icon and marks every row with the delete
        // icon.
        assertEquals(R.drawable.ic_menu_close_clear_cancel, icon(a, R.id.delete_btn_image));
        assertEquals(R.drawable.ic_delete, rowMark(a));

        Ui.tapRow(a, "alpha");
        // The confirmation names the mandala. After OK its file is gone, the other rows keep their
        // order and delete mode stays on.
        assertEquals("マンダラ [alpha] を削除して良いですか？", Ui.message());
        Ui.press(OK);
        assertFalse(new File(a.getFilesDir(), "AM_20240301_090000.opml").exists());
        assertEquals(Arrays.asList("ガンマ", "Beta"), Ui.rowTitles(a));
        assertEquals(R.drawable.ic_delete, rowMark(a));

        Ui.tap(a, R.id.delete_btn_image);
        // Leaving the mode restores the delete icon, and the rows carry no sel_image at all.
        assertEquals(R.drawable.ic_menu_delete, icon(a, R.id.delete_btn_image));
        assertEquals(0, rowMark(a));
    }

    @Test
    public void deleteKeepsTheOpenMandalaAndNo() throws Exception
    {
        AMandalArtActivity a = startWithThree();
        // Beta is opened first. Delete mode refuses the open mandala, and the negative button on
        // alpha keeps all three files and leaves Beta open.
        Ui.tapRow(a, "Beta");
        Ui.tap(a, R.id.delete_btn_image);
        Ui.tapRow(a, "Beta");
        refused("選択中のマンダラは削除できません。");
        Ui.tapRow(a, "alpha");
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, a.getFilesDir().list().length);
        assertEquals(Arrays.asList("alpha", "ガンマ", "Beta"), Ui.rowTitles(a));
        assertEquals("aMandalArt - Beta", Ui.title(a));
    }

    @Test
    public void copyModeAddsACopyWithTheNewNameAndTime() throws Exception
    {
        AMandalArtActivity a = startWithThree();
        Ui.tap(a, R.id.copy_btn_image);
        assertEquals(R.drawable.ic_menu_close_clear_cancel, icon(a, R.id.copy_btn_image));
        // Copy mode marks every row with the add icon.
        assertEquals(R.drawable.ic_input_add, rowMark(a));

        Ui.tapRow(a, "Beta");
        assertEquals("複製先のマンダラ名", shadowOf(Ui.dialog()).getTitle().toString());
        // The new name holds an ampersand, which the file stores escaped as &amp;. The copy keeps
        // Beta's content but gets a new file name and time, so it is listed first as the newest.
        Ui.answer("ベータ&写し");
        assertEquals(4, a.getFilesDir().list().length);
        AMandalArtActivity.bindData copy = Ui.rows(a).get(0);
        assertEquals("ベータ&写し", copy.mTitle);
        assertNotEquals("AM_20240101_090000.opml", copy.mFileName);
        String text = new String(Files.readAllBytes(new File(a.getFilesDir(), copy.mFileName).toPath()), "UTF-8");
        assertTrue(text.contains("<title>ベータ&amp;写し</title>") && text.contains("緑の葉 note")
                && text.contains("<dateModified>" + copy.mDateTime + "</dateModified>"));
        assertEquals(R.drawable.ic_input_add, rowMark(a));

        Ui.tapRow(a, "alpha");
        // The negative button in the name dialog makes no copy, so there are still four files.
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, a.getFilesDir().list().length);

        Ui.tap(a, R.id.copy_btn_image);
        assertEquals(R.drawable.ic_menu_copy, icon(a, R.id.copy_btn_image));
        assertEquals(0, rowMark(a));
        // Once copy mode is off, a tap opens the copy, and its theme comes from Beta.
        Ui.tapRow(a, "ベータ&写し");
        assertEquals("aMandalArt - ベータ&写し", Ui.title(a));
        assertEquals("野菜", Ui.text(a, R.id.titleT_text));
    }

    @Test
    public void eachModeRefusesTheOtherSortAndSearch() throws Exception
    {
        AMandalArtActivity a = startWithThree();
        Ui.tap(a, R.id.copy_btn_image);
        Ui.tap(a, R.id.delete_btn_image);
        refused("複製モードを解除してください。");
        Ui.tap(a, R.id.sort_btn_image);
        refused("複製モードを解除してください。");
        search(a, "果物");
        refused("複製モードを解除してください。");
        // After three refusals copy mode is still on, as the unchanged row mark shows.
        assertEquals(R.drawable.ic_input_add, rowMark(a));
        Ui.tap(a, R.id.copy_btn_image);

        Ui.tap(a, R.id.delete_btn_image);
        Ui.tap(a, R.id.copy_btn_image);
        refused("削除モードを解除してください。");
        Ui.tap(a, R.id.sort_btn_image);
        refused("削除モードを解除してください。");
        search(a, "果物");
        refused("削除モードを解除してください。");
        // Delete mode survives its refusals too, and the search did not shrink the list.
        assertEquals(R.drawable.ic_delete, rowMark(a));
        assertEquals(3, Ui.rows(a).size());
    }

    @Test
    public void sortAppliesEachOrderAtOnceAndKeepsIt() throws Exception
    {
        AMandalArtActivity a = startWithThree();
        assertEquals(Arrays.asList("alpha", "ガンマ", "Beta"), Ui.rowTitles(a));
        Ui.tap(a, R.id.sort_btn_image);
        // Picks apply at once. Index 0 gives alpha, Beta, ガンマ, which code-point order would not
        // give because B sorts before a, so the title order ignores case. Index 1 reverses it,
        // index 3 is newest first and index 2 is oldest first.
        Ui.pick(0);
        assertEquals(Arrays.asList("alpha", "Beta", "ガンマ"), Ui.rowTitles(a));
        Ui.pick(1);
        assertEquals(Arrays.asList("ガンマ", "Beta", "alpha"), Ui.rowTitles(a));
        Ui.pick(3);
        assertEquals(Arrays.asList("alpha", "ガンマ", "Beta"), Ui.rowTitles(a));
        Ui.pick(2);
        assertEquals(Arrays.asList("Beta", "ガンマ", "alpha"), Ui.rowTitles(a));
        Ui.press(OK);

        // The last pick was index 2, yet the stored mode is 3, so the preference value is not the
        // list index. A new start reads it back and keeps oldest first.
        assertEquals(3, a.getSharedPreferences("AMandalArtPref", 0).getInt("ListSortMode", 0));
        assertEquals(Arrays.asList("Beta", "ガンマ", "alpha"), Ui.rowTitles(Ui.start()));
    }

    @Test
    public void searchListsTheMandalasWhoseCellsHoldTheWord() throws Exception
    {
        AMandalArtActivity a = startWithThree();
        // This fourth file is written after the list was loaded, and search still finds it, so
        // search reads the files again. Its row shows only the first line of the two-line title,
        // and results stay newest first.
        put(a.getFilesDir(), "AM_20240401_090000.opml", "二行の\n題", "2024.04.01 09:00:00", "果物", "桃");
        search(a, "果物");
        assertEquals(Arrays.asList("二行の", "alpha", "ガンマ"), Ui.rowTitles(a));
        // An empty word brings back every file, the late one included.
        search(a, "");
        assertEquals(Arrays.asList("二行の", "alpha", "ガンマ", "Beta"), Ui.rowTitles(a));
    }

    @Test
    public void searchMatchesCellTextsOnly() throws Exception
    {
        AMandalArtActivity a = startWithThree();
        search(a, "バナナ");
        assertEquals(Arrays.asList("ガンマ"), Ui.rowTitles(a));
        for (String markup : new String[] { "alpha", "content", "text" })
        {
            // alpha appears only as a title, while content and text appear only as OPML markup, so
            // none of them may match.
            search(a, markup);
            assertEquals(markup, 0, Ui.rows(a).size());
        }
        search(a, "果物");
        Ui.tap(a, R.id.sort_btn_image);
        // Sorting acts on the search results: only the two fruit mandalas remain, in
        // title-descending order.
        Ui.pick(1);
        assertEquals(Arrays.asList("ガンマ", "alpha"), Ui.rowTitles(a));
    }
}
