package biz.Velvovex.AMandalArt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does: taps, menu items, dialogs and the cell editor. */
final class Ui
{
    private Ui() {}

    static AMandalArtActivity start() throws Exception
    {
        return (AMandalArtActivity)AppStart.launch().get();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity a, int viewId)
    {
        a.findViewById(viewId).performClick();
        idle();
    }

    static void menu(Activity a, int itemId)
    {
        shadowOf(a).clickMenuItem(itemId);
        idle();
    }

    static AlertDialog dialog()
    {
        return (AlertDialog)ShadowAlertDialog.getLatestDialog();
    }

    /** The message of the latest dialog, or null when none is showing. */
    static String message()
    {
        AlertDialog d = dialog();
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, _NEUTRAL or _NEGATIVE) of the latest dialog. */
    static void press(int which)
    {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Types into the latest text dialog and presses OK. */
    static void answer(String text)
    {
        AlertDialog d = dialog();
        ((EditText)shadowOf(d).getView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Picks an item of the latest list dialog. */
    static void pick(int position)
    {
        shadowOf(dialog()).clickOnItem(position);
        idle();
    }

    static String title(Activity a)
    {
        return a.getActionBar().getTitle().toString();
    }

    static String text(Activity a, int viewId)
    {
        return ((TextView)a.findViewById(viewId)).getText().toString();
    }

    static List<AMandalArtActivity.bindData> rows(AMandalArtActivity a)
    {
        List<AMandalArtActivity.bindData> rows = new ArrayList<AMandalArtActivity.bindData>();
        ListAdapter adapter = a.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            rows.add((AMandalArtActivity.bindData)adapter.getItem(i));
        }
        return rows;
    }

    static List<String> rowTitles(AMandalArtActivity a)
    {
        List<String> titles = new ArrayList<String>();
        for (AMandalArtActivity.bindData row : rows(a))
        {
            titles.add(row.mTitle);
        }
        return titles;
    }

    /** Taps the row that shows the title, as a finger on its title text does. */
    static void tapRow(AMandalArtActivity a, String title)
    {
        ListAdapter adapter = a.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (((AMandalArtActivity.bindData)adapter.getItem(i)).mTitle.equals(title))
            {
                adapter.getView(i, null, a.getListView()).findViewById(R.id.title_text).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The footer's add button and the name dialog. */
    static void newMandala(AMandalArtActivity a, String name)
    {
        tap(a, R.id.footer_icon1);
        answer(name);
    }

    /** Opens CellEditActivity from the "セル編集" menu item for the selected cell. */
    static ActivityController<CellEditActivity> openEditor(Activity a)
    {
        menu(a, 0);
        Intent intent = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(CellEditActivity.class, intent).setup();
    }

    /** Hands the editor's result back to the main screen, as the system does when it finishes. */
    static void finishEditor(Activity a, Activity editor)
    {
        idle();
        Intent request = new Intent(a, CellEditActivity.class);
        shadowOf(a).receiveResult(request, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        idle();
    }

    /** Taps the cell, types title and content in the editor, and presses OK. */
    static void editCell(AMandalArtActivity a, int contentViewId, String title, String content)
    {
        tap(a, contentViewId);
        Activity editor = openEditor(a).get();
        ((EditText)editor.findViewById(R.id.title_edit)).setText(title);
        ((EditText)editor.findViewById(R.id.content_edit)).setText(content);
        tap(editor, R.id.ok_btn);
        finishEditor(a, editor);
    }
}
