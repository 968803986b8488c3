package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainReporter;
import com.oracle.determinations.engine.eval.EntityRelationshipExpression;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents a RuleScript.
 *
 * A RuleScript can be used at rule execution time
 */
class RuleScript {

  // The function name of the RuleScript
  private final String functionName;
  // The set of determinations that are proven in the function
  private final Set<String> proveSet;
  // The set of determinations that this script uses
  private final Set<String> useSet;
  // The name of the script source file
  private final String sourceFile;
  // ID assigned to this RuleScript, -1 until set
  private int id;

  /**
   * The lists are copied into sets, so duplicate names collapse and later changes to the lists are
   * not seen.
   */
  RuleScript(String sourceFile, String functionName, List<String> proves, List<String> uses) {
    this.functionName = functionName;
    this.sourceFile = sourceFile;
    this.proveSet = new HashSet<>(proves);
    this.useSet = new HashSet<>(uses);
    this.id = -1;
  }

  protected int getID() {
    return id;
  }

  protected void setID(int ID) {
    this.id = ID;
  }

  /**
   * Returns the names of the determinations that this RuleScript uses.
   *
   * @return the set of determination names used by this RuleScript
   */
  public Set<String> getDependencies() {
    // Returns the internal set rather than a copy, so callers share it.
    return useSet;
  }

  public String getFunctionName() {
    return functionName;
  }

  public boolean canRead(String name) {
    return useSet.contains(name);
  }

  public boolean canWrite(String name) {
    return proveSet.contains(name);
  }

  public String getSourceFile() {
    return sourceFile;
  }

  public static boolean scriptContextRequired(FilesContainer rulebaseContainer) {
    return (rulebaseContainer.hasFiles(FilesContainerFilters.ruleScriptFilter()));
  }

  /**
   * Picks the script backend from the running Java version string.
   */
  public static RuleScriptRulebaseContext createRulebaseContext(RuleScriptLoader loader) {
    final String javaVersion = System.getProperty("java.version");
    final String[] versionParts = javaVersion.split("\\.");

    // "1.8.0_292" gives major 1, minor 8, and "11.0.2" gives major 11. A bare "17" gives minor 0.
    // All three use the Graal context.
    int major = Integer.parseInt(versionParts[0]);
    int minor = versionParts.length > 1 ? Integer.parseInt(versionParts[1]) : 0;

    // backend for Java 8 and later
    if (major > 1 || (major == 1 && minor >= 8)) {
      return new RuleScriptGraalRulebaseContext(loader.getSourceNames(), loader.getSources(), loader.getRuleScripts());
    }

    // backend for older Java versions, needs the bundled Rhino engine
    boolean rhinoPresent = false;
    try {
      // Presence is tested by loading the JDK-internal Rhino class; any exception counts as
      // absent.
      RuleScript.class.getClassLoader().loadClass("sun.org.mozilla.javascript.internal.Context");
      rhinoPresent = true;
    } catch (Exception e) {
      // swallow
    }
    if (rhinoPresent) {
      return new RuleScriptRhinoRulebaseContext(loader.getSourceNames(), loader.getSources());
    } else {
      throw new RulebaseLoadException("Unable to load rulebase as at least Java 7 is required for RuleScripts");
    }
  }

  /**
   * Backward chains the attributes and relationships that this script depends on, using their silent and
   * invisible conditions, in every instance of every entity that declares them.
   *
   * @param evalContext        inputted evaluation context
   * @param instance           inputted domain
   * @param reporter           backward chain reporter implementation
   * @param expressionRelevance inputted relevance
   */
  public void backwardChainScript(EvaluationContext evalContext, EntityInstance instance, BackwardChainReporter reporter, Relevance expressionRelevance) {
    Set<String> dependencies = getDependencies();

    // The given instance only supplies the session. Chaining below runs over every instance of
    // every entity.
    Rulebase rulebase = instance.getSession().getRulebase();

    if (dependencies == null) {
      return;
    }

    Attribute attr;
    Relationship rel;

    // Get all dependencies of every entity and backward chain them
    for (Entity ent : rulebase.getEntities()) {
      // Every entity is checked for every name. A name matching neither an attribute nor a
      // relationship of that entity is skipped there.
      for (String dep : dependencies) {
        // If an entity has both an attribute and a relationship with the same name, only the
        // attribute is chained.
        if (null != (attr = ent.getAttribute(dep))) {
          // Built with the attribute's silent and invisible expressions, so the reporter treats it
          // like a reference from a rule.
          ExpressionAttributeRef ref = new ExpressionAttributeRef(attr, attr.getSilentExpression(), attr.getInvisibleExpression());
          for (EntityInstance ei : ent.getEntityInstances(instance.getSession())) {
            ref.backwardChain(evalContext, ei, reporter, expressionRelevance);
          }
        } else if (null != (rel = ent.getRelationship(dep))) {
          EntityRelationshipExpression ref = new EntityRelationshipExpression(rel, rel.getSilentCondition(), rel.getInvisibleCondition());
          for (EntityInstance ei : ent.getEntityInstances(instance.getSession())) {
            ref.backwardChain(evalContext, ei, reporter, expressionRelevance);
          }
        }
      }
    }
  }

}
