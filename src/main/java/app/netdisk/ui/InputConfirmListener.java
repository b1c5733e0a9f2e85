package app.netdisk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selmezo.core.KeyItem;

/**
 * Positive handler of the key input dialog. It verifies the typed key against the item's keyTip
 * and passes the result to the callback.
 */
public class InputConfirmListener
  implements ConfirmDialog.DialogBooleanClickListener
{
  public final EditText input;
  public final Context context;
  public final KeyItem keyItem;
  public final EncryptionKeyHelper.KeyItemCallback callback;
  
  public InputConfirmListener(EditText paramEditText, Context paramContext, KeyItem paramKeyItem, EncryptionKeyHelper.KeyItemCallback paramKeyCallback)
  {
    this.input = paramEditText;
    this.context = paramContext;
    this.keyItem = paramKeyItem;
    this.callback = paramKeyCallback;
  }
  
  @Override
  public boolean onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Surrounding whitespace is trimmed, so " abc " is verified as "abc".
    String str = this.input.getText().toString().trim();
    EncryptionKeyHelper.verifyKey(this.context, this.keyItem.keyTip, str, this.callback);
    return true;
  }
}
