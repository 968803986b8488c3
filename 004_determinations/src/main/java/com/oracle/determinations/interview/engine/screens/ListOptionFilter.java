package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.EnumValue;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A list option filter identifies (where applicable) the parent attribute instance upon which a list option values
 * should be filtered. If this filter is not applicable then an attribute's values can be gathered from it's own enumeration.
 */
public final class ListOptionFilter {

    /**
     * The parent input control upon which the options of this filter are dependent.
     */
    private final InputInterviewControl parentCtrl;

    /**
     * The child input control. I.e. The one which has this filter set against it.
     */
    private final InputInterviewControl childCtrl;

    private final AttributeEnumeration parentEnum;
    private final AttributeEnumeration childEnum;

    /**
     * The attribute upon which the list of options (that is exposed by this object) is dependent. If the input
     * control of this filter is not dependent then this is the enumeration filter attribute of the input control's attribute.
     */
    private final Attribute filterAttribute;

    /**
     * The identifier of the entity instance holding the attribute that the options of this filter depend upon.
     */
    private final InterviewInstanceIdentifier filterAttributeContext;

    /**
     * Create a new field value option filter.
     *
     * @param parentCtrl The parent input control upon which the options of this filter are dependent. This cannot be null.
     * @param childCtrl The child input control. I.e. The one which has this filter set against it. This cannot be null.
     */
    ListOptionFilter(InputInterviewControl parentCtrl, InputInterviewControl childCtrl) {

        this.parentCtrl = parentCtrl;
        this.childCtrl = childCtrl;

        // Find the parent and child enumerations.
        String loc = childCtrl.getScreen().getInterviewSession().getLocale();
        this.parentEnum = parentCtrl.getAttribute().getEnumeration(loc);
        this.childEnum = childCtrl.getAttribute().getEnumeration(loc);

        this.filterAttribute = parentCtrl.getAttribute();
        this.filterAttributeContext = parentCtrl.getContext();
    }

    /**
     * Create a new field value option filter. For attributes whose enumeration is filtered by another attribute.
     *
     * <p>
     * Takes a child input control parameter only.
     *
     *
     * @param childCtrl The child input control. I.e. The one which has this filter set against it. This cannot be null. This control
     *    should be of the form /one enumeration based/.
     */
    ListOptionFilter(InputInterviewControl childCtrl) {

        this.childCtrl = childCtrl;
        this.parentCtrl = null;

        // Find the parent and child enumerations.
        this.childEnum = childCtrl.getAttribute().getEnumeration();
        this.filterAttribute = childCtrl.getAttribute().getEnumFilterAttribute();
        // The child attribute must have an enumeration filter attribute. Otherwise this line
        // dereferences null.
        this.parentEnum = this.filterAttribute.getEnumeration();

        // The filter attribute's context is resolved relative to the child control.
        this.filterAttributeContext = RuleSessionUtils.getEvaluationContextIdentifier(childCtrl, this.filterAttribute);
    }

    /**
     * Indicates if options exposed by this filter are dependent on the parent input control state.
     *
     * @return true If the options are dependent.
     */
    public boolean isDynamic(){
        return this.parentCtrl != null;
    }

    /**
     * Returns the parent control upon which this filter is dependent.
     *
     * @return InputControl - See {@link #isDynamic}. Can be null.
     */
    public InputInterviewControl getParentControl(){
        return this.parentCtrl;
    }

    public InputInterviewControl getChildControl(){
        return this.childCtrl;
    }

    /**
     * Returns the attribute upon which the list of options (that is exposed by this object) is dependent. If the input
     * control of this filter is not dependent then this is the enumeration filter attribute of the input control's attribute.
     */
    public Attribute getFilterAttribute() {
        return this.filterAttribute;
    }

    /**
     * Returns the identifier of the entity instance holding the attribute that the options of this filter depend upon.
     */
    public InterviewInstanceIdentifier getFilterAttributeContext() {
        return this.filterAttributeContext;
    }

    /**
     * The parent attribute enumeration that is used to filter the child enumeration when this filter is dependent.
     *
     * @return AttributeEnumeration - See {@link #isDynamic}. Can be null.
     */
    public AttributeEnumeration getParentEnum(){
        return this.parentEnum;
    }

