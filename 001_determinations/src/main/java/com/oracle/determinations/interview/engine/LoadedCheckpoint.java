/*
 * Restores an interview session from a zipped snapshot into the given rulebase. load wraps the
 * stream in a zip container, and doLoad first reads SessionMetadata.xml to map the snapshot's
 * entity, attribute, relationship and upload ids onto the current rulebase, collecting them in the
 * shared CheckpointMetadata along with the set of entities whose data is dropped. UserData.xml is
 * then rebuilt into an InterviewUserData through those maps, legacy attachments.xml is applied if
 * present, and goal state and app data are read last. The metadata maps must be filled before user
 * data is read, because every attribute, relationship and upload in the user data is resolved
 * through them. When ignoreStaleData is set, entries that no longer fit the rulebase are logged
 * and skipped; otherwise they raise SessionRestoreException.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.checkpoints.CheckpointLoader;
import com.oracle.determinations.interview.engine.data.model.InstanceIdentifierType;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.SessionPersistenceException;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.upgrade.versions.UpgradeRulebase_12_2_13;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Result of restoring one snapshot; instances come only from load, and the getters return what
 * doLoad filled in.
 */
public final class LoadedCheckpoint {
	private final static Logger logger = LogManager.getLogger(LoadedCheckpoint.class);

	/**
	 * Built by loadUserData; stays null until that step runs.
	 */
	private InterviewUserData data;
	/**
	 * Taken from the "state" entry of the goal info, so it is null when that key is absent.
	 */
	private String goalState;
	private String releaseVersion;
	/**
	 * True when the snapshot's rulebase-id differs from the target rulebase's id; this enables the
	 * text-based attribute fallback in validateMetadata.
	 */
	private boolean rulebaseChanged;
	/**
	 * Stays null when the snapshot holds neither AppData.json nor AppData.
	 */
	private JSONObject appData;

	private final FilesContainer container;
	private final Rulebase rb;
	/**
	 * When true, snapshot entries that no longer map onto the rulebase are skipped and logged at
	 * debug level instead of aborting the restore.
	 */
	private final boolean ignoreStaleData;

	/**
	 * Lookup tables shared by all loading steps: validateMetadata writes them and the user-data
	 * and attachment readers only read them.
	 */
	private final CheckpointMetadata metadata;

	/**
	 * Built lazily on first use by getLegacyAttachmentInstance and reused for every later legacy
	 * attachment.
	 */
	Map<InterviewInstanceIdentifier, InterviewEntityInstance> legacyInstanceMap;

	private LoadedCheckpoint(FilesContainer container, Rulebase rb, boolean ignoreStaleData) {
		this.rb = rb;
		this.container = container;
		this.ignoreStaleData = ignoreStaleData;
		metadata = new CheckpointMetadata();
	}

	/**
	 * Runs the steps in a fixed order: metadata, expansion of lost entities, user data, legacy
	 * attachments, goal info, app data.
	 */
	private void doLoad() {
		try {
			validateMetadata();

			// If we are ignoring stale data by losing data under a missing parent entity,
			// then lose data for all child entity instances that are children of missing
			// parents.
			if (this.ignoreStaleData) {
				// use a copy so we are not changing the collection we are actively iterating.
				HashSet<Entity> lostChildEntities = new HashSet<Entity>();
				// Each lost entity pulls in all of its descendants; for example, if A is lost and
				// A has child B with child C, the copy ends up holding A, B and C.
				for (Entity ent : this.metadata.lostDataEntities) {
					lostChildEntities.add(ent);
					this.loseChildEntityData(ent, lostChildEntities);
				}
				// Merged only after the loop, because adding to lostDataEntities while iterating
				// it would throw ConcurrentModificationException.
				this.metadata.lostDataEntities.addAll(lostChildEntities);
			}

			// Must follow the expansion above, since readEntityInstData skips containment elements
			// for any entity in the lost set.
			loadUserData();
			// Handle legacy attachments
			if (container.hasFile("attachments.xml")) {
				loadLegacyAttachments();
			}

			// The JSON form is preferred; the plain "GoalInfo" form is the fallback, and a
			// snapshot with neither cannot be restored.
			InputStream goalStr = container.getFileStream("GoalInfo.json");
			HashMap<String, String> goalInfo;
			try {
				if (goalStr != null) {
					goalInfo = CheckpointLoader.readJsonStringMap(goalStr);
				} else {
					goalStr = container.getFileStream("GoalInfo");
					if (goalStr == null)
						throw new SessionRestoreException("Snapshot is missing goal info");

					goalInfo = CheckpointLoader.readStringMap(goalStr);
				}
			} finally {
				// Close failures are ignored, since the goal info has already been read by this
				// point.
				if (goalStr != null) {
					try {
						goalStr.close();
					} catch (IOException ex) {
					}
				}
			}
			goalState = goalInfo.get("state");

			// App data is optional, so a snapshot without either form leaves appData null without
			// failing.
			InputStream appDataStr = container.getFileStream("AppData.json");
			try {
				if (appDataStr != null) {
					appData = new JSONObject(appDataStr);
				} else {
					appDataStr = container.getFileStream("AppData");
					if (appDataStr != null) {
						// The plain key/value map is wrapped so callers always receive a
						// JSONObject whichever form was stored.
						appData = new JSONObject(CheckpointLoader.readStringMap(appDataStr));
					}
				}
			} finally {
				if (appDataStr != null) {
					try {
						appDataStr.close();
					} catch (IOException ex) {
					}
				}
			}
		} catch (IOException | ClassNotFoundException ex) {
			// Read and deserialization errors are wrapped so that callers only ever see
			// SessionRestoreException.
			throw new SessionRestoreException("Error reading snapshot: " + ex.getMessage(), ex);
		}
	}

