/*
 * Reads a screen order set from a StAX event stream into a registry of screen order templates,
 * resolving entity, attribute, relationship and screen references against the rulebase as it goes.
 * Parsing is recursive descent: each method starts just after its element's start tag and leaves
 * the reader just past that element's end tag, so callers simply advance to the next tag. An items
 * list may hold screens, folders and for-each blocks. A for-each switches the expected entity to
 * its relationship's target for everything nested in it. Stream errors are rethrown as
 * ScreenLoadingException naming the element being read.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.util.xml.XMLEventUtils;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class LocalScreenOrderXmlReader {
    public static final String XmlScreenOrderSetEl = "screen-order-set";
	private static final String XmlScreenOrderEl = "screen-order";

	private static final QName QNAME_SCREEN_ORDER_ENTITY = QName.valueOf("entity");
	private static final QName QNAME_SCREEN_ORDER_ID = QName.valueOf("id");

    /**
     * Goal elements reuse the local name id for the attribute name, with ent naming that
     * attribute's entity.
     */
    private static final QName QNAME_SCREEN_ORDER_GOAL_ATTRIBUTE = QName.valueOf("id");
    private static final QName QNAME_SCREEN_ORDER_GOAL_ENTITY = QName.valueOf("ent");

	private static final QName QNAME_SCREEN_ORDER_SCREEN_ID = QName.valueOf("ref");
	private static final QName QNAME_SCREEN_ORDER_RELATIONSHIP = QName.valueOf("relationship");
	private static final QName QNAME_SCREEN_ORDER_TITLE = QName.valueOf("title");

	private static final String CAPTION = "caption";

	private LocalScreenOrderXmlReader() {}

	/**
	 * Requires screen-order-set as the first significant event, then parses each child
	 * screen-order in turn until the set's end tag; any other child element is rejected, and an
	 * empty set yields an empty registry.
	 */
	public static ScreenOrderRegistry parseScreenOrderSet(XMLEventReader reader, String locale, InterviewRulebase rulebase) {
		try {
			ScreenOrderRegistry reg = new ScreenOrderRegistry(locale);
			XMLEvent event = XMLEventUtils.getNextSignificantEvent(reader);
			
			if (!XMLEventUtils.isStartEventForTag(event, XmlScreenOrderSetEl)) {
				throw new ScreenLoadingException("screen order set",  "expected element 'screen-order-set'");
			}
			
			// Because parseScreenOrder consumes a whole screen-order element, the only end tag
			// this loop sees is the set's own.
			while (!XMLEventUtils.isEndEventForTag(event, XmlScreenOrderSetEl)) {
				event = XMLEventUtils.getNextSignificantEvent(reader);
				if (event.isStartElement()) {
					if (!event.asStartElement().getName().getLocalPart().equals(XmlScreenOrderEl)) {
					    throw new ScreenLoadingException("screen order set", "unrecognised element '" + event.asStartElement().getName().getLocalPart());
					}

					ScreenOrder order = parseScreenOrder(reader, rulebase, locale, event.asStartElement());
					reg.addScreenOrder(order);
				}

			}
			return reg;
		} catch (XMLStreamException ex) {
		    throw new ScreenLoadingException("screen order set", ex.getMessage(), ex);
		}
	}

	/**
	 * Expects the reader to sit just after the screen-order start tag. The entity and id
	 * attributes are read unconditionally, while title stays null when absent. Children may be
	 * goal-set or items elements, in any order and repeatable; anything else fails.
	 */
	public static ScreenOrder parseScreenOrder(XMLEventReader reader, 
			                                    InterviewRulebase rulebase, 
			                                    String locale,
	                                            StartElement element) {
	    Rulebase engRb = rulebase.getRulebase();
		String entityName = element.getAttributeByName(QNAME_SCREEN_ORDER_ENTITY).getValue();
		String id = element.getAttributeByName(QNAME_SCREEN_ORDER_ID).getValue();
		String title = null;
		Attribute titleAttr = element.getAttributeByName(QNAME_SCREEN_ORDER_TITLE);
		if (titleAttr != null) {
		    title = titleAttr.getValue();
		}
		Entity screenOrderEntity = engRb.getEntity(entityName);
		
		ScreenOrder screenOrder = new ScreenOrder(id, title, screenOrderEntity);
		
		try {
			// nextTag skips whitespace and comments and fails on other text, so the loop sees only
			// child start tags until the screen order's own end tag.
			XMLEvent event = reader.nextTag();
			while (!event.isEndElement()) {
                if (XMLEventUtils.isStartEventForTag(event, "goal-set")) {

                  Rulebase rb = rulebase.getRulebase();
                  // Parse the contained goal elements
                  while (!event.isEndElement() || !event.asEndElement().getName().getLocalPart().equals("goal-set")) {
                    event = XMLEventUtils.getNextSignificantEvent(reader);
                    if (event.isStartElement()) {
                      if(event.isStartElement()) {
                        StartElement attrEl = event.asStartElement();
                        String goalAttributeName = attrEl.getAttributeByName(QNAME_SCREEN_ORDER_GOAL_ATTRIBUTE).getValue();
                        String goalEntityName = attrEl.getAttributeByName(QNAME_SCREEN_ORDER_GOAL_ENTITY).getValue();

                        // The goal entity and attribute are resolved by name, and an unknown name
                        // fails the whole screen order.
                        Entity ent = rb.getEntity(goalEntityName);
                        if(ent == null) {
                          throw new XMLStreamException("Goal entity does not exist in rulebase:" + goalEntityName);
                        }

                        com.oracle.determinations.engine.Attribute attr = ent.getAttribute(goalAttributeName);
                        if(attr == null) {
                          throw new XMLStreamException("Goal attribute '" + goalAttributeName + "' does not exist in entity '" + goalEntityName + "'.");
                        }

                        // Goals are kept in document order.
                        screenOrder.addGoalAttribute(attr);
                      } else {
                        throw new XMLStreamException("Unsupported XML content in goal-set: " + event.toString());
                      }
                    }
                  }
                } else if (XMLEventUtils.isStartEventForTag(event, "items")) {
                  // Top-level items are checked against the screen order's own entity.
                  parseScreenOrderItems(reader, locale, rulebase, screenOrderEntity, screenOrder);
                } else {
                  throw new ScreenLoadingException("screen order", "Unexpected XML content in screen order:" + event.toString());
                }

			  event = reader.nextTag();
			}
			
			return screenOrder;
		
		} catch (XMLStreamException ex) {
		    throw new ScreenLoadingException("screen order", ex.getMessage(), ex);
		}
	}
	
	/**
	 * Items in a folder are checked against the same entity as the folder's container. The folder
	 * records its parent at construction but is added to it only after its contents parse, so a
	 * failure part-way leaves the parent without it.
	 */
	private static void parseScreenOrderFolder (XMLEventReader reader,
	                                                               String locale,
	                                                               InterviewRulebase rulebase,
	                                                               Entity itemEntity,
	                                                               ScreenOrderItemContainer container) {

		ScreenOrderFolder folder = new ScreenOrderFolder(container);

		try {
			XMLEvent event = reader.nextTag();
			while (!event.isEndElement()) {
				if (XMLEventUtils.isStartEventForTag(event, CAPTION)) {
					String caption = XMLEventUtils.getAllCharacters(reader);
					folder.setStaticCaption(caption);
					XMLEventUtils.requireEndElement(reader);
					
				} else if (XMLEventUtils.isStartEventForTag(event, "items")) {
					parseScreenOrderItems(reader, locale, rulebase, itemEntity, folder);
					
				} else {
					throw new ScreenLoadingException("screen order folder", "Unexpected XML content in screen order items:" + event.toString());
				}

				event = reader.nextTag();
			}
			
		} catch (XMLStreamException ex) {
		  throw new ScreenLoadingException("screen order folder", ex.getMessage(), ex);
		}
		
		// add the newly created folder to the container
		container.addItem(folder);
	}
	
	/**
	 * The relationship is looked up on the current item entity and must exist; nested items are
	 * checked against its target entity. Example: in a screen order on entity A, a for-each over a
	 * relationship from A to B requires every screen inside it to have B as its context.
	 */
	private static void parseScreenOrderForEach(XMLEventReader reader, 
			                                     String locale, 
			                                     InterviewRulebase rulebase,
			                                     StartElement element,               
			                                     Entity itemEntity,
			                                     ScreenOrderItemContainer container) {
		
		String relationshipName = element.getAttributeByName(QNAME_SCREEN_ORDER_RELATIONSHIP).getValue();
		Relationship relationship = itemEntity.getRelationship(relationshipName);
		if (relationship == null) {
		    throw new ScreenLoadingException("screen order for each", "No such relationship " + relationshipName);
		}
		
		ScreenOrderForEach forEach = new ScreenOrderForEach(container, relationship);
		
		Entity targetEntity = relationship.getTargetEntity();
		
		try {
			XMLEvent event = reader.nextTag();
			
			while (!event.isEndElement()) {
				if (XMLEventUtils.isStartEventForTag(event, "items")) {
					parseScreenOrderItems(reader, locale, rulebase, targetEntity, forEach);
	                                
				} else {
					throw new ScreenLoadingException("screen order for each", "Unexpected XML content in screen order items:" + event.toString());
				}
				
				event = reader.nextTag();
			}
			
		} catch (XMLStreamException ex) {
		    throw new ScreenLoadingException("screen order for each", ex.getMessage(), ex);
		}
		
		// add the newly created for-each block to the container
		container.addItem(forEach);
	}

	/**
	 * Dispatches each child element of an items list until the list's own end tag; screen
	 * references are resolved for the given locale.
	 */
	private static void parseScreenOrderItems(XMLEventReader reader, 
			                                   String locale, 
			                                   InterviewRulebase rulebase, 
			                                   Entity itemEntity,
			                                   ScreenOrderItemContainer container) {
		
		try {
			XMLEvent event = reader.nextTag();
			while (!event.isEndElement()) {
				if (XMLEventUtils.isStartEventForTag(event, "screen")) {
					String screenId = event.asStartElement().getAttributeByName(QNAME_SCREEN_ORDER_SCREEN_ID).getValue();
					ScreenTemplate screen = rulebase.getScreenById(locale, screenId);
					
					// Reference comparison: the screen's context must be the very entity object
					// expected at this nesting level.
					if (screen.getContext() != itemEntity) {
						throw new XMLStreamException("Entity of screen " + screenId + " does not belong to expected entity " + itemEntity.getName());
					}
					
					container.addItem(new ScreenOrderScreen(screen, container));
					
					XMLEventUtils.requireEndElement(reader);
					
				} else if (XMLEventUtils.isStartEventForTag(event, "folder")) {
					parseScreenOrderFolder(reader, locale, rulebase, itemEntity, container);
					
				} else if (XMLEventUtils.isStartEventForTag(event, "for-each")) {
					parseScreenOrderForEach(reader, locale, rulebase, event.asStartElement(), itemEntity, container);
					
				} else {
					// Thrown as a stream exception so the catch below reports it as a screen order
					// item error.
					throw new XMLStreamException("Unexpected XML content in screen order items:" + event.toString());
				}

				event = reader.nextTag();
			}
			
		} catch (XMLStreamException ex) {
		    throw new ScreenLoadingException("screen order item", ex.getMessage(), ex);
		}
	}
}
