/*
 * Unchecked exception reporting that a relationship and its symmetric counterpart disagree. It
 * holds the relationship, the source instance and the instances whose links are inconsistent. The
 * message names both relationships.
 */
package com.oracle.determinations.engine.exceptions;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

public final class InconsistentRelationshipException extends DeterminationsEngineException
{
  public InconsistentRelationshipException(Relationship rel, EntityInstance ei, List<EntityInstance> inconsistentList)
   {
    // rel and its symmetric relationship must both be non-null, because their names are read to
    // build the message before any field is set.
    super(MessageFormat.format(MESSAGE_TEXT, rel.getName(), rel.getSymmetricRelationship().getName()));
    m_Relationship = rel;
    m_SourceEntityInstance = ei;
    // The list is wrapped read-only, but the wrapper is a view, so later changes to the caller's
    // list still show through.
    m_InconsistentLinks = Collections.unmodifiableList(inconsistentList);
   }

  public Relationship getRelationship()
   {
    return m_Relationship;
   }

  public EntityInstance getSourceEntityInstance()
   {
    return m_SourceEntityInstance;
   }

  public List<EntityInstance> getInconsistentLinks()
   {
    return m_InconsistentLinks;
   }

  private final Relationship m_Relationship;
  private final EntityInstance m_SourceEntityInstance;
  private final List<EntityInstance> m_InconsistentLinks;

  private static final String MESSAGE_TEXT = "The relationship {0} is in an inconsistent state with its symmetric relationship {1}";

  private static final long serialVersionUID = 306106129395920965L;
 }
