/*
 * A dialog fragment that keeps its whole content in the arguments Bundle. newInstance stores an
 * id, title, message, three button titles and a database id. onCreateDialog reads them back to
 * build an AlertDialog, so content survives the fragment being recreated from its arguments. Each
 * button click calls a handler on the host activity, cast to MainActivity, and passes the dialog
 * id so one activity can tell its dialogs apart. Only the positive button also passes the database
 * id.
 */
package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.valriza.game.caltazo.MainActivity;

public class MessageDialog extends DialogFragment {

    /**
     * Callers pass "" for a neutral or negative title they do not want. onCreateDialog calls
     * equals on both, so null would throw.
     */
    public static MessageDialog newInstance(int id, String title, String msg,
            String positive_title, String negative_title, String neutral_title, long db_id) {
        MessageDialog frag = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        args.putString("message", msg);
        args.putString("positive_title", positive_title);
        args.putString("negative_title", negative_title);
        args.putString("neutral_title", neutral_title);
        args.putLong("db_id", db_id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Made final so the click listeners below can capture the id and db_id.
        final int id = getArguments().getInt("id");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positive_title = getArguments().getString("positive_title");
        String negative_title = getArguments().getString("negative_title");
        String neutral_title = getArguments().getString("neutral_title");
        final long db_id = getArguments().getLong("db_id");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setIcon(AppUtils.getDialogIcon());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // The positive button is always added, whatever its title. Its click casts getActivity()
        // to MainActivity, so the dialog must be hosted by that activity.
        alertDialogBuilder.setPositiveButton(positive_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id_button) {
                        ((MainActivity) getActivity()).onDialogPositive(id, db_id);
                    }
                });
        // The neutral button is added only for a non-empty title. The negative button follows the
        // same rule.
        if (!neutral_title.equals("")) {
            alertDialogBuilder.setNeutralButton(neutral_title,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id_button) {
                            ((MainActivity) getActivity()).onDialogNeutral(id);
                        }
                    });
        }
        if (!negative_title.equals("")) {
            alertDialogBuilder.setNegativeButton(negative_title,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id_button) {
                            ((MainActivity) getActivity()).onDialogNegative(id);
                        }
                    });
        }
        // create alert dialog
        return alertDialogBuilder.create();
    }

}
