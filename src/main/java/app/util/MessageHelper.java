/*
 * Shows the message as a toast lasting the long duration, using the given view's context.
 */
package app.util;

import android.view.View;
import android.widget.Toast;

/**
 * Shows a short message to the user from any view of the current screen.
 */
public class MessageHelper {

	public void showMessage(View view, String message) {
		Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
	}
}
