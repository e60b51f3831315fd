package com.solvadex.zmartremote.pro.domain;

/**
 * Receives start and end notices for database setup so a caller can show and dismiss progress
 * while an upgrade runs.
 */
public interface ZRIRCodesModelControllerDelegate {

    /**
     * to be called when database starts the database set up tasks, in particular upgrading the database to a newer version
     * for example, the caller can be a view model that now may display a progress dialog
     */

    abstract void databaseDidStartUpgrading();

    /**
     * called at the end of the database upgrade, to inform the caller that upgrading is done
     * the caller can now dismiss a progress dialog
     */

    abstract void databaseDidFinishUpgrading();


}
