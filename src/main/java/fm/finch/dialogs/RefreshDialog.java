/*
 * Shows an alert dialog with a fixed prompt and one positive button, titled from the fragment
 * arguments under TITLE_TEXT. Keeping the title in the arguments lets it survive when the system
 * re-creates the fragment.
 */
package fm.finch.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class RefreshDialog extends DialogFragment {

    public static RefreshDialog newInstance(String name){
        Bundle arguments = new Bundle();
        arguments.putString("TITLE_TEXT", name);
        RefreshDialog dialog = new RefreshDialog();
        dialog.setArguments(arguments);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Without newInstance, getArguments returns null and this line throws.
        String title = getArguments().getString("TITLE_TEXT");

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage("Нажмите кнопку обновить\n")
                .setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
    }

}
