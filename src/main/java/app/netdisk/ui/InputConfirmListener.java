/*
 * Yes-button handler for a password prompt: it reads the EditText's text, trims surrounding
 * whitespace, and passes it to EncryptionKeyHelper.verifyKey together with the key item's keyTip
 * and the stored callback.
 */
package app.netdisk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selmezo.core.KeyItem;

public class InputConfirmListener
  implements ConfirmDialog.DialogBooleanClickListener
{
  public final EditText input;
  public final Context context;
  public final KeyItem keyItem;
  public final EncryptionKeyHelper.KeyItemCallback callback;
  
  public InputConfirmListener(EditText input, Context context, KeyItem keyItem, EncryptionKeyHelper.KeyItemCallback callback)
  {
    this.input = input;
    this.context = context;
    this.keyItem = keyItem;
    this.callback = callback;
  }
  
  @Override
  public boolean onClick(DialogInterface dialog, int which)
  {
    // Because of the trim, " abc " is checked as "abc".
    String password = this.input.getText().toString().trim();
    EncryptionKeyHelper.verifyKey(this.context, this.keyItem.keyTip, password, this.callback);
    return true;
  }
}
