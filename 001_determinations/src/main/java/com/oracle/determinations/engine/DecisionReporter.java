/*
 * Builds a tree of DecisionReportNode objects from the enter, leave and mark callbacks that a
 * backward-chaining evaluation sends for attribute and relationship instances. An enter that
 * returns true pushes entries onto parallel instance, object and tag stacks, and usually onto the
 * node stack, and the matching leave pops them again. Because leave calls remove stack tops
 * unconditionally, they must follow only an enter that returned true. Nodes are reused per
 * instance, attribute and relevance, and per instance and relationship, so a repeated visit
 * attaches the existing node instead of building a new one. Options decide whether silent,
 * invisible, hypothetical and irrelevant items are shown, and a node limit aborts the report with
 * an exception.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.exceptions.DecisionReportLimitExceededException;
import com.oracle.determinations.util.collections.OPAStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds per-chain state; startBackwardChain resets the current node and node count, but
 * m_NextNodeId is never reset, so node ids keep increasing across chains run through one reporter.
 */
final class DecisionReporter implements BackwardChainReporter {
  private DecisionReportOptions m_Options;
  /**
   * When true, startBackwardChain creates a root node for the entity instance, so every reported
   * item becomes a descendant of it.
   */
  private final boolean m_EventReport;
  private int m_NextNodeId = ( 0 );
  /**
   * Path of nodes whose dependencies are being traversed; the top is the parent for newly reported
   * nodes.
   */
  private OPAStack<DecisionReportNode> m_CurrentNodeStack;
  /**
   * Node that new children attach to; when it is null the first reported node takes its place, and
   * getRootNode returns it.
   */
  private DecisionReportNode m_CurrentNode;
  // stack of current attr instance local to this expression evaluation
  private ArrayList<EntityInstance> m_CurrentEntityInstanceStack;
  /**
   * Parallel to m_CurrentEntityInstanceStack, holding the Attribute or Relationship entered at the
   * same index; a matching pair already on the path marks a cycle.
   */
  private ArrayList<Object> m_CurrentObjectStack;
  // stack of current entity instance item local to this expression evaluation
  private ArrayList<EntityInstance> m_CurrentEntityInstanceItemStack = ( new ArrayList<EntityInstance>() );
  /**
   * Parallel to m_CurrentEntityInstanceItemStack; the three item stacks together identify an
   * instance, target and relationship triple on the current path.
   */
  private ArrayList<EntityInstance> m_CurrentEntityInstanceItemTargetStack = ( new ArrayList<EntityInstance>() );
  private ArrayList<Relationship> m_CurrentEntityInstanceItemRelationshipStack = ( new ArrayList<Relationship>() );

  /**
   * One entry per traversing enter call (null) and per tagged expression (its tags); the top entry
   * gives the active tags merged into attribute nodes.
   */
  private ArrayList<RuleTagCollection> m_CurrentTagStack = ( new ArrayList<RuleTagCollection>() );

  /**
   * Keyed by instance, then attribute, then relevance, so one attribute reported under two
   * relevances yields two distinct nodes.
   */
  private final Map<EntityInstance,Map<Attribute,Map<Relevance,DecisionReportNode>>> m_ReportNodeLookup;
  /**
   * Same shape as m_ReportNodeLookup but used for silent visits, so silent and non-silent nodes
   * for one attribute never share traversal state.
   */
  private final Map<EntityInstance,Map<Attribute,Map<Relevance,DecisionReportNode>>> m_SilentReportNodeLookup;
  /**
   * Relationship nodes are keyed only by instance and relationship; relevance is not part of the
   * key.
   */
  private final Map<EntityInstance,Map<Relationship,DecisionReportNode>> m_RelReportNodeLookup;
  /**
   * Counts every node lookup, including reuse of an existing node, and is checked against the
   * option limit in countNode.
   */
  private int m_NodeCount;

  /**
   * Defaults to RELEVANT options without an event root node.
   */
  public DecisionReporter() {
    this(DecisionReportOptions.RELEVANT,false);
  }

