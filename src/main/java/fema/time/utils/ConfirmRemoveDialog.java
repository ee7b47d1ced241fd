/*
 * Builds a yes/no dialog asking the user to confirm a removal, with setters that return this so
 * calls can be chained. show adds the buttons and calls the OnRemoveListener only when yes is
 * pressed.
 */
package fema.time.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import fema.time.R;

public class ConfirmRemoveDialog extends AlertDialog.Builder{

    public ConfirmRemoveDialog(Context context) {
        super(context);
    }

    public ConfirmRemoveDialog(Context context, int theme) {
        super(context, theme);
    }

    public ConfirmRemoveDialog setQuantityMessage(int pluralId,int n,Object... args){
        // n picks the plural forms and is also the first format argument of the outer string. The
        // inner plural pluralId is formatted with n and args.
        setMessage(getContext().getResources().getQuantityString(R.plurals.do_you_want_to_remove_the_selected,n,n,getContext().getResources().getQuantityString(pluralId, n,args)));
        return this;
    }

    /**
     * These overrides return ConfirmRemoveDialog rather than the base builder, so
     * setOnRemoveListener can follow in the same chain.
     */
    public ConfirmRemoveDialog setMessage(int messageId){
        super.setMessage(messageId);
        return this;
    }

    public ConfirmRemoveDialog setMessage(CharSequence message){
        super.setMessage(message);
        return this;
    }

    String message;
    OnRemoveListener onRemoveListener;
    public ConfirmRemoveDialog setOnRemoveListener(OnRemoveListener onRemoveListener){
        this.onRemoveListener=onRemoveListener;
        return this;
    }

    public ConfirmRemoveDialog setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        super.setOnCancelListener(onCancelListener);
        return this;
    }

    /**
     * Buttons are set here, at show time, so they replace any buttons set earlier on this builder.
     */
    public AlertDialog show(){
        setNegativeButton(android.R.string.no,null);
        setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With no listener, yes just closes the dialog the same way no does.
                if(onRemoveListener!=null)
                    onRemoveListener.onRemove();
            }
        });
        return super.show();
    }

    public interface OnRemoveListener{
        void onRemove();
    }
}
