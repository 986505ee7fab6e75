/*
 * Tests moving between a mandala and the child boards of its outer cells. It also covers the
 * messages that refuse a move, drag-and-drop swaps that carry a cell's child along, and the B
 * chart that shows the whole tree and can jump into one child. Whether a cell has a child is read
 * from the indicator image resource on that cell. After the menu call with 2 the child's theme
 * shows the chosen cell, and after the call with 1 the parent returns. The call with 3 saves, and
 * trees are reopened from their files to prove they were stored.
 */
package biz.Velvovex.AMandalArt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class LayersTest
{
    /**
     * NEED_BOTH is shown when the selected cell lacks a title or content. NONE_SELECTED is shown
     * when no cell is selected at all.
     */
    private static final String NEED_BOTH = "子マンダラを掘り下げるには、予めタイトルとコンテンツを記入してください。";
    private static final String NONE_SELECTED = "子マンダラを掘り下げるには、予めセルを選択して、タイトルとコンテンツを記入してください。";

    /** Whether the indicator image shows indicator_child_yes. */
    private static boolean child(Activity a, int imageId)
    {
        ImageView v = (ImageView)a.findViewById(imageId);
        // The check works only for drawables inflated from a resource, since it compares the id
        // the drawable was created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.indicator_child_yes;
    }

    /** Long-presses src, then drops what the drag carries on dst as the framework would. */
    private static void drag(Activity a, int src, int dst)
    {
        // Clearing first stops a clip left over from an earlier drag from passing the checks
        // below.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        assertTrue(a.findViewById(src).performLongClick());
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        // The clip's text equals the source view's tag, which is how the drop target learns which
        // cell was dragged.
        assertEquals(a.findViewById(src).getTag(), clip.getItemAt(0).getText().toString());
        // Robolectric does not deliver drag events itself, so the drop is dispatched straight to
        // the target view.
        a.findViewById(dst).dispatchDragEvent(DragEventBuilder.newBuilder()
                .setAction(DragEvent.ACTION_DROP).setClipData(clip).build());
        Ui.idle();
    }

    /** Makes a new mandala with cell A "健康/体力" and, in A's child board, cell A "走る/毎日"; ends on top. */
    private static void mandalaWithChild(AMandalArtActivity a)
    {
        // Going down into A and writing A's cell there gives the top cell A a child. The whole
        // tree stays unsaved.
        Ui.newMandala(a, "夢");
        Ui.editCell(a, R.id.contentA_text, "健康", "体力");
        Ui.menu(a, 2);
        Ui.editCell(a, R.id.contentA_text, "走る", "毎日");
        Ui.menu(a, 1);
    }

    @Test
    public void childBoardOpensAndParentReturns() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        Ui.newMandala(a, "夢");
        Ui.editCell(a, R.id.contentT_text, "中心", "テーマ");
        Ui.tap(a, R.id.contentT_text);
        Ui.editCell(a, R.id.contentA_text, "健康", "体力");
        // A has both a title and content, but its indicator is not child_yes until a child board
        // exists.
        assertFalse(child(a, R.id.a_child_image));

        // Going down shows no message. The child board's theme is A's title and content.
        Ui.menu(a, 2);
        assertNull(Ui.message());
        assertEquals("健康", Ui.text(a, R.id.titleT_text));
        assertEquals("体力", Ui.text(a, R.id.contentT_text));
        Ui.editCell(a, R.id.contentB_text, "走る", "毎日");

        Ui.menu(a, 1);
        assertEquals("中心", Ui.text(a, R.id.titleT_text));
        assertEquals("健康", Ui.text(a, R.id.titleA_text));
        // A now has a child, and B, which was never entered, has none.
        assertTrue(child(a, R.id.a_child_image));
        assertFalse(child(a, R.id.b_child_image));

        Ui.menu(a, 3);
        assertEquals("aMandalArt - 夢", Ui.title(a));
        // Reopening from the file keeps A's child and its B cell "走る".
        Ui.tapRow(a, "夢");
        assertTrue(child(a, R.id.a_child_image));
        assertFalse(child(a, R.id.h_child_image));
        Ui.tap(a, R.id.contentA_text);
        Ui.menu(a, 2);
        assertEquals("走る", Ui.text(a, R.id.titleB_text));
    }

    @Test
    public void layerRules() throws Exception
    {
        // With no mandala open, both moves stay silent.
        AMandalArtActivity a = Ui.start();
        Ui.menu(a, 2);
        Ui.menu(a, 1);
        assertNull(Ui.message());

        mandalaWithChild(a);
        // Going up from the top shows a message and leaves the board as it was.
        Ui.menu(a, 1);
        assertEquals("最上位のマンダラです。", Ui.message());
        assertEquals("健康", Ui.text(a, R.id.titleA_text));
        Ui.press(android.app.AlertDialog.BUTTON_POSITIVE);

        // nothing is shown selected after going up, so "子へ" asks for a cell
        Ui.menu(a, 2);
        // After the messages above, the T cell is refused as the centre and the empty B cell is
        // refused with NEED_BOTH.
        assertEquals(NONE_SELECTED, Ui.message());
        Ui.tap(a, R.id.contentT_text);
        Ui.menu(a, 2);
        assertEquals("中心セルの子マンダラは作成できません。", Ui.message());
        Ui.tap(a, R.id.contentB_text);
        Ui.menu(a, 2);
        assertEquals(NEED_BOTH, Ui.message());

        // going down again keeps the child made the first time
        Ui.tap(a, R.id.contentA_text);
        Ui.menu(a, 2);
        assertEquals("走る", Ui.text(a, R.id.titleA_text));
        Ui.menu(a, 1);
        Ui.menu(a, 3);
        String opml = new String(Files.readAllBytes(new File(a.getFilesDir(),
                Ui.rows(a).get(0).mFileName).toPath()), "UTF-8");
        // Splitting on the quoted word children counts its matches. The top board's list and A's
        // child list give two matches, so three pieces. A second child made on re-entry would make
        // four.
        assertEquals(3, opml.split("\"children\"").length);
    }

    @Test
    public void dragSwapsCellsWithChildren() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        // On the empty start board a long press starts no drag, so no clip is recorded.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        a.findViewById(R.id.contentA_text).performLongClick();
        assertNull(ShadowWindowManagerGlobal.getLastDragClipData());

        // never saved: a child board just made, then the top
        Ui.newMandala(a, "夢");
        Ui.editCell(a, R.id.contentA_text, "健康", "体力");
        Ui.menu(a, 2);
        Ui.editCell(a, R.id.contentA_text, "走る", "毎日");
        // Inside the unsaved child board, A's text moves to C.
        drag(a, R.id.contentA_text, R.id.contentC_text);
        assertEquals("走る", Ui.text(a, R.id.titleC_text));
        Ui.menu(a, 1);
        // At the top, A's title, content and child all move to B. A gets its label back and loses
        // the indicator, and the title shows the editing suffix.
        drag(a, R.id.contentA_text, R.id.contentB_text);
        assertEquals("健康", Ui.text(a, R.id.titleB_text));
        assertEquals("Aセル タイトル", Ui.text(a, R.id.titleA_text));
        assertTrue(child(a, R.id.b_child_image));
        assertFalse(child(a, R.id.a_child_image));
        assertEquals("aMandalArt - 夢（編集中）", Ui.title(a));

        // reopened from its file
        Ui.menu(a, 3);
        Ui.tapRow(a, "夢");
        // After reopening from the file, moving B to D still carries the child. Going into D shows
        // the child board, with the C cell that the earlier drag filled.
        drag(a, R.id.contentB_text, R.id.contentD_text);
        assertEquals("健康", Ui.text(a, R.id.titleD_text));
        assertEquals("Bセル タイトル", Ui.text(a, R.id.titleB_text));
        assertTrue(child(a, R.id.d_child_image));
        assertFalse(child(a, R.id.b_child_image));
        assertEquals("aMandalArt - 夢（編集中）", Ui.title(a));
        Ui.tap(a, R.id.contentD_text);
        Ui.menu(a, 2);
        assertEquals("健康", Ui.text(a, R.id.titleT_text));
        assertEquals("走る", Ui.text(a, R.id.titleC_text));
    }

    /**
     * The started intent goes back through the array so the caller can later hand it to
     * receiveResult. Robolectric does not run the chart activity on its own, so it is built from
     * that intent here.
     */
    private static BChartActivity chart(AMandalArtActivity a, Intent[] started)
    {
        Ui.menu(a, 4);
        started[0] = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(BChartActivity.class, started[0]).setup().get();
    }

    @Test
    public void bChartShowsChildrenAndGoesIntoOne() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        mandalaWithChild(a);
        Ui.editCell(a, R.id.contentB_text, "仕事", "work");
        Intent[] started = new Intent[1];
        BChartActivity b = chart(a, started);
        // The chart title mirrors the board, editing suffix included. Block 5 holds the top
        // board's outer titles, and block 8 holds A's child, with theme 健康 and cell A content 毎日.
        assertEquals("B型チャート - 夢（編集中）", Ui.title(b));
        assertEquals("健康", Ui.text(b, R.id.title_5_A_text));
        assertEquals("仕事", Ui.text(b, R.id.title_5_B_text));
        assertEquals("健康", Ui.text(b, R.id.title_8_T_text));
        assertEquals("毎日", Ui.text(b, R.id.content_8_A_text));

        // Block 1 has no theme, so the tap is refused and the chart stays open.
        Ui.tap(b, R.id.title_1_T_text);
        assertEquals("子マンダラを掘り下げるには、予めテーマセルとなるタイトルとコンテンツを記入してください。", Ui.message());
        assertFalse(b.isFinishing());

        // A cell in A's child block finishes the chart with RESULT_OK and an Index extra of 1.
        // Once that result is delivered, the main board shows A's child.
        Ui.tap(b, R.id.content_8_C_text);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(1, shadowOf(b).getResultIntent().getIntExtra("Index", 0));
        shadowOf(a).receiveResult(started[0], Activity.RESULT_OK, shadowOf(b).getResultIntent());
        Ui.idle();
        assertEquals("健康", Ui.text(a, R.id.titleT_text));
        assertEquals("走る", Ui.text(a, R.id.titleA_text));
    }

    @Test
    public void bChartLeavesDocumentAndBoardUnchanged() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        mandalaWithChild(a);
        Ui.editCell(a, R.id.contentB_text, "仕事", "work");
        Intent[] started = new Intent[1];
        BChartActivity b = chart(a, started);
        // B has title and content but no child: its block stays blank and no child is made
        assertEquals("", Ui.text(b, R.id.title_4_T_text));
        // The provider reports no child for index 2, so building the chart did not create one for
        // B.
        assertFalse(MandalaDataProvider.getInstance().hasChildern(2));

        // Closing through the chart menu, and tapping a block 5 cell of the top board, both finish
        // with RESULT_CANCELED.
        Ui.menu(b, 0);
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        b = chart(a, started);
        Ui.tap(b, R.id.content_5_A_text);
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        shadowOf(a).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        Ui.idle();
        // After a cancelled result the board still shows the top level, B keeps its title and B
        // has no child.
        assertEquals("テーマ タイトル", Ui.text(a, R.id.titleT_text));
        assertEquals("仕事", Ui.text(a, R.id.titleB_text));
        assertFalse(child(a, R.id.b_child_image));
    }
}
