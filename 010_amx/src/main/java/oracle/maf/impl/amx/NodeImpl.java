/*
 * Represents one element of a view tree built from a tag. It holds the element's attribute values,
 * its EL value and method expressions, and its children and facets, both grouped by stamp key, and
 * it serializes the rendered subtree to JSON. initializeAttributes builds expressions from the
 * tag's raw strings and hands them to _evaluateAttributes, which evaluates each one through an
 * ElContextWrapper whose resolver records every object property it reads. Those recorded reads
 * become ChangeListener registrations, so later property or provider changes queue this node's id
 * and attribute names on the feature's NodeChangesTracker. Adding, removing and attribute changes
 * are reported to that tracker as well, and EL parsing and evaluation run under the global
 * "ELandDCEGlobalLock".
 */
package oracle.maf.impl.amx;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.MethodExpression;
import javax.el.ValueExpression;
import javax.el.VariableMapper;

import oracle.adf.model.datacontrols.device.PreferenceScope;
import oracle.adfmf.framework.EmbeddedFeatureContextManager;
import oracle.adfmf.framework.api.JSONBeanSerializationHelper;
import oracle.adfmf.framework.api.JSONSerializable;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.java.beans.PropertyChangeEvent;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.ProviderChangeEvent;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONException;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.locks.GlobalLocks;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;
import oracle.maf.api.amx.Node;
import oracle.maf.api.amx.NodeVisitContext;
import oracle.maf.api.amx.Tag;
import oracle.maf.api.amx.VisitResult;
import oracle.maf.api.amx.metadata.AttributeDefinition;
import oracle.maf.api.amx.metadata.CollectionDefinition;
import oracle.maf.api.amx.metadata.MethodDefinition;
import oracle.maf.api.amx.metadata.TagDefinition;
import oracle.maf.api.amx.taghandler.TagHandler;
import oracle.maf.impl.amx.taghandler.FragmentTagHandler;

/**
 * Concrete implementation of the {@link Node} class.
 */
public final class NodeImpl extends Node implements JSONSerializable {

  /**
   * Feature id used to look up the ViewImpl and its NodeChangesTracker each time a child,
   * attribute or listener change has to be reported.
   */
  private final String _featureId;
  /**
   * EL variables this node contributes, or null. _setupVariables pushes these, and those of every
   * ancestor, into the variable mapper while an expression is parsed. The constructor stores a
   * read-only view, so changes the caller makes to its own map still show through.
   */
  private final Map<String, ValueExpression> _elVariableMap;
  /**
   * Stamp key of this node, possibly null. The parent files this node's child or facet list under
   * this key, and getId adds the matching stamp id when the parent is not a naming container.
   */
  private final Object _key;
  // The ID is constructed lazily and cached
  private String _id;
  /**
   * When set, replaces _parent as the base for getId and is sent as "renderingParentId" in toJSON;
   * getRenderingParent falls back to _parent when it is null.
   */
  private Node _renderingParent;
  /**
   * Structural parent, assigned by the parent's _childAdded or by __setParent. findAncestor,
   * remove and _setupVariables follow this link, not the rendering parent.
   */
  private NodeImpl _parent;
  private final Tag _tag;
  /**
   * Facet name, or null for an ordinary child. removeChildOrFacet reads this value to decide
   * whether to search the child lists or the facet lists, so it must match the facet the node was
   * added under.
   */
  private String _facet;
  /**
   * Names already initialized. A repeated initializeAttributes call for one of these names only
   * re-evaluates it and does not rebuild its expression from the tag string.
   */
  private final Set<String> _initializedAttributes = new HashSet<String>();
  /**
   * At most one listener per observed object; _getListener finds an entry by object identity, and
   * entries with no remaining registrations are removed in _unregisterListeners.
   */
  private final ArrayList<ChangeListener> _listeners = new ArrayList<ChangeListener>();
  /**
   * Cached from the tag handler at construction. It controls the default "rendered" value, its
   * boolean coercion in setAttribute and the result of isRendered.
   */
  private final boolean _supportsRenderedAttribute;
  /**
   * Cached from the tag handler. When true, collection-typed attributes also get provider change
   * listeners in _attributeEvaluated.
   */
  private final boolean _supportsProviderChangeEvents;

  /**
   * Base storage for attribute values of this node.
   */
  private final Map<String, Object> _attributes = new HashMap<String, Object>();
  /**
   * Value expressions by attribute name. An entry can hold null, for example a defined,
   * non-evaluated attribute whose definition does not allow EL.
   */
  private final Map<String, ValueExpression> _valueExpressions = new HashMap<String, ValueExpression>();
  /**
   * Method expressions by method name, filled by _createMethodExpression. An entry may be null
   * when createMethodExpression produced nothing.
   */
  private final Map<String, MethodExpression> _methodExpressions = new HashMap<String, MethodExpression>();
  /**
   * Facet nodes indexed first by stamp key, then by facet name. Each list keeps insertion order.
   */
  private final Map<Object, Map<String, List<NodeImpl>>> _facets = new HashMap<Object, Map<String, List<NodeImpl>>>();
  /**
   * Child lists indexed by stamp key. Unstamped children sit under the null key, which HashMap
   * accepts.
   */
  private final Map<Object, List<NodeImpl>> _children = new HashMap<Object, List<NodeImpl>>();

  /**
   * Constructs a new node.
   *
   * @param tag the complete tag to map to this node.
   * @param key the stamp key of the node.  Can be {@code null}.
   * @param facet the name of the facet that we're a child of.  Can
   *  be {@code null}.
   * @param featureId the ID of the feature the node belongs to.
   * @param elVariableMap a Map of EL variables.  This argument can be {@code null}.
   */
  public NodeImpl(Tag tag, Object key, String facet, String featureId, Map<String, ValueExpression> elVariableMap) {
    _tag = tag;
    _key = key;
    _facet = facet;
    _featureId = featureId;
    // Read-only view rather than the raw map, so this node cannot change the caller's variables
    // through _elVariableMap.
    _elVariableMap =
        elVariableMap == null ? null : Collections.unmodifiableMap(elVariableMap);
    // The handler is asked once, and both answers are kept in final fields for the node's
    // lifetime.
    TagHandler handler = getTagHandler();
    _supportsProviderChangeEvents = handler.supportsProviderChangeEvents(this);
    _supportsRenderedAttribute =
        handler.isRenderedAttributeSupported(this);
    if (_supportsRenderedAttribute) {
      // Enforce that the rendered attribute is always defaulted to true for tags that
      // support it.
      _attributes.put("rendered", true);
    }
  }

  /**
   * Returns the unique identifier for this node within the entire view.
   *
   * @return the identifier.
   */
  public String getId() {
    // Built on first use and cached. setRenderingParent and __setParent clear only this node's
    // cached value, so that node's id is rebuilt on its next call.
    if (_id == null) {
      String id = getTag().getAttribute("id");
      // The rendering parent, if set, takes precedence over the structural parent when forming the
      // prefix.
      Node renderingParent = _renderingParent == null ? _parent : _renderingParent;
      // A root node's id is just the tag's "id" attribute.
      if (renderingParent == null) {
        _id = id;
      } else {
        String parentId = renderingParent.getId();
        boolean isNamingContainer =
          Tag.getTagDefinition(renderingParent.getTag()).isNamingContainer();
        // Stamped child under a non-naming-container parent: the result is parent:stamp:id. For
        // example, parent "list1", stamp id "s3" and tag id "txt" give "list1:s3:txt".
        if ((_key != null) && !isNamingContainer) {
          ViewImpl view = ViewImpl.getInstance(_featureId);
          // The raw key goes through the view twice: first it becomes a stamp key, then that key's
          // string form is mapped to a stamp id.
          String stampId = view.getStampForId(view.getStampKey(_key).toString());
          _id = new StringBuilder(parentId.length() + stampId.length() +
                                  id.length() + 2)
            .append(parentId).append(':').append(stampId).append(':').append(id).
            toString();
        } else if (isNamingContainer) {
          // Naming-container parent: the parent's full id becomes a prefix whether or not a key is
          // present. For example, "form1" and "name" give "form1:name".
          _id = new StringBuilder(parentId.length() + id.length() + 1)
            .append(parentId).append(':').append(id).
            toString();
        } else {
          // Replace parentID's last id with our own.  If our parent doesn't have
          // a prefix then we use our own id only.
          int index = parentId.lastIndexOf(':');
          if (index == -1) {
            _id = id;
          } else {
            _id =
                new StringBuilder(index + id.length() + 1).append(parentId, 0, index + 1).
                  append(id).
                  toString();
          }
        }
      }
    }

    return _id;
  }

