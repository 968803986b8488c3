/*
 * Folder template in a screen flow, holding nested items and a caption. The caption is stored raw
 * and stays null when the source has none; getSubstitutedCaption fills it in for a given entity
 * instance.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionUtils;

public final class ScreenOrderFolder extends ScreenOrderItemContainer {
    private String m_Caption;

    ScreenOrderFolder(ScreenOrderItemContainer container) {
        super(container);
    }

    public String getStaticCaption() {
        return m_Caption;
    }

    public String getSubstitutedCaption(EntityInstance instance) {
        return SubstitutionUtils.getSubstitutedText(m_Caption, instance);
    }

    void setStaticCaption(String caption) {
        m_Caption = caption;
    }
}
