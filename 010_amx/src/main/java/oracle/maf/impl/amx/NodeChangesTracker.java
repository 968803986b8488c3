/*
 * Gathers changes to a view's node tree (attribute changes, provider changes, added and removed
 * nodes, deferred runnables) and delivers them together as one JSON payload for a context. Each
 * recording method calls _queue, which enqueues a single "amxChanges" event carrying this tracker
 * on the data change manager, and the _queued flag keeps it to one pending event per batch. toJSON
 * first drains pending attribute and provider changes by visiting the affected nodes with
 * ApplyChangesCallback, then runs queued runnables. It then writes "removed", "added",
 * "addedTags", "changedAttributes" and an optional "exception", and resets the per-batch state.
 */
package oracle.maf.impl.amx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Stream;

import oracle.adfmf.framework.EmbeddedFeatureContext;
import oracle.adfmf.framework.api.JSONBeanSerializationHelper;
import oracle.adfmf.framework.api.JSONSerializable;
import oracle.adfmf.framework.event.DataChangeManager;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.java.beans.PropertyChangeEvent;
import oracle.adfmf.java.beans.ProviderChangeEvent;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONException;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;
import oracle.maf.api.amx.Node;
import oracle.maf.api.amx.NodeVisitContext;
import oracle.maf.api.amx.TaskExecutor;
import oracle.maf.api.amx.VisitResult;

/**
 * Implements TaskExecutor so work can be deferred until the next batch is serialized, after node
 * changes are applied.
 */
class NodeChangesTracker implements JSONSerializable, TaskExecutor {
  NodeChangesTracker(final String contextId, final String featureId) {
    this._contextId = contextId;
    this._featureId = featureId;
    
    // The manager is fetched once here, and every later event for this context goes through it.
    _dataChangeManager = EmbeddedFeatureContext.getInstance().getDataChangeManager();
    
    if (Utility.AMXLogger.isLoggable(Level.FINEST)) {
      Trace.log(Utility.AMXLogger, Level.FINEST, NodeChangesTracker.class, "constructor",
                "New tracker created. Context ID: {0}, feature ID: {1}", new Object[] { contextId, featureId });
    }
  }

  /**
   * Enqueues an "amxChanges" event whose new value is null rather than this tracker, and leaves
   * _queued and all recorded state untouched.
   */
  void __remove() {
    PropertyChangeEvent event = new PropertyChangeEvent(this, "amxChanges", null, null);
    _dataChangeManager.enqueueContextEvent(_contextId, event);
        
    if (Utility.AMXLogger.isLoggable(Level.FINEST)) {
      Trace.log(Utility.AMXLogger, Level.FINEST, NodeChangesTracker.class, "__remove",
                "Remove called for context {0}", new Object[] { _contextId });
    }

  }
  
  /**
   * Runnables run in insertion order inside toJSON, after pending attribute and provider changes
   * have been applied.
   */
  @Override
  public synchronized void queueRunnable(final Runnable runnable) {
    _runnableQueue.add(runnable);
    _queue();
  }

  /**
   * While paused, changes are dropped rather than deferred, so resuming does not replay them.
   * Repeated calls for one id merge into a single set: {"value"} followed by {"value","label"}
   * leaves {"value","label"}.
   */
  public synchronized void queueAttributeChanges(final String id, final Set<String> attributes) {
    if (_paused) {
      return;
    }

    Set<String> flattenedAttributes = _unprocessedAffectedAttributes.get(id);
    
    if (flattenedAttributes == null) {
      flattenedAttributes = new HashSet<String>();
      _unprocessedAffectedAttributes.put(id, flattenedAttributes);
    }

    flattenedAttributes.addAll(attributes);
    _queue();
  }

  /**
   * Batch events are flattened before storing, so each list holds only leaf events in their
   * original order.
   */
  public synchronized void queueProviderChange(final String id, final ProviderChangeEvent change) {
    if (_paused) {
      return;
    }
    
    List<ProviderChangeEvent> changeList = _providerChanges.get(id);
    
    if (changeList == null) {
      changeList = new ArrayList<ProviderChangeEvent>();
      _providerChanges.put(id, changeList);
    }
    
    changeList.addAll(_flattenProviderChangeEvent(change));
    _queue();
  }

  /**
   * A node becomes a subtree root only the first time its id is seen and only if its parent's id
   * is not already recorded. Adding A and then its child B records just A, since B is serialized
   * inside A. If the child is added before its parent, both become roots. A node without a parent
   * is counted in _nodesAdded but is never sent under "added".
   */
  public void nodeAdded(final NodeImpl node) {    
    final String id = node.getId();

    if (_nodesAdded.add(id)) {
      final Node parent = node.getParent();
      
      if (parent != null) {
        final String parentId = parent.getId();
        
        if (!_nodesAdded.contains(parentId)) {
          _rootNodesAdded.add(node);
        }
      }
    }
    
    _queue();
  }

