/*
 * Shows one AlertDialog at a time and keeps it in a shared field, so a new dialog always replaces
 * the previous one. Each show method first calls dismissDialog, then builds a non-cancelable
 * dialog with two buttons, shows it, and only then colours its buttons. The permission dialog
 * opens this app's settings page. The settings dialog opens system settings and can finish the
 * activity. The update dialog opens a URL or the store listing and can finish the activity. Every
 * failure is logged through Logger.error and never rethrown to the caller.
 */
package com.jalvirio.creativedesigns.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.jalvirio.creativedesigns.utils.AppConstants;
import com.jalvirio.creativedesigns.utils.AppUtils;
import com.jalvirio.creativedesigns.utils.CaptionFormatter;
import com.jalvirio.creativedesigns.utils.Logger;

import hd.fashion.romancepictures.romanticpictures.lovequotes.R;

public class DialogManager {

	/**
	 * The dialog currently held, set by each show method and cleared by dismissDialog. Button
	 * clicks dismiss through the DialogInterface and leave this field set, so it can still refer
	 * to a closed dialog until the next dismissDialog call.
	 */
	private AlertDialog dialog;
	private String tag=getClass().getSimpleName();
	
	/**
	 * Does nothing when no dialog is held. Otherwise it closes the held dialog and nulls the
	 * field, so a second call is a no-op.
	 */
	public void dismissDialog() {
		try {
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// cancel also dismisses and would run a cancel listener, but none is set in this
				// class.
				dialog.cancel();
				dialog = null;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public void showPermissionDialog(final Activity activity) {
		try {
			dismissDialog();
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(activity));
			// The format string takes the app name as its only argument.
			dialogBuilder.setMessage(String.format(activity.getString(R.string.allow_permission_read_write), activity.getString(R.string.app_name)));
			// Back presses and outside taps do not close it, so the user must pick one of the two
			// buttons.
			dialogBuilder.setCancelable(false);

			dialogBuilder.setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface origDialog, int id) {
					try {
						if (origDialog!=null) {
							origDialog.dismiss();
						}
						// Opens this app's own details page in system settings. The result comes
						// back to the activity's onActivityResult under
						// REQUEST_CODE_PERMISSION_SETTINGS.
						Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
						i.setData(uri);
						activity.startActivityForResult(i, AppConstants.REQUEST_CODE_PERMISSION_SETTINGS);
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			});
			dialogBuilder.setNegativeButton(R.string.btn_deny, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface origDialog, int arg1) {
					try {
						if (origDialog!=null) {
							origDialog.dismiss();
						}
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			});
			dialog = dialogBuilder.create();
			dialog.show();
			// getButton returns the buttons only after show(), so this colouring must stay after
			// that call. Before it, a null button would throw and the catch below would just log
			// it.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.txt_light_gray));
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public void showToast(Context context, String msg) {
		try {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public void showSettingsDialog(final Activity activity, String title, String msg, final boolean finishOnCancel) {
		try {
			dismissDialog();
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(activity));
			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(msg);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton(R.string.btn_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						if (dialog!=null) {
							dialog.dismiss();
						}
						Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
						// The result returns to the activity under request code 212.
						activity.startActivityForResult(intent, 212);
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			});
			dialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						if (dialog!=null) {
							dialog.dismiss();
						}
						// When true, Cancel also closes the calling activity. When false, only the
						// dialog closes.
						if (finishOnCancel) {
							activity.finish();
						}
					} catch (Exception e) {
						Logger.error(e);
					}
				}
			});
			dialog = dialogBuilder.create();
			dialog.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.txt_light_gray));
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public void showUpdateDialog(final Activity activity, int updateType, final String url) {

		try{

			dismissDialog();

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AppUtils.getDialogContext(activity));
			dialogBuilder.setTitle(R.string.app_update_title);
			dialogBuilder.setMessage(R.string.app_update_msg);
			dialogBuilder.setCancelable(false);

			dialogBuilder.setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					try{
                        if(dialog!=null){
                            dialog.dismiss();
                        }

						// A null or empty url falls back to opening the app's store listing.
						if(url!=null && url.length()>0) {
							// The inner try logs a failed launch, for example when nothing can
							// handle the URL, so the finish check below still runs.
							try {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								activity.startActivityForResult(browserIntent, 108);
							} catch (Exception e) {
								Logger.error(e);
							}
						} else{
							CaptionFormatter.openAppInStore(activity);
						}

						// updateType 2 closes the activity after either button. Any other value
						// leaves it open.
						if(updateType==2){
							activity.finish();
						}

					}  catch (Exception e) {
						Logger.error(e);
					}
				}
			});

			dialogBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					try{
                        if(dialog!=null){
                            dialog.dismiss();
                        }

						if(updateType==2){
							activity.finish();
						}
					}  catch (Exception e) {
						Logger.error(e);
					}
				}
			});

			dialog = dialogBuilder.create();
			dialog.show();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bg_theme_system));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.txt_light_gray));

		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
