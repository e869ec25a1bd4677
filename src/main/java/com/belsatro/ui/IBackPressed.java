package com.belsatro.ui;

public interface IBackPressed {
    /**
     * Returns true if the fragment consumed Back; MainActivity then skips the default handling.
     */
    boolean onBackPressed();
}
