package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.exceptions.InterviewSessionException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderRegistry;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.RelationshipControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplateRegistry;
import com.oracle.determinations.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Builds screen instances for one session. The template and order registries are fixed to the
 * session's locale at construction.
 */
public final class ScreenService {
  
  /**
   * Separates the parts of a screen id.
   */
  public static final String ID_SEPERATOR = "$";

  /**
   * Indentifies a screen.
   */
  public static final String QUESTION_SCREEN_QUALIFIER = "qs";

  private final InterviewSession session;
  private final InterviewRulebase rulebase;
  private final ScreenTemplateRegistry templateRegistry;
  private final ScreenOrderRegistry screenOrderRegistry;

  /**
   * Constructs the rulebase's screen service and passes in the session.
   * @param session The current session
   */
  public ScreenService(InterviewSession session) {
    // A session whose rule session or rulebase is gone is rejected up front, rather than failing
    // on first use.
    if (session.getRuleSession() == null || session.getRuleSession().getRulebase() == null) {
      throw new InterviewSessionException("Session has been destroyed", new TransactionResult());
    }
    this.session = session;
    this.rulebase = session.getRulebase();
    this.templateRegistry = this.rulebase.getScreenRegistry(session.getLocale());
    this.screenOrderRegistry = this.rulebase.getScreenOrderRegistry(session.getLocale());
  }

  /**
   * Finds the first control which has an attribute with the same name
   * and entity name as the supplied parameter.
   * @param container The control container to search
   * @param attribute The attribute to find the control for
   * @return The control which has the same name and entity as the supplied parameter
   */
  public static AttributeControlTemplate findControlForAttribute(ControlTemplateContainer container, Attribute attribute) {
    // Searches depth-first in control order, and the first match wins. Matching is by attribute
    // name and entity name, not object identity. Returns null when nothing matches.
    for (ControlTemplate obj : container.getControls()) {
      if (obj instanceof AttributeControlTemplate) {
        AttributeControlTemplate aCtrl = (AttributeControlTemplate) obj;
        if (aCtrl.getAttribute().getName().equals(attribute.getName())
            && aCtrl.getAttribute().getEntity().getName().equals(attribute.getEntity().getName())) {
          return aCtrl;
        }
      } else if (obj instanceof ControlTemplateContainer) {
        AttributeControlTemplate aCtrl = findControlForAttribute((ControlTemplateContainer) obj, attribute);
        if (aCtrl != null) {
          return aCtrl;
        }
      }
    }
    return null;
  }

  /**
   * Finds the first control which has a relationship control with the same relationship
   * as the supplied parameter.
   * @param container The control container to search
   * @param rel The relationship to find the containing control for
   * @return The control which has the same relationship as the supplied parameter
   */
  public static ControlTemplate findControlForRelationship(ControlTemplateContainer container, Relationship rel) {
    for (ControlTemplate ctrl : container.getControls()) {
      // The casts assume ENTITY_COLLECT controls are ContainerControlTemplate and
      // REFERENCE_RELATIONSHIP controls are RelationshipControlTemplate. Returns null when nothing
      // matches.
      if (ctrl.getControlType() == ControlType.ENTITY_COLLECT && ((ContainerControlTemplate) ctrl).getRelationship().equals(rel)) {
        return ctrl;
      } else if (ctrl.getControlType() == ControlType.REFERENCE_RELATIONSHIP && ((RelationshipControlTemplate) ctrl).getRelationship().equals(rel)) {
        return ctrl;
      } else if (ctrl instanceof ControlTemplateContainer) {
        ControlTemplate relCtrl = findControlForRelationship((ControlTemplateContainer) ctrl, rel);
        if (relCtrl != null) {
          return relCtrl;
        }
      }
    }
    
    return null;
  }

