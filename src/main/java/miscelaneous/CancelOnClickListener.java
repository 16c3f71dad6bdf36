package miscelaneous;

import android.content.DialogInterface;

/**
 * Classe que permitirá cancelar uma operação.
 * 
 *
 */
public class CancelOnClickListener implements DialogInterface.OnClickListener {
  /**
   * Empty body, so a click does no work of its own.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