  public DecisionReporter(DecisionReportOptions pOptions) {
    this(pOptions,false);
  }

  protected DecisionReporter(DecisionReportOptions pOptions,boolean pEventReport) {
    this.m_Options = pOptions;
    this.m_ReportNodeLookup = ( new HashMap<EntityInstance,Map<Attribute,Map<Relevance,DecisionReportNode>>>() );
    this.m_SilentReportNodeLookup = ( new HashMap<EntityInstance,Map<Attribute,Map<Relevance,DecisionReportNode>>>() );
    this.m_RelReportNodeLookup = ( new HashMap<EntityInstance,Map<Relationship,DecisionReportNode>>() );
    this.m_CurrentNodeStack = ( new OPAStack<DecisionReportNode>() );
    this.m_CurrentEntityInstanceStack = ( new ArrayList<EntityInstance>() );
    this.m_CurrentObjectStack = ( new ArrayList<Object>() );
    this.m_CurrentNode = null;
    this.m_EventReport = pEventReport;
  }

  /**
   * With event reporting, the root node is created, pushed and counted before any item, so the
   * first attribute or relationship becomes its child instead of the root.
   */
  public void startBackwardChain(EntityInstance pEntityInstance) {
    this.m_CurrentNode = null;
    this.m_NodeCount = ( 0 );
    if( this.m_EventReport ) {
      this.m_CurrentNode = new DecisionReportNode(this.m_NextNodeId++,pEntityInstance);
      this.m_CurrentNodeStack.push(this.m_CurrentNode);
      countNode();
    }
  }
  
  /**
   * Clears the lookups so the next chain builds fresh nodes, but leaves m_CurrentNode set so
   * getRootNode still returns the finished tree; only the attribute and relationship stacks and
   * the tag stack are checked for balance.
   */
  public void endBackwardChain() { 
    this.m_ReportNodeLookup.clear();
    this.m_SilentReportNodeLookup.clear();
    this.m_CurrentNodeStack.clear();
    this.m_RelReportNodeLookup.clear();
    
    if( !this.m_CurrentEntityInstanceStack.isEmpty() || !this.m_CurrentObjectStack.isEmpty() || !this.m_CurrentTagStack.isEmpty() )
      throw new IllegalStateException("DecisionReporter object stack was not correctly balanced"); 
  }


  
  /**
   * Show-irrelevant plus show-relevance gives ALL_WITH_RELEVANCE, show-irrelevant alone gives ALL,
   * and otherwise RELEVANT is returned whatever the relevance option says.
   */
  public BackwardChainFlags getFlags() {
    if( this.m_Options.isShowIrrelevant() )
      if( this.m_Options.isShowRelevance() )
          return BackwardChainFlags.ALL_WITH_RELEVANCE;
      else
        return BackwardChainFlags.ALL;
    else
      return BackwardChainFlags.RELEVANT;
  }
  