  public Tag getTag() {
    return _tag;
  }

  /**
   * Returns the set of attribute names which we actually have values for.
   * This isn't the entire set of possible attribute names for the tag.
   * Use this when you want to iterate over values your node has been explicitly set to.
   *
   * @return the attribute names backed by the node's attribute storage.
   */
  public Iterable<String> getAttributeNames() {
    // The live key set of _attributes is returned. It includes the constructor's default
    // "rendered" entry and changes as attributes are set or removed, so adding a new attribute
    // while iterating it would break the iteration.
    return _attributes.keySet();
  }

  /**
   * Returns null both for attributes never initialized and for those stored with a null
   * expression.
   */
  public ValueExpression getAttributeExpression(String attrName) {
    return _valueExpressions.get(attrName);
  }

  public MethodExpression getMethodExpression(String methodName) {
    return _methodExpressions.get(methodName);
  }

  /**
   * Returns this node's parent.
   *
   * @return the parent.  May be {@code null} if the node represents the
   *  root tag.
   */
  public Node getParent() {
    return _parent;
  }

  /**
   * The same fallback getId uses, so ids and serialized parent ids agree.
   */
  public Node getRenderingParent() {
    return _renderingParent == null ? _parent : _renderingParent;
  }

  /**
   * Clearing the cache makes the next getId call rebuild the id from the new rendering parent.
   */
  public void setRenderingParent(Node renderingParent) {
    _renderingParent = renderingParent;
    _id = null;
  }

  /**
   * Sets the parent of this node without adding it through {@link #appendChild}.
   *
   * @param parent the new parent node
   */
   void __setParent(NodeImpl parent) {
    // Unlike appendChild, this touches no child list of the parent and sends nothing to the
    // changes tracker; it only relinks the node and drops its cached id.
    _parent = parent;
    _id = null;
  }

  public String getFeatureId() {
    return _featureId;
  }

  /**
   * A null facet name, or a key or facet with no entry, gives an empty stream. The null key is a
   * valid lookup for unstamped facets.
   */
  public Stream<Node> getFacetNodes(String facetName, Object key) {
    Stream<Node> facetNodes = Stream.empty();
    if (facetName != null) {
      Map<String, List<NodeImpl>> keyFacets = _facets.get(key);
      if (keyFacets != null && keyFacets.containsKey(facetName)) {
        List<NodeImpl> nodes = keyFacets.get(facetName);
        // The cast only widens the element type from NodeImpl to Node to fit the Stream<Node>
        // return type.
        facetNodes = nodes.stream().map(Node.class:: cast);
      }
    }
    return facetNodes;
  }

  /**
   * Returns all of the child nodes for this node.
   *
   * @return a stream of the direct child nodes for the given key.
   */
  public Stream<Node> getChildren(Object key) {
    // Null namespace and tag name act as wildcards, so every child under the key is returned, but
    // facets are not.
    return getChildren(key, null, null);
  }

  public Stream<Node> getChildren(Object key, String namespace, String tagName) {
    // Only the list for this exact key is consulted; children stamped under other keys are not
    // included.
    List<NodeImpl> keyChildren = _children.get(key);
    Stream<Node> children = Stream.empty();
    if (keyChildren != null && !keyChildren.isEmpty()) {
      // Each filter term applies only when non-null. For example, getChildren(k, null, "item")
      // returns the "item" tags in any namespace.
      children = keyChildren.stream().filter(child -> {
        Tag childTag = child.getTag();
        return (tagName == null || tagName.equals(childTag.getName())) &&
        (namespace == null || namespace.equals(childTag.getNamespace()));
      }).map(Node.class:: cast);
    }
    return children;
  }

  /**
   * The search starts at the parent, never at this node, and climbs structural parents. Null
   * arguments match any tag, so findAncestor(null, null) returns the parent, and a root node
   * returns null.
   */
  public Node findAncestor(String namespace, String tagName) {
    Node node = this.getParent();

    while (node != null) {
      Tag tag = node.getTag();

      if ((tagName == null || tagName.equals(tag.getName())) &&
          (namespace == null || namespace.equals(tag.getNamespace()))) {
        return node;
      }

      node = node.getParent();
    }

    return null;
  }

  /**
   * relId is a colon-separated path such as "form:field". Each segment is looked up below the
   * previous match, starting at the naming container found for this node. If the path fails there,
   * the search is repeated from that container's parent, and it stops at a fragment boundary or at
   * the root.
   */
  public Node findRelativeNode(String relId) {
    // find our naming container
    NamingContainerAndKey ncInfo = _findNamingContainerAndStampKey();
    // An empty relId produces no tokens, so the loop never runs and the naming container itself is
    // returned.
    Node nc = ncInfo.getNamingContainer();

    Node node = nc;

    // use the stamping key only for the first lookup
    Object stampKey = ncInfo.getKey();

    StringTokenizer tokenizer = new StringTokenizer(relId, ":");

    while (node != null && tokenizer.hasMoreTokens()) {
      String id = tokenizer.nextToken();

      node = _findNodeByTagIdAndKey(node, id, stampKey);
      // The stamp key only scopes the first segment. Deeper segments search the unstamped
      // (null-key) children of the node matched so far.
      stampKey = null;
    }

    if (node == null) {
      Node parent = nc.getParent();

      // The retry climbs through parents one naming scope at a time, but a fragment tag ends the
      // search so ids inside a fragment are not resolved against the page around it.
      if (parent != null && !FragmentTagHandler.isFragment(parent.getTag())) {
        return parent.findRelativeNode(relId);
      } else {
        return null;
      }
    }

    return node;

  }

  public Stream<Node> getRenderedChildren(Object key) {
    // Children only, not facets, each filtered by its own isRendered result.
    return getChildren(key).filter(c -> c.isRendered());
  }

  /**
   * Returns whether the node "renders" - returns {@code true}
   * if it does, and {@code false} if it doesn't.
   */
  public boolean isRendered() {
    // A tag without rendered support always renders. Otherwise only a stored Boolean TRUE counts;
    // setAttribute coerces "rendered" to a Boolean, and the constructor defaults it to true.
    return _supportsRenderedAttribute ?
           Boolean.TRUE.equals(getAttribute("rendered")) : true;
  }

  public void initializeAttribute(MafElContext elContext, String attrName) {
    // Single-name form; the same four-way logic of initializeAttributes applies.
    initializeAttributes(elContext, Collections.singleton(attrName));
  }

