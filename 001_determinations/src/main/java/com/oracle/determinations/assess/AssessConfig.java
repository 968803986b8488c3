package com.oracle.determinations.assess;

import com.oracle.determinations.assess.data.AssessOutcome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 
 * AssessConfig tracks Assess engine user options set
 *
 */
public class AssessConfig {
	/**
	 * Flags start empty, so silent rules, invisible items and relationship resolving are all off
	 * until a setter turns them on.
	 */
	private final EnumSet<AssessDecisionReportFlags> decisionReportFlags = EnumSet.noneOf(AssessDecisionReportFlags.class);
	private boolean showEvents = false;
	private boolean showProperties = false;
	private boolean showVersion = false;
	private boolean profilerEnabled = false;
	/**
	 * Defaults to 0 because it has no initializer. The setter stores any int without a range
	 * check.
	 */
	private int decisionReportNodeLimit;
	/**
	 * Keyed by entity name. Each name maps to one list, and a later add for the same name replaces
	 * the earlier list.
	 */
	private final HashMap<String, List<AssessOutcome>> entityToOutcomesMap = new HashMap<>();

	/**
	 * true to display rules marked as silent in the decision report.
	 * 
	 * @param showSilent
	 */
	public void setShowSilent(boolean showSilent) {
		this.setDecisionReportFlagTo(AssessDecisionReportFlags.ShowSilent,
				showSilent);
	}

	/**
	 * true to display invisible attributes and relationships in the decision
	 * report.
	 * 
	 * @param showInvisible
	 */
	public void setShowInvisible(boolean showInvisible) {
		this.setDecisionReportFlagTo(AssessDecisionReportFlags.ShowInvisible,
				showInvisible);
	}

	/**
	 * true if relationships are to be resolved.
	 * 
	 * @return true if relationships are to be resolved.
	 */
	public boolean resolveRelationships() {
		return this.decisionReportFlags
				.contains(AssessDecisionReportFlags.ResolveRels);
	}

	/**
	 * Sets if relationships are to be resolved.
	 * 
	 * @param resolveRels
	 */
	public void setResolveRelationships(boolean resolveRels) {
		this.setDecisionReportFlagTo(AssessDecisionReportFlags.ResolveRels,
				resolveRels);
	}

	/**
	 * True adds the flag and false removes it. Repeating either call is harmless, since adding a
	 * present flag or removing an absent one changes nothing.
	 */
	private void setDecisionReportFlagTo(AssessDecisionReportFlags f,
			boolean value) {
		if (value) {
			this.decisionReportFlags.add(f);
		} else {
			this.decisionReportFlags.remove(f);
		}
	}

	/**
	 * Set the decision report node limit.
	 * 
	 * @param decisionReportNodeLimit
	 */
	public void setDecisionReportNodeLimit(int decisionReportNodeLimit) {
		this.decisionReportNodeLimit = decisionReportNodeLimit;
	}

	/**
	 * Returns the set decision report node limit.
	 * 
	 * @return the set decision report node limit.
	 * @see #setDecisionReportNodeLimit(int)
	 */
	public int getDecisionReportNodeLimit() {
		return this.decisionReportNodeLimit;
	}

	/**
	 * Returns true if all the rules firing in the engine for this run must be
	 * part of the assess result.
	 * 
	 * @return true if all the rules firing in the engine for this run must be
	 *         part of the assess result.
	 * @see #setShowEvents(boolean)
	 */
	public boolean showEvents() {
		return showEvents;
	}

	/**
	 * Sets whether all the rules firing in the engine for this run must be part
	 * of the assess result.
	 * 
	 * @param display
	 *            true if all the rules firing in the engine for this run must
	 *            be part of the assess result.
	 */
	public void setShowEvents(boolean display) {
		showEvents = display;
	}

	/**
	 * Returns true if all properties of model entities, their instances and
	 * their attributes and relationships must be part of the assess result.
	 * 
	 * @return true if all properties of model entities, their instances and
	 *         their attributes and relationships must be part of the assess
	 *         result.
	 * @see #setShowProperties(boolean)
	 */
	public boolean showProperties() {
		return showProperties;
	}

