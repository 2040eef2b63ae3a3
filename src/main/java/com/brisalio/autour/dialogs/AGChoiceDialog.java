/*
 * Holds a dialog's buttons and which of them counts as preferred, cancel or selected, on top of
 * the base dialog's text and listener handling. Each Choice pairs a label with a Decision and an
 * optional callback, and activate passes that decision to the callback, so one consumer shared by
 * several buttons can tell which one fired. The preset constructor builds standard button sets and
 * marks their preferred and cancel entries; the other constructors take the list as given and
 * leave those marks null.
 */
package com.brisalio.autour.dialogs;

import androidx.core.util.Consumer;

import com.google.common.collect.ImmutableList;
import com.brisalio.autour.S;
import com.brisalio.util.StringUtils;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

public class AGChoiceDialog extends AGDialog
{
	public AGChoiceDialog(@Nullable String title) {
		super(title);
	}

	public AGChoiceDialog(@Nullable String title, @Nullable String message) {
		super(title, message);
	}

	public AGChoiceDialog(@Nullable String title, @Nullable String message, @Nullable Object user) {
		super(title, message, user);
	}

	/**
	 * A null preset makes the switch throw NullPointerException. Every preset choice gets the same
	 * action, so that consumer must branch on the Decision it receives.
	 */
	public AGChoiceDialog(@Nullable String title, @Nullable String message, @Nullable Object user, Preset preset, @Nullable Consumer<Decision> action) {
		super(title, message, user);

		switch(preset) {
		// Reached only by a Preset constant without a case below; it gets a mutable empty list,
		// while the named presets produce immutable lists that throw on add or remove.
		default:
			choices = new LinkedList<>();
			break;
		case OK:
			// With one button the same choice is both preferred and cancel, so code acting on the
			// cancel choice gets a Positive decision.
			choices = ImmutableList.of(
				cancelChoice = preferredChoice = Choice.okButton().withAction(action)
			);
			break;
		case OKCancel:
			choices = ImmutableList.of(
				preferredChoice = Choice.okButton().withAction(action),
				cancelChoice = Choice.cancelButton().withAction(action)
			);
			break;
		case YesNo:
			choices = ImmutableList.of(
				preferredChoice = Choice.yesButton().withAction(action),
				cancelChoice = Choice.noButton().withAction(action)
			);
			break;
		}
	}

