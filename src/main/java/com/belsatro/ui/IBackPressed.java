package com.belsatro.ui;

/**
 * Single abstract method, so a lambda can implement this interface.
 */
public interface IBackPressed {
    /**
     * The caller decides what a true or false result means.
     */
    boolean onBackPressed();
}