  /**
   * Returns whether the caller should traverse this relationship's dependencies; a true result
   * must be matched by leaveRelationshipInstance with the same flags.
   */
  public boolean enterRelationshipInstance(EntityInstance pInstance,Relationship pRelationship,boolean pSilent,boolean pInvisible,
                                           Relevance pExpressionRelevance,RuleTagCollection pTags)
  {
    boolean pTraverseDependencies;
    DecisionReportNode pNode;
    boolean pNewlyCreatedNode;
    boolean pSkipProcessing;

    // A flag survives only when the options hide that kind of item; for example, silent=true with
    // isShowSilent true becomes false and the relationship is reported normally.
    pSilent = pSilent && !this.m_Options.isShowSilent();
    pInvisible = pInvisible && !this.m_Options.isShowInvisible();
    pSkipProcessing = pInvisible;

    // If the same instance and relationship are already on the path, the visit is forced silent so
    // the recursion cannot loop.
    for( int i=0;i<this.m_CurrentEntityInstanceStack.size();++i ) {
      if( (this.m_CurrentEntityInstanceStack.get(i) == pInstance) &&
          (this.m_CurrentObjectStack.get(i) == pRelationship) )
      {
        pSilent = true;
        break;
      }
    }
    // Invisible or hidden hypothetical relationships get no node, but dependencies are still
    // traversed unless silent; the parallel stacks are pushed below, and the leave call skips the
    // node pop for the same reason.
    if( pSkipProcessing || (pInstance.isHypothetical() && !this.m_Options.isShowHypothetical()) ) {
      // we're not interested in processing this node - behave as though it is silent
      pTraverseDependencies = !pSilent;
    } else {
      Map<Relationship,DecisionReportNode> pNodeLookupByEntityInstance = this.m_RelReportNodeLookup.get(pInstance);
      if( pNodeLookupByEntityInstance == null ) {
        pNodeLookupByEntityInstance = new HashMap<Relationship,DecisionReportNode>();
        this.m_RelReportNodeLookup.put(pInstance,pNodeLookupByEntityInstance);
      }
      if( pNodeLookupByEntityInstance.containsKey(pRelationship) ) {
        pNode = pNodeLookupByEntityInstance.get(pRelationship);
        pNewlyCreatedNode = false;
      } else {
        pNode = new DecisionReportNode(this.m_NextNodeId++,pRelationship,pInstance);
        pNodeLookupByEntityInstance.put(pRelationship,pNode);
        pNewlyCreatedNode = true;
      }
      // Counted on every visit, so revisiting a shared relationship can still reach the node
      // limit.
      countNode();
      pNode.setRuleTags(RuleTagCollection.merge(pNode.getRuleTags(),pTags));
      if( this.m_CurrentNode == null )
        this.m_CurrentNode = pNode;
      else
        this.m_CurrentNode.addChild(pNode);

      
      // Only a newly created, non-silent node becomes the current parent; a revisited node is
      // attached as a child but not expanded again.
      if( pNewlyCreatedNode && !pSilent ) {
        this.m_CurrentNodeStack.push(pNode);
        this.m_CurrentNode = pNode;
        pTraverseDependencies = true;
      } else
        pTraverseDependencies = false;
    }
    if( pTraverseDependencies ) {
      this.m_CurrentEntityInstanceStack.add(pInstance);
      this.m_CurrentObjectStack.add(pRelationship);
      // A null tag entry keeps the tag stack aligned with the object stacks and hides outer
      // tagged-expression tags from this relationship's dependencies.
      this.m_CurrentTagStack.add(null);
    }
    return pTraverseDependencies;
  }

  /**
   * Recomputes the skip decision from the same options, so it pops the node stack only when the
   * matching enter pushed onto it.
   */
  public void leaveRelationshipInstance(EntityInstance pInstance,Relationship pRelationship,boolean pSilent,boolean pInvisible) {
    pSilent = pSilent && !this.m_Options.isShowSilent();
    pInvisible = pInvisible && !this.m_Options.isShowInvisible();

    boolean pSkipProcessing = (pInvisible || (pInstance.isHypothetical() && !this.m_Options.isShowHypothetical()));
    
    if( pSkipProcessing == false ) {
      // When this pop empties the stack, m_CurrentNode keeps pointing at the node just popped,
      // which is how the outermost node is left as the root.
      this.m_CurrentNodeStack.pop();
      if( !this.m_CurrentNodeStack.isEmpty() )
        this.m_CurrentNode = this.m_CurrentNodeStack.peek();
    } 
    
    // Removed unconditionally, mirroring the pushes enterRelationshipInstance made when it
    // returned true.
    this.m_CurrentEntityInstanceStack.remove(this.m_CurrentEntityInstanceStack.size()-1);
    this.m_CurrentObjectStack.remove(this.m_CurrentObjectStack.size()-1);
    this.m_CurrentTagStack.remove(this.m_CurrentTagStack.size()-1);
  }

