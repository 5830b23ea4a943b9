package com.renvino.connectandroidclient;

/**
 * The toolbar's Settings screen: the user's settings are those the profile screen edits.
 */
public class SettingsActivity extends ProfileViewController {}
