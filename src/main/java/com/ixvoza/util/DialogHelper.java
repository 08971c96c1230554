package com.ixvoza.util;

import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixvoza.netperform.full.R;

/**
 * Static builders for AppCompatAlertDialog-styled alerts. Each method returns a dialog that is
 * already showing.
 */
public class DialogHelper
{

	/** The reason for canceling the dialog */
	public enum CancelReason
	{
		/** An unknown reason */
		Unspecified,
		/** The dialog has been canceled by a {@code Deny} button */
		CancelByDeny,
		/** The dialog has been canceled via Cancel button */
		CancelByCancel,
		/** The dialog has been canceled via Close button */
		CancelByClose,
		/** The dialog has been canceled via Ok button */
		CancelByOk,
		/** The dialog has been canceled via No button */
		CancelByNo
	}

	/**
	 * Returns the label for the negative button associated with cancel reason.
	 * 
	 * @param reason The cancel reason.
	 * @return The label resource ID.
	 */
	private static int getCancelLabelRes(CancelReason reason)
	{
		// Unspecified and any reason without its own case fall back to the Cancel label.
		int labelResId = R.string.vodafone_general_cancel;
		switch (reason)
		{
			case CancelByCancel:
			{
				labelResId = R.string.vodafone_general_cancel;
				break;
			}
			case CancelByDeny:
			{
				labelResId = R.string.vodafone_general_deny;
				break;
			}
			case CancelByClose:
			{
				labelResId = R.string.vodafone_general_close;
				break;
			}
			case CancelByOk:
			{
				labelResId = R.string.vodafone_general_ok;
				break;
			}
			case CancelByNo:
			{
				labelResId = R.string.vodafone_general_no;
				break;
			}
			default:
			{
				break;
			}
		}
		return labelResId;
	}

	/**
	 * Shows dialog with specified title and message and two specified buttons.
	 * 
	 * @param context The application context.
	 * @param title The dialog title.
	 * @param msg The dialog message.
	 * @param okButtonLabel The positive button label.
	 * @param okClickListener The positive button click.
	 * @param noClickListener The negative button click.
	 * @param reasonForCancel The reason for canceling.
	 */
	public static AppCompatDialog showDialog(Context context, String title, String msg, String okButtonLabel, OnClickListener okClickListener,
			OnClickListener noClickListener, CancelReason reasonForCancel)
	{
		AlertDialog.Builder builder =
			new AlertDialog.Builder(context, R.style.AppCompatAlertDialog).setTitle(title).setMessage(msg)
				.setPositiveButton(okButtonLabel, okClickListener);
		// The negative button's label follows the reason; for example, CancelByNo shows the No
		// label.
		builder.setNegativeButton(getCancelLabelRes(reasonForCancel), noClickListener);

		return builder.show();
	}

	/**
	 * Shows dialog with specified title and message and positive button.
	 * 
	 * @param context The application context.
	 * @param title The dialog title.
	 * @param msg The dialog message.
	 * @param okButtonLabel The positive button label.
	 * @param okClickListener The positive button click.
	 */
	public static AppCompatDialog showDialog(Context context, String title, String msg, String okButtonLabel, OnClickListener okClickListener)
	{
		AlertDialog.Builder builder =
			new AlertDialog.Builder(context, R.style.AppCompatAlertDialog).setTitle(title).setMessage(msg)
				.setPositiveButton(okButtonLabel, okClickListener);

		return builder.show();
	}

	/**
	 * Creates show dialog with specified title and message and one button.
	 * 
	 * @param context The application context.
	 * @param title The dialog title.
	 * @param msg The dialog message.
	 * @param reason The reason for canceling.
	 * @param cancelClickListener The button click.
	 */
	public static AppCompatDialog showDialog(Context context, String title, String msg, CancelReason reason, OnClickListener cancelClickListener)
	{
		// The only button sits in the positive slot but takes its label from the cancel reason, so
		// the listener receives BUTTON_POSITIVE as the clicked button.
		AlertDialog.Builder builder =
			new AlertDialog.Builder(context, R.style.AppCompatAlertDialog).setTitle(title).setMessage(msg)
				.setPositiveButton(getCancelLabelRes(reason), cancelClickListener);

		return builder.show();
	}

	/**
	 * Shows dialog with specified title and message, positive and negative buttons.
	 * 
	 * @param context The application context.
	 * @param title The dialog title.
	 * @param msg The dialog message.
	 * @param okClickListener The positive button click.
	 * @param noClickListener The negative button click.
	 */
	public static AppCompatDialog showDialog(Context context, String title, String msg, OnClickListener okClickListener,
			OnClickListener noClickListener, boolean showDontAskAgain)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialog);
		if (showDontAskAgain)
		{
			// Converts 18dp to pixels for the screen density and truncates; at density 2.0 this
			// gives 36 px.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0f, context.getResources().getDisplayMetrics());

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.elem_dont_ask, null, false);
			// Pads the custom view left and right only, with no top or bottom spacing.
			builder.setView(view, padding, 0, padding, 0);
		}

		// Not cancelable, so back and outside touches do nothing and the user must press OK or
		// Cancel.
		builder.setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(R.string.vodafone_general_ok, okClickListener)
			.setNegativeButton(R.string.vodafone_general_cancel, noClickListener);

		return builder.show();
	}

	/**
	 * Shows dialog with specified title and message and positive button.
	 * 
	 * @param context The application context.
	 * @param title The dialog title.
	 * @param textToShow The dialog message.
	 */
	public static AppCompatDialog showLicenseDialog(Context context, String title, String textToShow)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialog);
		// A null listener means Close only dismisses the dialog.
		builder.setTitle(title).setPositiveButton(R.string.vodafone_general_close, null);

		// Created rather than shown so the custom view can be attached before show().
		AlertDialog alertDialog = builder.create();

		LayoutInflater li = LayoutInflater.from(context);
		View vw = li.inflate(R.layout.dialog_license, null, false);
		TextView content = (TextView) vw.findViewById(R.id.content);
		content.setText(textToShow);

		// Zero spacing lets the license layout fill the dialog's content area.
		alertDialog.setView(vw, 0, 0, 0, 0);
		alertDialog.show();

		return alertDialog;
	}

}