  /**
   * Records a relationship as a leaf child of the current node without pushing anything, so no
   * leave call follows it.
   */
  public void markRelationshipInstance(EntityInstance pInstance,Relationship pRelationship,boolean pInvisible,Relevance pExpressionRelevance,RuleTagCollection pTags) {
    DecisionReportNode pNode;
    pInvisible = pInvisible && !this.m_Options.isShowInvisible();
    if( pInvisible || (pInstance.isHypothetical() && !this.m_Options.isShowHypothetical()))
      return;

    Map<Relationship,DecisionReportNode> pNodeLookupByEntityInstance = this.m_RelReportNodeLookup.get(pInstance);
    if( pNodeLookupByEntityInstance == null ) {
      pNodeLookupByEntityInstance = new HashMap<Relationship,DecisionReportNode>();
      this.m_RelReportNodeLookup.put(pInstance,pNodeLookupByEntityInstance);
    }
    if( !pNodeLookupByEntityInstance.containsKey(pRelationship) ) {
      pNode = new DecisionReportNode(this.m_NextNodeId++,pRelationship,pInstance);
      pNodeLookupByEntityInstance.put(pRelationship,pNode);
    }  else
      pNode = pNodeLookupByEntityInstance.get(pRelationship);
    countNode();
    pNode.setRuleTags(RuleTagCollection.merge(pNode.getRuleTags(),pTags));
    if( this.m_CurrentNode == null)
      this.m_CurrentNode = pNode;
    else
      this.m_CurrentNode.addChild(pNode);
  }

  /**
   * Returns whether the attribute's dependencies should be traversed: only on the first non-silent
   * visit to its node, and never when the attribute is already on the current path.
   */
  public boolean enterAttributeInstance(EntityInstance pInstance,Attribute pAttr,boolean pSilent,boolean pInvisible,
                                        Relevance pRelevance,RuleTagCollection pTags)
  {
    boolean pTraverseDependencies;
    DecisionReportNode pNode;

    pSilent = pSilent && !this.m_Options.isShowSilent();
    pInvisible = pInvisible && !this.m_Options.isShowInvisible();


    for( int idx=0;idx<this.m_CurrentEntityInstanceStack.size();++idx ) {
      EntityInstance pastInstance = this.m_CurrentEntityInstanceStack.get(idx);
      Object pastObj = this.m_CurrentObjectStack.get(idx);
      if( (pastInstance == pInstance) &&
          (pastObj == pAttr) ) {
        pSilent = true;
        break;
      }
    }

    // Silent visits draw from the silent lookup, so a silent node and a normal node for the same
    // attribute and relevance stay separate.
    pNode = getOrCreateAttributeNode(pInstance, pAttr, pRelevance, pSilent);
    
    // Read before markTraversed below, so a second enter for the same node returns false even
    // though it is attached again.
    boolean pTraversed = pNode.isTraversed();
    pNode.setRuleTags(RuleTagCollection.merge(pNode.getRuleTags(),pTags));
    // Merges tags from the innermost tagged expression, which is null when an enter call is the
    // most recent stack entry.
    pNode.setRuleTags(RuleTagCollection.merge(pNode.getRuleTags(),getActiveRuleTags()));
    pTraverseDependencies = (!pTraversed && !pSilent);
    
    // The node is created and counted even when invisible or a hidden hypothetical, but it is
    // attached to the tree only when shown; traversal can still go ahead without it.
    if( !pInvisible && !(pInstance.isHypothetical() && !this.m_Options.isShowHypothetical()) ) {
      if( this.m_CurrentNode == null ) {
        this.m_CurrentNode = pNode;
      } else {
        this.m_CurrentNode.addChild(pNode);
      }
      if( pTraverseDependencies ) {
        this.m_CurrentNodeStack.push(pNode);
        this.m_CurrentNode = pNode;
      }
    }
    
    if( pTraverseDependencies ) {
      this.m_CurrentEntityInstanceStack.add(pInstance);
      this.m_CurrentObjectStack.add(pAttr);
      this.m_CurrentTagStack.add(null);
      pNode.markTraversed();
    }

    return pTraverseDependencies;
  }
  
  /**
   * Returns null when the tag stack is empty or its top was pushed by an enter call.
   */
  private RuleTagCollection getActiveRuleTags() {
    return this.m_CurrentTagStack.size() > 0 ? this.m_CurrentTagStack.get(this.m_CurrentTagStack.size()-1) : null;
  }
  
