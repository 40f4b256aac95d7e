package com.zenmeren.cointeractiveviewer.activities;

/**
 * Receives what the user does with the search view of the bar.
 */
public interface ISearchListener {
    void onSearchViewClosed();

    void onSearchViewSubmit(String text);

    void onSearchViewTextChanged(String text);
}
