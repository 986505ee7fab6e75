/*
 * Checks the weekly action plan that menu item 7 builds from calendar events, and the info page
 * reached from menu item 12 and the info button. Each test inserts events through the content
 * resolver into the CalendarStandIn provider that Ui.start registers via AppStart.launch, triggers
 * the menu, then reads the action bar title, the single list row, the day cells and the saved
 * file. The at and day helpers work in the default time zone relative to this week's Monday, so
 * expected values follow the clock the tests run on. One test moves the default zone and restores
 * it in finally.
 */
package biz.Velvovex.AMandalArt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/** The weekly plan from the calendar stand-in (job 18) and the info screen (job 23). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class WeeklyPlanTest
{
    /** Monday to Sunday: the cell each day lands in (F C G / B T D / E A H). */
    private static final int[] DAY_TITLE = { R.id.titleF_text, R.id.titleC_text, R.id.titleG_text,
            R.id.titleB_text, R.id.titleD_text, R.id.titleE_text, R.id.titleA_text };
    /**
     * Indexed like DAY_TITLE, so the same index names the same weekday's content cell.
     */
    private static final int[] DAY_CONTENT = { R.id.contentF_text, R.id.contentC_text, R.id.contentG_text,
            R.id.contentB_text, R.id.contentD_text, R.id.contentE_text, R.id.contentA_text };

    /** This week's Monday plus days, at the hour; weeks run Monday to Sunday. */
    private static long at(int days, int hour)
    {
        Calendar cal = Calendar.getInstance();
        // Monday must be the first day of the week before DAY_OF_WEEK is set; run on a Sunday,
        // this picks the Monday six days earlier rather than the next day.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Added after the fields are set, so negative days reach earlier weeks: at(-12, 19) is
        // 19:00 on the Wednesday two weeks back (-14 + 2).
        cal.add(Calendar.DATE, days);
        return cal.getTimeInMillis();
    }

    private static void event(AMandalArtActivity a, long start, long end, String title, int allDay,
            String rrule)
    {
        event(a, start, end, title, allDay, rrule, null);
    }

    /** An event whose recurrence ends at lastDate, as the calendar records it. */
    private static void event(AMandalArtActivity a, long start, long end, String title, int allDay,
            String rrule, Long lastDate)
    {
        ContentValues v = new ContentValues();
        // Stored even when null, so lastDate is NULL for events without an end of recurrence.
        v.put("lastDate", lastDate);
        v.put("dtstart", start);
        v.put("dtend", end);
        v.put("title", title);
        v.put("allDay", allDay);
        v.put("rrule", rrule);
        // Reaches the provider registered under the com.android.calendar authority, which the menu
        // item later queries.
        a.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), v);
    }

    private static String day(int days, String pattern)
    {
        // Formats in the default zone, the same zone at() uses, so the dates match the cells.
        return new SimpleDateFormat(pattern).format(at(days, 0));
    }

    @Test
    public void importMakesThisWeeksPlan() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        event(a, at(1, 10), at(1, 11), "会議", 0, null);
        event(a, at(3, 0), at(4, 0), "休暇", 1, null);
        // Weekly on Wednesday from twelve days back, so it recurs into this week's Wednesday cell
        // (index 2).
        event(a, at(-12, 19), at(-12, 20), "英会話", 0, "FREQ=WEEKLY;BYDAY=WE");
        // Starts this Friday but has a monthly rule; the Friday cell below keeps its default text.
        event(a, at(4, 9), at(4, 10), "月例会", 0, "FREQ=MONTHLY;BYMONTHDAY=1");
        Ui.menu(a, 7);

        String title = "週間行動計画 " + day(0, "yyyy/MM/dd") + "～" + day(6, "yyyy/MM/dd");
        assertEquals("aMandalArt - " + title, Ui.title(a));
        assertEquals(Collections.singletonList(title), Ui.rowTitles(a));
        String[] week = { "（月）", "（火）", "（水）", "（木）", "（金）", "（土）", "（日）" };
        for (int i = 0; i < 7; i++)
        {
            assertEquals(day(i, "MM/dd") + week[i], Ui.text(a, DAY_TITLE[i]));
        }
        // Each event is a ● line with its time range, then a line with a full-width space and the
        // title, both ending in CRLF.
        assertEquals("●10:00～11:00\r\n　会議\r\n", Ui.text(a, DAY_CONTENT[1]));
        assertEquals("●19:00～20:00\r\n　英会話\r\n", Ui.text(a, DAY_CONTENT[2]));
        assertEquals("●[終日]\r\n　休暇\r\n", Ui.text(a, DAY_CONTENT[3]));
        assertEquals("Dセル コンテンツ", Ui.text(a, DAY_CONTENT[4]));
        assertEquals("今週の目標・役割", Ui.text(a, R.id.titleT_text));
        assertEquals("今週の評価・感想・対策", Ui.text(a, R.id.titleH_text));

        // The row's file name is relative to the app's files directory.
        File file = new File(a.getFilesDir(), Ui.rows(a).get(0).mFileName);
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(saved.contains("<title>" + title + "</title>"));
        assertTrue(saved.contains("　会議"));
        assertTrue(saved.contains("今週の評価・感想・対策"));
    }

    @Test
    public void eventsLandOnTheirDayAndOnlyWeeklyRulesRecur() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        event(a, at(-1, 10), at(-1, 11), "先週", 0, null);
        event(a, at(7, 10), at(7, 11), "来週", 0, null);
        event(a, at(6, 0), at(7, 0), "日曜", 1, null);
        event(a, at(4, 15), at(4, 16), "レビュー", 0, null);
        event(a, at(4, 9), at(4, 10), "朝会", 0, null);
        // Started five Mondays ago with a weekly Monday rule, so it shows on this Monday.
        event(a, at(-35, 8), at(-35, 9), "週次", 0, "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO");
        // -100 is -105 + 5, a Saturday; with no BYDAY it recurs on that weekday.
        event(a, at(-100, 13), at(-100, 14), "土曜", 0, "FREQ=WEEKLY");
        event(a, at(-14, 8), at(-14, 9), "隔週", 0, "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO");
        event(a, at(-7, 7), at(-7, 8), "毎日", 0, "FREQ=DAILY");
        // Its recurrence ended 48 days ago, so this Tuesday stays empty.
        event(a, at(-69, 9), at(-69, 10), "終了済", 0, "FREQ=WEEKLY;BYDAY=TU", at(-48, 10));
        event(a, at(23, 9), at(23, 10), "未開始", 0, "FREQ=WEEKLY;BYDAY=WE");
        Ui.menu(a, 7);

        assertEquals(null, Ui.message());
        assertEquals("●08:00～09:00\r\n　週次\r\n", Ui.text(a, DAY_CONTENT[0]));
        // Friday's events appear in start-time order, although the 15:00 one was inserted first.
        assertEquals("●09:00～10:00\r\n　朝会\r\n●15:00～16:00\r\n　レビュー\r\n", Ui.text(a, DAY_CONTENT[4]));
        assertEquals("●13:00～14:00\r\n　土曜\r\n", Ui.text(a, DAY_CONTENT[5]));
        assertEquals("●[終日]\r\n　日曜\r\n", Ui.text(a, DAY_CONTENT[6]));
        // Tuesday to Thursday get no event and keep text ending in "コンテンツ".
        for (int i : new int[] { 1, 2, 3 })
        {
            assertTrue(Ui.text(a, DAY_CONTENT[i]).endsWith("コンテンツ"));
        }
    }

    @Test
    public void onASundayThePlanIsTheWeekEndingThatDay() throws Exception
    {
        long now = System.currentTimeMillis(), day = 86400000L;
        // Epoch day 3 was a Sunday: a zone whose clock reads the coming Sunday's noon.
        long sundayNoon = (Math.floorDiv(now, day) + Math.floorMod(3 - Math.floorDiv(now, day), 7)) * day + day / 2;
        TimeZone zone = TimeZone.getDefault();
        // The offset makes local time equal sundayNoon read as UTC; it lies between about -12
        // hours and +6.5 days, which fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int)(sundayNoon - now), "Sunday"));
        try
        {
            AMandalArtActivity a = Ui.start();
            Ui.menu(a, 7);
            // Formatted in the shifted zone, new Date() is that Sunday, so the plan must end
            // today.
            assertTrue(Ui.title(a).endsWith("～" + new SimpleDateFormat("yyyy/MM/dd").format(new Date())));
        }
        finally
        {
            // Restored so the other tests compute weeks in the usual zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void importWithoutCalendarShowsError() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        // Drops the provider registrations, so the calendar authority can no longer be queried.
        ShadowContentResolver.reset();
        Ui.menu(a, 7);

        assertEquals("本端末で、Googleカレンダーが利用できなくなっています。", Ui.message());
        // The failed import leaves the plain title and adds no row.
        assertEquals("aMandalArt", Ui.title(a));
        assertEquals(0, Ui.rows(a).size());
    }

    @Test
    public void menuAndInfoButtonShowTheBundledPage() throws Exception
    {
        AMandalArtActivity a = Ui.start();
        Ui.menu(a, 12);
        Intent fromMenu = shadowOf(a).getNextStartedActivity();
        Ui.tap(a, R.id.info_image);
        Intent fromButton = shadowOf(a).getNextStartedActivity();

        for (Intent intent : Arrays.asList(fromMenu, fromButton))
        {
            assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
            // The started activity is built from the captured intent because Robolectric does not
            // launch it.
            InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
            WebView web = (WebView)info.findViewById(R.id.web_view);
            assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
            // The \A delimiter makes the whole asset a single token.
            String page = new Scanner(info.getAssets().open("index.html"), "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("<h1>aMandalArt</h1>"));
        }
    }
}
