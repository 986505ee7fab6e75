/*
 * Shows a fixed information screen: a custom title bar with the app icon and "Information", above
 * a WebView that loads the bundled index.html.
 */
package biz.Velvovex.AMandalArt;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; setTitle follows it because it finds views inside the
		// custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.info);
		
		setTitle();
		
        WebView wv = (WebView)findViewById(R.id.web_view);
        wv.loadUrl("file:///android_asset/index.html");
	}

	private void setTitle(){
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((ImageView)findViewById(R.id.title_icon)).setImageResource(R.drawable.icon);
		((TextView)findViewById(R.id.title_text)).setText("Information");
	}

}
