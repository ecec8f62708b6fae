/*
 * Callback base with empty defaults, so subclasses override only the buttons they handle.
 */
package ru.galvarix.rbt.view.activity;

public abstract class ZgAlertDialogListener {
  public void onOkPressed() {}

  public void onCancelPressed() {}
}
