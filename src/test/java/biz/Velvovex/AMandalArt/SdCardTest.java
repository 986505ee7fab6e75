/*
 * Covers the jobs that use the aMandalArt folder on external storage: mailing the open mandala as
 * an attached file, sharing its OPML text, saving and using templates, and backing up and
 * restoring the files directory. It also covers the write-error path and the missing-card path.
 * Fixtures are OPML files written straight into the files directory or into subfolders of that
 * external folder. Results are checked through chooser intents, dialog messages and items, list
 * rows and whole-file comparisons.
 */
package biz.Velvovex.AMandalArt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Mail, share, template save and use, backup and restore (jobs 16, 17, 19 to 22). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SdCardTest
{
    /**
     * Every external-storage job must show this message when the card is not mounted.
     */
    private static final String NO_SD = "本機能を利用するには、外部SDカードを挿入する必要があります。";

    /** Writes a mandala file as saveData lays it out: theme title, eight empty outer cells. */
    private static void opml(File dir, String name, String title, String date, String theme)
            throws Exception
    {
        // The theme's content is left empty, and the arguments go in unescaped. mkdirs lets the
        // helper write into external subfolders that do not exist yet.
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"2.0\">\n"
                + "<head>\n<title>" + title + "</title>\n<dateModified>" + date + "</dateModified>\n</head>\n"
                + "<body>\n<outline text=\"" + theme + "\">\n<outline text=\"content\">\n<outline text=\"\"/>\n"
                + "</outline>\n<outline text=\"children\">\n");
        for (int i = 0; i < 8; i++)
        {
            s.append("<outline text=\"\">\n<outline text=\"content\">\n<outline text=\"\"/>\n</outline>\n</outline>\n");
        }
        s.append("</outline>\n</outline>\n</body>\n</opml>\n");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), s.toString().getBytes("UTF-8"));
    }

    private static File files()
    {
        // This is the same files directory the activity uses, and it is reachable before any
        // activity starts.
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    private static File sd(String sub)
    {
        // sd("") names the app folder itself, which the tests block or check for existence.
        return new File(Environment.getExternalStorageDirectory(), "aMandalArt/" + sub);
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** The intent a chooser started by the last action wraps. */
    private static Intent chosen(AMandalArtActivity a)
    {
        // getNextStartedActivity consumes the intent it returns. If nothing was started it returns
        // null, and the test fails on the next line.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A new mandala with a theme, saved. */
    private static AMandalArtActivity savedMandala() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        Ui.newMandala(a, "旅行計画");
        Ui.editCell(a, R.id.contentT_text, "京都", "寺を巡る");
        Ui.menu(a, 3);
        return a;
    }

    @Test
    public void mailAttachesTheOpenMandalaFile() throws Exception
    {
        AMandalArtActivity a = savedMandala();
        Ui.menu(a, 5);

        Intent send = chosen(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("aMandalArt OPML File", send.getStringExtra(Intent.EXTRA_SUBJECT));
        File tmp = sd("tmp/aMandalArt.opml");
        assertEquals(Uri.parse("file://" + tmp.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(read(new File(files(), Ui.rows(a).get(0).mFileName)), read(tmp));
        assertTrue(read(tmp).contains("寺を巡る"));
    }

    @Test
    public void shareSendsTheOpmlText() throws Exception
    {
        AMandalArtActivity a = savedMandala();
        Ui.menu(a, 6);

        // Share sends the whole OPML document as text, with the theme's content as its own
        // outline.
        Intent send = chosen(a);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("<title>旅行計画</title>"));
        assertTrue(text.contains("<outline text=\"寺を巡る\"/>"));
    }

    @Test
    public void templateSavedThenUsedOpensTheNewMandala() throws Exception
    {
        opml(files(), "AM_20200101_090000.opml", "古いメモ", "2020.01.01 09:00:00", "メモ");
        opml(files(), "AM_20210101_090000.opml", "旅行計画", "2021.01.01 09:00:00", "京都");
        AMandalArtActivity a = Ui.start();
        Ui.tapRow(a, "旅行計画");
        Ui.menu(a, 8);
        // The message is checked only by its start. The template keeps the source file's name and
        // identical content.
        assertTrue(Ui.message().startsWith("テンプレートとして保存しました。"));
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        File template = sd("Templates/AM_20210101_090000.opml");
        assertEquals(read(new File(files(), "AM_20210101_090000.opml")), read(template));

        opml(sd("Templates"), "AM_20990101_000000.opml", "A案", "2099.01.01 00:00:00", "");
        Ui.menu(a, 9);
        // The template written by hand is newer by both name and date, and it is listed first.
        assertArrayEquals(new CharSequence[] { "A案", "旅行計画" }, shadowOf(Ui.dialog()).getItems());
        // Index 1 chooses the 旅行計画 template. The new mandala opens with that template's theme and
        // is listed first as the newest.
        Ui.pick(1);
        Ui.answer("京都&奈良");

        assertEquals("aMandalArt - 京都&奈良", Ui.title(a));
        assertEquals("京都", Ui.text(a, R.id.titleT_text));
        assertEquals(Arrays.asList("京都&奈良", "旅行計画", "古いメモ"), Ui.rowTitles(a));
        // The open row is the new one: delete mode refuses it.
        Ui.tap(a, R.id.delete_btn_image);
        Ui.tapRow(a, "京都&奈良");
        assertEquals("選択中のマンダラは削除できません。", Ui.message());
    }

    @Test
    public void backupCopiesEveryMandala() throws Exception
    {
        opml(files(), "AM_20200101_090000.opml", "古いメモ", "2020.01.01 09:00:00", "メモ");
        opml(files(), "AM_20210101_090000.opml", "旅行計画", "2021.01.01 09:00:00", "京都");
        AMandalArtActivity a = Ui.start();
        Ui.menu(a, 10);

        // Exactly one folder appears, named Backup_ plus an 8-digit date and a 6-digit time, and
        // it holds an identical copy of every file.
        assertTrue(Ui.message().startsWith("データのバックアップが完了しました。"));
        File[] dirs = sd("").listFiles();
        assertEquals(1, dirs.length);
        assertTrue(dirs[0].getName().matches("Backup_\\d{8}_\\d{6}"));
        String[] names = dirs[0].list();
        Arrays.sort(names);
        assertArrayEquals(new String[] { "AM_20200101_090000.opml", "AM_20210101_090000.opml" }, names);
        for (String name : names)
        {
            assertEquals(read(new File(files(), name)), read(new File(dirs[0], name)));
        }
    }

    @Test
    public void restoreBringsBackADeletedMandala() throws Exception
    {
        opml(files(), "AM_20200101_090000.opml", "古いメモ", "2020.01.01 09:00:00", "メモ");
        opml(files(), "AM_20210101_090000.opml", "旅行計画", "2021.01.01 09:00:00", "京都");
        AMandalArtActivity a = Ui.start();
        // The test backs up, deletes 古いメモ, leaves delete mode and restores from the only backup,
        // index 0. The deleted file returns and is listed after the newer 旅行計画.
        Ui.menu(a, 10);
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Ui.tap(a, R.id.delete_btn_image);
        Ui.tapRow(a, "古いメモ");
        Ui.press(AlertDialog.BUTTON_POSITIVE);
        Ui.tap(a, R.id.delete_btn_image);
        assertEquals(Arrays.asList("旅行計画"), Ui.rowTitles(a));

        Ui.menu(a, 11);
        Ui.pick(0);

        assertEquals("データのリストアが完了しました。", Ui.message());
        assertEquals(Arrays.asList("旅行計画", "古いメモ"), Ui.rowTitles(a));
        assertTrue(new File(files(), "AM_20200101_090000.opml").exists());
    }

    @Test
    public void restoreCopiesOnlyMissingOrNewerFiles() throws Exception
    {
        // Traced case by case: AM_1's backup is older and AM_2's is the same time, so the local
        // titles stay. AM_3's backup is one second newer and replaces it, and AM_4 is missing
        // locally and is copied. Order is ignored by comparing sets.
        opml(files(), "AM_1.opml", "残す", "2022.01.01 10:00:00", "");
        opml(files(), "AM_2.opml", "同時", "2022.01.01 10:00:00", "");
        opml(files(), "AM_3.opml", "更新前", "2022.01.01 10:00:00", "");
        File backup = sd("Backup_20230101_100000");
        opml(backup, "AM_1.opml", "古い版", "2021.12.31 23:59:59", "");
        opml(backup, "AM_2.opml", "同時の別版", "2022.01.01 10:00:00", "");
        opml(backup, "AM_3.opml", "更新後", "2022.01.01 10:00:01", "");
        opml(backup, "AM_4.opml", "消えた", "2020.01.01 10:00:00", "");
        AMandalArtActivity a = Ui.start();
        Ui.menu(a, 11);
        Ui.pick(0);

        assertEquals(new HashSet<String>(Arrays.asList("残す", "同時", "更新後", "消えた")),
                new HashSet<String>(Ui.rowTitles(a)));
    }

    @Test
    public void restorePickerListsBackupFoldersNewestFirst() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        Ui.menu(a, 11);
        // With no backup folders there is a message and no picker.
        assertEquals("バックアップフォルダはありません。", Ui.message());
        Ui.press(AlertDialog.BUTTON_POSITIVE);

        for (String dir : new String[] { "Backup_20240101_120000", "Templates", "Backup_20250301_080000",
                "tmp", "Backup_20240101_130000" })
        {
            sd(dir).mkdirs();
        }
        Ui.menu(a, 11);
        // Only Backup_ folders are listed, newest first, so Templates and tmp are left out. Of the
        // two from the same day, the 13:00 one comes before the 12:00 one.
        assertArrayEquals(new CharSequence[] { "Backup_20250301_080000", "Backup_20240101_130000",
                "Backup_20240101_120000" }, shadowOf(Ui.dialog()).getItems());
    }

    @Test
    public void failedCopiesShowAnError() throws Exception
    {
        opml(files(), "AM_20210101_090000.opml", "旅行計画", "2021.01.01 09:00:00", "京都");
        AMandalArtActivity a = Ui.start();
        Ui.tapRow(a, "旅行計画");
        // A file stands where the app's folder on the SD card belongs: nothing can be written there.
        sd("").getParentFile().mkdirs();
        // The empty file at the folder's path blocks the template, backup and mail jobs. Each
        // shows an error dialog, and mail starts no chooser.
        Files.write(sd("").toPath(), new byte[0]);
        for (int item : new int[] { 8, 10, 5 })
        {
            Ui.menu(a, item);
            assertEquals("menu " + item, "エラー", shadowOf(Ui.dialog()).getTitle().toString());
            Ui.press(AlertDialog.BUTTON_POSITIVE);
        }
        assertNull(shadowOf(a).getNextStartedActivity());

        sd("").delete();
        opml(sd("Backup_20230101_100000"), "AM_1.opml", "消えた", "2020.01.01 10:00:00", "");
        // A directory where the restored AM_1.opml would go makes the copy fail, so the failure
        // message is shown.
        new File(files(), "AM_1.opml").mkdir();
        Ui.menu(a, 11);
        Ui.pick(0);
        assertEquals("データのリストアに失敗しました。", Ui.message());
    }

    @Test
    public void withoutSdCardEachJobShowsItsInfoDialog() throws Exception
    {
        opml(files(), "AM_20210101_090000.opml", "旅行計画", "2021.01.01 09:00:00", "京都");
        AMandalArtActivity a = Ui.start();
        Ui.tapRow(a, "旅行計画");
        // With storage removed, all five jobs show NO_SD, start nothing and never create the app
        // folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        for (int item : new int[] { 5, 8, 9, 10, 11 })
        {
            Ui.menu(a, item);
            assertEquals("menu " + item, NO_SD, Ui.message());
            Ui.press(AlertDialog.BUTTON_POSITIVE);
        }
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(sd("").exists());
    }
}
