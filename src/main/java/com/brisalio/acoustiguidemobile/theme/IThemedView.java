/*
 * Lets callers reach a themed view's Themer, for example to apply its look again or to change its
 * id.
 */
package com.brisalio.acoustiguidemobile.theme;

/**
 * A view that takes its look from the theme.
 */
public interface IThemedView {
    Theme.Themer getThemer();
}
