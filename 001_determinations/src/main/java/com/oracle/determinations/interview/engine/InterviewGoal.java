/*
 * Finds, stores and moves the interview's position inside a screen order. getGoal instantiates the
 * order and lands on its first incomplete shown screen. getGoalState packs the screen and order
 * ids into one string, and getGoalFromState splits that string after the fourth separator and
 * re-instantiates the order. getNextState walks the order's items to pick the following screen.
 * Goals never change: every move returns a new goal that shares the session and the screen order
 * instance.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.exceptions.GoalExhaustionException;
import com.oracle.determinations.interview.engine.exceptions.InvalidGoalStateException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * The place an interview has reached: a screen order, instantiated for the session's current data,
 * and the screen being shown. A goal is a snapshot; after the data changes it is rebuilt from its
 * goal state ({@link #getGoalFromState}), which names the screen order and the screen.
 * <p>
 * A screen of the order is incomplete when it is shown and still has an editable, relevant value
 * that is unknown, or a mandatory value that is not collected. The goal is known when no screen of
 * the order is incomplete.
 */
public final class InterviewGoal {

	/**
	 * Separates the screen id from the screen order id in a goal state. Screen ids are made of
	 * four parts joined by the same separator, so the order id is everything after the fourth.
	 * Example: "qs$s1$global$global$Main".
	 */
	private static final char STATE_SEPARATOR = ScreenService.ID_SEPERATOR.charAt(0);
	private static final int SCREEN_ID_PARTS = 4;

	private final InterviewSession session;
	private final ScreenOrderInstance screenOrderInstance;
	private final InterviewScreen screen;

	/**
	 * The screen is null only for the short-lived goal in getGoalFromState, which exists just to
	 * call investigateFrom.
	 */
	private InterviewGoal(InterviewSession session, ScreenOrderInstance screenOrderInstance, InterviewScreen screen) {
		this.session = session;
		this.screenOrderInstance = screenOrderInstance;
		this.screen = screen;
	}

	/**
	 * Creates the goal of a screen order, at its first incomplete screen or, when the goal is
	 * already known, at its last shown screen.
	 *
	 * @throws GoalExhaustionException if there is no screen order or none of its screens is shown
	 */
	public static InterviewGoal getGoal(InterviewSession session, ScreenOrder screenOrder) {
		if (screenOrder == null) {
			throw new GoalExhaustionException("The policy model has no screen order for locale " + session.getLocale());
		}
		ScreenOrderInstance soi = new ScreenOrderInstance(screenOrder, session);
		List<ScreenOrderScreenInstance> shown = getShownScreens(soi);
		if (shown.isEmpty()) {
			throw new GoalExhaustionException("Screen order '" + screenOrder.getId() + "' has no screen to show.");
		}
		ScreenOrderScreenInstance first = findIncomplete(shown);
		// When every shown screen is complete, the last shown one is used, so a known goal still
		// has a screen. Since shown is not empty here, get cannot fail.
		return new InterviewGoal(session, soi, (first != null ? first : shown.get(shown.size() - 1)).getScreen());
	}

	/**
	 * Rebuilds a goal from its goal state against the session's current data.
	 *
	 * @throws InvalidGoalStateException if the state is malformed or names no screen order
	 * @throws com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException if the
	 *         screen, or the entity instance it is shown for, no longer exists
	 */
	public static InterviewGoal getGoalFromState(InterviewSession session, String goalState) {
		// Each pass searches from just after the previous hit, so after four passes sep points at
		// the fourth separator. For "qs$s1$global$global$Main" the hits are at 2, 5, 12 and 19,
		// giving screen id "qs$s1$global$global" and order id "Main". A null state, or one with
		// fewer than four separators, leaves sep at -1.
		int sep = -1;
		for (int i = 0; i < SCREEN_ID_PARTS && goalState != null; i++) {
			sep = goalState.indexOf(STATE_SEPARATOR, sep + 1);
			if (sep < 0) {
				break;
			}
		}
		if (sep < 0) {
			throw new InvalidGoalStateException("Invalid goal state: " + goalState);
		}
		String screenId = goalState.substring(0, sep);
		// Everything after the fourth separator is the order id, even if it contains separators
		// itself.
		String orderId = goalState.substring(sep + 1);
		ScreenOrder order = session.getRulebase().getScreenOrderById(session.getLocale(), orderId);
		if (order == null) {
			throw new InvalidGoalStateException("Goal state names an unknown screen order: " + goalState);
		}
		// The order is instantiated afresh, so which screens show and which are complete follow
		// the current data, not the data at the time the state was written.
		return new InterviewGoal(session, new ScreenOrderInstance(order, session), null).investigateFrom(screenId);
	}

