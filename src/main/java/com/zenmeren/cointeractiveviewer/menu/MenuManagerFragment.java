/*
 * Shows one menu, picked by its menu type, as a list dialog whose rows come from a
 * MenuTextManagerAdapter built from the library and four flags. Create it with newInstance, then
 * set the flags and the listener before showing it. The flags and the listener are plain fields,
 * so, like the library, they are not kept when the system recreates the fragment.
 */
package com.zenmeren.cointeractiveviewer.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenmeren.cointeractiveviewer.menu.adapters.MenuTextManagerAdapter;
import com.zenmeren.cointeractiveviewer.menu.listeners.IOnListItemSelected;
import com.zenmeren.cointeractiveviewer.model.library.Library;

/**
 * A dialog listing the items of one menu type. A tap reports the menu type and the item's text,
 * then the dialog closes.
 */
public class MenuManagerFragment extends DialogFragment {

    /**
     * The menu type is the only value kept in the arguments, so it alone survives recreation.
     */
    private static final String ARG_MENU_TYPE = "ARG_MENU_TYPE";
    // A library cannot go into the arguments, so a dialog rebuilt by the system has none and
    // closes.
    private Library library;
    /**
     * The four flags are copied into the adapter in onCreateDialog, so they must be set before the
     * dialog is created.
     */
    private boolean disableLogin;
    private boolean disableLogout;
    private boolean disableChangeLanguage;
    private boolean enableQRInMenu;
    private IOnListItemSelected listener;

    public static MenuManagerFragment newInstance(String menuType, Library library) {
        MenuManagerFragment fragment = new MenuManagerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MENU_TYPE, menuType);
        fragment.setArguments(args);
        fragment.library = library;
        return fragment;
    }

    public void setDisableLogin(boolean disableLogin) {
        this.disableLogin = disableLogin;
    }

    public void setDisableLogout(boolean disableLogout) {
        this.disableLogout = disableLogout;
    }

    public void setDisableChangeLanguage(boolean disableChangeLanguage) {
        this.disableChangeLanguage = disableChangeLanguage;
    }

    public void setEnableQRInMenu(boolean enableQRInMenu) {
        this.enableQRInMenu = enableQRInMenu;
    }

    public void setListener(IOnListItemSelected listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (library == null) {
            // With showsDialog false no dialog is built, so onCreateDialog, which reads the null
            // library, is never called; dismissAllowingStateLoss also works after state has been
            // saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String menuType = getArguments().getString(ARG_MENU_TYPE);
        final MenuTextManagerAdapter adapter = new MenuTextManagerAdapter(getActivity(), library);
        adapter.setDisableLogin(disableLogin);
        adapter.setDisableLogout(disableLogout);
        adapter.setDisableChangeLanguage(disableChangeLanguage);
        adapter.setEnableQRInMenu(enableQRInMenu);
        // The adapter is populated only after all four flags are set on it.
        adapter.populateAdapter(menuType);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes before the listener runs. The item is cast to String
                        // and passed on as the item key.
                        dismiss();
                        if (listener != null) {
                            listener.onListItemSelected(menuType, (String) adapter.getItem(which));
                        }
                    }
                })
                .create();
        // The rows take the toolbar's tint, so they stand on the toolbar's colour.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(library.getThemeToolbarColor()));
        return dialog;
    }
}