  /**
   * Each name takes one of four paths: re-evaluation if already initialized, a value expression
   * from its attribute definition, a method expression from a matching method definition, or an
   * undefined attribute treated as a plain value or expression. Names that need evaluation are
   * collected and evaluated together at the end.
   */
  public void initializeAttributes(MafElContext elContext,
                                   Set<String> attrNames) {
    Tag tag = getTag();
    TagDefinition definition = tag.getTagDefinition();
    Set<String> attrsToEvaluate = new HashSet<String>();
    for (String attrName : attrNames) {
      String attrValue = tag.getAttribute(attrName);
      AttributeDefinition attrDefinition = definition.getAttribute(attrName);
      // On a repeat call, only attributes whose value may depend on EL are re-evaluated. These are
      // undefined names that received a value expression and defined names marked evaluated;
      // anything else keeps its stored value.
      if (_initializedAttributes.contains(attrName)) {
        if ((attrDefinition == null && getAttributeExpression(attrName) != null) ||
            (attrDefinition != null && attrDefinition.isEvaluated())) {
          // We need to re-evaluate any attributes which are both evaluated and
          // might have expression strings in them
          attrsToEvaluate.add(attrName);
        }

        continue;
      } else if (attrDefinition != null) {
        ValueExpression valExp =
          _createValueExpression(elContext, attrDefinition, attrValue);
        // Evaluated attribute without EL support: no expression is stored, and _evaluateAttributes
        // later copies the raw tag string into the attribute store.
        if (valExp == null && attrDefinition.isEvaluated() && attrValue != null) {
          // our attribute has a value but EL isn't supported, so cache the value
          // which is equal to the evaluated attribute value
          attrsToEvaluate.add(attrName);
        } else {
          // Can store a null expression, for example when the tag has no value for the attribute;
          // evaluation then finds no expression and sets nothing unless the definition is
          // evaluated and a string exists.
          _valueExpressions.put(attrName, valExp);
          attrsToEvaluate.add(attrName);
        }

        // Marked even when no value was produced, so a later call goes to the re-evaluation branch
        // instead.
        _initializedAttributes.add(attrName);
      } else if (_createMethodExpression(elContext, attrName, attrValue,
                                         definition) != null) {
        // A name that is a method on the tag definition becomes a method expression only and never
        // gets an attribute value. A null tag value, or a null expression, falls through to the
        // next branch instead.
        _initializedAttributes.add(attrName);
      } else {
        // createValueExpression returns null only for a null string, since literal text still
        // yields a literal expression. So valExp is null here exactly when the tag has no value
        // for this name.
        ValueExpression valExp = createValueExpression(elContext, attrValue);
        if (valExp == null) {
          if (_supportsRenderedAttribute && (attrValue == null) &&
              "rendered".equals(attrName)) {
            // A missing "rendered" value on a tag that supports it keeps the default true instead
            // of being stored as null, which _asBoolean would reject.
            setAttribute("rendered", true);
          } else {
            // The null value is stored, so attributeHasValue reports the name as present.
            setAttribute(attrName, attrValue);
          }
        } else {
          // A literal string also ends up here, and _evaluateAttributes later stores its literal
          // value.
          _valueExpressions.put(attrName, valExp);
          attrsToEvaluate.add(attrName);
        }

        _initializedAttributes.add(attrName);
      }
    }

    // Evaluation runs only after the whole loop, so every expression for this batch exists before
    // any of them is evaluated.
    if (!attrsToEvaluate.isEmpty()) {
      _evaluateAttributes(elContext, attrsToEvaluate);
    }
  }

  public void initializeAttribute(MafElContext elContext, String attrName,
                                  ValueExpression attrExp) {
    // Any earlier expression is replaced and evaluated at once. The name is not added to
    // _initializedAttributes, so a later initializeAttributes for it rebuilds from the tag string.
    _valueExpressions.put(attrName, attrExp);
    _evaluateAttributes(elContext, Collections.singleton(attrName));
  }


  public int getChildrenCount(Object key) {
    // Counts direct children under the key only, excluding facets. It walks the full list each
    // call and narrows the long count to int.
    return (int)getChildren(key).count();
  }

  public void addFacet(Node child, String facetName) {
    // The facet is grouped first under the child's own stamp key, then under facetName. Both
    // levels are created on demand, and the facet list starts with capacity 5.
    Object key = child.getKey();
    Map<String, List<NodeImpl>> facets = _facets.get(key);
    if (facets == null) {
      facets = new HashMap<String, List<NodeImpl>>();
      _facets.put(key, facets);
    }
    List<NodeImpl> facetComps = facets.get(facetName);
    if (facetComps == null) {
      facetComps = new ArrayList<NodeImpl>(5);
      facets.put(facetName, facetComps);
    }

    // The child's _facet field is not set here. removeChildOrFacet relies on the facet name the
    // child was constructed with, so that name must equal facetName for removal to find it.
    facetComps.add((NodeImpl) child);
    // Links the child to this parent and reports the addition to the tracker.
    _childAdded((NodeImpl) child);
  }

  public void remove() {
    // A root node has no parent, so the call does nothing.
    if (_parent != null) {
      _parent.removeChildOrFacet(this);
    }
  }

  public void removeChildOrFacet(Node child) {
    // Any Node passed here must be a NodeImpl, or the cast throws ClassCastException.
    NodeImpl nodeImpl = (NodeImpl) child;
    String facetName = nodeImpl._facet;
    Object key = nodeImpl.getKey();
    // A null facet name means the node lives in the child lists; otherwise only the facet list for
    // that name under the same key is searched.
    if (facetName == null) {
      // remove the node from the direct children list
      List<NodeImpl> children = _children.get(key);
      // Notifications are sent only if the node was actually present, so removing the same node
      // twice notifies once.
      if ((children != null) && children.remove(nodeImpl)) {
        _childRemoved(nodeImpl);
      }
    } else {
      Map<String, List<NodeImpl>> facets = _facets.get(key);
      if (facets != null) {
        List<NodeImpl> facetComps = facets.get(facetName);
        if (facetComps != null) {
          if (facetComps.remove(nodeImpl)) {
            _childRemoved((NodeImpl) child);

            // An emptied facet is dropped so getFacetNames stops listing it. The per-key facet map
            // and emptied child lists stay in place.
            if (facetComps.isEmpty()) {
              // remove this empty facet
              facets.remove(facetName);
            }
          }
        }
      }
    }
  }

  public void removeAllChildren() {
    // getChildrenKeys builds a new set, so removing map entries inside the loop does not disturb
    // this iteration.
    for (Object key: getChildrenKeys()) {
      removeAllChildrenForKey(key);
    }
  }

  public void removeAllChildrenForKey(Object key) {
    // Both maps lose their entries for the key before any notification. Each removed node's
    // __nodeRemoved then clears its own children in turn, so the whole subtree is taken down depth
    // first.
    List<NodeImpl> children = _children.remove(key);
    Map<String, List<NodeImpl>> kFacets = _facets.remove(key);
    if (children != null) {
      for (NodeImpl n : children) {
        _childRemoved(n);
      }
    }

    if (kFacets != null) {
      for (Iterator<List<NodeImpl>> it = kFacets.values().iterator();
           it.hasNext(); ) {
        List<NodeImpl> facetComps = it.next();
        for (NodeImpl n : facetComps) {
          _childRemoved(n);
        }
      }
    }
  }

  /**
   * Returns the name of the facet that identifies the node's context relative to its
   * parent
   *
   * @return the facet name.  May be {@code null}.
   */
  public String getFacetName() {
    return _facet;
  }


  public Object getKey() {
    return _key;
  }

  /**
   * Returns the value for the attribute of the given name
   *
   * @param name the name of the attribute to return.
   *
   * @return an object representing the value.  If the value was stored as a
   *  reference to a binding object, the referenced object is returned.
   *  May be {@code null} even if the attribute is set.
   *
   */
  public Object getAttribute(String name) {
    Object value = _attributes.get(name);
    // Binding-framework values are stored inside a SafeDbfReference and unwrapped here; other
    // values are returned as stored.
    return (value instanceof SafeDbfReference) ?
      ((SafeDbfReference<Object>) value).get() : value;
  }

  /**
   * Appends the given child node to the children stored under the child's key
   *
   * @param child the child node to add
   */
  public void appendChild(Node child) {
    // Only NodeImpl children are accepted; another Node implementation causes a
    // ClassCastException.
    NodeImpl childImpl = (NodeImpl) child;
    Object key = child.getKey();
    // The child is filed under its own key, so one parent can hold separate ordered lists for each
    // stamp.
    List<NodeImpl> children = _children.get(key);
    if (children == null) {
      children = new ArrayList<NodeImpl>();
      _children.put(key, children);
    }

    children.add(childImpl);
    _childAdded(childImpl);
  }

  /**
   * Inserts a Node at a specific index of the children stored under
   * the child's key.
   *
   * @param index the index to add the child into
   * @param child the child node to add
   */
  public void insertChild(int index, Node child) {
    NodeImpl childImpl = (NodeImpl) child;
    Object key = child.getKey();
    List<NodeImpl> children = _children.get(key);
    if (children == null) {
      children = new ArrayList<NodeImpl>();
      _children.put(key, children);
    }

    // The index is relative to this key's list only and must lie between 0 and its size, or
    // ArrayList throws IndexOutOfBoundsException.
    children.add(index, childImpl);
    _childAdded(childImpl);
  }

