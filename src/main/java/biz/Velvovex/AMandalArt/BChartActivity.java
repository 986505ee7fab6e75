/*
 * Shows an 81-cell chart as nine blocks of title and content text views, fills them from the
 * shared MandalaDataProvider on each resume, and hands the tapped block back to the calling
 * activity as a result. onCreate picks a layout by screen size, reads the Title and Edited extras,
 * gathers the views into two parallel lists whose order fixes each view's block index, and
 * attaches click listeners. onResume writes the top layer into block 0, records which of its cells
 * have both a title and content, and loads each available child layer into its own block. Taps and
 * the menu item all end in selectMandala, which sets RESULT_OK with an Index extra or
 * RESULT_CANCELED and then finishes.
 */
package biz.Velvovex.AMandalArt;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BChartActivity extends Activity implements AMandalArtDefinitions {

	/**
	 * Shared singleton fetched in onCreate; onResume skips all filling while it is still null.
	 */
	private MandalaDataProvider mMandalaDataProvider = null;

	/**
	 * Parallel lists with one entry per cell: the same position in mTitleText and mContentText is
	 * the same cell, and position divided by MANDALA_CELL_MAX_CNT is its block.
	 */
	private List<TextView> mTitleText;
	private List<TextView> mContentText;
	/**
	 * One flag per top-layer cell, true only when that cell has both a title and content; stays
	 * null until onResume gets past its guard, and selectMandala then refuses every block above 0.
	 */
	private boolean[] mMoveEnabled;
	
	/**
	 * Taken from the "Title" extra; an empty value stops onResume from loading any cell data.
	 */
	private String mTitle; 
	private boolean mEdited;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar feature must be requested before setContentView adds content, or the
		// window rejects the request.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		int layoutId = 0;

		// Only the exact width picks the layout: 1280x800 gives mandala_b, 1280x768 gives
		// mandala_b_1280_768, and any other width, such as 1024, falls back to mandala_b_1024_600.
		if (width == 1280) {
			if (height != 768) {
				layoutId = R.layout.mandala_b;
			} else {
				layoutId = R.layout.mandala_b_1280_768;
			}
		} else {
			layoutId = R.layout.mandala_b_1024_600;
		}

		setContentView(layoutId);

		mMandalaDataProvider = MandalaDataProvider.getInstance();

		Intent intent = getIntent();		
		mTitle = intent.getStringExtra("Title");
		// Any nonzero "Edited" value, including a negative one, counts as edited; a missing extra
		// defaults to 0 and so to not edited.
		int edited = intent.getIntExtra("Edited", 0);
		if (edited == 0) {
			mEdited = false;
		} else {
			mEdited = true;
		}
		
		setActionBar();

		// Preset so that leaving by the back key reports a cancel; only selectMandala with an
		// allowed index replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);		

		mTitleText = new ArrayList<TextView>();
		mContentText = new ArrayList<TextView>();

		// The add order matters more than the view ids: the nine _5_ views come first and so
		// become block 0, then _8_ is block 1, _4_ block 2, _2_ block 3, _6_ block 4, _7_ block 5,
		// _1_ block 6, _3_ block 7 and _9_ block 8. Within each block T comes first, so T is cell
		// 0 and A to H are cells 1 to 8.
		mTitleText.add((TextView) findViewById(R.id.title_5_T_text));
		mContentText.add((TextView) findViewById(R.id.content_5_T_text));
		mTitleText.add((TextView) findViewById(R.id.title_5_A_text));
		mContentText.add((TextView) findViewById(R.id.content_5_A_text));
		mTitleText.add((TextView) findViewById(R.id.title_5_B_text));
		mContentText.add((TextView) findViewById(R.id.content_5_B_text));
		mTitleText.add((TextView) findViewById(R.id.title_5_C_text));
		mContentText.add((TextView) findViewById(R.id.content_5_C_text));
		mTitleText.add((TextView) findViewById(R.id.title_5_D_text));
		mContentText.add((TextView) findViewById(R.id.content_5_D_text));
		mTitleText.add((TextView) findViewById(R.id.title_5_E_text));
		mContentText.add((TextView) findViewById(R.id.content_5_E_text));
		mTitleText.add((TextView) findViewById(R.id.title_5_F_text));
		mContentText.add((TextView) findViewById(R.id.content_5_F_text));
		mTitleText.add((TextView) findViewById(R.id.title_5_G_text));
		mContentText.add((TextView) findViewById(R.id.content_5_G_text));
		mTitleText.add((TextView) findViewById(R.id.title_5_H_text));
		mContentText.add((TextView) findViewById(R.id.content_5_H_text));
		
		// Second group, block 1; it receives child layer 1 in onResume.
		mTitleText.add((TextView) findViewById(R.id.title_8_T_text));
		mContentText.add((TextView) findViewById(R.id.content_8_T_text));
		mTitleText.add((TextView) findViewById(R.id.title_8_A_text));
		mContentText.add((TextView) findViewById(R.id.content_8_A_text));
		mTitleText.add((TextView) findViewById(R.id.title_8_B_text));
		mContentText.add((TextView) findViewById(R.id.content_8_B_text));
		mTitleText.add((TextView) findViewById(R.id.title_8_C_text));
		mContentText.add((TextView) findViewById(R.id.content_8_C_text));
		mTitleText.add((TextView) findViewById(R.id.title_8_D_text));
		mContentText.add((TextView) findViewById(R.id.content_8_D_text));
		mTitleText.add((TextView) findViewById(R.id.title_8_E_text));
		mContentText.add((TextView) findViewById(R.id.content_8_E_text));
		mTitleText.add((TextView) findViewById(R.id.title_8_F_text));
		mContentText.add((TextView) findViewById(R.id.content_8_F_text));
		mTitleText.add((TextView) findViewById(R.id.title_8_G_text));
		mContentText.add((TextView) findViewById(R.id.content_8_G_text));
		mTitleText.add((TextView) findViewById(R.id.title_8_H_text));
		mContentText.add((TextView) findViewById(R.id.content_8_H_text));

		mTitleText.add((TextView) findViewById(R.id.title_4_T_text));
		mContentText.add((TextView) findViewById(R.id.content_4_T_text));
		mTitleText.add((TextView) findViewById(R.id.title_4_A_text));
		mContentText.add((TextView) findViewById(R.id.content_4_A_text));
		mTitleText.add((TextView) findViewById(R.id.title_4_B_text));
		mContentText.add((TextView) findViewById(R.id.content_4_B_text));
		mTitleText.add((TextView) findViewById(R.id.title_4_C_text));
		mContentText.add((TextView) findViewById(R.id.content_4_C_text));
		mTitleText.add((TextView) findViewById(R.id.title_4_D_text));
		mContentText.add((TextView) findViewById(R.id.content_4_D_text));
		mTitleText.add((TextView) findViewById(R.id.title_4_E_text));
		mContentText.add((TextView) findViewById(R.id.content_4_E_text));
		mTitleText.add((TextView) findViewById(R.id.title_4_F_text));
		mContentText.add((TextView) findViewById(R.id.content_4_F_text));
		mTitleText.add((TextView) findViewById(R.id.title_4_G_text));
		mContentText.add((TextView) findViewById(R.id.content_4_G_text));
		mTitleText.add((TextView) findViewById(R.id.title_4_H_text));
		mContentText.add((TextView) findViewById(R.id.content_4_H_text));

		mTitleText.add((TextView) findViewById(R.id.title_2_T_text));
		mContentText.add((TextView) findViewById(R.id.content_2_T_text));
		mTitleText.add((TextView) findViewById(R.id.title_2_A_text));
		mContentText.add((TextView) findViewById(R.id.content_2_A_text));
		mTitleText.add((TextView) findViewById(R.id.title_2_B_text));
		mContentText.add((TextView) findViewById(R.id.content_2_B_text));
		mTitleText.add((TextView) findViewById(R.id.title_2_C_text));
		mContentText.add((TextView) findViewById(R.id.content_2_C_text));
		mTitleText.add((TextView) findViewById(R.id.title_2_D_text));
		mContentText.add((TextView) findViewById(R.id.content_2_D_text));
		mTitleText.add((TextView) findViewById(R.id.title_2_E_text));
		mContentText.add((TextView) findViewById(R.id.content_2_E_text));
		mTitleText.add((TextView) findViewById(R.id.title_2_F_text));
		mContentText.add((TextView) findViewById(R.id.content_2_F_text));
		mTitleText.add((TextView) findViewById(R.id.title_2_G_text));
		mContentText.add((TextView) findViewById(R.id.content_2_G_text));
		mTitleText.add((TextView) findViewById(R.id.title_2_H_text));
		mContentText.add((TextView) findViewById(R.id.content_2_H_text));

		mTitleText.add((TextView) findViewById(R.id.title_6_T_text));
		mContentText.add((TextView) findViewById(R.id.content_6_T_text));
		mTitleText.add((TextView) findViewById(R.id.title_6_A_text));
		mContentText.add((TextView) findViewById(R.id.content_6_A_text));
		mTitleText.add((TextView) findViewById(R.id.title_6_B_text));
		mContentText.add((TextView) findViewById(R.id.content_6_B_text));
		mTitleText.add((TextView) findViewById(R.id.title_6_C_text));
		mContentText.add((TextView) findViewById(R.id.content_6_C_text));
		mTitleText.add((TextView) findViewById(R.id.title_6_D_text));
		mContentText.add((TextView) findViewById(R.id.content_6_D_text));
		mTitleText.add((TextView) findViewById(R.id.title_6_E_text));
		mContentText.add((TextView) findViewById(R.id.content_6_E_text));
		mTitleText.add((TextView) findViewById(R.id.title_6_F_text));
		mContentText.add((TextView) findViewById(R.id.content_6_F_text));
		mTitleText.add((TextView) findViewById(R.id.title_6_G_text));
		mContentText.add((TextView) findViewById(R.id.content_6_G_text));
		mTitleText.add((TextView) findViewById(R.id.title_6_H_text));
		mContentText.add((TextView) findViewById(R.id.content_6_H_text));

		mTitleText.add((TextView) findViewById(R.id.title_7_T_text));
		mContentText.add((TextView) findViewById(R.id.content_7_T_text));
		mTitleText.add((TextView) findViewById(R.id.title_7_A_text));
		mContentText.add((TextView) findViewById(R.id.content_7_A_text));
		mTitleText.add((TextView) findViewById(R.id.title_7_B_text));
		mContentText.add((TextView) findViewById(R.id.content_7_B_text));
		mTitleText.add((TextView) findViewById(R.id.title_7_C_text));
		mContentText.add((TextView) findViewById(R.id.content_7_C_text));
		mTitleText.add((TextView) findViewById(R.id.title_7_D_text));
		mContentText.add((TextView) findViewById(R.id.content_7_D_text));
		mTitleText.add((TextView) findViewById(R.id.title_7_E_text));
		mContentText.add((TextView) findViewById(R.id.content_7_E_text));
		mTitleText.add((TextView) findViewById(R.id.title_7_F_text));
		mContentText.add((TextView) findViewById(R.id.content_7_F_text));
		mTitleText.add((TextView) findViewById(R.id.title_7_G_text));
		mContentText.add((TextView) findViewById(R.id.content_7_G_text));
		mTitleText.add((TextView) findViewById(R.id.title_7_H_text));
		mContentText.add((TextView) findViewById(R.id.content_7_H_text));

		mTitleText.add((TextView) findViewById(R.id.title_1_T_text));
		mContentText.add((TextView) findViewById(R.id.content_1_T_text));
		mTitleText.add((TextView) findViewById(R.id.title_1_A_text));
		mContentText.add((TextView) findViewById(R.id.content_1_A_text));
		mTitleText.add((TextView) findViewById(R.id.title_1_B_text));
		mContentText.add((TextView) findViewById(R.id.content_1_B_text));
		mTitleText.add((TextView) findViewById(R.id.title_1_C_text));
		mContentText.add((TextView) findViewById(R.id.content_1_C_text));
		mTitleText.add((TextView) findViewById(R.id.title_1_D_text));
		mContentText.add((TextView) findViewById(R.id.content_1_D_text));
		mTitleText.add((TextView) findViewById(R.id.title_1_E_text));
		mContentText.add((TextView) findViewById(R.id.content_1_E_text));
		mTitleText.add((TextView) findViewById(R.id.title_1_F_text));
		mContentText.add((TextView) findViewById(R.id.content_1_F_text));
		mTitleText.add((TextView) findViewById(R.id.title_1_G_text));
		mContentText.add((TextView) findViewById(R.id.content_1_G_text));
		mTitleText.add((TextView) findViewById(R.id.title_1_H_text));
		mContentText.add((TextView) findViewById(R.id.content_1_H_text));

		mTitleText.add((TextView) findViewById(R.id.title_3_T_text));
		mContentText.add((TextView) findViewById(R.id.content_3_T_text));
		mTitleText.add((TextView) findViewById(R.id.title_3_A_text));
		mContentText.add((TextView) findViewById(R.id.content_3_A_text));
		mTitleText.add((TextView) findViewById(R.id.title_3_B_text));
		mContentText.add((TextView) findViewById(R.id.content_3_B_text));
		mTitleText.add((TextView) findViewById(R.id.title_3_C_text));
		mContentText.add((TextView) findViewById(R.id.content_3_C_text));
		mTitleText.add((TextView) findViewById(R.id.title_3_D_text));
		mContentText.add((TextView) findViewById(R.id.content_3_D_text));
		mTitleText.add((TextView) findViewById(R.id.title_3_E_text));
		mContentText.add((TextView) findViewById(R.id.content_3_E_text));
		mTitleText.add((TextView) findViewById(R.id.title_3_F_text));
		mContentText.add((TextView) findViewById(R.id.content_3_F_text));
		mTitleText.add((TextView) findViewById(R.id.title_3_G_text));
		mContentText.add((TextView) findViewById(R.id.content_3_G_text));
		mTitleText.add((TextView) findViewById(R.id.title_3_H_text));
		mContentText.add((TextView) findViewById(R.id.content_3_H_text));

		mTitleText.add((TextView) findViewById(R.id.title_9_T_text));
		mContentText.add((TextView) findViewById(R.id.content_9_T_text));
		mTitleText.add((TextView) findViewById(R.id.title_9_A_text));
		mContentText.add((TextView) findViewById(R.id.content_9_A_text));
		mTitleText.add((TextView) findViewById(R.id.title_9_B_text));
		mContentText.add((TextView) findViewById(R.id.content_9_B_text));
		mTitleText.add((TextView) findViewById(R.id.title_9_C_text));
		mContentText.add((TextView) findViewById(R.id.content_9_C_text));
		mTitleText.add((TextView) findViewById(R.id.title_9_D_text));
		mContentText.add((TextView) findViewById(R.id.content_9_D_text));
		mTitleText.add((TextView) findViewById(R.id.title_9_E_text));
		mContentText.add((TextView) findViewById(R.id.content_9_E_text));
		mTitleText.add((TextView) findViewById(R.id.title_9_F_text));
		mContentText.add((TextView) findViewById(R.id.content_9_F_text));
		mTitleText.add((TextView) findViewById(R.id.title_9_G_text));
		mContentText.add((TextView) findViewById(R.id.content_9_G_text));
		mTitleText.add((TextView) findViewById(R.id.title_9_H_text));
		mContentText.add((TextView) findViewById(R.id.content_9_H_text));

		// Each tag holds the index of the 9-cell block the view belongs to
		for (int i = 0; i < 81; i++) {
			// The tag is a String because the click handlers parse it with Integer.parseInt; with
			// MANDALA_CELL_MAX_CNT at 9, view 13 gets tag "1" and view 80 gets tag "8".
			mTitleText.get(i).setTag(String.valueOf(i / MANDALA_CELL_MAX_CNT));
			mContentText.get(i).setTag(String.valueOf(i / MANDALA_CELL_MAX_CNT));
		}
		
		// Must run after the tags are set, since the listeners read them back on each click.
		setClickListener();
	}

	private void setActionBar() {
		
		// The action bar exists only because of the feature requested in onCreate before
		// setContentView.
		setTitleBarString(mTitle, mEdited);
		
	}

	private void setTitleBarString(String title, boolean edited) {
		
		String name = "B型チャート";

		// A title is appended after a separator only when non-empty, and the edited marker always
		// goes last, giving for example "B型チャート - X（編集中）" for title X while edited.
		if (!title.equals("")) {
			name += " - " + title;
		}
		if (edited) {
			name += "（編集中）";
		}

		ActionBar bar = getActionBar(); 
		bar.setTitle(name);
		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Guards the whole refresh, so with no title every cell keeps its layout text and
		// mMoveEnabled keeps its last value.
		if (mMandalaDataProvider == null || mTitle.equals("")) {
			return;
		}

		// Rebuilt on each resume so the flags match the provider's current top layer.
		mMoveEnabled = new boolean[MANDALA_CELL_MAX_CNT];

		for (int i = 0; i < MANDALA_CELL_MAX_CNT; i++) {
			MandalaDataProvider.cellData cdt = mMandalaDataProvider.getCellData(i);
			setCellText(i, cdt.mTitle, cdt.mContent);
			// A cell allows drilling down only when both fields are filled; a title alone is not
			// enough.
			if (!cdt.mTitle.equals("")
					&& !cdt.mContent.equals("")) {
				mMoveEnabled[i] = true;
			} else {
				mMoveEnabled[i] = false;
			}
		}

		// Starts at 1 because block 0 already shows the top layer; when moveTmpChildLayer(i)
		// reports false, block i keeps its layout text.
		for (int i = 1; i < MANDALA_CELL_MAX_CNT; i++) {
			if (!mMandalaDataProvider.moveTmpChildLayer(i)) {
				continue;
			}

			for (int j = 0; j < MANDALA_CELL_MAX_CNT; j++) {
				MandalaDataProvider.cellData cdt = mMandalaDataProvider.getTmpCellData(j);
				// Maps cell j of child layer i to list position i * MANDALA_CELL_MAX_CNT + j; with
				// a count of 9, layer 2 cell 3 lands at position 21, inside the views tagged "2".
				setCellText(i * MANDALA_CELL_MAX_CNT + j, cdt.mTitle, cdt.mContent);
			}
		}
	}

	private void setCellText(int index, String title, String content) {

		// The label depends only on the position within the block, so cell 4 of every block gets
		// the same label.
		String cellLbl = AMandalArtUtility.convertToCellLabel(index % MANDALA_CELL_MAX_CNT);

		// An empty field shows a gray placeholder built from the cell label, and a filled one
		// shows black text; both the color and the text are set each time because views are
		// rewritten on every resume.
		if (title.equals("")) {
			mTitleText.get(index).setTextColor(Color.GRAY);
			mTitleText.get(index).setText(cellLbl +"タイトル");
		} else {
			mTitleText.get(index).setTextColor(Color.BLACK);
			mTitleText.get(index).setText(title);
		}
		if (content.equals("")) {
			mContentText.get(index).setTextColor(Color.GRAY);
			mContentText.get(index).setText(cellLbl +"コンテンツ");
		} else {
			mContentText.get(index).setTextColor(Color.BLACK);
			mContentText.get(index).setText(content);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Item id 0 is matched in onOptionsItemSelected and leads to selectMandala(0), the same
		// path as a tap on block 0.
		MenuItem item1 = menu.add(Menu.NONE, 0, Menu.NONE, "A型チャート");
		item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		item1.setIcon(android.R.drawable.ic_dialog_dialer);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
		// Index 0 never passes the index > 0 test, so this item always cancels and closes the
		// chart.
		case 0:
			selectMandala(0);
			break;

		default:
			break;
		}

		return true;
	}

	private void setClickListener() {
		// Title and content views get separate listeners that behave the same, so a tap anywhere
		// in a cell selects its block.
		for (int i = 0; i < 81; i++) {
			mTitleText.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Reads the block index stored as a tag in onCreate; all nine views of a block
					// give the same index.
					int idx = Integer.parseInt((String)v.getTag());

					selectMandala(idx);
				}
			});

			mContentText.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					int idx = Integer.parseInt((String)v.getTag());

					selectMandala(idx);
				}
			});
		}			
	}

	/**
	 * Ends the activity on every path except a child block whose top-layer cell is not filled,
	 * where it shows an information dialog and stays open.
	 */
	private void selectMandala(int index) {

		if (index > 0) {
			// The block index doubles as the index of the top-layer cell that heads that block, so
			// mMoveEnabled[index] checks exactly that cell.
			if (mMoveEnabled == null || !mMoveEnabled[index]) {
				AMandalArtUtility.showDialog(this, "情報", "子マンダラを掘り下げるには、予めテーマセルとなるタイトルとコンテンツを記入してください。");
				return;
			}

			// The caller receives the block index under the "Index" key only together with
			// RESULT_OK.
			final Intent intent = new Intent();
			intent.putExtra("Index", index);
			setResult(Activity.RESULT_OK, intent);
		} else {
			// Block 0 and the menu item report a cancel, replacing nothing since onCreate already
			// set it.
			setResult(Activity.RESULT_CANCELED);
		}

		// Runs after the result is set, so the caller sees the value chosen just above.
		finish();		
	}
}