  /**
   * ctrl must be non-null. Walks outward through the enclosing container controls. Each one with a
   * relationship must target the current instance's entity, and the current instance is replaced by that
   * relationship's source. Any other target throws InterviewEngineException.
   */
  public static InterviewInstanceIdentifier determineScreenContext(InterviewSession iSession, ControlTemplate ctrl,
                                                                   InterviewInstanceIdentifier context) {
    EntityInstance currentInst = context.findEntityInstance(iSession);
    ControlTemplateContainer container = ctrl.getContainer();

    // Need to work back to the source entity the control relates to
    while (container instanceof ContainerControlTemplate) {
      ContainerControlTemplate containerCtrl = (ContainerControlTemplate) container;
      Relationship rel = containerCtrl.getRelationship();
      if (rel != null) {
        if (rel.getTargetEntity().getName().equals(currentInst.getEntity().getName())) {
          // Context entity from relationship
          currentInst = rel.getSource(currentInst);
        } else {
          throw new InterviewEngineException("Can not determine screen context due to a relationship mismatch. Expected target entity '"
                                             + currentInst.getEntity().getName() + "' + but was '" + rel.getTargetEntity().getName() + "'");
        }
      }
      container = containerCtrl.getContainer();
    }

    return new InterviewInstanceIdentifier(currentInst);
  }

  /**
   * Gets the screenInstance for the screen with the specified screen id.
   * Throws a screen not found exception if the screen id is invalid or the rulebase does not contain the screen.
   * @param screenId The id of the screen to return
   * @return The screen instance for the specified screen id
   */
  public InterviewScreen getScreen(String screenId) {
    // A null id throws rather than returning null.
    if (screenId == null) {
      throw new ScreenNotFoundException("Invalid screen Id: " + screenId);
    }
    String[] idParams = StringUtils.split(screenId, ID_SEPERATOR);
    // screenId = qs$local_name$entityName$instanceName
    if (idParams.length != 4) {
      throw new ScreenNotFoundException("Invalid screen Id: " + screenId);
    }
    // Only the template part is looked up. The entity and instance parts are checked when the
    // screen instance is created.
    ScreenTemplate s = this.templateRegistry.getScreenById(idParams[1]);
    if (s == null) {
      throw new ScreenNotFoundException("Rulebase does not contain screen: " + idParams[1]);
    }
    InterviewInstanceIdentifier context = new InterviewInstanceIdentifier(idParams[2], idParams[3]);

    return createScreenInstance(s, context);
  }
  
  /**
   * Returns true if the specified screenId matches a screen in the rulebase and references an instance in the session
   * @param screenId The id of the screen
   * @return true if the screen exists
   */
  public boolean screenExists(String screenId) {
    // Applies the same checks as getScreen, but returns false where getScreen would throw
    // ScreenNotFoundException.
    if (screenId == null) {
      return false;
    }
    String[] idParams = StringUtils.split(screenId, ID_SEPERATOR);
    // screenId = qs$local_name$entityName$instanceName
    if (idParams.length != 4) {
      return false;
    }
    ScreenTemplate s = this.templateRegistry.getScreenById(idParams[1]);
    if (s == null) {
      return false;
    }
    InterviewInstanceIdentifier context = new InterviewInstanceIdentifier(idParams[2], idParams[3]);
    if (context.findEntityInstance(session) == null) {
      return false;
    }
    
    return true;
  }

  /**
   * Returns null, not an empty array, when no template uses the attribute. A template whose
   * context is the context's entity reuses the given context. Other templates derive their context
   * from the control bound to the attribute.
   */
  public InterviewScreen[] getAllScreens(Attribute attribute, InterviewInstanceIdentifier context) {
    if (attribute == null || context == null) {
      throw new IllegalArgumentException("Attribute or context can't be null.");
    } else {
      // Find all the associated screens.
      List<ScreenTemplate> abstractScreens = this.templateRegistry.getScreensForAttribute(attribute);
      if (abstractScreens == null) {
        return null;
      }

      InterviewScreen[] screenInstances;
      // Create all the screen instances.
      screenInstances = new InterviewScreen[abstractScreens.size()];
      for (int i = 0; i < abstractScreens.size(); i++) {
        ScreenTemplate absScr = abstractScreens.get(i);

        InterviewInstanceIdentifier screenContext;
        if (absScr.getContext().getName().equals(context.getEntityId())) {
          screenContext = context;
        } else {
          AttributeControlTemplate aCtrl = findControlForAttribute(absScr, attribute);
          screenContext = determineScreenContext(this.session, aCtrl, context);
        }
        screenInstances[i] = createScreenInstance(absScr, screenContext);
      }
      return screenInstances;
    }
  }
  