  /**
   * Returns true once the traversal is complete, which stops every enclosing visit. A node that is
   * neither visited nor walked is pruned along with its whole subtree. A node that is only walked
   * is not passed to the callback, but its descendants are still examined.
   */
  @Override
  public <T> boolean visit(NodeVisitContext<T> visitContext,
                           Node.VisitCallback<T> callback) {
    VisitResult result;
    // If our visit hints don't specify all children and we aren't in the list
    // of nodes to visit or walk, then the visitor doesn't care about us so don't walk
    // our children.
    if (visitContext.isVisitAll() ||
        visitContext.getNodesToVisit().contains(this)) {
      result = callback.visit(visitContext, this);
    } else if (visitContext.getNodesToWalk().contains(this)) {
      result = VisitResult.ACCEPT;
    } else {
      return false;
    }

    // COMPLETE ends the whole traversal. ACCEPT descends into children, then facets, returning
    // true as soon as any descendant completes; it then reaches default and returns false. Any
    // other result skips the descendants.
    switch (result) {
    case COMPLETE:
      return true;
    case ACCEPT:
      // walk our direct children
      for (List<NodeImpl> childList : _children.values()) {
        // Keys come from HashMap order, so the order of stamps is not defined; within one key,
        // children are visited in list order.
        for (NodeImpl child : childList) {
          if (child.visit(visitContext, callback)) {
            return true;
          }
        }
      }

      // And our facets
      for (Map<String, List<NodeImpl>> facetMap : _facets.values()) {
        // Facets of every key and name are walked after all children, in map order.
        for (List<NodeImpl> facets : facetMap.values()) {
          for (NodeImpl facet : facets) {
            if (facet.visit(visitContext, callback)) {
              return true;
            }
          }
        }
      }
    default:
    }

    return false;
  }

  public Iterable<String> getFacetNames(Object key) {
    // Returns the live key set when facets exist for the key, otherwise an empty immutable list.
    Map<String, List<NodeImpl>> keyedFacets = _facets.get(key);
    return keyedFacets == null ? Collections.<String>emptyList() :
      keyedFacets.keySet();
  }

  public Iterable<Object> getChildrenKeys() {
    // A new union of the child and facet keys. Its initial size is the larger map's size, and the
    // set grows if the union is bigger.
    Set<Object> keys =
      new HashSet<Object>(Math.max(_children.size(), _facets.size()), 1.0f);
    keys.addAll(_children.keySet());
    keys.addAll(_facets.keySet());
    return keys;
  }

  public void setAttribute(String name, Object value) {
    // "rendered" is coerced to a Boolean, defaulting to false; a value _asBoolean cannot convert
    // throws AdfException before anything is stored.
    if (_supportsRenderedAttribute && "rendered".equals(name)) {
      value = _asBoolean(name, value, false);
    }
    // The previous raw stored value is kept for the change check below.
    Object prev = _attributes.put(name, value);
    NodeChangesTracker changesTracker =
      ViewImpl.getNodeChangesTracker(_featureId);
    // A change is reported only if a tracker exists, the value really differs by Objects.equals
    // (so null to null is not reported), and the handler says the attribute is serialized.
    if ((changesTracker != null) && !Objects.equals(prev, value) &&
        getTagHandler().shouldSerializeAttribute(this, name)) {
      changesTracker.attributeValueChanged(this, name);
    }
  }

  public void removeAttributeValue(String name) {
    // Listeners tied to this attribute are dropped as well, so changes to the properties it read
    // no longer mark it. The report has no equality check, since the entry really disappeared.
    if (_attributes.containsKey(name)) {
      _attributes.remove(name);
      _unregisterListeners(name);
      NodeChangesTracker changesTracker =
        ViewImpl.getNodeChangesTracker(_featureId);
      if ((changesTracker != null) &&
          getTagHandler().shouldSerializeAttribute(this, name)) {
        changesTracker.attributeValueChanged(this, name);
      }
    }
  }

  public void markAttributeAsChanged(String name) {
    // Reports the attribute even when its value is unchanged and regardless of serialization
    // settings; nothing happens without a tracker.
    NodeChangesTracker changesTracker =
      ViewImpl.getNodeChangesTracker(_featureId);
    if (changesTracker != null) {
      changesTracker.attributeValueChanged(this, name);
    }
  }

  /**
   * Serializes this node, and its children if it is rendered, to JSON.
   */
  public JSONObject toJSON() throws JSONException {
    // The output carries id, parentId, an optional renderingParentId, attrs, key, facet and tag.
    // Attribute values and children appear only when the node renders, so a hidden node becomes a
    // stub whose attrs holds just {"rendered": false}.
    JSONObject json = new JSONObject();
    TagImpl tag = (TagImpl) getTag();
    TagDefinition definition = getTag().getTagDefinition();
    TagHandler handler = definition.getTagHandler();
    json.put("id", getId());
    _putJsonValue(json, "parentId", _parent == null ? null : _parent.getId());
    Node renderingParent = getRenderingParent();
    // renderingParentId is written only when it differs from the structural parent, by identity.
    if ((renderingParent != null) && (renderingParent != getParent())) {
      _putJsonValue(json, "renderingParentId", renderingParent.getId());
    }
    JSONObject attributes = new JSONObject();
    json.put("attrs", attributes);
    boolean rendered = isRendered();
    // "rendered" is written here explicitly because _shouldSerialize always excludes it from the
    // attribute loop.
    attributes.put("rendered", rendered);
    // The view's stamp key for the raw key is sent, not the raw key itself.
    json.put("key", ViewImpl.getInstance(_featureId).getStampKey(_key));
    json.put("facet", _facet);
    if (rendered) {
      for (String attr : getAttributeNames()) {
        if (_shouldSerialize(definition, attr)) {
          // The handler may supply a different value for serialization than the stored one.
          _putJsonValue(attributes, attr, handler.getAttributeValueToSerialize(this, attr));
        }
      }

      JSONArray children = _chidrenToJson(handler);
      json.put("children", children);
    }
    // The tag is sent as its unique id rather than inline.
    json.put("tag", tag.__getUniqueId());
    return json;
  }

  public Map<String, ValueExpression> getElVariableMap() {
    return _elVariableMap;
  }

  public ValueExpression createValueExpression(MafElContext elContext,
                                               String expression) {
    // Returns null for a null string. Text containing "#{...}" is parsed with the EL context and
    // this node's variables; any other text becomes a literal expression created without a
    // context.
    ValueExpression valExp = null;
    ExpressionFactory factory = elContext.getExpressionFactory();
    if (expression != null) {
      if (_isValueExpression(expression)) {
        // Expression creation is guarded by the global EL and data control lock
        GlobalLocks.getLock("ELandDCEGlobalLock");
        try {
          VariableMapper variableMapper = elContext.getVariableMapper();
          // _setupVariables returns the mapper's previous values, and the inner finally puts them
          // back even if parsing throws.
          Map<String, ValueExpression> currVars = _setupVariables(variableMapper);
          try {
            valExp =
                factory.createValueExpression(elContext, expression, Object.class);
          } finally {
            _restoreVariables(variableMapper, currVars);
          }
        } finally {
          GlobalLocks.releaseLock("ELandDCEGlobalLock");
        }
      } else {
        valExp = factory.createValueExpression(expression, Object.class);
      }
    }

    return valExp;
  }

  public boolean attributeHasValue(String attrName) {
    // For tags that support "rendered" the name always counts as having a value, even after it was
    // removed from the store.
    return _attributes.containsKey(attrName) ||
           ("rendered".equals(attrName) && getTagHandler().isRenderedAttributeSupported(this));
  }

  public MethodExpression createMethodExpression(MafElContext elContext,
                                                 String expression,
                                                 Class returnType,
                                                 Class[] parameterTypes) {
    // The variables are installed before the lock is taken, but they are always restored before it
    // is released.
    VariableMapper variableMapper = elContext.getVariableMapper();
    Map<String, ValueExpression> currVars = _setupVariables(variableMapper);
    ExpressionFactory factory = elContext.getExpressionFactory();
    // protect against concurrent EL evaluation - see above
    GlobalLocks.getLock("ELandDCEGlobalLock");
    try {
      // An expression that only names a variable is replaced by that variable's expression string,
      // following chains; a null or empty result returns null with no method expression created.
      String adjustedExpression = _replaceVariablesForMethod(variableMapper, expression);
      if (adjustedExpression == null || adjustedExpression.isEmpty()) {
        return null;
      }
      return factory.createMethodExpression(elContext,
                                            adjustedExpression, returnType,
                                            parameterTypes);
    } finally {
      try {
        // A failure while restoring is logged, not thrown, so the lock release below still runs
        // and any result or original exception is kept.
        _restoreVariables(variableMapper, currVars);
      } catch (Exception e) {
        Trace.log(Utility.AMXLogger, Level.SEVERE, NodeImpl.class, "createMethodExpression", e);
      }
      GlobalLocks.releaseLock("ELandDCEGlobalLock");
    }
  }

