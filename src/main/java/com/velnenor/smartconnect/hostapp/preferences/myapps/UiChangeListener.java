package com.velnenor.smartconnect.hostapp.preferences.myapps;

/**
 * Every caller checks for null, so registering a listener is optional.
 */
public interface UiChangeListener {

    /** the update adapter method called once the apps lists were changed */
    void updateAdapter();

    /** the update spinner method called once the sort was changed */
    void updateSpinner();

    /** shows a message when switching to custom sort on first show */
    void showMessage();
}
