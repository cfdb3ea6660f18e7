/*
 * Forwards the release of the back key, seen before the input method handles it, to an optional
 * OnHideHardInput listener.
 */
package fm.finch.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells when back closes the keyboard.
 */
public class CustomEditText extends EditText {

	public interface OnHideHardInput {
		public void onHide();
	}

	private OnHideHardInput mOnHideHardInput;

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHideHardInput(OnHideHardInput onHideHardInput) {
		mOnHideHardInput = onHideHardInput;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release fires the listener, so one press calls onHide once, and the key is
		// still passed on so the keyboard closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& mOnHideHardInput != null) {
			mOnHideHardInput.onHide();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
