/*
 * setContentView must run first with a layout that contains R.id.toolbar: it sets the toolbar
 * field that configureActionBarAppearance and configureSearchView use. The other search methods
 * need configureSearchView to have run. Colours are read from getCurrentLibrary each time they are
 * asked for, with white, dark grey and light grey as fallbacks. Dialogs are not shown once the
 * screen is finishing, and onDestroy dismisses the progress dialog so it does not outlive the
 * window.
 */
package com.zenmeren.cointeractiveviewer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Toolbar;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.i18n.I18nUtils;

/**
 * Base of the screens with a bar: the layout's toolbar becomes the action bar, coloured after the
 * current library, with an optional search view and one progress dialog shared by every call.
 */
public abstract class ActionBarBaseActivity extends FragmentActivity {

    private Toolbar toolbar;
    private SearchView searchView;
    private ISearchListener searchListener;
    private ProgressDialog progressDialog;
    /**
     * Kind of the current dialog: true for a bar, false for a spinner. getCurrentDialog reads it
     * when it builds a dialog.
     */
    private boolean progressDialogHorizontal;

    public abstract Library getCurrentLibrary();

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // After this, getActionBar returns the toolbar's bar, which setActionBarTitle and
        // setUpButton use.
        setActionBar(toolbar);
        // Runs here because the colours need the toolbar just found; a subclass whose current
        // library changes later can call configureActionBarAppearance again.
        configureActionBarAppearance();
    }

    public void setActionBarTitle(String title) {
        getActionBar().setTitle(title);
    }

    public void setUpButton(boolean enabled) {
        getActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * The up button of the bar. Closes the screen unless a subclass goes back otherwise.
     */
    protected void handleBackButton() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button that setUpButton(true) shows.
        if (item.getItemId() == android.R.id.home) {
            handleBackButton();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void configureActionBarAppearance() {
        toolbar.setBackgroundColor(getThemeToolbarColor());
        toolbar.setTitleTextColor(getThemeToolbarTintSecondaryColor());
    }

    /**
     * The four colour getters ask getCurrentLibrary on every call, so they follow a change of
     * library without caching anything.
     */
    private int getThemeToolbarColor() {
        Library library = getCurrentLibrary();
        return library != null ? library.getThemeToolbarColor() : Color.WHITE;
    }

    public int getThemeToolbarTintSecondaryColor() {
        Library library = getCurrentLibrary();
        return library != null ? library.getThemeToolbarTintSecondaryColor() : Color.DKGRAY;
    }

    public int getThemeListCatalogsBackgroundColor() {
        Library library = getCurrentLibrary();
        return library != null ? library.getThemeListCatalogsBackgroundColor() : Color.WHITE;
    }

    public int getThemeSeparatorLinerColor() {
        Library library = getCurrentLibrary();
        return library != null ? library.getThemeSeparatorLinerColor() : Color.LTGRAY;
    }

    /**
     * Adds a hidden search view to the bar. Typing and submitting reach the listener while it is
     * shown; closing it hides it and reports the close.
     */
    public void configureSearchView(ISearchListener listener) {
        searchListener = listener;
        searchView = new SearchView(this);
        searchView.setVisibility(View.GONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is forwarded whether or not the view is shown, unlike text changes.
                searchListener.onSearchViewSubmit(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // hideSearchView sets the view to GONE before it resets the query, so the text
                // change fired by that reset fails this check and never reaches the listener.
                if (isSearchViewShowed()) {
                    searchListener.onSearchViewTextChanged(newText);
                }
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true consumes the close, so the view does not collapse to its icon on
                // its own; hideSearchView hides it and tells the listener.
                hideSearchView();
                return true;
            }
        });
        // Added to the toolbar as a new child on each call, so a second call adds a second search
        // view; the fields keep only the latest one.
        toolbar.addView(searchView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void showSearchView() {
        searchView.setVisibility(View.VISIBLE);
        // setIconified(false) opens the text field instead of showing only the search icon, so the
        // user can type at once.
        searchView.setIconified(false);
        searchView.requestFocus();
    }

    public void hideSearchView() {
        // Does nothing when already hidden, so onSearchViewClosed is not reported twice for one
        // showing.
        if (isSearchViewShowed()) {
            searchView.setVisibility(View.GONE);
            // Cleared only after the view is hidden; see onQueryTextChange for why this order
            // matters.
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchListener.onSearchViewClosed();
        }
    }

    public boolean isSearchViewShowed() {
        return searchView.getVisibility() == View.VISIBLE;
    }

    /**
     * The one progress dialog. A spinner or a bar is fixed when a dialog is built, so the dialog
     * is built again when the other kind is asked for.
     */
    public ProgressDialog getCurrentDialog() {
        // Before any showProgressDialog call the flag is false, so a dialog built here first is a
        // spinner.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(progressDialogHorizontal ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
            // Not cancellable: back does not dismiss it, only code does, through
            // hideProgressDialog, onDestroy or a change of kind.
            progressDialog.setCancelable(false);
        }
        return progressDialog;
    }

    private ProgressDialog getProgressDialog(boolean horizontal) {
        // Example: after showProgressDialog(message) the dialog is a spinner; a later bar request
        // dismisses and drops it, and getCurrentDialog builds a horizontal one. A request for the
        // same kind reuses the dialog with its state.
        if (progressDialog != null && progressDialogHorizontal != horizontal) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialogHorizontal = horizontal;
        return getCurrentDialog();
    }

    public void showProgressDialog(String message) {
        ProgressDialog dialog = getProgressDialog(false);
        dialog.setTitle(null);
        dialog.setMessage(message);
        showDialog(dialog);
    }

    public void showProgressDialog(String title, String message, int progress) {
        ProgressDialog dialog = getProgressDialog(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Set once shown: a bar shown again after a hide drops progress set while it was hidden.
        showDialog(dialog);
        dialog.setProgress(progress);
    }

    /**
     * Progress is a fraction from 0 to 1, shown as a percentage.
     */
    public void changeProgressDialogProgress(String title, String message, float progress) {
        // Example: 0.375 gives 37, because the cast drops the fraction; 0.999 gives 99.
        showProgressDialog(title, message, (int) (progress * 100));
    }

    private void showDialog(ProgressDialog dialog) {
        // Skips a dialog already on screen, and any show once the screen is finishing.
        if (!dialog.isShowing() && !isFinishing()) {
            dialog.show();
        }
    }

    public void hideProgressDialog() {
        // The dialog object is kept after dismissing, so the next show of the same kind reuses it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showErrorMessage(String message) {
        showErrorMessage(message, null);
    }

    public void showErrorMessage(String message, DialogInterface.OnClickListener listener) {
        showMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR), message, listener);
    }

    public void showInfoMessage(String message) {
        showMessage(I18nUtils.getTranslatedResource(R.string.TR_AVISO), message, null);
    }

    private void showMessage(String title, String message, DialogInterface.OnClickListener listener) {
        if (!isFinishing()) {
            // With a listener the alert cannot be cancelled, so OK is the only way out and the
            // listener runs; without one, back or a tap outside may close it.
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(listener == null)
                    .setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK), listener)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away, so the dialog does not outlive its screen.
        hideProgressDialog();
        super.onDestroy();
    }
}
