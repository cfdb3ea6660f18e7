/*
 * An EditText subclass with no added behavior; its three constructors hand their arguments to
 * EditText, so it works from layouts and from code.
 */
package fm.finch.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AlignIconEditText extends EditText {
	public AlignIconEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlignIconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlignIconEditText(Context context) {
		super(context);
	}
}