	/**
	 * Sets whether all properties of model entities, their instances and their
	 * attributes and relationships must be part of the assess result.
	 * 
	 * @param display
	 *            true if all properties of model entities, their instances and
	 *            their attributes and relationships must be part of the assess
	 *            result.
	 */

	public void setShowProperties(boolean display) {
		showProperties = display;
	}

	/**
	 * Add lists of assessOutcomes to be computed in the {@link AssessResult}.
	 * 
	 * @param entityName
	 *            entity for which the lists will be evaluated.
	 * @param outcomeList
	 *            a non-null, non-empty list of Outcomes.
	 * 
	 * @see AssessOutcome
	 */
	public void addAssessOutcomesForEntity(String entityName,
			ArrayList<AssessOutcome> outcomeList) {
		// Replaces, rather than merges with, any list already stored for this name. The caller's
		// list is held by reference, so later edits to it show up here. Null and empty lists are
		// not rejected.
		this.entityToOutcomesMap.put(entityName, outcomeList);
	}

	/**
	 * Checks if outcomes are configured for a given entity.
	 * 
	 * @param entityName
	 * @return true if outcomes are configured for the entity.
	 */
	public boolean hasOutcomesForEntity(String entityName) {
		return this.entityToOutcomesMap.containsKey(entityName);
	}

	/**
	 * Returns list of configured assessOutcome for a given entity.
	 * 
	 * @param entityName
	 * @return list of configured assessOutcome for a given entity, or null if
	 *         none are configured.
	 * @see AssessOutcome
	 */
	public List<AssessOutcome> getOutcomesForEntity(String entityName) {
		// Gives a read-only view over the stored list, so a caller cannot change the configuration
		// through it. An unknown name gives null, not an empty list.
		return this.entityToOutcomesMap.containsKey(entityName) ? Collections
				.unmodifiableList(this.entityToOutcomesMap.get(entityName))
				: null;
	}

	/**
	 * Returns all the entity names in this configuration whose attributes and
	 * relationships are to be resolved by the Assess Engine.
	 * 
	 * @return all the entity names in this configuration whose attributes and
	 *         relationships are to be resolved by the Assess Engine.
	 */
	public Set<String> getEntityNamesWithOutcomes() {
		// A live read-only view, so entities added after this call appear in it.
		return Collections.unmodifiableSet(entityToOutcomesMap.keySet());
	}

	/**
	 * Returns true if the engine version and other session information is
	 * required as a part of the assess result.
	 * 
	 * @return true if the engine version and other session information is
	 *         required as a part of the assess result.
	 * @see #setShowVersion(boolean)
	 */
	public boolean showVersion() {
		return showVersion;
	}

	/**
	 * true if the engine version and other session information is required as a
	 * part of the assess result.
	 * 
	 * @param display
	 */
	public void setShowVersion(boolean display) {
		showVersion = display;
	}

	public Set<AssessDecisionReportFlags> decisionReportFlags() {
		// A live read-only view, so setter calls made later are visible through it.
		return Collections.unmodifiableSet(this.decisionReportFlags);
	}

	/**
	 * Returns true if profiler is enabled for an run
	 * 
	 * @return true if profiler is enabled
	 */
	public boolean profilerEnabled() {
		return this.profilerEnabled;
	}

	/**
	 * Enables profiler for an run.
	 * 
	 * @param profilerEnabled
	 */
	public void setProfilerEnabled(boolean profilerEnabled) {
		this.profilerEnabled = profilerEnabled;
	}

	@Override
	public String toString() {
		// Only the outcomes, flags and the three show options are printed. The profiler setting
		// and the node limit are left out.
		return "AssessConfig { entityToOutcomesMap = " + entityToOutcomesMap
				+ ", decisionReportFlags = " + decisionReportFlags
				+ ", showEvents = " + showEvents + ", showProperties = "
				+ showProperties + ", showVersion = " + showVersion + " }";
	}

}