	public AGChoiceDialog(@Nullable String title, @Nullable String message, Preset preset, @Nullable Consumer<Decision> action) {
		this(title, message, null, preset, action);
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later changes to it show up in this dialog.
	 */
	public AGChoiceDialog(@Nullable String title, @Nullable String message, @Nullable Object user, List<Choice> choices) {
		super(title, message, user);
		this.choices = choices;
	}

	/**
	 * Copies the varargs into an immutable list, which ImmutableList.copyOf refuses with a
	 * NullPointerException if any element is null.
	 */
	public AGChoiceDialog(@Nullable String title, @Nullable String message, @Nullable Object user, Choice... choices) {
		this(title, message, user, ImmutableList.copyOf(choices));
	}

	public enum Preset
	{
		OK, OKCancel, YesNo
	}

	public static class Choice
	{
		public static Choice okButton() {
			return new Choice(S.OK(), Decision.Positive);
		}

		public static Choice cancelButton() {
			return new Choice(S.CANCEL(), Decision.Negative);
		}

		public static Choice yesButton() {
			return new Choice(S.YES(), Decision.Positive);
		}

		public static Choice noButton() {
			return new Choice(S.NO(), Decision.Negative);
		}

		@Nullable
		private String title;

		@Nullable
		private Consumer<Decision> action;

		private Decision decision;

		public Choice(@Nullable String title, Decision decision) {
			this.title = title;
			this.decision = decision;
		}

		public Choice(@Nullable String title, @Nullable Consumer<Decision> action, Decision decision) {
			this.title = title;
			this.action = action;
			this.decision = decision;
		}

		public Choice(@Nullable Consumer<Decision> action, Decision decision) {
			this.action = action;
			this.decision = decision;
		}

		/**
		 * Mutates this choice and returns it, which lets the factory calls in the preset
		 * constructor set the action inside one expression.
		 */
		public Choice withAction(@Nullable Consumer<Decision> action) {
			this.action = action;

			return this;
		}

		public boolean is(Decision decision) {
			return this.decision == decision;
		}

		public void setTitle(@Nullable String title) {
			this.title = title;
		}

		@Nullable
		public String getTitle() {
			return title;
		}

		public void setAction(@Nullable Consumer<Decision> action) {
			this.action = action;
		}

		/**
		 * Never returns null: a missing action yields a fresh no-op consumer on each call while
		 * the field stays null.
		 */
		public Consumer<Decision> getAction() {
			if(action == null) {
				return new Consumer<Decision>() {
					@Override
					public void accept(Decision decision) {

					}
				};
			}

			return action;
		}

		public Decision getDecision() {
			return decision;
		}

		/**
		 * Does nothing when no action is set, instead of running a no-op as getAction would
		 * supply.
		 */
		public void activate() {
			if(action != null) {
				action.accept(getDecision());
			}
		}

		@Override
		public String toString() {
			return StringUtils.strf("{Choice: %s:%s}", decision, title);
		}
	}

	public enum Decision
	{
		Positive,
		Negative,
		Neutral
	}

	private List<Choice> choices = ImmutableList.of();
	@Nullable
	private Choice selectedChoice;
	@Nullable
	private Choice preferredChoice;
	@Nullable
	private Choice cancelChoice;
	private int choiceRows;
	private boolean indicatePreferredChoice;
	private boolean indicateCancelChoice;

	public List<Choice> getChoices() {
		return choices;
	}

	/**
	 * Also turns on the preferred-choice indicator; preferred and cancel choices are left as they
	 * were and may point at choices no longer in the list.
	 */
	public void setChoices(List<Choice> choices) {
		this.choices = choices;
		indicatePreferredChoice = true;
	}

	/**
	 * Returns the first match in list order, so with two Negative buttons only the earlier is
	 * found; null when none matches or the list is empty.
	 */
	@Nullable
	public Choice choiceFor(Decision decision) {
		for(Choice choice : choices) {
			if(choice.is(decision)) {
				return choice;
			}
		}

		return null;
	}

	@Nullable
	public Choice getPreferredChoice() {
		return preferredChoice;
	}

	/**
	 * Returns its argument so it can be set inline; it is not checked against the list of choices.
	 */
	public Choice setPreferredChoice(@Nullable Choice preferredChoice) {
		this.preferredChoice = preferredChoice;

		return preferredChoice;
	}

	@Nullable
	public Choice getCancelChoice() {
		return cancelChoice;
	}

	public Choice setCancelChoice(@Nullable Choice cancelChoice) {
		this.cancelChoice = cancelChoice;

		return cancelChoice;
	}

	@Nullable
	public Choice getSelectedChoice() {
		return selectedChoice;
	}

	public Choice setSelectedChoice(@Nullable Choice selectedChoice) {
		this.selectedChoice = selectedChoice;

		return selectedChoice;
	}

	public int getChoiceRows() {
		return choiceRows;
	}

	public void setChoiceRows(int choiceRows) {
		this.choiceRows = choiceRows;
	}

	public boolean isIndicatePreferredChoice() {
		return indicatePreferredChoice;
	}

	public void setIndicatePreferredChoice(boolean indicatePreferredChoice) {
		this.indicatePreferredChoice = indicatePreferredChoice;
	}

	public boolean isIndicateCancelChoice() {
		return indicateCancelChoice;
	}

	public void setIndicateCancelChoice(boolean indicateCancelChoice) {
		this.indicateCancelChoice = indicateCancelChoice;
	}
}
