/*
 * Lets the user edit one cell's title and content, passed in as the Intent extras "Title",
 * "Content" and "Index". The edited pair goes back to the caller as the activity result. The
 * result defaults to cancelled, so only the OK button returns RESULT_OK with data. Share sends the
 * content to another app and leaves this screen open.
 */
package biz.Velvovex.AMandalArt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class CellEditActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView; setTitle runs afterwards
		// because it looks up views in the custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// 画面サイズにより表示を変える
    	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int dispWidth = disp.getWidth(); 
		// Only a width of exactly 1280 px gets cell_edit; every other width, larger or smaller,
		// uses the 1024x600 layout.
		if(dispWidth == 1280){
			setContentView(R.layout.cell_edit);
		}else{
			setContentView(R.layout.cell_edit_1024_600);
		}
		
		setTitle();
		// Preset so leaving with the back button reports a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("Title");
		String content = intent.getStringExtra("Content");
		// Defaults to -1 when no index is passed; the label built from it prefixes both hints.
		int index = intent.getIntExtra("Index", -1);
		String cellLbl = AMandalArtUtility.convertToCellLabel(index);
		
		EditText et = (EditText)findViewById(R.id.title_edit);
		et.setHint(cellLbl + "タイトル");
		et.setText(title);

		et = (EditText)findViewById(R.id.content_edit);
		et.setHint(cellLbl + "コンテンツ");
		et.setText(content);
	}
	
    private void setTitle(){
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((ImageView)findViewById(R.id.title_icon)).setImageResource(R.drawable.icon);
    	((TextView)findViewById(R.id.title_text)).setText("セル編集");
    }
	
	/**
	 * [OK]ボタンクリック
	 * 
	 * @param v
	 */
	public void onOkBtnClick(View v){
		
		EditText et = (EditText)findViewById(R.id.title_edit);
		String title = et.getText().toString();
		
		et = (EditText)findViewById(R.id.content_edit);
		String content = et.getText().toString();

		// Index is not returned, so the caller must remember which cell it opened.
		Intent intent = new Intent();
		intent.putExtra("Title", title);
		intent.putExtra("Content", content);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * [共有]ボタンクリック
	 * 
	 * @param v
	 */
	public void onShareBtnClick(View v){
		
		EditText et = (EditText)findViewById(R.id.content_edit);
		String content = et.getText().toString();
		
		// Only a truly empty string is refused; whitespace-only content is still shared.
		if(content.equals("")){
			AMandalArtUtility.showDialog(this, "情報", "コンテンツが空なので、共有できません。");
			return;
		}
		
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(intent, "送り先のアプリを選択してください。"));
	}
	
	/**
	 * [取消]ボタンクリック
	 * 
	 * @param v
	 */
	public void onCancelBtnClick(View v){
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

}
