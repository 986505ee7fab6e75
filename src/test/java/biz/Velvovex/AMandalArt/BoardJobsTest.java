/*
 * Drives the main board end to end on a large landscape screen: creating a mandala, selecting
 * cells, editing through the cell editor, sharing cell text, saving to an OPML file and answering
 * the unsaved-changes prompt. Each test starts a fresh activity and checks results through view
 * text, background colours, started intents and files in the app's files directory. Robolectric
 * does not run started activities, so the editor is built by hand from the captured intent. Tests
 * that compare save times sleep just over a second because the stored times, as the dateModified
 * format shows, only go down to whole seconds.
 */
package biz.Velvovex.AMandalArt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class BoardJobsTest
{
    /**
     * Resolves the name against the files directory, where each row's mFileName points. The whole
     * file is decoded as UTF-8 so Japanese cell text compares exactly as written.
     */
    private static String read(Activity a, String fileName) throws Exception
    {
        return new String(Files.readAllBytes(new File(a.getFilesDir(), fileName).toPath()),
                StandardCharsets.UTF_8);
    }

    /**
     * The cast fails with ClassCastException unless the cell's background is a plain
     * ColorDrawable, so the highlight checks hold only while cells are painted with colours.
     */
    private static int background(Activity a, int viewId)
    {
        return ((ColorDrawable)a.findViewById(viewId).getBackground()).getColor();
    }

    @Test
    public void newMandalaOpensEmptyBoardAndAddsRow() throws Exception
    {
        // The title joins the app name and the mandala name with " - ", and a new mandala adds
        // exactly one row.
        AMandalArtActivity a = Ui.start();
        Ui.newMandala(a, "目標 2027");

        assertEquals("aMandalArt - 目標 2027", Ui.title(a));
        assertEquals(1, Ui.rows(a).size());
        assertEquals("目標 2027", Ui.rows(a).get(0).mTitle);
        // An empty cell shows its label text in gray; the colour check on A is what tells a label
        // apart from real content.
        assertEquals("テーマ タイトル", Ui.text(a, R.id.titleT_text));
        assertEquals("Aセル コンテンツ", Ui.text(a, R.id.contentA_text));
        assertEquals(Color.GRAY, ((TextView)a.findViewById(R.id.contentA_text)).getCurrentTextColor());
    }

    @Test
    public void selectTogglesCellHighlight() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        Ui.newMandala(a, "Plan");
        // A selected content cell takes cursor_con, and its title cell takes cursor_ttl.
        int cursor = a.getResources().getColor(R.color.cursor_con);

        Ui.tap(a, R.id.contentB_text);
        assertEquals(cursor, background(a, R.id.contentB_text));
        assertEquals(a.getResources().getColor(R.color.cursor_ttl), background(a, R.id.titleB_text));
        // A second tap on the same cell clears the selection, and the cell goes back to cell_con.
        Ui.tap(a, R.id.contentB_text);
        assertEquals(a.getResources().getColor(R.color.cell_con), background(a, R.id.contentB_text));
        // Selecting C after T moves the highlight. T returns to its own theme colour them_con, so
        // only one cell is highlighted at a time.
        Ui.tap(a, R.id.contentT_text);
        Ui.tap(a, R.id.contentC_text);
        assertEquals(a.getResources().getColor(R.color.them_con), background(a, R.id.contentT_text));
        assertEquals(cursor, background(a, R.id.contentC_text));
    }

    @Test
    public void editCellThroughMenuAndButton() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        Ui.newMandala(a, "Plan");

        // With nothing selected, the edit button shows this message instead of the editor. The
        // positive button dismisses it, so no dialog is left open for the steps below.
        Ui.tap(a, R.id.edit_image);
        assertEquals("予め、編集したいセルをタップして、選択してください。", Ui.message());
        Ui.press(AlertDialog.BUTTON_POSITIVE);

        Ui.editCell(a, R.id.contentA_text, "健康", "毎朝 run 5km");
        assertEquals("健康", Ui.text(a, R.id.titleA_text));
        assertEquals("毎朝 run 5km", Ui.text(a, R.id.contentA_text));
        // Any cell change adds the editing suffix to the title until the mandala is saved.
        assertEquals("aMandalArt - Plan（編集中）", Ui.title(a));

        // The edit button opens the editor on the selected cell, showing its text and hints.
        Ui.tap(a, R.id.edit_image);
        // The editor is built from the intent the board started, so it sees the same extras. Its
        // hints name the selected cell, A.
        Intent intent = shadowOf(a).getNextStartedActivity();
        Activity editor = org.robolectric.Robolectric.buildActivity(CellEditActivity.class, intent)
                .setup().get();
        EditText title = (EditText)editor.findViewById(R.id.title_edit);
        assertEquals("健康", title.getText().toString());
        assertEquals("Aセル タイトル", title.getHint().toString());
        assertEquals("Aセル コンテンツ",
                ((EditText)editor.findViewById(R.id.content_edit)).getHint().toString());
        // Both the cancel button and, below, the back key must leave A's title unchanged, so text
        // typed in the editor never reaches the board.
        title.setText("changed");
        Ui.tap(editor, R.id.cancel_btn);
        Ui.finishEditor(a, editor);
        assertEquals("健康", Ui.text(a, R.id.titleA_text));

        Activity back = Ui.openEditor(a).get();
        ((EditText)back.findViewById(R.id.title_edit)).setText("changed");
        back.onBackPressed();
        Ui.finishEditor(a, back);
        assertEquals("健康", Ui.text(a, R.id.titleA_text));
    }

    @Test
    public void shareCellContent() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        Ui.newMandala(a, "Plan");
        Ui.tap(a, R.id.contentD_text);
        Activity editor = Ui.openEditor(a).get();

        // Empty content is refused with a message, and no activity is started.
        Ui.tap(editor, R.id.share_btn);
        assertEquals("コンテンツが空なので、共有できません。", Ui.message());
        assertNull(shadowOf(editor).getNextStartedActivity());

        ((EditText)editor.findViewById(R.id.content_edit)).setText("読書 30分");
        Ui.tap(editor, R.id.share_btn);
        // Non-empty content goes out wrapped in a chooser. Its inner ACTION_SEND intent carries
        // the content as EXTRA_TEXT.
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("読書 30分", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveWritesFileAndReopenShowsCells() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        Ui.newMandala(a, "仕事");
        // H gets a title but empty content. After reopening, H shows its content label again, so
        // empty content is stored empty rather than as label text.
        Ui.editCell(a, R.id.contentT_text, "Theme", "年間目標");
        Ui.editCell(a, R.id.contentH_text, "H title", "");
        // The creation time is taken before the save. The sleep guarantees the save time falls in
        // a later second.
        String created = Ui.rows(a).get(0).mDateTime;
        Thread.sleep(1100);
        Ui.menu(a, 3);

        assertEquals("aMandalArt - 仕事", Ui.title(a));
        AMandalArtActivity.bindData row = Ui.rows(a).get(0);
        // The save replaces the row's time, and the same string is written to dateModified in the
        // file.
        assertNotEquals(created, row.mDateTime);
        String opml = read(a, row.mFileName);
        assertTrue(opml.contains("<title>仕事</title>"));
        assertTrue(opml.contains("<dateModified>" + row.mDateTime + "</dateModified>"));
        assertTrue(opml.contains("年間目標"));

        // A restart lists the file and reopening it shows the same cells.
        AMandalArtActivity again = Ui.start();
        // A fresh start reads the files directory again and lists the saved time unchanged.
        assertEquals(row.mDateTime, Ui.rows(again).get(0).mDateTime);
        Ui.tapRow(again, "仕事");
        assertEquals("aMandalArt - 仕事", Ui.title(again));
        assertEquals("Theme", Ui.text(again, R.id.titleT_text));
        assertEquals("年間目標", Ui.text(again, R.id.contentT_text));
        assertEquals("H title", Ui.text(again, R.id.titleH_text));
        assertEquals("Hセル コンテンツ", Ui.text(again, R.id.contentH_text));
    }

    /** Yes saves and goes on, No goes on without saving, Cancel stays. */
    @Test
    public void unsavedChangesPrompt() throws Exception
    {
        // Two mandalas are made and saved one second apart, so their time-based file names differ.
        AMandalArtActivity a = Ui.start();
        Ui.newMandala(a, "First");
        Ui.editCell(a, R.id.contentA_text, "A1", "saved by yes");
        Ui.menu(a, 3);
        String first = Ui.rows(a).get(0).mFileName;
        Thread.sleep(1100);
        Ui.newMandala(a, "Second");
        Ui.editCell(a, R.id.contentA_text, "B1", "kept");
        Ui.menu(a, 3);

        // Cancel: the edit stays on the board, nothing opens.
        Ui.editCell(a, R.id.contentB_text, "draft", "cancelled");
        // The unsaved edit to Second's B cell makes the tap on First's row ask before anything
        // opens.
        Ui.tapRow(a, "First");
        assertEquals("編集中のマンダラは保存されていません。保存しますか？", Ui.message());
        // The prompt puts Cancel on the negative button and No on the neutral one, so the
        // assertions after each press show which choice ran.
        Ui.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("aMandalArt - Second（編集中）", Ui.title(a));
        assertEquals("draft", Ui.text(a, R.id.titleB_text));

        // No: First opens and the draft is gone from Second's file.
        Ui.tapRow(a, "First");
        Ui.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("aMandalArt - First", Ui.title(a));
        assertEquals("saved by yes", Ui.text(a, R.id.contentA_text));
        Ui.tapRow(a, "Second");
        // Second shows B's label again after reopening, which proves the draft was never written
        // to its file.
        assertEquals("Bセル タイトル", Ui.text(a, R.id.titleB_text));

        // Yes before add: the edit is saved, then the name dialog comes.
        Ui.editCell(a, R.id.contentC_text, "C1", "saved");
        // The sleep gives Second's save a new second, so its file name cannot match First's.
        Thread.sleep(1100);
        Ui.tap(a, R.id.footer_icon1);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Ui.answer("Third");
        assertEquals("aMandalArt - Third", Ui.title(a));
        // Rows are newest first: Third takes index 0 and the just-saved Second sits at index 1.
        String second = Ui.rows(a).get(1).mFileName;
        assertNotEquals(first, second);
        assertTrue(read(a, second).contains("C1"));
    }
}
