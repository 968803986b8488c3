/*
 * Represents one node in a decision report tree, tied to an entity instance and optionally to an
 * attribute or a relationship, depending on which constructor builds it. Children are held in a
 * list created on the first addChild call. That method also filters out duplicate attribute nodes
 * for the same instance, and lets a node with a relevance start date replace one without. A
 * package-private traversed flag lets callers mark nodes already visited, and rule tags are
 * attached after construction through setRuleTags.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DecisionReportNode implements Serializable {
   private Attribute m_Attribute = null;
   private EntityInstance m_EntityInstance;
   /**
    * Stays null until the first child is added, which is what isLeaf reports. getChildren hands
    * out a read-only view or an empty list.
    */
   private List<DecisionReportNode> m_Children = null;
   private Relationship m_Relationship = null;
   private Relevance m_Relevance;
   /**
    * Starts false and is set to true only by markTraversed.
    */
   private boolean m_Traversed;
   private final int m_NodeId;
   private RuleTagCollection m_RuleTags;
   private static final long serialVersionUID = 6214419916057902593L;

   /**
    * An entity-only node has no attribute or relationship, so both text getters return null, and
    * its relevance is Relevance.ALWAYS.
    */
   protected DecisionReportNode(int nodeId, EntityInstance entityInstance) {
      this.m_NodeId = nodeId;
      this.m_Attribute = null;
      this.m_EntityInstance = entityInstance;
      this.m_Relevance = Relevance.ALWAYS;
   }

   protected DecisionReportNode(int nodeId, Attribute attr, EntityInstance entityInstance, Relevance relevance) {
      this.m_NodeId = nodeId;
      this.m_Attribute = attr;
      this.m_EntityInstance = entityInstance;
      this.m_Relevance = relevance;
   }

   protected DecisionReportNode(int nodeId, Relationship rel, EntityInstance entityInstance) {
      this.m_NodeId = nodeId;
      this.m_EntityInstance = entityInstance;
      this.m_Relationship = rel;
      this.m_Relevance = Relevance.ALWAYS;
   }

   public int getNodeId() {
      return this.m_NodeId;
   }

   public boolean isLeaf() {
      return this.m_Children == null;
   }

   public List<DecisionReportNode> getChildren() {
      return this.m_Children == null?Collections.emptyList():Collections.unmodifiableList(this.m_Children);
   }

   boolean isTraversed() {
      return this.m_Traversed;
   }

   void markTraversed() {
      this.m_Traversed = true;
   }

   public Attribute getAttribute() {
      return this.m_Attribute;
   }

   public EntityInstance getEntityInstance() {
      return this.m_EntityInstance;
   }

   public Relationship getRelationship() {
      return this.m_Relationship;
   }

   public YearMonthDay getStartRelevance() {
      return this.m_Relevance.getStartDate();
   }

   public YearMonthDay getEndRelevance() {
      return this.m_Relevance.getEndDate();
   }

   public String getAttributeText() {
      return this.m_Attribute != null?this.m_Attribute.getSubstitutedText(this.m_EntityInstance, SentenceForm.CURRENT):null;
   }

   public String getRelationshipText() {
      return this.m_Relationship != null?this.m_Relationship.getSubstitutedText(this.m_EntityInstance):null;
   }

   public String getCurrentText() {
      // An attribute takes precedence over a relationship, and a node with neither yields null.
      return this.m_Attribute != null?this.m_Attribute.getSubstitutedText(this.m_EntityInstance, SentenceForm.CURRENT):(this.m_Relationship != null?this.m_Relationship.getSubstitutedText(this.m_EntityInstance):null);
   }

   /**
    * Returns whether the node was added. Attribute nodes are matched to existing children by
    * identity of both attribute and entity instance. A new node without a start relevance is
    * rejected on any match. A new node with a start relevance replaces the first match that lacks
    * one and lands at the end of the list.
    */
   boolean addChild(DecisionReportNode node) {
      if(this.m_Children == null) {
         this.m_Children = new ArrayList(5);
         this.m_Children.add(node);
         return true;
      } else {
         int i;
         if(node.getAttribute() != null) {
            DecisionReportNode existingNode;
            if(node.getStartRelevance() == null) {
               for(i = 0; i < this.m_Children.size(); ++i) {
                  existingNode = this.m_Children.get(i);
                  if(existingNode.getAttribute() == node.getAttribute() && existingNode.getEntityInstance() == node.getEntityInstance()) {
                     return false;
                  }
               }
            } else {
               for(i = 0; i < this.m_Children.size(); ++i) {
                  existingNode = this.m_Children.get(i);
                  if(existingNode.getAttribute() == node.getAttribute() && existingNode.getEntityInstance() == node.getEntityInstance()) {
                     if(existingNode.getStartRelevance() == null) {
                        // Returning straight after the removal means the loop never uses the
                        // shifted index.
                        this.m_Children.remove(i);
                        this.m_Children.add(node);
                        return true;
                     }
                  }
               }
            }
         }

         // The class does not override equals, so this check rejects only the very same node
         // object.
         if(!this.m_Children.contains(node)) {
            this.m_Children.add(node);
            return true;
         } else {
            return false;
         }
      }
   }

   protected void setRuleTags(RuleTagCollection ruleTags) {
      this.m_RuleTags = ruleTags;
   }

   public List<RuleTag> getRuleTags() {
      return this.m_RuleTags != null?this.m_RuleTags.getRuleTags():Collections.emptyList();
   }

   public String toString() {
      StringBuffer b = new StringBuffer("DecisionReportNode[");
      b.append("id=");
      b.append(this.m_NodeId);
      if(this.m_Relationship != null) {
         b.append(" rel=");
         b.append(this.m_Relationship);
      }

      if(this.m_Attribute != null) {
         b.append(" attr=");
         b.append(this.m_Attribute);
      }

      b.append("]");
      return b.toString();
   }
}