  public void validate() throws AdfException {
    // Validation is entirely delegated to the tag handler, which may throw AdfException.
    getTagHandler().validate(this);
  }

  /**
   * Old values are captured before re-evaluation so the handler can compare them with the new
   * ones. The EL context used is the current feature's, taken from EmbeddedFeatureContextManager.
   */
  @SuppressWarnings("unchecked")
  void __attributesChanged(Set<String> attrNames,
                           List<ProviderChangeEvent> changeEvents) {
    Map<String, Object> originalValues =
      new HashMap<String, Object>(attrNames.size(), 1.0f);
    for (String a : attrNames) {
      originalValues.put(a, getAttribute(a));
    }
    _evaluateAttributes(_getElContext(), attrNames);
    getTagHandler().attributesAffected(this, originalValues, changeEvents);
  }

  /**
   * Teardown order: children are removed first, and each one's own __nodeRemoved recurses through
   * it. Every listener is then released (a null name means all attributes), and the handler is
   * told last.
   */
  @SuppressWarnings("unchecked")
  void __nodeRemoved() {
    removeAllChildren();
    _unregisterListeners(null);
    // inform the handler that the node has been removed
    getTagHandler().nodeRemoved(this);
  }

  private ValueExpression _createValueExpression(MafElContext elContext,
                                                 AttributeDefinition attrDefinition,
                                                 String attrValue) {
    ValueExpression valExp = null;
    // Null when the definition disallows EL; the caller then decides whether to cache the raw
    // string.
    if (attrDefinition.isElSupported()) {
      valExp = createValueExpression(elContext, attrValue);
    }

    return valExp;
  }

  private MethodExpression _createMethodExpression(MafElContext elContext,
                                                   String methodName,
                                                   String expString,
                                                   TagDefinition definition) {
    MethodExpression expr = null;

    // Only names that the tag definition lists as methods get an expression. That expression is
    // stored even when null, and the definition supplies the return and parameter types.
    if (expString != null) {
      // if the attribute name is an actual method name, then create
      // the method expression
      MethodDefinition methodDefinition = definition.getMethod(methodName);
      if (methodDefinition != null) {
        expr = createMethodExpression(elContext,
                                          expString,
                                          methodDefinition.getReturnType(),
                                          methodDefinition.getParameterTypes());
        _methodExpressions.put(methodName, expr);
      }
    }
    return expr;
  }

  /**
   * Matches an expression that is one word inside "#{ }", with optional spaces: "#{ row }"
   * captures "row", while "#{row.name}" does not match.
   */
  private static final Pattern _WORD_EXPRESSION =
    Pattern.compile("^#\\{\\s*(\\w+)\\s*\\}$");

  /**
   * Follows variable chains: if "a" maps to "#{b}" and "b" maps to "#{bean.run}", then "#{a}"
   * becomes "#{bean.run}". The loop stops at the first string that is not a single word, or at a
   * name the mapper cannot resolve; null input returns null.
   */
  private String _replaceVariablesForMethod(VariableMapper variableMapper, String expression) {
    // if the expression is simply referencing a variable, replace it with the
    // expression string the variable resolves to
    String adjustedExpression = expression;
    while (adjustedExpression != null) {
      Matcher matcher = _WORD_EXPRESSION.matcher(adjustedExpression);
      if (matcher.matches()) {
        ValueExpression valExp =
          variableMapper.resolveVariable(matcher.group(1));
        // stop once the variable can't be resolved
        if (valExp != null) {
          adjustedExpression = valExp.getExpressionString();
        } else {
          break;
        }
      } else {
        break;
      }
    }

    return adjustedExpression;
  }

  private Map<String, ValueExpression> _setupVariables(VariableMapper variableMapper) {
    // Holds the mapper's previous value for each variable name set here, so _restoreVariables can
    // undo exactly these changes.
    Map<String, ValueExpression> currVars =
      new HashMap<String, ValueExpression>();
    // set up all of the EL variables
    Node currentNode = this;
    // Walks from this node up through structural parents to the root.
    while (currentNode != null) {
      Map<String, ValueExpression> map = currentNode.getElVariableMap();
      if (map != null) {
        for (String key : map.keySet()) {
          // The first definition seen wins, so a variable on a nearer node hides one of the same
          // name on an ancestor, and each name is set only once.
          if (!currVars.containsKey(key)) {
            currVars.put(key, variableMapper.setVariable(key, map.get(key)));
          }
        }
      }
      currentNode = currentNode.getParent();
    }
    return currVars;
  }

  private void _restoreVariables(VariableMapper variableMapper,
                                 Map<String, ValueExpression> currVars) {
    // Writes back the values the mapper held before _setupVariables ran, including null for names
    // it did not hold before.
    for (Map.Entry<String, ValueExpression> entry : currVars.entrySet()) {
      variableMapper.setVariable(entry.getKey(), entry.getValue());
    }
  }

  private boolean _isValueExpression(String value) {
    boolean isExpression = false;
    if (value != null) {
      // The text counts as an expression when "#{" appears and the last '}' follows it. "Hi
      // #{name}" qualifies, while "{x} #{" does not, since its last '}' comes before the opening.
      int openIndex = value.indexOf("#{");
      if (openIndex >= 0) {
        int closeIndex = value.lastIndexOf('}');
        isExpression = (closeIndex >= 0) && (openIndex < closeIndex);
      }
    }

    return isExpression;
  }

  private boolean _shouldSerialize() {
    // Tag-level switch, used by _chidrenToJson to leave whole child nodes out.
    return getTag().getTagDefinition().shouldSerialize();
  }

  private boolean _shouldSerialize(TagDefinition definition, String name) {
    // don't serialize rendered
    if ("rendered".equals(name)) {
      return false;
    }
    AttributeDefinition attrDef = definition.getAttribute(name);
    boolean shouldSerialize =
        (attrDef == null) || attrDef.shouldSerialize();
    if (shouldSerialize) {
      TagHandler handler = definition.getTagHandler();
      shouldSerialize = handler.shouldSerializeAttribute(this, name);
    }

    return shouldSerialize;
  }

  private void _putJsonValue(JSONObject json, String key, Object value) throws JSONException {
    Object serialized = null;
    // Null becomes JSONObject.NULL. Other values go through the bean serialization helper, whose
    // exceptions are rethrown as JSONException, and a null result from the helper is also written
    // as NULL.
    if (value == null) {
      serialized = JSONObject.NULL;
    } else {
      try {
        serialized = JSONBeanSerializationHelper.toJSON(value);
      } catch (Exception e) {
        throw new JSONException(e);
      }
    }

    json.put(key, serialized == null ? JSONObject.NULL : serialized);

  }

  private JSONArray _chidrenToJson(TagHandler handler) throws JSONException {
    JSONArray children = new JSONArray();
    // For each key, its children come first, then its facets, all in one flat array; facet
    // membership travels in each node's own "facet" field. Key order follows the new HashSet, so
    // it is not defined.
    for (Object k : getChildrenKeys()) {
      List<NodeImpl> kChildren = _children.get(k);
      if (kChildren != null && !kChildren.isEmpty()) {
        for (NodeImpl c : kChildren) {
          // A node is skipped if its own tag definition opts out or this parent's handler rejects
          // it; included nodes that do not render still appear as stubs.
          if (c._shouldSerialize() && handler.shouldSerializeNode(c)) {
            children.put(c.toJSON());
          }
        }
      }
      Map<String, List<NodeImpl>> kFacets = _facets.get(k);
      if (kFacets != null && !kFacets.isEmpty()) {
        for (List<NodeImpl> fcp : kFacets.values()) {
          for (NodeImpl f : fcp) {
            if (f._shouldSerialize() && handler.shouldSerializeNode(f)) {
              children.put(f.toJSON());
            }
          }
        }
      }
    }

    return children;
  }


  private static boolean _isBindingFrameworkObject(Object val) {
    // Matches only classes whose package is exactly the bindings package; classes in subpackages
    // do not match.
    return (val != null) &&
           _BINDINGS_PACKAGE.equals(val.getClass().getPackage());
  }

