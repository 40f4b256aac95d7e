package com.zenmeren.cointeractiveviewer.model;

/**
 * AUTOMATIC lets the orientation choose the direction in which pages turn.
 */
public enum ChangePageMode {
    AUTOMATIC, HORIZONTAL, VERTICAL
}