  /**
   * The recorded id also suppresses any attribute-change entry for that node in the payload.
   */
  public void nodeRemoved(final NodeImpl node) {
    _nodesRemoved.add(node.getId());
    _queue();
  }

  /**
   * Only queueAttributeChanges and queueProviderChange check this flag; node additions, removals
   * and attribute value changes are still recorded.
   */
  public void pauseTracking() {
    _paused = true;
  }

  public void resumeTracking() {
    _paused = false;
  }
  
  /**
   * Changes on nodes added in this batch are skipped because those nodes are sent whole under
   * "added". The node itself is kept so its value is read when the payload is built, not now.
   */
  public void attributeValueChanged(final NodeImpl node, final String attribute) {
    final String id = node.getId();

    if (!_nodesAdded.contains(id)) {
      Set<String> changedAttributes = _attributesChanged.get(id);

      if (changedAttributes == null) {
        changedAttributes = new HashSet<String>();
        _attributesChanged.put(id, changedAttributes);
      }

      changedAttributes.add(attribute);
      _nodesChanged.put(id, node);
      _queue();
    }
  }
  
  @Override
  public Object toJSON() throws Exception {
    // All work runs through AmxUtils.invokeWithFeatureContext for _featureId, and its result is
    // returned as the payload.
    return AmxUtils.invokeWithFeatureContext(_featureId, featureContext -> {
      AdfException adfException = null;
      
      try {
        // A failure while applying changes or running runnables is not rethrown. It is wrapped and
        // sent under "exception", so the removals, additions and attribute changes gathered so far
        // are still delivered.
        if (!(_unprocessedAffectedAttributes.isEmpty() && _providerChanges.isEmpty())) {
          _processChanges();
        }
        
        if (!_runnableQueue.isEmpty()) {
          _processRunnableQueue();
        }
      } catch (Exception e) {
        adfException = new AdfException(Utility.getResourceString("oracle.adfmf.resource.AMXErrorBundle", "ADF-MF-15031"), "ERROR", e);
        Trace.log(Utility.AMXLogger, Level.FINE, NodeChangesTracker.class, "toJSON", e);
      }
      
      final JSONObject changesJson = new JSONObject();
      
      try {
        changesJson.put("removed", _nodesRemoved);
        _addedToJson(changesJson);
        changesJson.put("changedAttributes", _changesToJson());
        
        if (adfException != null) {
          changesJson.put("exception", (Object) JSONBeanSerializationHelper.toJSON(adfException));          
        }
      } catch (Exception e) {
        throw Utility.getOrCreateAdfException(e);
      } finally {
        // Runs even if building the JSON fails. Clearing _queued lets the next recorded change
        // enqueue a fresh event. Runnables left behind by a failure are not cleared here and stay
        // queued.
        _queued = false;
        _nodesRemoved.clear();
        _nodesAdded.clear();
        _rootNodesAdded.clear();
        _attributesChanged.clear();
        _nodesChanged.clear();
      }
      
      return changesJson;
    });
  }
  
  /**
   * Works recursively: a "batch" whose new value is a Collection expands to its
   * ProviderChangeEvent elements and skips anything else, so batch[insert, batch[update, delete]]
   * becomes [insert, update, delete]. Any other event, including a batch whose new value is not a
   * Collection, comes back as a one-element list.
   */
  private List<ProviderChangeEvent> _flattenProviderChangeEvent(final ProviderChangeEvent providerChange) {
    if ("batch".equals(providerChange.getOperation()) && (providerChange.getNewValue() instanceof Collection)) {
      Collection<?> changes = (Collection) providerChange.getNewValue();
      List<ProviderChangeEvent> flatList = new ArrayList<ProviderChangeEvent>(changes.size());

      for (Object change : changes) {
        if (change instanceof ProviderChangeEvent) {
          flatList.addAll(_flattenProviderChangeEvent((ProviderChangeEvent) change));
        }
      }
      
      return flatList;
    } else {
      return Collections.singletonList(providerChange);
    }
  }

  /**
   * Returns the id of the sibling right after this node among the parent's children, or among the
   * same facet's nodes, passing the node's key. With siblings A, B, C it returns C for B and null
   * for C. It also returns null when there is no parent or the node is not found.
   */
  private String _getSubsequentNodeId(final Node node) {
    String before = null;
    final Node parent = node.getParent();

    if (parent != null) {
      final Object id = node.getKey();
      final String facetName = node.getFacetName();
      final Stream<Node> siblings;
      
      if (facetName == null) {
        siblings = parent.getChildren(id);
      } else {
        siblings = parent.getFacetNodes(facetName, id);
      }
      
      Node lastNode = null;

      // lastNode holds the previous sibling, compared by identity. Once it is the node itself, the
      // current sibling is the one that follows it.
      for (Node sibling : (Iterable<Node>) siblings::iterator) {
        if (lastNode == node) {
          before = sibling.getId();
          break;
        } else {
          lastNode = sibling;
        }
      }
    }
    
    return before;
  }

