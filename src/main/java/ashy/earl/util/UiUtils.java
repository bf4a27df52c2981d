/*
 * Shows or hides the soft keyboard for an EditText through an InputMethodManager. The manager is
 * looked up once, from the first view's context, and kept in a static field.
 */
package ashy.earl.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UiUtils {

	private static InputMethodManager sInputMethodManager;

	public static void showInputMethod(EditText view) {
		if (sInputMethodManager == null) {
			sInputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		view.requestFocus();

		// Forced show; the hide flag lets an implicit request close it again.
		sInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public static void hideInputMethod(EditText view) {
		if (sInputMethodManager == null) {
			sInputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		}

		// Hides via the view's window token; flag 0 adds no extra conditions.
		sInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
