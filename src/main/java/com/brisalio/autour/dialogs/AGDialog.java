/*
 * Base model for a dialog: title, message, footer, an arbitrary context object and display
 * options, plus two listener sets. Every setter except setTransparentBackground notifies each
 * Listener through onDialogChanged. dismiss flips a one-way flag, sends onDialogDismissed once and
 * then drops all Listeners. Key events passed to onKeyEvent by a subclass fan out to the
 * KeyEventListeners, and the dismissed flag makes both add methods refuse new registrations.
 */
package com.brisalio.autour.dialogs;

import android.view.KeyEvent;

import com.brisalio.util.Debug;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

/**
 * A dialog is an action request and/or response mechanism for alerting the user of information
 * and receiving the user's response.
 */
public class AGDialog
{
	@Nullable
	private String title;
	@Nullable
	private String message;
	@Nullable
	private String footer;
	@Nullable
	private Object context;

	private PresentationStyle presentationStyle = PresentationStyle.DEFAULT;
	private boolean canceledOnTouchOutside = true;
	private boolean transparentBackground = false;

	/**
	 * The other constructors all funnel here, filling missing arguments with null.
	 */
	public AGDialog(@Nullable String title, @Nullable String message, @Nullable Object context) {
		this.title = title;
		this.message = message;
		this.context = context;
	}

	protected AGDialog() {
		this(null);
	}

	public AGDialog(@Nullable String title) {
		this(title, null);
	}

	public AGDialog(@Nullable String title, @Nullable String message) {
		this(title, message, null);
	}

	public void setTitle(@Nullable String title)
	{
		this.title = title;
		for( Listener listener : listeners ) {
			listener.onDialogChanged(this);
		}
	}

	@Nullable
	public String getTitle() {
		return title;
	}

	public void setMessage(@Nullable String message)
	{
		this.message = message;
		for( Listener listener : listeners ) {
			listener.onDialogChanged(this);
		}
	}

	@Nullable
	public String getMessage() {
		return message;
	}

	public void setFooter(@Nullable String footer)
	{
		this.footer = footer;
		for( Listener listener : listeners ) {
			listener.onDialogChanged(this);
		}
	}

	@Nullable
	public String getFooter() {
		return footer;
	}

	public void setContext(@Nullable Object context)
	{
		this.context = context;
		for( Listener listener : listeners ) {
			listener.onDialogChanged(this);
		}
	}

	@Nullable
	public Object getContext() {
		return context;
	}

	public void setPresentationStyle(PresentationStyle presentationStyle)
	{
		this.presentationStyle = presentationStyle;
		for( Listener listener : listeners ) {
			listener.onDialogChanged(this);
		}
	}

	public PresentationStyle getPresentationStyle() {
		return presentationStyle;
	}

	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside)
	{
		this.canceledOnTouchOutside = canceledOnTouchOutside;
		for( Listener listener : listeners ) {
			listener.onDialogChanged(this);
		}
	}

	public boolean getCanceledOnTouchOutside() {
		return canceledOnTouchOutside;
	}

	/**
	 * Unlike the other setters, this one notifies no listener.
	 */
	public void setTransparentBackground(boolean transparentBackground)
	{
		this.transparentBackground = transparentBackground;
	}// end setTransparentBackground()

	public boolean hasTransparentBackground()
	{
		return transparentBackground;
	}// end hasTransparentBackground()

	public enum PresentationStyle
	{
		SHEET, ALERT;

		/**
		 * An alias rather than a third constant, so values() lists only SHEET and ALERT.
		 */
		public static final PresentationStyle DEFAULT = SHEET;
	}

	public interface Listener
	{
		void onDialogChanged(AGDialog dialog);
		void onDialogDismissed(AGDialog dialog);
	}

	public interface KeyEventListener
	{
		void onKeyEvent(KeyEvent event);
	}

	/**
	 * Each loop walks a snapshot of these copy-on-write sets, so a callback may add or remove
	 * listeners or dismiss the dialog without ConcurrentModificationException; adding a listener
	 * twice keeps one entry.
	 */
	private final Set<Listener> listeners = new CopyOnWriteArraySet<>();
	private final Set<KeyEventListener> keyEventListeners = new CopyOnWriteArraySet<>();

	private boolean dismissed;

	public synchronized void dismiss()
	{
		if( dismissed ) return; // so you can call this multiple times
		Debug.print("AGDIALOG - Dismissing dialog: "+this);
		// Set before notifying, so a listener that calls dismiss again returns at once instead of
		// recursing.
		dismissed = true;

		for( Listener listener : listeners ) {
			listener.onDialogDismissed(this);
		}
		// Clearing after the loop means no listener gets a later onDialogChanged.
		listeners.clear();
	}

	public boolean isDismissed()
	{
		return dismissed;
	}

	protected void onKeyEvent(KeyEvent event) {
		for(KeyEventListener listener : keyEventListeners) {
			listener.onKeyEvent(event);
		}
	}

	/**
	 * Adds a dialog listener.  If the dialog has been dismissed, will return false
	 * and the listener's {@link Listener#onDialogDismissed(AGDialog)} will be called immediately.
	 * @param listener
	 * @return false if the dialog has been dismissed and the listener will never be called again.
	 */
	public synchronized boolean addListener(Listener listener)
	{
		// This method and dismiss both lock the dialog, so a listener is either registered in time
		// to be notified by dismiss or sees the flag here; it cannot miss the event.
		if( isDismissed() ) {
			listener.onDialogDismissed(this);
			return false;
		}

		return listeners.add(listener);
	}

	public boolean removeListener(Listener listener)
	{
		return listeners.remove(listener);
	}

	public boolean addKeyEventListener(KeyEventListener listener) {
		// Unlike addListener, a late key listener gets no callback, only false.
		if(isDismissed()) {
			return false;
		}

		return keyEventListeners.add(listener);
	}

	public boolean removeKeyEventListener(KeyEventListener listener) {
		return keyEventListeners.remove(listener);
	}
}
