package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.List;

/**
 * Defines a container of interview controls. This can represent a screen generally, or a
 * particular entity group (e.g. table, wizard, menu, etc...) on the screen.
 */
public interface InterviewControlContainer {

    /**
     * Returns the sequentially-ordered list of interview control objects found in this container.
     *
     * @return The sequentially-ordered list.
     */
    List<InterviewControl> getControls();

    /**
     * Looks through the screen tree and finds the control with the given ID.
     *
     * If no such control is contained directly or indirectly by this container, then null is returned.
     *
     * @param id The control ID.
     *
     * @return The control or null.
     */
    InterviewControl findControl(String id);

    /**
     * The context that this container belongs to; the entity to which the entity group mapped to the container belongs
     * and the entity instance.
     */
    InterviewInstanceIdentifier getContext();
}
