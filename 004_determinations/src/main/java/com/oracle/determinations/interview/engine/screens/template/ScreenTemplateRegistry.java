/*
 * Indexes loaded screen templates for lookup by id, by attribute and by relationship, and keeps
 * declared and automatic screens in separate ordered lists. addScreen is the only way in: it
 * rejects a duplicate id, files the screen in one list, records its id, and then walks its control
 * tree so that each attribute control, relationship control and entity-collect container maps its
 * key to the screen. The locale is stored for callers, but the rulebase passed to the constructor
 * is not kept.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.exceptions.ScreenLoadingException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class ScreenTemplateRegistry
{
    private String locale;
    private ArrayList<ScreenTemplate> declaredScreens = new ArrayList<ScreenTemplate>();
    private ArrayList<ScreenTemplate> autoScreens = new ArrayList<ScreenTemplate>();
    private HashMap<Attribute, ArrayList<ScreenTemplate>> screensByAttribute = new HashMap<Attribute, ArrayList<ScreenTemplate>>();
    private HashMap<Relationship, ArrayList<ScreenTemplate>> screensByRelationship = new HashMap<Relationship, ArrayList<ScreenTemplate>>();
    private HashMap<String, ScreenTemplate> screensById = new HashMap<String, ScreenTemplate>();
    
    
    ScreenTemplateRegistry(Rulebase rulebase, String locale)
    {
        this.locale = locale;
    }
    
    
    public String getLocale()
    {
        return locale;
    }
    
    
    /**
     * Throws ScreenNotFoundException rather than returning null for an unknown id.
     */
    public ScreenTemplate getScreenById(String id)
    {
        ScreenTemplate s = screensById.get(id);
        if(s == null)
            throw new ScreenNotFoundException("The screen template '" + id + "' does not exist.");
        return s;
    }
    
    
    /**
     * Returns the internal mutable list, or null when no registered control uses the attribute. A
     * screen is listed once per matching control, so two controls for the same attribute list it
     * twice.
     */
    public List<ScreenTemplate> getScreensForAttribute(Attribute attr)
    {
        List<ScreenTemplate> screens = screensByAttribute.get(attr);
        return screens;
    }
    
    
    /**
     * Same contract as getScreensForAttribute: null when unknown, and the internal list otherwise.
     */
    public List<ScreenTemplate> getScreensForRelationship(Relationship rel)
    {
        List<ScreenTemplate> screens = screensByRelationship.get(rel);
        return screens;
    }
    
    
    /**
     * Declared screens come first, then automatic ones, each in insertion order; the copy is a
     * snapshot that later addScreen calls do not change.
     */
    public List<ScreenTemplate> getAllScreens()
    {
        ArrayList<ScreenTemplate> all = new ArrayList<ScreenTemplate>(declaredScreens);
        all.addAll(autoScreens);
        return Collections.unmodifiableList(all);
    }
    
    
    public List<ScreenTemplate> getDeclaredScreens()
    {
        return Collections.unmodifiableList(declaredScreens);
    }
    
    
    public List<ScreenTemplate> getAutomaticScreens()
    {
        return Collections.unmodifiableList(autoScreens);
    }
    
    
    /**
     * The id check runs before any collection changes, so a rejected duplicate leaves the registry
     * untouched. Controls must already be on the screen, since the indexes are built only here.
     */
    void addScreen(ScreenTemplate s)
    {
        if(screensById.containsKey(s.getId()))
            throw new ScreenLoadingException("screen", "a screen with id '" + s.getId() + "' already exists.");
        
        if(s.isAutomatic())
            autoScreens.add(s);
        else
            declaredScreens.add(s);
        screensById.put(s.getId(), s);
        registerControls(s);
    }
    
    
    /**
     * Walks the control tree depth-first and indexes each control under the screen it reports
     * through getScreen. Any control that is a container is recursed into after its own indexing,
     * whatever its concrete type.
     */
    private void registerControls(ControlTemplateContainer container)
    {
        for(ControlTemplate obj : container.getControls())
        {
            if(obj instanceof AttributeControlTemplate)
            {
                AttributeControlTemplate ctrl = (AttributeControlTemplate)obj;
                ArrayList<ScreenTemplate> l = screensByAttribute.get(ctrl.getAttribute());
                if(l == null)
                {
                    l = new ArrayList<ScreenTemplate>();
                    screensByAttribute.put(ctrl.getAttribute(), l);
                }
                l.add(ctrl.getScreen());
            }
            
            else if(obj instanceof RelationshipControlTemplate)
            {
                RelationshipControlTemplate ctrl = (RelationshipControlTemplate)obj;
                ArrayList<ScreenTemplate> l = screensByRelationship.get(ctrl.getRelationship());
                if(l == null)
                {
                    l = new ArrayList<ScreenTemplate>();
                    screensByRelationship.put(ctrl.getRelationship(), l);
                }
                l.add(ctrl.getScreen());
            }
            
            else if(obj instanceof ContainerControlTemplate)
            {
                ContainerControlTemplate ctrl = (ContainerControlTemplate)obj;
                // A container is indexed by relationship only when its type is ENTITY_COLLECT;
                // other containers are just recursed into.
                if(ctrl.getControlType() == ControlType.ENTITY_COLLECT)
                {
                    ArrayList<ScreenTemplate> l = screensByRelationship.get(ctrl.getRelationship());
                    if(l == null)
                    {
                        l = new ArrayList<ScreenTemplate>();
                        screensByRelationship.put(ctrl.getRelationship(), l);
                    }
                    l.add(ctrl.getScreen());
                }
            }
            
            if(obj instanceof ControlTemplateContainer)
                registerControls((ControlTemplateContainer)obj);
        }
    }
}
