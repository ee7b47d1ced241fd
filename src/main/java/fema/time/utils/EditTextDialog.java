package fema.time.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog with one text field. OK hands the field's text to the listener; Cancel only closes.
 */
public class EditTextDialog extends AlertDialog.Builder{

    EditText editText;
    EditTextDialogListener listener;

    public EditTextDialog(Context context) {
        super(context);
        editText=new EditText(context);
        editText.setSingleLine(true);
        setView(editText);
    }

    /**
     * Prefills the field, with the cursor after the last character.
     */
    public EditTextDialog setText(String text){
        editText.setText(text);
        editText.setSelection(editText.getText().length());
        return this;
    }

    public EditTextDialog setListener(EditTextDialogListener listener){
        this.listener=listener;
        return this;
    }

    public AlertDialog show(){
        // Buttons are set when shown. listener is read only on click, so it can be set any time
        // before that.
        setNegativeButton(android.R.string.cancel,null);
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(listener!=null)
                    listener.onConfirm(editText.getText().toString());
            }
        });
        return super.show();
    }

    public interface EditTextDialogListener{
        void onConfirm(String text);
    }
}