  /**
   * Pops the parallel stacks first and then the node stack when the matching enter pushed a node,
   * using the same skip test as enterAttributeInstance.
   */
  public void leaveAttributeInstance(EntityInstance pInstance,Attribute pAttr,boolean pSilent,boolean pInvisible) {
    pSilent = pSilent && !this.m_Options.isShowSilent();
    pInvisible = pInvisible && !this.m_Options.isShowInvisible();
    
    boolean pSkipProcessing = (pInvisible || (pInstance.isHypothetical() && !this.m_Options.isShowHypothetical()));
      
    this.m_CurrentEntityInstanceStack.remove(this.m_CurrentEntityInstanceStack.size()-1);
    this.m_CurrentObjectStack.remove(this.m_CurrentObjectStack.size()-1);
    this.m_CurrentTagStack.remove(this.m_CurrentTagStack.size()-1);
 
    if( pSkipProcessing == false ) {
      this.m_CurrentNodeStack.pop();
      if( !this.m_CurrentNodeStack.isEmpty() )
        this.m_CurrentNode = this.m_CurrentNodeStack.peek();
    } 
  }
  
  /**
   * Always uses the non-silent lookup, so a marked attribute shares its node with normal visits
   * and can be attached under several parents.
   */
  public void markAttributeInstance(EntityInstance pInstance,Attribute pAttr,boolean pInvisible,Relevance pRelevance,RuleTagCollection pTags) {
    pInvisible = pInvisible && !this.m_Options.isShowInvisible();
    if( pInvisible || (pInstance.isHypothetical() && !this.m_Options.isShowHypothetical()))
      return;

    DecisionReportNode pNode = getOrCreateAttributeNode(pInstance, pAttr, pRelevance, false);
    pNode.setRuleTags(RuleTagCollection.merge(pNode.getRuleTags(),pTags));
    pNode.setRuleTags(RuleTagCollection.merge(pNode.getRuleTags(),getActiveRuleTags()));
    
    if( this.m_CurrentNode != null )
      this.m_CurrentNode.addChild(pNode);
    else
      this.m_CurrentNode = pNode;
  }

  /**
   * Walks or creates the three map levels; for example, two calls with the same instance,
   * attribute and relevance, both non-silent, return one node but count twice.
   */
  private DecisionReportNode getOrCreateAttributeNode(EntityInstance pInstance,Attribute pAttr,Relevance pRelevance,boolean pIsSilent) {
    Map<EntityInstance,Map<Attribute,Map<Relevance,DecisionReportNode>>> pNodeLookupMap = (pIsSilent ? this.m_SilentReportNodeLookup : this.m_ReportNodeLookup);
    Map<Attribute,Map<Relevance,DecisionReportNode>> pNodeLookupMapByEntityInstance = pNodeLookupMap.get(pInstance);
    if( pNodeLookupMapByEntityInstance == null ) {
      pNodeLookupMapByEntityInstance = new HashMap<Attribute,Map<Relevance,DecisionReportNode>>();
      pNodeLookupMap.put(pInstance,pNodeLookupMapByEntityInstance);
    }

    Map<Relevance,DecisionReportNode> pNodeLookupMapByAttr = pNodeLookupMapByEntityInstance.get(pAttr);
    if( pNodeLookupMapByAttr == null ) {
      pNodeLookupMapByAttr = new HashMap<Relevance,DecisionReportNode>();
      pNodeLookupMapByEntityInstance.put(pAttr,pNodeLookupMapByAttr);
    }
    
    DecisionReportNode pNode = pNodeLookupMapByAttr.get(pRelevance);
    if( pNode == null ) {
      pNode = new DecisionReportNode(this.m_NextNodeId++,pAttr,pInstance,pRelevance);
      pNodeLookupMapByAttr.put(pRelevance,pNode);
    }
    
    countNode();
    return pNode;
  }
  
  public void markExpressionFailure(EntityInstance pInstance) {
    // nop
  }
  
