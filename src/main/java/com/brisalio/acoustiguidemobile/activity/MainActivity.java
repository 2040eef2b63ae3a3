package com.brisalio.acoustiguidemobile.activity;

/**
 * Base of the home screen.
 */
public abstract class MainActivity extends ActivityBase {
}
