/*
 * Shows a text input screen whose header takes the shared Screen's header color, and returns a
 * result to the caller: the typed text with RESULT_OK on publish, or the marker "hide_callback"
 * with RESULT_CANCELED on exit, both under EXTRA_CALLBACK.
 */
package fm.finch.thtclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

import fm.finch.agentapp.R;
import fm.finch.model.Screen;

public class InputActivity extends Activity {

	public static String EXTRA_CALLBACK = "fm.finch.tnt-club.input_callback";
	private int mEditText = R.id.input_text;
	private AQuery mAq;
	private Screen mSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_input);
		mSource = Screen.getInstance(this);
		mAq = new AQuery(this);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.input_header);
		header.setBackgroundColor(mSource.getHeaderColor());
		
		// AQuery binds these buttons by method name, so onExitClick and onPublishClick must stay
		// public and take one View.
		mAq.id(R.id.inputExit).clicked(this, "onExitClick");
		mAq.id(R.id.inputPublish).clicked(this, "onPublishClick");
		
		super.onCreate(savedInstanceState);
		
	}
	
	public void onExitClick(View button) {
		
		Intent data = new Intent();
		// Callers get this fixed string, not the input, when the screen is closed.
		data.putExtra(EXTRA_CALLBACK, "hide_callback");
		setResult(RESULT_CANCELED, data);
		finish();

	}
	
	public void onPublishClick(View button) {
		
		Intent data = new Intent();
		String inputText = mAq.id(mEditText).getText().toString();
		data.putExtra(EXTRA_CALLBACK, inputText);
		setResult(RESULT_OK, data);
		finish();
		
	}
}
