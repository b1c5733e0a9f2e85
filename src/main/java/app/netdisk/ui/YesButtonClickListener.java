/*
 * Hands a click on the dialog's yes button to its yesListener with which = 0; with no yesListener
 * set, the dialog stays open.
 */
package app.netdisk.ui;

import android.view.View;

//调用对话框的监听器，监听器返回true时关闭对话框
public class YesButtonClickListener implements View.OnClickListener {
	
	public final ConfirmDialog dialog;
	
	public YesButtonClickListener(ConfirmDialog dialog) {
		
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		
		ConfirmDialog.DialogBooleanClickListener listener = dialog.yesListener;
 		if(listener != null && listener.onClick(dialog, 0)){
			dialog.dismiss();
		}
		
	}
}