	/**
	 * @return a goal on the same screen order instance that shows the given screen, which need not
	 *         be part of the order
	 */
	public InterviewGoal investigateFrom(String screenId) {
		// A screen that belongs to the order comes from its instance in the order. Any other id,
		// including a null one, falls back to the screen service.
		ScreenOrderScreenInstance item = screenId != null ? this.screenOrderInstance.getScreenItemInstance(screenId) : null;
		InterviewScreen target = item != null ? item.getScreen() : this.session.getScreenService().getScreen(screenId);
		return new InterviewGoal(this.session, this.screenOrderInstance, target);
	}

	/**
	 * Works out the screen that follows this goal's screen. A linear interview goes to the first
	 * incomplete screen of the order, wherever it is, since earlier screens have to be completed
	 * first. A random access interview goes to the next shown screen, and only at the end of the
	 * order back to an incomplete one. Otherwise the next shown screen is taken; after the last
	 * screen the goal stays where it is.
	 */
	public InterviewGoal getNextState(boolean randomAccess) {
		List<ScreenOrderScreenInstance> shown = getShownScreens(this.screenOrderInstance);
		ScreenOrderScreenInstance after = null;
		boolean passed = false;
		// The first shown screen after the current one, in item order, becomes after. passed is
		// set only after the current screen has been checked, so the current screen itself is
		// never chosen. If the current screen is not in the order, after stays null.
		for (ScreenOrderItemInstance item : this.screenOrderInstance.getAllItems()) {
			if (item instanceof ScreenOrderScreenInstance) {
				ScreenOrderScreenInstance scr = (ScreenOrderScreenInstance) item;
				if (passed && shown.contains(scr)) {
					after = scr;
					break;
				}
				passed |= scr.getScreen().getId().equals(this.screen.getId());
			}
		}
		ScreenOrderScreenInstance incomplete = findIncomplete(shown);
		// Example: shown screens are A, B and C, the current one is B, and A is incomplete. Linear
		// picks A; random access picks C. From C, random access finds no after and goes to A; with
		// nothing incomplete either, the goal is returned unchanged.
		ScreenOrderScreenInstance next = randomAccess ? (after != null ? after : incomplete)
				: (incomplete != null ? incomplete : after);
		return next != null ? new InterviewGoal(this.session, this.screenOrderInstance, next.getScreen()) : this;
	}

	/**
	 * @return the screen id and screen order id, for URLs and checkpoints
	 */
	public String getGoalState() {
		// Screen id, one separator, then the order id: the layout that getGoalFromState parses.
		return this.screen.getId() + STATE_SEPARATOR + getId();
	}

	/**
	 * @return the id of the screen order
	 */
	public String getId() {
		return this.screenOrderInstance.getScreenOrder().getId();
	}

	/**
	 * @return true when no shown screen of the order is incomplete
	 */
	public boolean isKnown() {
		// Worked out again on each call rather than stored.
		return findIncomplete(getShownScreens(this.screenOrderInstance)) == null;
	}

	public InterviewScreen getScreen() {
		return this.screen;
	}

	public ScreenOrderInstance getScreenOrderInstance() {
		return this.screenOrderInstance;
	}

	public InterviewSession getSession() {
		return this.session;
	}

	@Override
	public String toString() {
		return "InterviewGoal { state = " + getGoalState() + " }";
	}

	/**
	 * Keeps the order's item order and only the screen items whose shouldShow is true; other item
	 * kinds are dropped.
	 */
	private static List<ScreenOrderScreenInstance> getShownScreens(ScreenOrderInstance soi) {
		List<ScreenOrderScreenInstance> shown = new ArrayList<>();
		for (ScreenOrderItemInstance item : soi.getAllItems()) {
			if (item instanceof ScreenOrderScreenInstance && ((ScreenOrderScreenInstance) item).shouldShow()) {
				shown.add((ScreenOrderScreenInstance) item);
			}
		}
		return shown;
	}

	/**
	 * Returns the first incomplete screen in list order, or null when all are complete or the list
	 * is empty.
	 */
	private static ScreenOrderScreenInstance findIncomplete(List<ScreenOrderScreenInstance> shown) {
		for (ScreenOrderScreenInstance scr : shown) {
			if (scr.hasEditableUnknownRelevant() || scr.isHasUncollectedMandatory()) {
				return scr;
			}
		}
		return null;
	}
}
