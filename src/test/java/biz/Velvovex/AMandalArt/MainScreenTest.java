/*
 * Checks the first screen after a start with no saved files: the plain app title, all nine board
 * cells, an empty but visible mandala list, the footer icon and the search bar, all shown together
 * on the landscape layout.
 */
package biz.Velvovex.AMandalArt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class MainScreenTest
{
    @Test
    public void startShowsBoardListAndTitle() throws Exception
    {
        AMandalArtActivity a = Ui.start();

        assertEquals("aMandalArt", Ui.title(a));
        // The theme cell T and the outer cells A to H must each be a DraggableTextView and must be
        // shown.
        int[] cells = { R.id.contentT_text, R.id.contentA_text, R.id.contentB_text, R.id.contentC_text,
                R.id.contentD_text, R.id.contentE_text, R.id.contentF_text, R.id.contentG_text,
                R.id.contentH_text };
        for (int id : cells)
        {
            View cell = a.findViewById(id);
            assertTrue(cell instanceof DraggableTextView);
            assertTrue(cell.isShown());
        }
        assertTrue(a.getListView().isShown());
        // A fresh test environment has an empty files directory, so the list starts with zero
        // rows.
        assertEquals(0, a.getListAdapter().getCount());
        assertTrue(a.findViewById(R.id.footer_icon1).isShown());
        assertTrue(a.findViewById(R.id.searchbar_edit).isShown());
    }
}