  /**
   * The _queued guard means only the first change of a batch enqueues an event. The flag is reset
   * only in toJSON.
   */
  private void _queue() {
    if (!_queued) {
      if (Utility.AMXLogger.isLoggable(Level.FINEST)) {
        Trace.log(Utility.AMXLogger, Level.FINEST, NodeChangesTracker.class, "constructor",
                  "Tracker is being queued onto the data change manager. Context ID: {0}, feature ID: {1}",
                  new Object[] { _contextId, _featureId });
      }

      AmxUtils.invokeWithFeatureContext(_featureId, featureContext->{
        PropertyChangeEvent event = new PropertyChangeEvent(this, "amxChanges", null, this);        
        _dataChangeManager.enqueueContextEvent(_contextId, event);
        return null;
      });
        
      _queued = true;
    }
  }
  
  /**
   * The "added" and "addedTags" keys are written only when root nodes exist; otherwise they are
   * absent. Each entry pairs the node JSON with the id of the sibling it goes before, which is
   * null when it is last. Tags for every root go into one shared array.
   */
  private void _addedToJson(final JSONObject json) throws JSONException {
    if (_rootNodesAdded.isEmpty()) {
      return;
    }

    final ViewImpl viewImpl = ViewImpl.getInstance(_featureId);
    final JSONArray addedArray = new JSONArray();
    final JSONArray tagsArray = new JSONArray();

    json.put("added", addedArray);
    json.put("addedTags", tagsArray);

    for (NodeImpl node : _rootNodesAdded) {
      final JSONObject entry = new JSONObject();
      
      addedArray.put(entry);
      entry.put("node", node.toJSON());
      entry.put("before", _getSubsequentNodeId(node));

      AmxUtils.serializeTags(tagsArray, viewImpl, node);
    }
  }
  
  
  /**
   * Produces one entry per changed node, skipping nodes removed or added in this batch and ids
   * with no stored node. An attribute without a value is written as "undefined": true instead of a
   * value, so the client can tell it apart from a null value, which becomes JSON null.
   */
  private JSONArray _changesToJson() throws Exception {
    final JSONArray changesArray = new JSONArray();

    for (Map.Entry<String, Set<String>> entry : _attributesChanged.entrySet()) {
      final String id = entry.getKey();
      final Node node = _nodesChanged.get(id);

      if ((node != null) && !(_nodesRemoved.contains(id) || _nodesAdded.contains(id))) {
        final JSONArray changes = new JSONArray();
        final JSONObject change = new JSONObject();
        
        changesArray.put(change);
        change.put("nodeId", id);
        change.put("changes", changes);

        for (String attribute : entry.getValue()) {
          boolean hasValue = node.attributeHasValue(attribute);
          // _UNDEFINED is a private object compared by identity, so it cannot match any serialized
          // value, null included.
          final Object value = hasValue ? node.getTagHandler().getAttributeValueToSerialize(node, attribute) : _UNDEFINED;
          final JSONObject attributeMap = new JSONObject();

          changes.put(attributeMap);
          attributeMap.put("attribute", attribute);

          if (value == _UNDEFINED) {
            attributeMap.put("undefined", true);
          } else {
            attributeMap.put("value", (value == null) ? JSONObject.NULL : (Object) JSONBeanSerializationHelper.toJSON(value));
          }
         }
       }
    }
    
    return changesArray;
  }
  
  private void _processChanges() {
    final ViewImpl viewImpl = ViewImpl.getInstance(_featureId);
    
    // Each pass takes a fresh snapshot. If visiting nodes queues more attribute or provider
    // changes, the next pass picks them up, and the loop ends only when both maps are empty.
    while (!(_unprocessedAffectedAttributes.isEmpty() && _providerChanges.isEmpty())) {
      final NodeVisitContext<NodeData> visitContext = _createNodeVisitContext();
      
      // Ids that no longer resolve to a node are dropped. Their changes are still consumed by the
      // snapshot, so the loop cannot spin on them.
      if (!visitContext.getNodesToVisit().isEmpty()) {
        viewImpl.getRootNode().visit(visitContext, new ApplyChangesCallback());
      }
    }   
  }
  
