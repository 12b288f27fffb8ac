/*
 * Builds a one-button alert whose message is passed to a factory method and carried in the
 * fragment's arguments until the dialog is created.
 */
package com.talnoto.recamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells the user why the app needs a permission it was refused; OK closes it.
 */
public class PermissionDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    /**
     * The message goes into the arguments bundle because the framework keeps the arguments when it
     * recreates the fragment through the no-argument constructor.
     */
    public static PermissionDialog newInstance(String message) {
        PermissionDialog dialog = new PermissionDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