  private void _childRemoved(NodeImpl child) {
    // If no view exists for the feature, nothing happens, not even the child's own teardown.
    ViewImpl view = ViewImpl.getInstance(_featureId);
    if (view != null) {
      NodeChangesTracker changesTracker = view.__getNodeChangesTracker();
      // notifications of nodes being removed go directly to the view
      view.nodeRemoved(child);
      if (changesTracker != null) {
        changesTracker.nodeRemoved(child);
      }

      // notify the child node that it has been removed
      child.__nodeRemoved();
    }
  }

  private void _childAdded(NodeImpl child) {
    // The parent link is set before the tracker is told, so the tracker sees the child already
    // attached.
    child._parent = this;
    NodeChangesTracker changesTracker = ViewImpl.getNodeChangesTracker(_featureId);
    if (changesTracker != null) {
      changesTracker.nodeAdded(child);
    }
  }

  private void _attributeEvaluated(String attrName,
                                   Map<Object, Set<String>> propertyMap) {
    // pause changes tracking while the listeners are registered
    NodeChangesTracker changesTracker = ViewImpl.getNodeChangesTracker(_featureId);
    if (changesTracker != null) {
      changesTracker.pauseTracking();
    }
    try {
      // Each entry pairs an object the resolver read from with the property names read on it.
      for (Map.Entry<Object, Set<String>> entry : propertyMap.entrySet()) {
        Object val = entry.getKey();
        // For a PreferenceScope, the listener goes on its "_preferences" entry instead of the
        // scope itself.
        if (val instanceof PreferenceScope) {
          val = ((PreferenceScope) val).get("_preferences");
        }
        Set<String> properties = entry.getValue();
        for (String p : properties) {
          _addPropertyChangeListener(val, p, attrName);
          // if we support provider change events, then add a provider change
          // listener if necessary
          if (_supportsProviderChangeEvents &&
              (getTag().getTagDefinition().getAttribute(attrName) instanceof CollectionDefinition)) {
            // Provider listeners are added only when the tag supports provider events and this
            // attribute is defined as a collection.
            _addProviderChangeListener(val, p, attrName);
          }
        }
      }
    } finally {
      if (changesTracker != null) {
        changesTracker.resumeTracking();
      }
    }
  }

  /**
   * Three cases per name. With no expression, an evaluated attribute stores its raw tag string. A
   * literal expression stores its value under the lock. A real EL expression is evaluated through
   * a recording wrapper, and the properties it read become listeners.
   */
  private void _evaluateAttributes(MafElContext elContext,
                                   Set<String> attrNames) {
    Tag tag = getTag();
    TagDefinition definition = getTag().getTagDefinition();
    for (String attrName : attrNames) {
      ValueExpression expression = getAttributeExpression(attrName);
      AttributeDefinition attrDefinition =
        definition.getAttribute(attrName);

      // An undefined name cannot reach this branch from initializeAttributes, because undefined
      // names are evaluated only after an expression was stored for them.
      if (expression == null) {
        String attrValue = tag.getAttribute(attrName);
        if (attrDefinition.isEvaluated() && attrValue != null) {
          // our attribute has a value but EL isn't supported, so cache the value
          // which is equal to the evaluated attribute value
          setAttribute(attrName, attrValue);
        }
      } else if ((attrDefinition == null) || attrDefinition.isEvaluated()) {
        // if the value expression is evaluated, then try to evaluate it now
        if((! expression.isLiteralText()) &&
           (expression.getExpressionString() != null)) {
          // The old listeners for this attribute are dropped first, so after re-evaluation only
          // the properties read this time are watched.
          _unregisterListeners(attrName);

          // A fresh wrapper per attribute makes the property map contain only what this one
          // expression read.
          GlobalLocks.getLock("ELandDCEGlobalLock");
          ElContextWrapper elContextWrapper =
            new ElContextWrapper(elContext);
          ElResolverWrapper resolverWrapper =
            elContextWrapper.getELResolver();
          Object attrValue;
          try {
            attrValue = _getAttributeValue(elContextWrapper, expression);
          } finally {
            GlobalLocks.releaseLock("ELandDCEGlobalLock");
          }
          // set the value on the node
          setAttribute(attrName, attrValue);
          // The value is stored, and the change reported, after the lock is released and before
          // listeners are registered for the new reads.
          _attributeEvaluated(attrName, resolverWrapper.getPropertyMap());

        } else {
          // a literal text, just make sure we retain the correct value
          // in the node
          GlobalLocks.getLock("ELandDCEGlobalLock");
          // Literal text reads no properties, so no listeners are registered for it.
          try {
            setAttribute(attrName, expression.getValue(elContext));
          } finally {
            GlobalLocks.releaseLock("ELandDCEGlobalLock");
          }
        }
      }
    }

  }

  private NamingContainerAndKey _findNamingContainerAndStampKey() {
    Node node = this;
    // Climbs from this node. A node with a key is returned together with its key, even if it is
    // this node itself. A naming container or the root is returned with a null key. For example,
    // an unkeyed node inside a form container, where the form has no key and no keyed node lies
    // between them, yields (form, null).
    while (true) {
      Object key = node.getKey();
      if (key != null) {
        return new NamingContainerAndKey(node, key);
      }

      // if we are in a naming container or have no parent, then we cannot
      // find a stamping key at all
      if (node.getParent() == null ||
          Tag.getTagDefinition(node.getTag()).isNamingContainer()) {
        return new NamingContainerAndKey(node, null);
      }

      node = node.getParent();
    }
  }

  /**
   * Searches one level at a time: first the direct children and facets under the key are checked
   * for a matching tag id, then each non-naming-container child is searched recursively with the
   * null key. Ids inside a nested naming container are not found unless the path names that
   * container.
   */
  private static Node _findNodeByTagIdAndKey(Node node, String id, Object key) {
    Stream<Node> childStream = node.getChildren(key);
    for (String facetName : node.getFacetNames(key)) {
      childStream = Stream.concat(childStream, node.getFacetNodes(facetName, key));
    }
    List<Node> children = childStream.collect(Collectors.toList());

    // The parameter node is reused as the loop variable; the tag's raw "id" is compared, not the
    // computed getId value.
    for (int i = 0, sz = children.size(); i < sz; ++i) {
      node = children.get(i);

      Tag tag = node.getTag();

      if (id.equals(tag.getAttribute("id"))) {
        return node;
      }
    }

    for (int i = 0, sz = children.size(); i < sz; ++i) {
      node = children.get(i);

      TagDefinition td = Tag.getTagDefinition(node.getTag());

      if (td.isNamingContainer()) {
        continue;
      }

      Node foundNode = _findNodeByTagIdAndKey(node, id, null);

      if (foundNode != null) {
        return foundNode;
      }
    }

    return null;
  }

  private Object _getAttributeValue(ELContext elContext,
                                    ValueExpression expression) {
    // The wrapped context passed in records property reads during this call.
    Object attrValue = expression.getValue(elContext);
    // Binding-framework results are stored wrapped in a SafeDbfReference; getAttribute unwraps
    // them.
    if (_isBindingFrameworkObject(attrValue)) {
      attrValue = new SafeDbfReference<Object>(attrValue);
    }

    return attrValue;
  }

  private boolean _asBoolean(String attrName, Object value,
                             boolean defaultVal) {
    Boolean booleanVal = AmxUtils.asBoolean(value, defaultVal);
    // A null result from AmxUtils.asBoolean means the value could not be converted, and an
    // AdfException is thrown with a message from the AMX error bundle that includes the attribute
    // name.
    if (booleanVal == null) {
      throw new AdfException(Utility.getResourceString("oracle.adfmf.resource.AMXErrorBundle",
                                                       "ADF-MF-15001",
                                                       new Object[]{ attrName }),
                             "ERROR");
    }

    return booleanVal;
  }

  private MafElContext _getElContext() {
    // The context of the current feature, used when re-evaluating after a change notification.
    return EmbeddedFeatureContextManager.getInstance().getMafELContext();
  }