  /**
   * Unlike the attribute overload, neither argument is checked. Returns null when no template uses
   * the relationship.
   */
  public InterviewScreen[] getAllScreens(Relationship relationship, InterviewInstanceIdentifier context) {
    // Find all the associated screens.
    List<ScreenTemplate> abstractScreens = this.templateRegistry.getScreensForRelationship(relationship);
    if (abstractScreens == null) {
      return null;
    }

    InterviewScreen[] screenInstances;
    // Create all the screen instances.
    screenInstances = new InterviewScreen[abstractScreens.size()];
    for (int i = 0; i < abstractScreens.size(); i++) {      
      ScreenTemplate screenTemplate = abstractScreens.get(i);
      InterviewInstanceIdentifier screenContext = context;
      if (screenTemplate.getContext().getName().equals(context.getEntityId()) == false) {
        ControlTemplate ctrlTemplate = findControlForRelationship(screenTemplate, relationship);
        screenContext = determineScreenContext(this.session, ctrlTemplate, context);
      }
      screenInstances[i] = createScreenInstance(abstractScreens.get(i), screenContext);
    }

    return screenInstances;
  }

  /**
   * Produces one screen per matching template and per instance of each entity. Within an entity,
   * declared templates come before automatic ones.
   */
  public InterviewScreen[] listScreens() {
    ArrayList<InterviewScreen> screenInstances = new ArrayList<>();
    Session engineSession = this.session.getRuleSession();
    Rulebase engineRulebase = engineSession.getRulebase();

    for (Entity ent : engineRulebase.getEntities()) {
      findScreenInstances(ent, engineSession, screenInstances);
    } // for each entity.

    return createArray(screenInstances);
  }

  public InterviewScreen[] listScreens(InterviewInstanceIdentifier context) {
    if (context == null) {
      throw new IllegalArgumentException("Context can't be null.");
    }
    // All instances of the context's entity are listed, not only the context instance.
    EntityInstance inst = context.getEntityInstance(this.session);
    ArrayList<InterviewScreen> screens = new ArrayList<>();

    findScreenInstances(inst.getEntity(), this.session.getRuleSession(), screens);

    return createArray(screens);
  }

  public InterviewScreen createScreenInstance(ScreenTemplate template, InterviewInstanceIdentifier context) {
    // For example, template "s1", entity "person" and instance "p1" give "qs$s1$person$p1", the
    // form getScreen parses back.
    String id = QUESTION_SCREEN_QUALIFIER + ID_SEPERATOR + template.getId() + ID_SEPERATOR + context.getEntityId() + ID_SEPERATOR + context.getInstanceName();
    // Check that the expected entity instance exists
    if (context.findEntityInstance(this.session) == null) {
      throw new ScreenNotFoundException("Entity instance does not exist: " + context.toString());
    }
    return new InterviewScreen(this.session, template, context, id);
  }

  private InterviewScreen[] createArray(ArrayList<InterviewScreen> screenInstances) {
    InterviewScreen[] interviewScreenArray = new InterviewScreen[screenInstances.size()];
    for (int index = 0; index < interviewScreenArray.length; index++) {
      interviewScreenArray[index] = screenInstances.get(index);
    }
    return interviewScreenArray;
  }

  private void findScreenInstances(Entity entity, Session session, ArrayList<InterviewScreen> screenInstances) {
    List<EntityInstance> instances = entity.getEntityInstances(session);
    Iterator<ScreenTemplate> oScreenIter = this.templateRegistry.getDeclaredScreens().iterator();
    findScreenInstances(entity, instances, oScreenIter, session, screenInstances);
    oScreenIter = this.templateRegistry.getAutomaticScreens().iterator();
    findScreenInstances(entity, instances, oScreenIter, session, screenInstances);
  }

  private void findScreenInstances(Entity entity, Collection<EntityInstance> instances, Iterator<ScreenTemplate> oScreenIter, Session session,
      ArrayList<InterviewScreen> screenInstances) {
    while (oScreenIter.hasNext()) {
      Object oScreen = oScreenIter.next();
      ScreenTemplate screen = (ScreenTemplate) oScreen;
      // Only templates whose context equals this entity produce screens.
      if (screen.getContext().equals(entity)) {
        for (EntityInstance instance : instances) {
          screenInstances.add(createScreenInstance(screen, new InterviewInstanceIdentifier(entity.getName(), instance.getName())));
        }
      }
    }
  }
  
  /**
  * @return the templateRegistry.
  */
  public ScreenTemplateRegistry getTemplateRegistry() {
    return this.templateRegistry;
  }

 /**
  * @return the screenOrderRegistry.
  */
  public ScreenOrderRegistry getScreenOrderRegistry() {
    return this.screenOrderRegistry;
  }
  
}
