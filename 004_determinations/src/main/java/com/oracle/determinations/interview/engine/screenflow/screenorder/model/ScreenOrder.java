/*
 * Root template of a screen flow, holding an id, an optional title, the entity its top-level
 * screens belong to, and a list of goal attributes. It has no parent container. Its
 * package-private constructor and goal adder leave construction to the reader in this package.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScreenOrder extends ScreenOrderItemContainer {
    private final String m_Id;
    private final Entity m_Entity;
    private final String m_Title;
    private final ArrayList<Attribute> m_GoalAttributes = new ArrayList<Attribute>();


    ScreenOrder(String id, String title, Entity entity) {
        super(null);
        this.m_Id = id;
        this.m_Entity = entity;
        this.m_Title = title;
    }

    /**
     * Read-only view; goals stay in the order they were added.
     */
    public List<Attribute> getGoalAttributes() { return Collections.unmodifiableList(m_GoalAttributes); }

    void addGoalAttribute(Attribute attr) {
      m_GoalAttributes.add(attr);
    }

    public Entity getEntity() {
		return m_Entity;
	}


	public String getId() {
		return m_Id;
	}
	
    public String getTitle() {
        return m_Title;
	}



    /**
     * Name and data review title simply alias the id and title.
     */
    public String getName() {
        return getId();
    }

    public String getDataReviewTitle() {
        return getTitle();
    }

}