  private void _addPropertyChangeListener(Object object, String propertyName,
                                          String attrName) {
    // The add method is found reflectively, and an object without it is silently skipped. One
    // ChangeListener per object is reused for every property and attribute that depend on it.
    Method addMethod = Utility.getMethod(object, "addPropertyChangeListener",
                                         new Class[]{ PropertyChangeListener.class });
    if (addMethod != null) {
      ChangeListener listener = _getListener(object);
      if (listener == null) {
        listener = new ChangeListener(this, object);
        _listeners.add(listener);
      }
      // register the listener on the object only once
      if (!listener.hasPropertyListeners()) {
        if (Utility.AMXLogger.isLoggable(Level.FINEST)) {
          Trace.log(Utility.AMXLogger, Level.FINEST, ChangeListener.class,
                    "_addPropertyChangeListener",
                    "Adding property change listener on {0} for node {1} for attribute {2}",
                    new Object[]{ object.getClass(), getId(), attrName });
        }
        Utility.invokeIfPossible(object, addMethod, new Object[]{ listener });
      }
      // The listener is attached to the object only when its property map is still empty; each
      // later call just records another property-to-attribute dependency.
      listener.registerPropertyChangeListener(propertyName, attrName);
    }
  }

  private void _addProviderChangeListener(Object object, String propertyName,
                                          String attrName) {
    // The same scheme as property listeners, using the object's addProviderChangeListener and the
    // listener's separate provider map.
    Method addMethod = Utility.getMethod(object, "addProviderChangeListener",
                                         new Class[]{ ProviderChangeListener.class });
    if (addMethod != null) {
      ChangeListener listener = _getListener(object);
      if (listener == null) {
        listener = new ChangeListener(this, object);
        _listeners.add(listener);
      }
      // register the listener on the object only once
      if (!listener.hasProviderListeners()) {
        if (Utility.AMXLogger.isLoggable(Level.FINEST)) {
          Trace.log(Utility.AMXLogger, Level.FINEST, ChangeListener.class,
                    "_addProviderChangeListener",
                    "Adding provider change listener on {0} for node {1} for attribute {2}",
                    new Object[]{ object.getClass(), getId(), attrName });
        }
        Utility.invokeIfPossible(object, addMethod, new Object[]{ listener });
      }
      listener.registerProviderChangeListener(propertyName, attrName);
    }
  }

  private ChangeListener _getListener(Object object) {
    // Objects are matched by identity against the unwrapped object; a reference that now returns
    // null matches nothing.
    for (ChangeListener listener : _listeners) {
      if (listener.getObject() == object) {
        return listener;
      }
    }

    return null;
  }

  /**
   * A null name removes every registration. Each listener detaches itself from its object once
   * both of its maps are empty, and such listeners are then dropped from _listeners.
   */
  private void _unregisterListeners(String attrName) {
    NodeChangesTracker changesTracker = ViewImpl.getNodeChangesTracker(_featureId);
    if (changesTracker != null) {
      changesTracker.pauseTracking();
    }
    try {
      for (Iterator<ChangeListener> it = _listeners.iterator(); it.hasNext(); ) {
        ChangeListener listener = it.next();
        listener.unregisterListeners(attrName);
        if (!listener.hasListeners()) {
          it.remove();
        }
      }
    } finally {
      if (changesTracker != null) {
        changesTracker.resumeTracking();
      }
    }
  }

  /**
   * Pairs the node where the naming container search stopped with the stamp key to use for the
   * first lookup, which may be null.
   */
  private static class NamingContainerAndKey {
    private final Node _namingContainer;
    private final Object _key;

    public NamingContainerAndKey(Node namingContainer, Object key) {
      super();
      _namingContainer = namingContainer;
      _key = key;
    }

    public final Node getNamingContainer() {
      return _namingContainer;
    }

    public final Object getKey() {
      return _key;
    }
  }

  /**
   * Receives property and provider events from one observed object and queues them on the tracker
   * under the node's id. The node is held through a WeakReference, so registration on a long-lived
   * object does not keep the node reachable. Two maps link each property name to the attribute
   * names that read it.
   */
  private static class ChangeListener implements PropertyChangeListener,
                                                 ProviderChangeListener {
    private final String _nodeId;
    private final String _featureId;
    private final WeakReference<NodeImpl> _nodeReference;
    private final Object _object;
    private final Map<String, Set<String>> _propertyListeners = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> _providerListeners = new HashMap<String, Set<String>>();

    public ChangeListener(NodeImpl node, Object object) {
      super();
      _featureId = node.getFeatureId();
      // The id is captured once, and events are always queued under this id.
      _nodeId = node.getId();
      _nodeReference = new WeakReference<NodeImpl>(node);
      // Binding-framework objects are kept inside a SafeDbfReference; getObject unwraps them.
      if (NodeImpl._isBindingFrameworkObject(object)) {
        _object = new SafeDbfReference<Object>(object);
      } else {
        _object = object;
      }
    }

    /**
     * The event's property name is reduced to its last dotted segment before lookup, so
     * "dept.name" finds attributes registered on "name". Unknown properties are only logged.
     */
    public void propertyChange(PropertyChangeEvent event) {
      // find the set of attributes depending on the property
      Set<String> attrs =
        _propertyListeners.get(_getEffectivePropertyName(event.getPropertyName()));

      if (attrs != null) {
        if (Utility.AMXLogger.isLoggable(Level.FINE)) {
          Trace.log(Utility.AMXLogger, Level.FINE, ChangeListener.class,
                    "propertyChange",
                    "Node: {0}, attributes: {1}, event: {2}",
                    new Object[]{ _nodeId, attrs, event });
        }
        _handlePropertyChange(attrs);
      } else if (Utility.AMXLogger.isLoggable(Level.FINEST)) {
          Trace.log(Utility.AMXLogger, Level.FINEST, ChangeListener.class,
                    "propertyChange",
                    "No attributes found for change. Node: {0}, event: {1}",
                    new Object[]{ _nodeId, event });
      }
    }

    public void providerChange(ProviderChangeEvent event) {
      // ignore any provider change event which is a propagated update
      if (! "propagated update".equals(event.getOperation())) {
        // Events whose operation is "propagated update" are ignored. Others are matched by
        // provider key, and the whole event is queued, not just the attribute names.
        Set<String> attrs =
          _providerListeners.get(_getEffectivePropertyName(event.getProviderKey()));
        if (attrs != null) {
          if (Utility.AMXLogger.isLoggable(Level.FINE)) {
            Trace.log(Utility.AMXLogger, Level.FINE, ChangeListener.class,
                      "providerChange",
                      "Attributes found. Node: {0}, attributes: {1}, event: {2}",
                      new Object[]{ _nodeId, attrs, event });
          }
          // handle the event
          _handleProviderChangeEvent(event);
        } else if (Utility.AMXLogger.isLoggable(Level.FINEST)) {
          Trace.log(Utility.AMXLogger, Level.FINEST, ChangeListener.class,
                    "providerChange",
                    "No attributes found for change. Node: {0}, event: {1}",
                    new Object[]{ _nodeId, event });
        }
      }
    }

    /**
     * Registers a change listener on the object associated with this listener
     *
     * @param propertyName the name of the property to monitor for changes
     * @param attrName the name of the attribute that depends on the property
     *
     * @return {@code true} if this is a newly registered change listener, or
     *  {@code false} if we already had one registered for it.
     */
    public boolean registerPropertyChangeListener(String propertyName,
                                                  String attrName) {
      // Returns false when the attribute was already recorded for that property.
      return _registerListener(_propertyListeners, propertyName, attrName);
    }

    public boolean registerProviderChangeListener(String propertyName,
                                                  String attrName) {
      return _registerListener(_providerListeners, propertyName, attrName);
    }

    /**
     * Both maps are updated; each detaches this listener from the object through its own remove
     * method once that map becomes empty.
     */
    public void unregisterListeners(String attrName) {
      _unregisterListener(_propertyListeners, attrName,
                          "removePropertyChangeListener",
                          PropertyChangeListener.class);
      _unregisterListener(_providerListeners, attrName,
                          "removeProviderChangeListener",
                          ProviderChangeListener.class);
    }

    public boolean hasListeners() {
      // False only when both maps are empty; _unregisterListeners then discards this listener.
      return !(_propertyListeners.isEmpty() && _providerListeners.isEmpty());
    }

    public boolean hasPropertyListeners() {
      return !_propertyListeners.isEmpty();
    }

    public boolean hasProviderListeners() {
      return !_providerListeners.isEmpty();
    }

    public Object getObject() {
      // Returns null if a wrapped reference no longer yields its object.
      return _object instanceof SafeDbfReference ?
             ((SafeDbfReference<Object>) _object).get() : _object;
    }

    private boolean _registerListener(Map<String, Set<String>> listeners,
                                      String propertyName, String attrName) {
      Set<String> attrNames = listeners.get(propertyName);
      if (attrNames == null) {
        attrNames = new HashSet<String>();
        listeners.put(propertyName, attrNames);
      }

      // HashSet.add returns false for a duplicate, which is where the boolean result comes from.
      return attrNames.add(attrName);
    }

    private String _getEffectivePropertyName(String propName) {
      // Only a dot after position 0 triggers trimming: "a.b" becomes "b", while ".b" is kept
      // unchanged because its last dot is at index 0.
      if (propName.contains(".")) {
        int index = propName.lastIndexOf('.');
        // if the periods are at the beginning then don't do any replacement.
        if (index > 0) {
          return propName.substring(index + 1);
        }
      }

      return propName;
    }

    private void _unregisterListener(Map<String, Set<String>> listeners,
                                     String attrName, String method,
                                     Class<?> listenerClass) {
      // When the object is gone, the entries are cleared without calling any remove method on it.
      Object obj = getObject();

      if (obj == null) {
        if (Utility.AMXLogger.isLoggable(Level.FINEST)) {
          Trace.log(Utility.AMXLogger, Level.FINEST, ChangeListener.class,
                    "_unregisterListener",
                    "Object was null, clearing listeners for node {0}",
                    new Object[]{ _nodeId });
        }
        listeners.clear();
      } else {
        for (Iterator<Set<String>> it = listeners.values().iterator();
             it.hasNext(); ) {
          Set<String> attrs = it.next();
          // && binds tighter than ||. With a null name every entry goes; otherwise an entry goes
          // only when removing the name leaves its set empty. For example, {"x": {a, b}} with "a"
          // keeps "x", while {"x": {a}} with "a" drops it and detaches.
          if (attrName == null || attrs.remove(attrName) && attrs.isEmpty()) {
            it.remove();
            // Detaching happens only when the last entry has been removed, so the object keeps
            // this listener while any property is still watched.
            if (listeners.isEmpty()) {
              // remove the change listener from the object
              if (Utility.AMXLogger.isLoggable(Level.FINEST)) {
                Trace.log(Utility.AMXLogger, Level.FINEST,
                          ChangeListener.class,
                          "_unregisterListener",
                          "Invoking method {0} on {1} for node {2}",
                          new Object[]{ method, obj.getClass(), _nodeId });
              }
              Utility.invokeIfPossible(obj,
                                       method,
                                       new Class<?>[]{ listenerClass },
                                       new Object[]{ this });
            }
          }
        }
      }
    }

    private void _handleProviderChangeEvent(ProviderChangeEvent event) {
      // Nothing is queued once the node has been collected, and without a tracker.
      if (_checkNodeExists()) {
        NodeChangesTracker changesTracker =
          ViewImpl.getNodeChangesTracker(_featureId);
        if (changesTracker != null) {
          changesTracker.queueProviderChange(_nodeId, event);
        }
      }
    }

    private void _handlePropertyChange(Set<String> attributeNames) {
      if (_checkNodeExists()) {
        NodeChangesTracker changesTracker =
          ViewImpl.getNodeChangesTracker(_featureId);
        if (changesTracker != null) {
          // A copy is queued, so later changes to this listener's registrations do not alter the
          // queued names.
          changesTracker.queueAttributeChanges(_nodeId,
                                               new HashSet<String>(attributeNames));
        }
      }
    }

    private boolean _checkNodeExists() {
      // if we have lost our node reference, then unregister ourselves
      NodeImpl nodeImpl = _nodeReference.get();
      // The node has been garbage-collected: the listener detaches from its object and reports
      // that the event should be dropped. A failure while detaching is only logged.
      if (nodeImpl == null) {
        // our node has been freed!
        // unregister our listeners and return from here
        try {
          unregisterListeners(null);
        } catch (Exception e) {
          // failures while unregistering are only logged
          Trace.log(Utility.AMXLogger, Level.FINE, ChangeListener.class,
                    "_checkNodeExists",
                    "Failed to unregister the node {0} as a listener of object {1}",
                    new Object[]{ _nodeId, getObject() });
        }
        return false;
      }

      return true;
    }
  }


