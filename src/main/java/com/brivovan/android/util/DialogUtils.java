package com.brivovan.android.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.brivovan.android.R;

/**
 * Builds the app's alert dialogs. Callers show them.
 */
public class DialogUtils {

	/**
	 * A dialog titled "error" with the message and an OK button.
	 */
	public static Dialog buildErrorDialog(Context context, String message) {
		return buildErrorDialog(context, message, null);
	}

	/**
	 * Like buildErrorDialog(Context, String); OK also runs onButton.
	 */
	public static Dialog buildErrorDialog(Context context, String message, Runnable onButton) {
		return messageBuilder(context, message, onButton)
				.setTitle(context.getString(R.string.error))
				.create();
	}

	/**
	 * A dialog with the message and an OK button, without a title.
	 */
	public static Dialog buildDialog(Context context, String message) {
		return buildDialog(context, message, null);
	}

	/**
	 * Like buildDialog(Context, String); OK also runs onButton.
	 */
	public static Dialog buildDialog(Context context, String message, Runnable onButton) {
		return messageBuilder(context, message, onButton).create();
	}

	/**
	 * A dialog with a title, a message and an OK button. An empty title or message is left out.
	 */
	public static Dialog buildCustomDialog(Context context, String title, String message) {
		return buildCustomDialog(context, title, message, context.getString(android.R.string.ok), null, null);
	}

	/**
	 * A dialog with a title, a message, a positive button that runs onPositive and a negative
	 * button that only closes it. An empty title, message or negative text is left out.
	 */
	public static Dialog buildCustomDialog(Context context, String title, String message, String positiveText,
			String negativeText, final Runnable onPositive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (!Utils.isEmpty(title)) {
			builder.setTitle(title);
		}
		if (!Utils.isEmpty(message)) {
			builder.setMessage(message);
		}
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onPositive != null) {
					onPositive.run();
				}
			}
		});
		if (!Utils.isEmpty(negativeText)) {
			builder.setNegativeButton(negativeText, null);
		}
		return builder.create();
	}

	/**
	 * The message with an OK button. With a Runnable the dialog cannot be dismissed by back or an
	 * outside touch, so OK is the only way out and the Runnable always runs.
	 */
	private static AlertDialog.Builder messageBuilder(Context context, String message, final Runnable onButton) {
		return new AlertDialog.Builder(context)
				.setMessage(message)
				.setCancelable(onButton == null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onButton != null) {
							onButton.run();
						}
					}
				});
	}
}
