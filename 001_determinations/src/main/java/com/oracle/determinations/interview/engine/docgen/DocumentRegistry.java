/*
 * Maps document ids to templates for one locale in insertion order, so the id listing follows the
 * order in which templates were registered; the locale is used only by toString.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.interview.engine.InterviewRulebase;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Holds the document templates of one locale of a policy model, by document id. Entries are only
 * added and never removed.
 */
public final class DocumentRegistry
{
  private final String locale;
  /**
   * A LinkedHashMap keeps first-insertion order, so replacing a template under an existing id
   * leaves that id at its original position.
   */
  private final LinkedHashMap<String, DocumentTemplate> documentsById = new LinkedHashMap<String, DocumentTemplate>();

  /**
   * The registry does not keep the rulebase; the templates carry what they need.
   */
  public DocumentRegistry(InterviewRulebase rulebase, String locale)
  {
    this.locale = locale;
  }

  /**
   * A later document with the same id replaces the earlier one.
   */
  public void addDocument(DocumentTemplate document)
  {
    // A null document fails here, because its id is read before anything is stored.
    this.documentsById.put(document.getId(), document);
  }

  /**
   * Returns null, rather than throwing, when no document has the id.
   */
  public DocumentTemplate getDocumentById(String id)
  {
    return this.documentsById.get(id);
  }

  public boolean hasDocument(String id)
  {
    return this.documentsById.containsKey(id);
  }

  /**
   * The ids in the order the documents were added, as a read-only view.
   */
  public Collection<String> getAllDocumentIds()
  {
    // The view is live, so ids added later also appear in a collection that was returned earlier.
    return Collections.unmodifiableCollection(this.documentsById.keySet());
  }

  @Override
  public String toString()
  {
    return "DocumentRegistry { locale = " + this.locale + " ; documents = " + this.documentsById.keySet() + " }";
  }
}
