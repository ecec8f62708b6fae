/*
 * Shows a custom alert layout with a message and OK and Cancel actions. Each action dismisses the
 * dialog first and then notifies the listener, if one is set. The message is kept across
 * recreation through the saved-instance bundle, but the listener is not saved.
 */
package ru.galvarix.rbt.view.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import ru.galvarix.rbt.R;

public class ZgAlertDialog extends DialogFragment {
  private static final String KEY_MESSAGE = "message";

  private ZgAlertDialogListener listener;
  private String message;

  public void setListener(ZgAlertDialogListener listener) {
    this.listener = listener;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // After recreation setMessage has not been called again, so the message is read back from the
    // key written in onSaveInstanceState.
    if (savedInstanceState != null) {
      message = savedInstanceState.getString(KEY_MESSAGE);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Inflated with a null parent because setView attaches it to the dialog later; layout params
    // on the root element are therefore not applied.
    View alertView = getActivity().getLayoutInflater().inflate(R.layout.zg_alert, null);

    TextView text = (TextView) alertView.findViewById(R.id.alert_text);
    text.setText(message);

    View okAction = alertView.findViewById(R.id.action_ok);
    View cancelAction = alertView.findViewById(R.id.action_cancel);

    okAction.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
        // Without a listener, for example after recreation, the click only dismisses the dialog.
        if (listener != null) {
          listener.onOkPressed();
        }
      }
    });

    cancelAction.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
        if (listener != null) {
          listener.onCancelPressed();
        }
      }
    });

    builder.setView(alertView);
    return builder.create();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(KEY_MESSAGE, message);
  }
}
