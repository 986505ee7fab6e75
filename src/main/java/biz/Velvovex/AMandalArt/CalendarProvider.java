/*
 * Reads this week's events from the Android calendar provider and sorts them into seven per-day
 * lists, Monday to Sunday. makeEventData first builds the week's dates in mDatePeriod, then
 * queries the events. A one-off event goes to the list whose date matches its start date. A weekly
 * recurring event goes to the list for its start weekday. Callers then read the dates through
 * getDatePeriod and each day's events through getTargetEventList(int), both indexed 0 = Monday to
 * 6 = Sunday, the same order getDayOfWeekLiteral uses.
 */
package biz.Velvovex.AMandalArt;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarProvider {

	/**
	 * One displayed event: start and end as local "HH:mm:ss" strings, a title and an all-day flag;
	 * the date is implied by which day list holds it.
	 */
	class eventData{
		public boolean mAllDay = true;
		public String mStartTime = "";
		public String mEndTime = "";
		public String mTitle = "";
		
	}
	/**
	 * Must be an Activity, because makeEventData casts it to call managedQuery; any other Context
	 * makes the cast throw, and makeEventData returns false.
	 */
	private Context mContext;
	/**
	 * Seven day lists, filled only by makeEventData and handed out through the two
	 * getTargetEventList lookups.
	 */
	private List<eventData> mListEventMon = new ArrayList<eventData>();
	private List<eventData> mListEventTue = new ArrayList<eventData>();
	private List<eventData> mListEventWed = new ArrayList<eventData>();
	private List<eventData> mListEventThu = new ArrayList<eventData>();
	private List<eventData> mListEventFri = new ArrayList<eventData>();
	private List<eventData> mListEventSat = new ArrayList<eventData>();
	private List<eventData> mListEventSun = new ArrayList<eventData>();
	private List<String> mDatePeriod = new ArrayList<String>();		// "2012/01/02"形式の日付一覧
	
	public CalendarProvider(Context ctx){
		mContext = ctx;
	}

	/**
	 * ターゲットとなる期間設定
	 * 
	 */
	private void setTargetPeriod(){
		
		// The zero-padded year-first pattern makes string order match date order, which the
		// recurring-event check relies on when it compares against mDatePeriod.get(6).
		SimpleDateFormat	sdf = new SimpleDateFormat("yyyy/MM/dd");
		Calendar			cal = Calendar.getInstance();
		String				date = "";

    	// Weeks start on Monday whatever the locale, so a Sunday keeps the Monday before it. The
    	// seven dates then run Monday to Sunday, matching list indexes 0 to 6.
    	cal.setFirstDayOfWeek(Calendar.MONDAY);
    	cal.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
		date = sdf.format(cal.getTime());
		mDatePeriod.add(date);
		
    	// Six one-day steps after Monday give seven entries; adding to DAY_OF_MONTH carries
    	// correctly across month and year ends.
    	for(int i=0; i<6; i++){
    		cal.add(Calendar.DAY_OF_MONTH, 1);
    		date = sdf.format(cal.getTime());
    		mDatePeriod.add(date);
    	}
	}
	
	/**
	 * カレンダ情報取得
	 * 
	 * @return 取得できた場合はtrue
	 */
	public boolean makeEventData(){
		// Stays false unless the whole cursor loop finishes; any exception, such as a null allDay
		// value, is swallowed and may leave the day lists partly filled.
		boolean	res = false;
		
		try{
			Uri uri = Uri.parse("content://com.android.calendar/events");
			
			SimpleDateFormat	sdfYMD = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat	sdfYMDHMS = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			SimpleDateFormat	sdfHMS = new SimpleDateFormat("HH:mm:ss");
			// Must run before the loop, since both the date lookup and the recurring-event check
			// read mDatePeriod.
			setTargetPeriod();

			// Where句勉強
			Calendar	cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.MONDAY);
	    	cal.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
			// Clearing the time fields makes the window start at Monday 00:00 local time.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			Long startMillis = cal.getTimeInMillis();
			// Eight days, so stopMillis is the Tuesday midnight after the week; events on the
			// following Monday pass the query and are dropped later by the null-list check.
			cal.add(Calendar.DATE, 8);
			Long stopMillis = cal.getTimeInMillis();
			// The two arguments bind only the first clause, so an event starting inside the window
			// but ending at or after stopMillis is not selected; rows with a recurrence rule come
			// back whatever their dates and are filtered in the loop.
			String selection = "(dtstart >= ? and dtend < ?) or (rrule != \"\")";
			String [] selectionArgs = new String[]{String.valueOf(startMillis), String.valueOf(stopMillis)};
			
			// Submit the query and get a Cursor object back. 
	        Cursor eventCursor = ((Activity) mContext).managedQuery(uri, new String[] {"dtstart","dtend","title","allDay","rrule","lastDate"}, selection, selectionArgs, "dtstart asc"); 		        
	        eventCursor.moveToFirst();
	        // Every path through the body, including both continue branches, calls moveToNext, so
	        // each row is read once.
	        for(int i=0; i<eventCursor.getCount(); i++){
	        	Date dtStart = new Date(eventCursor.getLong(0));
	        	Date dtEnd = new Date(eventCursor.getLong(1));
	        	String title = eventCursor.getString(2);
	        	// Any allDay value other than "0" counts as all-day.
	        	boolean allDay = !eventCursor.getString(3).equals("0");
	        	String rrule = eventCursor.getString(4);
	        	if(rrule != null){
	        		// A recurring event is kept only if it is weekly, has no INTERVAL or INTERVAL=1,
	        		// has not ended (lastDate) before this week and does not start after it.
	        		if((rrule.indexOf("FREQ=WEEKLY") < 0) || 
		        	   ((rrule + ";").indexOf("INTERVAL=1;") < 0 && 
		        	    rrule.indexOf("INTERVAL") >= 0) ||
		        	   (!eventCursor.isNull(5) && eventCursor.getLong(5) < startMillis) ||
		        	   sdfYMD.format(dtStart).compareTo(mDatePeriod.get(6)) > 0){
	        			// 対象外
	        			eventCursor.moveToNext();
	        			continue;
	        		}
	        	}
        		List<eventData> targetLst = null;
        		if(rrule == null){
	        		targetLst = getTargetEventList(sdfYMD.format(dtStart)); 
        		}else{
        			// Date.getDay counts 0 = Sunday to 6 = Saturday in local time, hence the
        			// separate lookup; only the first occurrence's weekday is used, not any BYDAY
        			// list in the rule.
        			targetLst = getTargetEventListByDayOfWeek(dtStart.getDay()); 
        		}

	        	// A date outside the seven days (the window reaches the following Monday) is left
	        	// out.
	        	if(targetLst == null){
	        		eventCursor.moveToNext();
	        		continue;
	        	}
	        	
	        	eventData ed = new eventData();
	        	ed.mAllDay = allDay;
	        	// Only the time of day is kept, since the list already fixes the date.
	        	ed.mStartTime = sdfHMS.format(dtStart);
	        	ed.mEndTime = sdfHMS.format(dtEnd);
	        	ed.mTitle = title;
	        	targetLst.add(ed);
	        	eventCursor.moveToNext();
	        }

	        res = true;
		}catch(Exception ex){
		}
		return res;
	}
	
	/**
	 * Linear search of the seven dates; returns null for any date outside the week.
	 */
	private List<eventData> getTargetEventList(String chkYMD){
		List<eventData> targetEventList = null;

		for(int i=0; i<mDatePeriod.size(); i++){
			if(mDatePeriod.get(i).equals(chkYMD)){
				targetEventList = getTargetEventList(i);
				break;
			}
		}
    	
		return targetEventList;
	}
	
	/**
	 * Returns the field itself, so callers see the same list this object fills.
	 */
	public List<String> getDatePeriod(){
		return mDatePeriod;
	}
	
	/**
	 * Takes a 0 = Monday to 6 = Sunday index matching mDatePeriod; any other value gives null.
	 */
	public List<eventData> getTargetEventList(int day){
		List<eventData> targetList = null;
		
		switch(day){
		case 0:
			targetList = mListEventMon;
			break;
		case 1:
			targetList = mListEventTue;
			break;
		case 2:
			targetList = mListEventWed;
			break;
		case 3:
			targetList = mListEventThu;
			break;
		case 4:
			targetList = mListEventFri;
			break;
		case 5:
			targetList = mListEventSat;
			break;
		case 6:
			targetList = mListEventSun;
			break;
		}
		
		return targetList;
	}

	/**
	 * Maps Date.getDay numbering (0 = Sunday), one step rotated from getTargetEventList(int).
	 */
	public List<eventData> getTargetEventListByDayOfWeek(int day){
		List<eventData> targetList = null;
		
		switch(day){
		case 0:
			targetList = mListEventSun;
			break;
		case 1:
			targetList = mListEventMon;
			break;
		case 2:
			targetList = mListEventTue;
			break;
		case 3:
			targetList = mListEventWed;
			break;
		case 4:
			targetList = mListEventThu;
			break;
		case 5:
			targetList = mListEventFri;
			break;
		case 6:
			targetList = mListEventSat;
			break;
		}
		
		return targetList;
	}

	/**
	 * Uses the same 0 = Monday indexing and gives an empty string outside 0 to 6.
	 */
	public String getDayOfWeekLiteral(int day){
		String literal = "";
		
		switch(day){
		case 0:
			literal = "（月）";
			break;
		case 1:
			literal = "（火）";
			break;
		case 2:
			literal = "（水）";
			break;
		case 3:
			literal = "（木）";
			break;
		case 4:
			literal = "（金）";
			break;
		case 5:
			literal = "（土）";
			break;
		case 6:
			literal = "（日）";
			break;
		}
		
		return literal;
	}
	
}
