/*
 * No-op dialog listener: the constructor drops its menu argument and onClick has an empty body.
 */
package app.netdisk.ui;

import android.content.DialogInterface;

public class CancelClickListener
  implements ConfirmDialog.DialogClickListener
{
  public CancelClickListener(LocalFileItemMenu menu) {}
  
  @Override
  public void onClick(DialogInterface dialog, int which) {}
}