	// Adds all child entities of parent to lostChildren (Depth-first)
	private void loseChildEntityData(Entity parent, HashSet<Entity> lostChildren) {
		// Recursion depth follows the depth of the entity tree; the HashSet makes repeated visits
		// harmless.
		for (Entity child : parent.getChildEntities()) {
			lostChildren.add(child);
			loseChildEntityData(child, lostChildren);
		}
	}
	
	public InterviewUserData getSessionData() {
		return this.data;
	}

	public String getGoalState() {
		return goalState;
	}

	public String getReleaseVersion() {
		return this.releaseVersion;
	}

	public JSONObject getAppData() {
		return this.appData;
	}

	/**
	 * Returns the live set, so changes made by a caller also affect this checkpoint.
	 */
	public HashSet<Entity> getLostDataEntities() {
		return this.metadata.lostDataEntities;
	}
	
	public boolean isRulebaseChanged() {
		return this.rulebaseChanged;
	}

	/**
	 * A SessionRestoreException passes through unchanged; any other failure, including zip reading
	 * errors, is wrapped in one.
	 */
	public static LoadedCheckpoint load(InputStream snapshot, Rulebase rulebase, boolean ignoreStaleData) {
		try {
			FilesContainerWithZip container = new FilesContainerWithZip(snapshot);
			LoadedCheckpoint cp = new LoadedCheckpoint(container, rulebase, ignoreStaleData);
			cp.doLoad();
			return cp;
		} catch (SessionRestoreException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SessionRestoreException("Error restoring session: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Walks each ent element, checks that the entity and its attrs, rels and uploads still fit the
	 * rulebase, and registers accepted ones in metadata by their snapshot id. Each rejection
	 * either throws or, with ignoreStaleData, logs and skips the element.
	 */
	private void validateMetadata() {
		XMLWalker xr = null;
		try {
			try (InputStream metaDataStr = container.getFileStream("SessionMetadata.xml")) {
				if (metaDataStr == null)
					throw new SessionRestoreException("Snapshot is missing metadata");

				xr = new XMLWalker(metaDataStr);
				xr.enterRequiredElement("session-metadata");

				releaseVersion = xr.getAttribute("product-version");
				String cpRbId = xr.getAttribute("rulebase-id");
				// Only the rulebase id is compared; a changed id does not fail the restore by
				// itself.
				this.rulebaseChanged = !cpRbId.equals(rb.getID());
				if (this.rulebaseChanged)
					logger.info("attempting to restore session into a rulebase that has changed. Source Rulebase: "
							+ cpRbId + ". Target rulebase: " + rb.getID());

				while (xr.enterElement("ent")) {
					String entId = xr.getAttribute("id");
					// Defaults to null, which is how a global entity with no parent is recorded.
					String parentEntId = xr.getAttribute("parent", null);

					Entity ent = rb.getEntity(entId);
					// An unknown entity is skipped without being added to lostDataEntities,
					// because there is no Entity object to record.
					if (ent == null) {
						String entMissingMsg = "Entity does not exist in rulebase: " + entId;
						if (this.ignoreStaleData) {
							logger.debug(entMissingMsg);
							xr.skip();
							xr.leaveElement();
							continue;
						} else
							throw new SessionRestoreException(entMissingMsg);
					}

					// Walks up the ancestors; because ent elements are handled in document order,
					// a parent counts as lost only if an earlier element marked it so.
					if (this.ignoreStaleData && !ent.isGlobal()) {
						boolean parentDataLost = false;
						Entity parent = ent.getParentEntity();
						while (parent != null) {
							if (this.metadata.lostDataEntities.contains(parent)) {
								parentDataLost = true;
								break;
							}
							parent = parent.getParentEntity();
						}

						if (parentDataLost) {
							this.metadata.lostDataEntities.add(ent);
							xr.skip();
							xr.leaveElement();
							continue;
						}
					}

					// The recorded parent must match the current one: a global entity must have
					// none, and for example a snapshot parent "household" fails for an entity
					// whose current parent is named "person".
					if ((ent.isGlobal() && parentEntId != null)
							|| (!ent.isGlobal() && !ent.getParentEntity().getName().equals(parentEntId))) {
						String parentChangedMsg = "Parent of entity '" + entId + "' has changed. Expected: "
								+ (parentEntId == null ? "<no parent>" : parentEntId) + " Actual: "
								+ (ent.getParentEntity() == null ? "<no parent>" : ent.getParentEntity().getName());
						if (this.ignoreStaleData) {
							logger.debug(parentChangedMsg);
							this.metadata.lostDataEntities.add(ent);
							xr.skip();
							xr.leaveElement();
							continue;
						} else
							throw new SessionRestoreException(parentChangedMsg);
					}

					// A missing is-inferred attribute counts as true, so only entities explicitly
					// recorded as user-created are checked against being inferred or externally
					// loaded now.
					boolean isInferred = xr.getAttribute("is-inferred", "true").equalsIgnoreCase("true");
					if (!isInferred && (ent.isInferred() || ent.canLoadExternally())) {
						String changedToInferredMsg = "Can not map data for entity '" + entId
								+ "' because the entity is no longer user created.";
						if (this.ignoreStaleData) {
							logger.debug(changedToInferredMsg);
							this.metadata.lostDataEntities.add(ent);
							xr.skip();
							xr.leaveElement();
							continue;
						} else
							throw new SessionRestoreException(changedToInferredMsg);
					}

					// Containment types are compatible when they are equal or when the snapshot
					// recorded ONE_TO_ONE.
					if (parentEntId != null && !ent.isGlobal()) {
						RelationshipType containRelType = RelationshipType.fromText(xr.getAttribute("rel-type"));
						if (containRelType != ent.getContainingRelationship().getRelationshipType()
								&& containRelType != RelationshipType.ONE_TO_ONE) {

							String relTypeChangedMsg = "Can not map data for entity '" + entId
									+ "' because the containment relationship type is incompatible. Expected '"
									+ containRelType.getName() + "'. Actual: '"
									+ ent.getContainingRelationship().getRelationshipType().getName() + "'.";

							if (this.ignoreStaleData) {
								logger.debug(relTypeChangedMsg);
								this.metadata.lostDataEntities.add(ent);
								xr.skip();
								xr.leaveElement();
								continue;
							} else
								throw new SessionRestoreException(relTypeChangedMsg);
						}
					}

					// Registered only after every check passes, so entById holds just the entities
					// whose data will be restored.
					metadata.entById.put(entId, ent);

					String el;
					// Each child element is entered here and left at the end of the loop, except
					// the skip paths, which leave it themselves before continuing.
					while ((el = xr.enterElement()) != null) {
						if (el.equals("attr")) {
							// Do we need to validate a client-provided attribute id?
							String attrId = xr.getAttribute("id");

							byte attrType = AttributeType.fromString(xr.getAttribute("type"));
							String text = xr.getAttribute("text");

							Attribute attr = ent.getAttribute(attrId);
							// Fall back to validating by matching the attribute text. The text must match
							// exactly.
							if (attr == null && this.rulebaseChanged) {
								for (Attribute candidate : ent.getAttributes()) {
									String attrTxt = candidate.getStaticText(ent.getRulebase().getDefaultLocale(),
											SentenceForm.BASIC);
									if (text.equals(attrTxt)) {
										logger.info("Found attribute with text '" + text + "' in entity '"
												+ ent.getName() + "'. Old id: " + attrId + " New id: "
												+ candidate.getName());
										attr = candidate;
										break;
									}
								}
							}
							if (attr == null) {
								String missingAttrMsg = "Attribute '" + attrId + ":" + text
										+ "' does not exist in entity '" + ent.getName() + "'.";
								if (this.ignoreStaleData) {
									logger.debug(missingAttrMsg);
									xr.skip();
									xr.leaveElement();
									continue;
								} else
									throw new SessionRestoreException(missingAttrMsg);
							}

							// 0xc masks the multi-value bits of the attribute type
							if ((((attrType & 0xc) > 0)
									&& ((attr.getValueType() & 0xc) == 0))
									|| (((attrType & 0xc) == 0)
											&& (attrType != attr.getValueType()))) {
								// Reached when the snapshot type is multi-valued but the current
								// one is not, or when the snapshot type is single-valued and not
								// exactly equal to the current type.
								String attrTypeErr = "Can not restore value into attribute '" + attr.getName()
										+ "' in entity '" + ent.getName()
										+ "' due to incompatible type change. Old type: "
										+ AttributeType.toString(attrType) + ". New type: "
										+ AttributeType.toString(attr.getValueType());
								if (this.ignoreStaleData) {
									logger.debug(attrTypeErr);
									xr.skip();
									xr.leaveElement();
									continue;
								} else
									throw new SessionRestoreException(attrTypeErr);
							}
							// Keyed by the snapshot's attribute id rather than the new name, so
							// readEntityInstData can resolve the ids found in UserData.xml.
							metadata.attrById.put(attrId, attr);
						} else if (el.equals("rel")) {
							String relId = xr.getAttribute("id");

							RelationshipType relType = RelationshipType.fromText(xr.getAttribute("type"));
							String targetEntId = xr.getAttribute("target-ent");
							// Looked up by both relationship id and source entity id.
							Relationship rel = rb.getRelationship(relId, entId);
							String relErrMsg = null;

							// Checks run in order and the first failure sets the message. Inferred
							// relationships are still accepted when they identify this entity.
							// Types fit when they are equal, when the snapshot had ONE_TO_ONE, or
							// when the current type is MANY_TO_MANY; for example, snapshot
							// ONE_TO_MANY against current MANY_TO_MANY passes, but the reverse
							// fails.
							if (rel == null) relErrMsg = "Relationship '" + relId + "' with source entity '" + entId
									+ "' does not exist in the rulebase.";
							else if (!rel.isPrimaryDirection()) relErrMsg = "Can not map data for relationship '" + relId
									+ "' because it is no longer the primary direction.";
							else if (rel.isInferred() && ent.getIdentifyingRelationship() != rel) relErrMsg = "Can not map data for relationship '" + relId
											+ "' because it is now inferred.";
							else if (!rel.getTargetEntity().getName().equals(targetEntId)) relErrMsg = "Can not map data for relationship '" + relId
									+ "' because the target entity has changed.  Expected '" + targetEntId
									+ "'. Actual: '" + rel.getTargetEntity().getName() + "'.";
							else if (relType != rel.getRelationshipType() && relType != RelationshipType.ONE_TO_ONE
									&& rel.getRelationshipType() != RelationshipType.MANY_TO_MANY) relErrMsg = "Can not map data for relationship '" + relId
											+ "' because the type is incompatible. Expected '" + relType.getName()
											+ "'. Actual: '" + rel.getRelationshipType().getName() + "'.";

							// With ignoreStaleData, the condition re-tests the same cases that set
							// relErrMsg, so the element is logged and skipped; otherwise the
							// message is thrown.
							if (relErrMsg != null) {
								if (this.ignoreStaleData && (rel == null || !rel.isPrimaryDirection()
										|| (rel.isInferred() && ent.getIdentifyingRelationship() != rel)
										|| !rel.getTargetEntity().getName().equals(targetEntId) || (relType != rel
												.getRelationshipType()
												&& relType != RelationshipType.ONE_TO_ONE 
												&& rel.getRelationshipType() != RelationshipType.MANY_TO_MANY))) {
									logger.debug(relErrMsg);
									xr.skip();
									xr.leaveElement();
									continue;
								} else{
									throw new SessionRestoreException(relErrMsg);
								}
							}

							// Keyed by snapshot relationship id, which is how readRefRels resolves
							// the ref-rels entries.
							metadata.relById.put(relId, rel);
						} else if (el.equals("upload")) {
							// An upload group missing under ignoreStaleData is simply not
							// registered, so readEntityInstData later skips uploads with that
							// name.
							String uploadName = xr.getAttribute("name");
							UploadGroup group = ent.getUploadGroup(uploadName);
							if (group != null) {
								metadata.uploadById.put(group.getName(), group);
							} else if (!this.ignoreStaleData) {
								throw new SessionRestoreException(
										"Upload \"" + uploadName + "\" does not exist in entity \"" + entId + "\".)");
							}
						} else {
							// Unknown child elements are fatal whatever ignoreStaleData says.
							throw new SessionRestoreException("Unexpected element metadata element: " + el);
						}
						xr.leaveElement();
					}
					xr.leaveElement();
				}
				// Closes session-metadata after all ent elements have been read.
				xr.leaveElement();
			}
		} catch (SessionRestoreException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SessionRestoreException("Error reading checkpoint metadata: " + ex.getMessage(), ex);
		} finally {
			// The walker is closed quietly so that a close failure cannot hide the original
			// exception.
			if (xr != null) {
				try {
					xr.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Reads the global instance tree first and the reference relationships afterwards, so every
	 * instance exists before readRefRels looks up source instances.
	 */
	private void loadUserData() {
		try {
			try (InputStream xmlData = container.getFileStream("UserData.xml")) {
				if (xmlData == null)
					throw new SessionRestoreException("Snapshot is missing user data.");

				XMLWalker xr = new XMLWalker(xmlData);
				// Replaces any previous data; all instances are created beneath this object's
				// global instance.
				data = new InterviewUserData();

				xr.enterElement("user-data");

				xr.enterElement("global-inst");
				// Recursively builds the whole instance tree below the global instance.
				readEntityInstData(xr, data.getGlobalInstance());
				xr.leaveElement();
				readRefRels(xr);

				xr.leaveElement();
			}
		} catch (IOException ex) {
			throw new SessionRestoreException("Error reading user data: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Handles the children of one instance element; every case ends at the leaveElement after the
	 * switch, including those that skip their element.
	 */
	private void readEntityInstData(XMLWalker xr, InterviewEntityInstance inst) {
		String el;
		while ((el = xr.enterElement()) != null) {
			switch (el) {
			case "attr":
				String id = xr.getAttribute("id");

				// Values are parsed in GMT, so stored date and time values are read independently
				// of the server's default time zone.
				Object val = AttributeValueXmlUtils.parseAttributeValue(xr, TimeZone.getTimeZone("GMT"));

				Attribute attr = this.metadata.attrById.get(id);
				// Ids that validateMetadata rejected are absent from attrById, which is how stale
				// attributes are dropped here.
				if (attr == null) {
					if (this.ignoreStaleData) {
						xr.skip();
						break;
					} else
						throw new SessionRestoreException("Attribute '" + id + "' does not exist in entity '"
								+ rb.getEntity(inst.getEntityId()).getName() + "'.");
				}

				// A value that fails current input validation is dropped silently under
				// ignoreStaleData while the rest of the instance still loads.
				try {
					attr.checkInputValidation(val);
					inst.setAttribute(attr.getName(), val);
				} catch (Exception ex) {
					if (!this.ignoreStaleData)
						throw new SessionRestoreException("Can not set value for attribute \"" + id
								+ "\" in entity instance \"" + inst.getIdentifier()
								+ "\" due to a change in input restrictions: " + ex.getMessage(), ex);
				}
				break;
			case "ent":
				String entId = xr.getAttribute("id");

				Entity ent = rb.getEntity(entId);

				// Skips whole containments for lost entities and, under ignoreStaleData, for
				// entities no longer in the rulebase.
				if ((ent == null && this.ignoreStaleData)
						|| ((ent != null && this.metadata.lostDataEntities.contains(ent)))) {
					xr.skip();
					break;
				}

				// The complete flag is stored per parent instance and entity and is also passed to
				// each child created below.
				boolean complete = xr.getAttribute("complete").equals("true");
				data.setContainmentComplete(inst.getIdentifier(), entId, complete);

				while (xr.enterElement("inst")) {
					String instName = xr.getAttribute("name");
					// Each child is created under the current instance and filled recursively
					// before the next sibling, building the tree depth-first.
					InterviewEntityInstance childInst = data.createInstance(new InterviewInstanceIdentifier(entId, instName), inst.getIdentifier(), complete,
							(byte) 2);
					readEntityInstData(xr, childInst);
					xr.leaveElement();
				}
				break;
			case "upload":
				String name = xr.getAttribute("group-name");
				UploadGroup group = this.metadata.uploadById.get(name);
				if (group == null) {
					if (this.ignoreStaleData) {
						// Checks that the element has content before skipping it, so that an empty
						// upload element can be dropped.
						if (xr.hasElement()) xr.skip();
						break;
					} else
						throw new SessionRestoreException(
								"Can not restore attachments because the upload group does not exist: " + name);
				}

				// Read files and sort out ones with disallowed file-extension

				List<UploadFile> files = new ArrayList<UploadFile>();
				// A null whitelist allows every extension. For example, with a whitelist holding
				// only a PDF extension, an executable file is dropped under ignoreStaleData and
				// otherwise throws.
				while (xr.enterElement("file")) {
					UploadFile f = loadUpload(xr);

					if ((group.getExtWhiteList() != null) && (!group.getExtWhiteList().contains(f.getFileExtension()))) {
						if (this.ignoreStaleData) {
							xr.leaveElement();
							continue;
						} else
							throw new SessionPersistenceException("Can not set data for upload \"" + name
									+ "\" in entity instance \"" + inst.getIdentifier() + "\": file \"" + f.getFileName()
									+ "\" has a banned extension.");
					}
					files.add(f);
					xr.leaveElement();
				}

				// Validate file count
				if (group.getMaximumFiles() > 0 && (files.size() > group.getMaximumFiles())) {
					throw new SessionPersistenceException("Can not set data for upload \"" + name
							+ "\" in entity instance \"" + inst.getIdentifier() + "\": attachments exceed limit.");
				}

				// Store files in instance data
				inst.setUploads(name, files);
				break;
			case "signature":
				// A signature is read the same way as an upload file and replaces the instance's
				// signature.
				UploadFile f = loadUpload(xr);
				inst.setNewSignature(f);
				break;
			default:
				throw new SessionRestoreException("Unexpected element: " + el);
			}
			xr.leaveElement();
		}
	}

	/**
	 * Passes the container so that file contents are read from the same snapshot archive.
	 */
	private UploadFile loadUpload(XMLWalker xr) {
		return CheckpointLoader.readUpload(xr, container);
	}

	/**
	 * Reads ref-rels under user-data; each rel lists a source instance name and its target
	 * instance names.
	 */
	private void readRefRels(XMLWalker xr) {
		xr.enterElement("ref-rels");
		while (xr.enterElement("rel")) {
			String id = xr.getAttribute("id");
			String srcInstName = xr.getAttribute("src-inst-name");
			List<String> targets = new ArrayList<String>();
			while (xr.enterElement("target")) {
				String targetInstName = xr.getAttribute("inst-name");
				targets.add(targetInstName);
				xr.leaveElement();
			}
			// The rel element is fully consumed and left before any check, so the continue paths
			// below leave the walker in the right place.
			xr.leaveElement();

			Relationship rel = this.metadata.relById.get(id);
			if (rel == null) {
				if (this.ignoreStaleData)
					continue;
				else
					throw new SessionRestoreException(
							"All instances of relationship '" + id + "' from '" + srcInstName + "' to '"
									+ StringUtils.join(targets, ", ") + "' are invalid and were dropped");
			}

			InterviewEntityInstance srcInst = data.findInstance(rel.getSourceEntity().getName(), srcInstName);
			// Under ignoreStaleData, links are dropped when the target entity was not mapped or
			// when either end belongs to a lost entity.
			if (this.ignoreStaleData) {
				if (!(metadata.entById.containsKey(rel.getTargetEntity().getName()))
						|| metadata.lostDataEntities.contains(rel.getSourceEntity())
						|| metadata.lostDataEntities.contains(rel.getTargetEntity()))
					continue;
			}
			srcInst.setRelationship(id, targets);
		}
		xr.leaveElement();
	}

	/**
	 * Restores attachments.xml entries whose contents are stored under "attachments/". Signatures
	 * are set on their owner at once; other files are grouped by owner and then assigned to the
	 * owner entity's upload group.
	 */
	private void loadLegacyAttachments() {
		InputStream attachStr = container.getFileStream("attachments.xml");
		if (attachStr == null) throw new SessionRestoreException("Snapshot is missing attachments information");

		HashMap<InterviewInstanceIdentifier, List<UploadFile>> filesByInstance = new HashMap<InterviewInstanceIdentifier, List<UploadFile>>();
		try (XMLWalker xr = new XMLWalker(attachStr)) {
			xr.enterElement("attachments");
			while (xr.enterElement("file")) {
				String fileName = xr.getAttribute("filename");
				String path = "attachments/" + fileName;

				String entityId = xr.getAttribute("owner-entity-id", null);

				// Skips files owned by entities that were not mapped or were lost; a missing owner
				// entity id means the file belongs to the global instance.
				if ((this.ignoreStaleData)
						&& ((entityId != null) && ((!metadata.entById.containsKey(entityId)) || metadata.lostDataEntities
								.contains(rb.getEntity(entityId))))) {
					xr.skip();
					xr.leaveElement();
					continue;
				}

				String instanceName = xr.getAttribute("owner-instance-name", null);

				String strIsSignature = xr.getAttribute("is-signature", Boolean.toString(false));
				boolean isSignature = Boolean.parseBoolean(strIsSignature);

				// Falls back to the global identifier when either owner attribute is missing.
				InterviewInstanceIdentifier ownerId = ((entityId != null) && (instanceName != null))
						? new InterviewInstanceIdentifier(entityId, instanceName)
						: InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;

				byte[] contents = container.getFile(path, false);
				UploadFile f = new UploadFile(contents, fileName);

				if (isSignature) {
					InterviewEntityInstance interviewInst = getLegacyAttachmentInstance(ownerId);
					interviewInst.setNewSignature(f);
				} else {
					List<UploadFile> files = filesByInstance.get(ownerId);
					if (files == null) {
						files = new ArrayList<UploadFile>();
						filesByInstance.put(ownerId, files);
					}
					files.add(f);
				}
				xr.leaveElement();
			}

			for (Map.Entry<InterviewInstanceIdentifier, List<UploadFile>> entry : filesByInstance.entrySet()) {
				InterviewInstanceIdentifier instId = entry.getKey();

				Entity ent = rb.getEntity(instId.getEntityId());
				if (ent == null) throw new SessionRestoreException(
						"Can not restore attachments because the entity does not exist: " + instId.getEntityId());

				// The upload group name is derived from the entity's text by the rulebase upgrade
				// helper.
				String uploadName = UpgradeRulebase_12_2_13.makeUploadGroupName(ent.getText());
				UploadGroup group = ent.getUploadGroup(uploadName);

				if (group == null) {
					if (this.ignoreStaleData) continue;
					else
						throw new SessionRestoreException(
								"Can not restore attachments because the upload group does not exist: " + uploadName);
				}

				// Store files in instance data
				InterviewEntityInstance inst = getLegacyAttachmentInstance(instId);
				// Here the limit counts files before extension filtering; for example, with a
				// maximum of two, three files throw even if one of them would be filtered out.
				if (group.getMaximumFiles() > 0 && (entry.getValue().size() > group.getMaximumFiles())) {
					throw new SessionPersistenceException("Can not set data for upload \"" + uploadName
							+ "\" in entity instance \"" + instId + "\": attachments exceed limit.");
				}

				// i advances only when a file is kept, because remove(i) shifts the next file into
				// slot i. For example, with only the first and third extensions allowed, [a, b, c]
				// keeps a, removes b while i stays 1, then keeps c.
				for (int i = 0; i < entry.getValue().size();) {
					final UploadFile f = entry.getValue().get(i);
					if ((group.getExtWhiteList() != null) && (!group.getExtWhiteList().contains(f.getFileExtension()))) {
						if (this.ignoreStaleData) {
							entry.getValue().remove(i);
							continue;
						} else
							throw new SessionPersistenceException("Can not set data for upload \"" + uploadName
									+ "\" in entity instance \"" + inst.getIdentifier() + "\": file \"" + f.getFileName()
									+ "\" has a banned extension.");
					}
					i++;
				}
				// The list passed on holds only the files that survived filtering.
				inst.setUploads(uploadName, entry.getValue());
			}
		}
	}

	/**
	 * Resolves an owner identifier through the corrected instance map. On a miss it searches the
	 * entity's instances by parent instance name plus identifying attribute value or relationship
	 * target, and returns null when nothing matches.
	 */
	public InterviewEntityInstance getLegacyAttachmentInstance(InterviewInstanceIdentifier identifier) {
		if (this.legacyInstanceMap == null)
			this.legacyInstanceMap = getLegacyInstanceMap();

		InterviewEntityInstance inst = this.legacyInstanceMap.get(identifier);
		if (inst == null) {
			Entity ent = this.rb.getEntity(identifier.getEntityId());
			// If we cant find the instance from the InterviewInstanceIdentifier, that
			// probably means the identifier type on the entity has changed. Just try to find
			// it based on parent/name.
			// If that finds nothing, then somethings wrong.
			if (ent != null) {
	            // Returns the first instance under a parent with the same instance name whose
	            // identifying attribute value equals the identifier's value.
	            if (identifier.getType() == InstanceIdentifierType.IdentifyingAttribute
	                && ent.getIdentifyingAttribute() != null) {
					String parent = identifier.getParent().getInstanceName();
					String idAtt = ent.getIdentifyingAttribute().getName();
					Object idAttVal = identifier.getIdAttrVal();

					List<InterviewEntityInstance> instList = this.data.getInstancesForEntity(identifier.getEntityId());
					if (instList != null) {
						for (InterviewEntityInstance knownInst : instList) {
							if (!parent.equals(knownInst.getParentIdent().getInstanceName()))
								continue;
	
							if (knownInst.hasAttributeValue(idAtt) && (idAttVal.equals(knownInst.getValue(idAtt)))) {
								return knownInst;
							}
						}
					}
	            } else if (identifier.getType() == InstanceIdentifierType.IdentifyingRelationship
	                && ent.getIdentifyingRelationship() != null) {
					// Returns the first instance under a parent with the same instance name whose
					// identifying relationship includes the identifier's target instance name.
					List<InterviewEntityInstance> instList = this.data.getInstancesForEntity(identifier.getEntityId());
					String parent = identifier.getParent().getInstanceName();
					String relName = ent.getIdentifyingRelationship().getName();
					String relTarget = identifier.getIdRelTarget().getInstanceName();
					if (instList != null) {
						for (InterviewEntityInstance knownInst : instList) {
							if (!parent.equals(knownInst.getParentIdent().getInstanceName()))
								continue;
							if (knownInst.hasRelationship(relName) && knownInst.getTargets(relName).contains(relTarget)) {
								return knownInst;
							}
						}
					}
	            }
			}
		}
		return inst;
	}

	/**
	 * Maps corrected identifiers to loaded instances. Non-inferred instances keep their
	 * identifiers; inferred ones are re-identified from their identifying attribute value or from
	 * the corrected target of their identifying relationship, always under their parent's
	 * corrected identifier.
	 */
	private Map<InterviewInstanceIdentifier, InterviewEntityInstance> getLegacyInstanceMap() {
		Map<InterviewInstanceIdentifier, InterviewEntityInstance> correctedInstanceMap = new HashMap<InterviewInstanceIdentifier, InterviewEntityInstance>();
		Map<InterviewInstanceIdentifier, InterviewInstanceIdentifier> correctedIdentifierMap = new HashMap<InterviewInstanceIdentifier, InterviewInstanceIdentifier>();
		Map<String, List<InterviewEntityInstance>> allInstances = this.data.getAllInstancesByEntity();

		// Traverse entities in order so we always process the parent of an instance
		// before its children. This way we can correct identifiers.
		List<Entity> unprocessedEnts = new ArrayList<Entity>(allInstances.size());
		// Candidates are listed in rulebase order, limited to entities that have loaded instances.
		for (Entity ent : this.rb.getEntities()) {
			if (allInstances.containsKey(ent.getName())) {
				unprocessedEnts.add(ent);
			}
		}

		// Every entity present in the data must still exist, whatever ignoreStaleData says.
		for (String entName : allInstances.keySet()) {
			Entity ent = this.rb.getEntity(entName);
			if (ent == null) throw new SessionRestoreException("Entity does not exist in rulebase: " + entName);
		}

		// lastCount is used to terminate if we complete a loop with fewer unprocessed
		// entities than when we started the loop
		int lastCount = unprocessedEnts.size() + 1;

		// Passes repeat while entities remain and the last pass removed some; for example, going
		// from 5 to 2 entities continues, and a pass that leaves 2 of 2 stops, leaving those
		// instances out of the map.
		while ((!unprocessedEnts.isEmpty()) && (unprocessedEnts.size() < lastCount)) {
			lastCount = unprocessedEnts.size();

			List<Relationship> inferringRelationships = new ArrayList<Relationship>();

			// Spin through all entities and set up their instances 1st. Then attach the
			// inferring relationships in a 2nd loop.
			for (Entity ent : new ArrayList<Entity>(unprocessedEnts)) {
				List<InterviewEntityInstance> entInstances = allInstances.get(ent.getName());

				// This entity has no instances, no point processing it
				if ((entInstances == null) || (entInstances.isEmpty())) {
					// Entities with no instances are removed so they cannot block their children.
					unprocessedEnts.remove(ent);
					continue;
				}

				// Hold this entity back if it depends on an unprocessed parent
				if (unprocessedEnts.contains(ent.getParentEntity())) continue;

				// Reached only once the parent entity has been processed, so parent identifiers
				// are already present in correctedIdentifierMap.
				if (!ent.isInferred()) {
					for (InterviewEntityInstance inst : entInstances) {
						InterviewInstanceIdentifier ident = inst.getIdentifier();
						correctedIdentifierMap.put(ident, ident);
						correctedInstanceMap.put(ident, inst);
					}
				} else {
					// Relationship-identified entities are deferred and stay unprocessed, which
					// also holds back their children until a later pass.
					if (ent.getIdentifyingRelationship() != null) {
						inferringRelationships.add(ent.getIdentifyingRelationship());
						continue;
					}

					for (InterviewEntityInstance inst : entInstances) {
						InterviewInstanceIdentifier origIdent = inst.getIdentifier();
						InterviewInstanceIdentifier parentIdent = correctedIdentifierMap.get(inst.getParentIdent());
						// The new identifier is built from the value of the entity's identifying
						// attribute under the corrected parent identifier.
						InterviewInstanceIdentifier correctedIdent = new InterviewInstanceIdentifier(ent, inst.getAttributeValues().
							get(ent.getIdentifyingAttribute().getName()), parentIdent);
						correctedIdentifierMap.put(origIdent, correctedIdent);
						correctedInstanceMap.put(correctedIdent, inst);
					}
				}
				unprocessedEnts.remove(ent);
			}

			// Set up all instances of inferring relationships
			for (Relationship rel : inferringRelationships) {
				// Deferred until both the source's parent entity and the target entity have been
				// processed.
				Entity sourceEnt = rel.getSourceEntity();
				Entity targetEnt = rel.getTargetEntity();

				if (unprocessedEnts.contains(sourceEnt.getParentEntity())
						|| unprocessedEnts.contains(targetEnt)) {
					continue;
				}
				for (InterviewEntityInstance inst : allInstances.get(sourceEnt.getName())) {
					InterviewInstanceIdentifier parentIdent = correctedIdentifierMap.get(inst.getParentIdent());

					// Go back to the existing instance to find the user friendly name of the
					// target.
					// We do not need to use a corrected identifier here since we are operating on
					// old instances.
					String uncorrectedTargetName = inst.getTargets(rel.getName()).get(0);
					// Only the first target is used; its original name locates the instance whose
					// identifier is then corrected.
					InterviewEntityInstance uncorrectedTarget = this.data.findInstance(targetEnt.getName(), uncorrectedTargetName);
					InterviewInstanceIdentifier uncorrectedTargetId = uncorrectedTarget.getIdentifier();
					InterviewInstanceIdentifier correctTargetId = correctedIdentifierMap.get(uncorrectedTargetId);

					InterviewInstanceIdentifier correctedIdent = 
					    new InterviewInstanceIdentifier(sourceEnt, correctTargetId, parentIdent);
					// Storing the original-to-corrected mapping lets children and later
					// relationship targets of this instance be corrected as well.
					correctedIdentifierMap.put(inst.getIdentifier(), correctedIdent);
					correctedInstanceMap.put(correctedIdent, inst);
				}
				unprocessedEnts.remove(sourceEnt);
			}
		}

		return correctedInstanceMap;
	}

	/**
	 * Lookup tables keyed by the snapshot's ids: attributes across all entities, entities,
	 * relationships, upload groups by name, plus the set of entities whose data is dropped.
	 */
	private final static class CheckpointMetadata {
		private HashMap<String, Attribute> attrById;
		private HashMap<String, Entity> entById;
		private HashMap<String, Relationship> relById;
		private HashMap<String, UploadGroup> uploadById;
		private HashSet<Entity> lostDataEntities;

		private CheckpointMetadata() {
			attrById = new HashMap<String, Attribute>();
			entById = new HashMap<String, Entity>();
			relById = new HashMap<String, Relationship>();
			uploadById = new HashMap<String, UploadGroup>();
			lostDataEntities = new HashSet<Entity>();
		}
	}
}