  /**
   * Returns the current node, which after a balanced chain is the outermost node reported, or the
   * event root when event reporting is on.
   */
  public DecisionReportNode getRootNode() { return this.m_CurrentNode; }

  /**
   * Tracks instance, target and relationship triples only to stop recursion; no report node is
   * created, and a silent or repeated triple returns false with nothing pushed.
   */
  public boolean enterRelationshipInstanceItem(EntityInstance pInstance,EntityInstance pTarget,
                                               Relationship pRelationship,boolean pSilent,boolean pInvisible,Relevance pRelevance)
  {
    pSilent = pSilent && !this.m_Options.isShowSilent();
    pInvisible = pInvisible && !this.m_Options.isShowInvisible();

    for( int idx=0;idx<this.m_CurrentEntityInstanceItemStack.size();++idx ) {
      EntityInstance pastInstance = this.m_CurrentEntityInstanceItemStack.get(idx);
      EntityInstance pastTarget = this.m_CurrentEntityInstanceItemTargetStack.get(idx);
      Relationship pastRelationship = this.m_CurrentEntityInstanceItemRelationshipStack.get(idx);

      if( (pastInstance == pInstance) &&
          (pastTarget == pTarget) &&
          (pastRelationship == pRelationship) )
      {
        pSilent = true;
        break;
      }
    }

    if( pSilent )
      return false; // don't keep processing dependencies of self, or we'll get infinite recursion!

    this.m_CurrentEntityInstanceItemStack.add(pInstance);
    this.m_CurrentEntityInstanceItemTargetStack.add(pTarget);
    this.m_CurrentEntityInstanceItemRelationshipStack.add(pRelationship);
    this.m_CurrentTagStack.add(null);

    return true;
  }

  /**
   * Pops the three item stacks and the tag stack unconditionally, so it must follow only an enter
   * call that returned true.
   */
  public void leaveRelationshipInstanceItem(EntityInstance pInstance,EntityInstance pTarget,Relationship pRelationship,boolean pSilent,boolean pInvisible) {
    pSilent = pSilent && !this.m_Options.isShowSilent();
    pInvisible = pInvisible && !this.m_Options.isShowInvisible();

    this.m_CurrentEntityInstanceItemStack.remove(this.m_CurrentEntityInstanceItemStack.size()-1);
    this.m_CurrentEntityInstanceItemTargetStack.remove(this.m_CurrentEntityInstanceItemTargetStack.size()-1);
    this.m_CurrentEntityInstanceItemRelationshipStack.remove(this.m_CurrentEntityInstanceItemRelationshipStack.size()-1);
    this.m_CurrentTagStack.remove(this.m_CurrentTagStack.size()-1);
  }



  public void enterExpression(ExpressionMarker pExpr,EntityInstance pInstance,EvaluationContext pEvalContext,Relevance pRelevance) {
    // nop
  }

  public void leaveExpression() {
    // nop
  }

  /**
   * Tags pushed here are merged into attribute nodes entered or marked until an enter call pushes
   * a null entry or leaveTaggedExpression pops this one.
   */
  public void enterTaggedExpression(RuleTagCollection pTags) {
    this.m_CurrentTagStack.add(pTags);
  }

  public void leaveTaggedExpression() {
    this.m_CurrentTagStack.remove(this.m_CurrentTagStack.size()-1);
  }

  /**
   * Does nothing when no node has been reported yet.
   */
  public void mergRuleTags(RuleTagCollection pTags) {
    if( this.m_CurrentNode != null )
      this.m_CurrentNode.setRuleTags(RuleTagCollection.merge(this.m_CurrentNode.getRuleTags(),pTags));
  }

  /**
   * A limit of zero or less disables the check; with a limit of 3 the fourth call throws before
   * the count is incremented.
   */
  private void countNode() {
    int pLimit = this.m_Options.getNodeLimit();
    if( pLimit > 0 ) {
      if( this.m_NodeCount >= pLimit )
        throw new DecisionReportLimitExceededException(pLimit);
    }
    this.m_NodeCount++;
  }
}
