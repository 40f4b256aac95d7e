package com.zenmeren.cointeractiveviewer.menu.listeners;

/**
 * Told which item of which menu the user picked.
 */
public interface IOnListItemSelected {
    void onListItemSelected(String listId, String itemKey);
}