  /**
   * Forwards every call to the wrapped resolver, but getValue also records which properties were
   * resolved on which objects. For "#{emp.name}", the top-level lookup of "emp" has a null base
   * and is not recorded, while the read of "name" on the emp object is. Bases are map keys, so
   * their equals and hashCode decide grouping.
   */
  private static class ElResolverWrapper extends ELResolver {
    private final ELResolver _wrapped;
    private final Map<Object, Set<String>> _propertyMap =
      new HashMap<Object, Set<String>>();

    private ElResolverWrapper(ELResolver resolver) {
      super();
      _wrapped = resolver;
    }

    public Class<?> getCommonPropertyType(ELContext elContext, Object object) {
      return _wrapped.getCommonPropertyType(elContext, object);
    }

    public Class<?> getType(ELContext elContext, Object object,
                                            Object propertyObj) {
      return _wrapped.getType(elContext, object, propertyObj);
    }

    public Object getValue(ELContext elContext, Object object,
                                           Object propertyObj) {
      Object val = _wrapped.getValue(elContext, object, propertyObj);
      // Only a resolved lookup with a non-null base and a String property counts; index or other
      // non-String properties are not tracked.
      if (elContext.isPropertyResolved() && (object != null) &&
          propertyObj instanceof String) {
        Set<String> properties = _propertyMap.get(object);
        if (properties == null) {
          properties = new HashSet<String>();
          _propertyMap.put(object, properties);
        }
        properties.add((String) propertyObj);
      }

      return val;
    }

    public boolean isReadOnly(ELContext elContext, Object object,
                                              Object propertyObj) {
      return _wrapped.isReadOnly(elContext, object, propertyObj);
    }

    public void setValue(ELContext elContext, Object object,
                                         Object propertyObj, Object val) {
      _wrapped.setValue(elContext, object, propertyObj, val);
    }

    public Map<Object, Set<String>> getPropertyMap() {
      return _propertyMap;
    }

    public Object invoke(ELContext elContext, Object obj, Object method,
                         Class<?>[] paramTypes, Object[] params) {
      return _wrapped.invoke(elContext, obj, method, paramTypes, params);
    }
  }

  /**
   * Replaces only the resolver and forwards everything else to the wrapped context.
   */
  private static class ElContextWrapper extends ELContext {
    private final ELContext _wrapped;
    private final ElResolverWrapper _resolver;

    private ElContextWrapper(ELContext wrapped) {
      super();
      _wrapped = wrapped;
      // The resolver is wrapped once per context wrapper, so each evaluation starts with an empty
      // property map.
      _resolver = new ElResolverWrapper(wrapped.getELResolver());
    }

    public ElResolverWrapper getELResolver() {
      return _resolver;
    }

    public FunctionMapper getFunctionMapper() {
      return _wrapped.getFunctionMapper();
    }

    public VariableMapper getVariableMapper() {
      return _wrapped.getVariableMapper();
    }

    @Override
    public Locale getLocale() {
      return _wrapped.getLocale();
    }

    /**
     * Because the resolved flag is read and written on the wrapped context, the flag a resolver
     * sets through this wrapper is the same one ElResolverWrapper.getValue reads back.
     */
    @Override
    public boolean isPropertyResolved() {
      return _wrapped.isPropertyResolved();
    }

    @Override
    public void putContext(Class key, Object contextObject) {
      _wrapped.putContext(key, contextObject);
    }

    @Override
    public Object getContext(Class key) {
      return _wrapped.getContext(key);
    }

    @Override
    public void setLocale(Locale locale) {
      _wrapped.setLocale(locale);
    }

    @Override
    public void setPropertyResolved(boolean resolved) {
      _wrapped.setPropertyResolved(resolved);
    }
  }

  /**
   * Package of the binding framework objects.  Values from this package are
   * stored through a {@code SafeDbfReference} instead of directly.
   */
  private static final Package _BINDINGS_PACKAGE =
    Package.getPackage("oracle.adfmf.bindings.dbf");

}
