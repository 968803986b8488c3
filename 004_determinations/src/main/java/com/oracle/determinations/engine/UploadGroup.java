package com.oracle.determinations.engine;

import java.util.HashSet;
import java.util.List;

/**
 * <p>
 * Exposes information about file upload elements of entities.
 * </p>
 *
 */
public final class UploadGroup {

    private final Entity ent;
    private final int slot;
    private final String name;
    private final int maxFiles;
    private final String filePrefix;
    /**
     * The whitelist set is held by reference and returned as is, so changes made by the caller or
     * the creator are shared.
     */
    private final HashSet<String> extWhiteList;

    /**
     * Package-private, so groups are built inside the engine package. All fields are stored
     * without checks.
     */
    UploadGroup(Entity ent, int slot, String name, int maxFiles, String filePrefix, HashSet<String> extWhiteList) {
        this.ent = ent;
        this.slot = slot;
        this.name = name;
        this.maxFiles = maxFiles;
        this.filePrefix = filePrefix;
        this.extWhiteList = extWhiteList;
    }

    /**
     * <p>
     * Returns the entity to which this uploadgroup belongs.
     * </p>
     *
     * @return The entity to which this uploadgroup belongs.
     */
    public Entity getEntity() {
        return ent;
    }

    /**
     * <p>
     * Returns the slot of the uploadgroup within the owning entity.
     * </p>
     *
     * @return The slot of the uploadgroup within the owning entity.
     */
    public int getSlot() {
        return slot;
    }

    /**
     * <p>
     * Returns the name of the uploadgroup.
     * </p>
     *
     * @return The name of the uploadgroup.
     */
    public String getName() {
        return name;
    }

    /**
     * <p>
     * Returns the maximum number of files that may be specified for this uploadgroup.
     * </p>
     *
     * @return The maximum number of files that may be specified for this uploadgroup.
     */
    public int getMaximumFiles() {
        return maxFiles;
    }

    /**
     * <p>
     * Returns the prefix of the file name associated with files mapped to this upload group or null if none is set.
     * </p>
     *
     * @return The prefix of the file name associated with files mapped to this upload group or null.
     */
    public String getMappingFilePrefix() {
        // Returns the raw prefix, before any substitution. Use getSubstitutedFilePrefix for the
        // expanded text.
        return filePrefix;
    }

    /**
     * <p>
     * Returns the prefix of the file name associated with files mapped to this upload group with substitutions
     * expanded in the context of the specified instance.
     * </p>
     *
     * @param inst The entity instance that is associated with this upload group instance.
     *
     * @return The prefix of the file name with substitutions expanded or null if no prefix is set.
     */
    public String getSubstitutedFilePrefix(EntityInstance inst) {
        // A null prefix returns null without calling SubstitutionUtils. Otherwise substitutions
        // are expanded against inst on each call.
        return (filePrefix != null) ? SubstitutionUtils.getSubstitutedText(filePrefix, inst) : null;
    }

    /**
     * <p>
     * Returns the set of file extensions that are valid for this upload group.
     * </p>
     *
     * @return The set of file extensions that are valid for this upload group.
     */
    public HashSet<String> getExtWhiteList() {
        return extWhiteList;
    }

    /**
     * <p>
     * Returns the files that are mapped to this upload group. The specified entity instance must belong to the entity
     * on which this upload group is defined.
     * </p>
     *
     * @param inst The entity instance from which the files are retrieved.
     *
     * @return The files that are mapped to this upload group.
     */
    public List<UploadFile> getFiles(EntityInstance inst) {
        // The entity check compares references, not equals. An instance of any other Entity object
        // throws IllegalArgumentException before the uploads are read.
        if (inst.getEntity() != this.ent)
            throw new IllegalArgumentException("Entity instance does nto belong to entity " + this.ent.getName());
        return inst.getUploads(this);
    }

}