  private NodeVisitContext<NodeData> _createNodeVisitContext() {
    final Map<String, Set<String>> unprocessedAffectedAttributes;
    final Map<String, List<ProviderChangeEvent>> providerChanges;

    // The maps are snapshotted and cleared under the lock, so changes queued during the visit go
    // into the now-empty maps for the next pass. The inner sets and lists move into the snapshot
    // rather than being shared.
    synchronized (this) {
      unprocessedAffectedAttributes = new HashMap<String, Set<String>>(_unprocessedAffectedAttributes);
      providerChanges = new HashMap<String, List<ProviderChangeEvent>>(_providerChanges);

      _unprocessedAffectedAttributes.clear();
      _providerChanges.clear();
    }

    final NodeData data = new NodeData(unprocessedAffectedAttributes, providerChanges);
    
    final Set<String> affectedNodes = new HashSet<String>(unprocessedAffectedAttributes.keySet());
    
    affectedNodes.addAll(providerChanges.keySet());
    
    final Set<Node> nodesToVisit = new HashSet<Node>(affectedNodes.size());
    final ViewImpl viewImpl = ViewImpl.getInstance(_featureId);
    
    for (String id : affectedNodes) {
      final Node node = viewImpl.getNodeById(id);
      
      if (node != null) {
        nodesToVisit.add(node);
      }
    }
    
    return new NodeVisitContext<NodeData>(data, nodesToVisit);
  }
  
  private void _processRunnableQueue() {
    // Each runnable is removed before it runs, so one queued during a run is executed by this same
    // loop. A failure is logged and rethrown, and the rest stay queued.
    while (!_runnableQueue.isEmpty()) {
      final Runnable runnable = _runnableQueue.remove(0);
   
      try {
        runnable.run();
      } catch (Exception e) {
        Trace.log(Utility.AMXLogger, NodeChangesTracker.class, "_processRunnableQueue", e);
        throw e;
      }
    }
  }

  /**
   * True while an "amxChanges" event for this batch is pending.
   */
  private boolean _queued = false;
  private final List<Runnable> _runnableQueue = new ArrayList<Runnable>();
  private final String _contextId;
  private final String _featureId;
  /**
   * Maps a node id to attribute names waiting to be applied to the node during the next pass.
   */
  private final Map<String, Set<String>> _unprocessedAffectedAttributes = new HashMap<String, Set<String>>();
  private final Map<String, List<ProviderChangeEvent>> _providerChanges = new HashMap<String, List<ProviderChangeEvent>>();
  /**
   * Roots of added subtrees in insertion order. Their descendants are sent inside them.
   */
  private final List<NodeImpl> _rootNodesAdded = new ArrayList<NodeImpl>();
  /**
   * The node last reported for each changed id, used to read attribute values during
   * serialization.
   */
  private final Map<String, NodeImpl> _nodesChanged = new HashMap<String, NodeImpl>();
  /**
   * Ids of every node added in this batch, descendants included.
   */
  private final Set<String> _nodesAdded = new HashSet<String>();
  private final Set<String> _nodesRemoved = new HashSet<String>();
  private final Map<String, Set<String>> _attributesChanged = new HashMap<String, Set<String>>();
  private final DataChangeManager _dataChangeManager;
  // Marker for attributes that currently have no value
  private static final Object _UNDEFINED = new Object();
  private boolean _paused = false;

  /**
   * Holds one pass's snapshot of attribute and provider changes, handed to each visited node
   * through the visit context.
   */
  private static class NodeData {
    private NodeData(final Map<String, Set<String>> affectedAttributes, final Map<String, List<ProviderChangeEvent>> providerChanges) {
      _affectedAttributes = affectedAttributes;
      _providerChanges = providerChanges;
    }
    
    public Map<String, Set<String>> getAffectedAttributes() {
      return _affectedAttributes;
    }
    
    public Map<String, List<ProviderChangeEvent>> getProviderChanges() {
      return _providerChanges;
    }
    
    private final Map<String, Set<String>> _affectedAttributes;
    private final Map<String, List<ProviderChangeEvent>> _providerChanges;    
  }
  
  /**
   * Passes each visited node its pending attribute names and provider events, substituting empty
   * collections for ids with none, and returns ACCEPT for every node.
   */
  private static class ApplyChangesCallback implements Node.VisitCallback<NodeData> {
    @Override
    public VisitResult visit(final NodeVisitContext<NodeData> context, final Node node) {
      final String id = node.getId();
      final NodeData data = context.getData();
      final List<ProviderChangeEvent> providerChanges = data.getProviderChanges().get(id);
      final Set<String> affectedAttributes = data.getAffectedAttributes().get(id);
      
      ((NodeImpl) node).__attributesChanged((affectedAttributes == null) ? Collections.emptySet() : affectedAttributes,
                                            (providerChanges == null) ? Collections.emptyList() : providerChanges);
      
      return VisitResult.ACCEPT;
    }
  }
}