    /**
     * The child enumeration which is filtered.
     *
     * @return AttributeEnumeration The filter always operates against an enumeration so is always returned.
     */
    public AttributeEnumeration getChildEnum(){
        return this.childEnum;
    }

    /**
     * The the child control currently has a valid value.
     *
     * @return true if the value is valid, false otherwise.
     */
    public boolean isChildCtrlValid(){
        Object childVal = this.childCtrl.getValue();
        // Reads the parent control's value, so this needs a filter built with a parent control
        // (isDynamic() true).
        List<ListOption> opts = this.getFilteredValues(this.getParentControl().getValue());

        for (ListOption opt : opts){
            // Option values are expected to be non-null. A null child value never matches, so it
            // is reported invalid.
            if (opt.getValue().equals(childVal)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of the filtered values dependent upon the specified value.
     *
     * @param parentCtrlValue The parent control value. This should be null for a non-dependent filter.
     *
     * @return The list of filtered list options dependent upon the parent control value.
     */
    public List<ListOption> getFilteredValues(Object parentCtrlValue) {
        EntityInstance subCtx = RuleSessionUtils.getSubstitutionContext(this.childCtrl);

        return filterValues(parentCtrlValue, getParentEnum(), getChildEnum(), subCtx);
    }

    static List<ListOption> getAllListValues(AttributeEnumeration enumeration, EntityInstance substitutionContext) {
        // This produces one visible option per enumeration value, in enumeration order, keeping
        // each value's tree depth.
        List<ListOption> listOpts = new ArrayList<ListOption>(enumeration.getValues().size());
        for (EnumValue ev : enumeration.getValues()) {
            listOpts.add(new ListOption(ev.getValue(), SubstitutionUtils.getSubstitutedText(ev.getDisplayName(), substitutionContext), ev.getDisplayName(), true, ev.getNodeDepth()));
        }
        return listOpts;
    }

    static List<ListOption> filterValues(Object parentValue, AttributeEnumeration parentEnum, AttributeEnumeration targetEnum, EntityInstance substitutionContext) {
        AttributeEnumeration currentEnum = parentEnum;

        Set<EnumValue> filteredVals = new HashSet<EnumValue>();
        // Null, uncertain or temporal parent values skip narrowing entirely. The result is then
        // only the target's uncertain entry, if one exists.
        if (parentValue != null && parentValue != Uncertain.INSTANCE && !(parentValue instanceof TemporalValue)) {
            // Get the single value in the parent enum and add it to
            // the set of filtered values. The filtered values do not
            // need to be ordered.
            EnumValue ev = currentEnum.getValue(parentValue);
            if (ev == null) {
                // A parent value that is absent from the parent enumeration is rejected rather
                // than treated as empty.
                throw new IllegalArgumentException("Value does not exist in parent enumeration: " + parentValue);
            }
            filteredVals.add(ev);

            // For each sublevel that is encountered before the child enum, obtain
            // the direct children of the enum values that have been filtered thus
            // far.
            while (currentEnum != targetEnum) {
                Set<EnumValue> childVals = new HashSet<EnumValue>();

                for (EnumValue enumValue : filteredVals){
                    childVals.addAll(enumValue.getChildValues());
                }
                filteredVals = childVals;
                currentEnum = currentEnum.getChildEnumeration();
            }

        }
        // The extra slot allows for the uncertain entry, which may not be in the filtered set.
        List<ListOption> opts = new ArrayList<ListOption>(filteredVals.size() + 1);

        // Now build list of filtered enum values from the filtered value list. The original
        // ordering is preserved.
        List<EnumValue> filteredValsPlusUncertain = new ArrayList<EnumValue>();
        // Iterating the target enumeration keeps its original order, which the unordered set does
        // not provide.
        for (EnumValue v : targetEnum.getValues()){
            // No constraint on uncertain value.
            if (filteredVals.contains(v) || v.getValue() == Uncertain.INSTANCE){
                filteredValsPlusUncertain.add(v);
            }
        }

        Iterator<EnumValue> i = filteredValsPlusUncertain.iterator();
        while (i.hasNext()) {
            EnumValue v = i.next();
            opts.add(new ListOption(v.getValue(), SubstitutionUtils.getSubstitutedText(v.getDisplayName(), substitutionContext), v.getDisplayName(), true, v.getNodeDepth()));
        }

        return opts;
    }

}
