package com.oracle.determinations.engine;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores all the localised text for a rulebase and session
 */
final class SentenceText {
  /**
   * phrases for value attributes
   */
  private final SentenceValuePhrases[][] m_ValueSentences;

  /**
   * phrases for boolean attributes
   */
  private final SentenceBooleanPhrases[][] m_BooleanSentences;

  /**
   * phrases for relationship attributes
   */
  private final SentenceRelationshipPhrases[][] m_RelationshipSentences;

  /**
   * the language these apply to
   */
  private final String m_LanguageLocale;

  /**
   * General values
   */
  private String m_TrueValue = "true";
  private String m_FalseValue = "false";
  private String m_UncertainValue = "uncertain";
  private String m_UnknownValue = "unknown";
  private String m_MaleValue = "Male";
  private String m_FemaleValue = "Female";

  /**
   * event text values
   */
  private Hashtable<String, String> m_EventText;

  /**
   * type specific values
   */
  private Hashtable<Integer, String> m_UncertainForType;
  private Hashtable<Integer, String> m_UnknownForType;
  
  /**
   * Validation message content for user attributes
   */
  private Hashtable<String, String> m_UserValidationMessage;

  /**
   * The outer arrays are indexed by entity slot, so every entity slot must lie in
   * 0..getEntityCount()-1. The inner arrays are sized by the entity's boolean, value and
   * relationship counts, so boolean and value attributes each use their own slot range.
   */
  public SentenceText(Rulebase rulebase, String languageLocale) {
    m_EventText = new Hashtable<String, String>();
    m_UncertainForType = new Hashtable<Integer, String>();
    m_UnknownForType = new Hashtable<Integer, String>();
    m_UserValidationMessage = new Hashtable<String, String>();
    final int entityCount = rulebase.getEntityCount();
    m_ValueSentences = new SentenceValuePhrases[entityCount][];
    m_BooleanSentences = new SentenceBooleanPhrases[entityCount][];
    m_RelationshipSentences = new SentenceRelationshipPhrases[entityCount][];
    final List<Entity> entities = rulebase.getEntities();
    for (int i = 0; i < entityCount; i++) {
      Entity entity = entities.get(i);
      final int index = (entity.getSlot());
      m_BooleanSentences[index] = new SentenceBooleanPhrases[entity
          .getBooleanCount()];
      m_ValueSentences[index] = new SentenceValuePhrases[entity.getValueCount()];
      m_RelationshipSentences[index] = new SentenceRelationshipPhrases[entity.getRelationshipCount()];
    }
    m_LanguageLocale = languageLocale;
  }

  protected void addPhrases(Attribute attr, SentenceBooleanPhrases phrase) {
    // The attribute's entity slot and own slot index the boolean array. Both must lie within the
    // sizes fixed in the constructor.
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    // value type 1 is boolean
    if (attr.getValueType() != AttributeType.BOOLEAN) {
      throw new IllegalArgumentException(
          "Cannot set boolean phrases on non-boolean attribute");
    }
    // The first phrases registered for an attribute are kept, and later calls for the same
    // attribute are ignored.
    if (m_BooleanSentences[entity][attribute] == null) {
      m_BooleanSentences[entity][attribute] = phrase;
    }
  }

  /**
   * @param attr - the attribute to set the phrase for - must match the type of this phrase
   * @param phrase - the phrase to set for this attribute
   */
  public void addPhrases(Attribute attr, SentenceValuePhrases phrase) {
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    // Any value type other than 1 is stored as value phrases.
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      throw new IllegalArgumentException(
          "Cannot set value phrases on boolean attribute");
    }
    // First registration wins here too; a second call for the same value attribute has no effect.
    if (m_ValueSentences[entity][attribute] == null) {
      m_ValueSentences[entity][attribute] = phrase;
    }
  }

  protected void addPhrases(Relationship relationship,
      SentenceRelationshipPhrases phrases) {
    final int entity = (relationship.getSourceEntity().getSlot());
    // Unlike attribute phrases, a later call for the same relationship replaces the earlier
    // phrases.
    m_RelationshipSentences[entity][relationship.getSlotInEntity()] = phrases;
  }

  /**
   * @return the language this applies to
   */
  public String getLanguage() {
    return m_LanguageLocale;
  }

  /**
   * @param attr - the attribute
   * @return the text to use when displaying it as the headline of a question
   */
  public String getBaseText(Attribute attr) {
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      // Null means no boolean phrases were registered for this attribute.
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      return m_BooleanSentences[entity][attribute].getBasic();
    }
    // Null means no value phrases were registered for this attribute.
    if (m_ValueSentences[entity][attribute] == null) {
      return null;
    }
    return m_ValueSentences[entity][attribute].getBasic();
  }

  /**
   * Only one type of set will validate the result of this call - the call
   * should be restricted to the get methods for that value
   * 
   * @param attr - the attribute to check for text
   * @return true if text exists
   */
  public boolean hasSentencePhrase(Attribute attr) {
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      // This is the only lookup that returns false for slots beyond the arrays. Every other getter
      // indexes directly and throws ArrayIndexOutOfBoundsException instead.
      if (entity >= m_BooleanSentences.length
          || attribute >= m_BooleanSentences[entity].length) {
        return false;
      }
      if (m_BooleanSentences[entity][attribute] == null) {
        return false;
      }
      return true;
    }
    if (entity >= m_ValueSentences.length
        || attribute >= m_ValueSentences[entity].length) {
      return false;
    }
    if (m_ValueSentences[entity][attribute] == null) {
      return false;
    }
    return true;
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @return the base text for the attribute
   */
  public String getSubstitutedBaseText(Attribute attr) {
    // Base text goes through no substitution; this returns exactly what getBaseText returns.
    return getBaseText(attr);
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @param instance -
   *          the entity instance to find context
   * @return the base text for the attribute
   */
  public String getSubstitutedBaseText(Attribute attr, EntityInstance instance) {
    // The instance is not consulted, and the result equals getBaseText(attr).
    return getBaseText(attr);
  }

  /**
   * @param attr - the attribute to find text for
   * @return the positive text for the attribute (no context required)
   */
  public String getPositiveText(Attribute attr) {
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      return m_BooleanSentences[entity][attribute].getPositive();
    }
    if (m_ValueSentences[entity][attribute] == null) {
      return null;
    }
    return m_ValueSentences[entity][attribute].getPositive();
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @return the substitution of positive text for the attribute (no context
   *         available)
   */
  public String getSubstitutedPositiveText(Attribute attr) {
    String text;
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      text = m_BooleanSentences[entity][attribute].getPositive();
    } else {
      if (m_ValueSentences[entity][attribute] == null) {
        return null;
      }
      text = m_ValueSentences[entity][attribute].getPositive();
    }
    // Without an instance, substitution has only the attribute's entity and the language to work
    // from.
    return SubstitutionUtils.getSubstitutedText(text, attr.getEntity(),
        getLanguage());
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @param instance -
   *          the entity instance to find context
   * @return the substitution of positive text for the attribute
   */
  public String getSubstitutedPositiveText(Attribute attr,
      EntityInstance instance) {
    // Boolean and value attributes each go through the second-person lookup for their own phrase
    // type.
    String text = null;
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      final SentenceBooleanPhrases booleanPhrases = getBooleanPhrases(attr,
          instance);
      if (booleanPhrases != null) {
        text = booleanPhrases.getPositive();
      }
    } else {
      final SentenceValuePhrases valuePhrases = getValuePhrases(attr, instance);
      if (valuePhrases != null) {
        text = valuePhrases.getPositive();
      }
    }
    // Substitution uses the instance and attribute. The text passed in is null when no phrases are
    // registered.
    return SubstitutionUtils.getSubstitutedText(text, instance, attr);
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @return the negative text for the attribute (no context available)
   */
  public String getNegativeText(Attribute attr) {
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      return m_BooleanSentences[entity][attribute].getNegative();
    }
    // Negative text exists only for booleans. A value attribute throws even when it has phrases,
    // whereas a boolean without phrases yields null.
    throw new IllegalArgumentException(
        "Cannot get negative text value for non-statement type");

  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @return the substituted negative text for the attribute (no context
   *         available)
   */
  public String getSubstitutedNegativeText(Attribute attr) {
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      final String text = m_BooleanSentences[entity][attribute].getNegative();
      return SubstitutionUtils.getSubstitutedText(text, attr.getEntity(),
          getLanguage());
    }
    // Same rule as getNegativeText: non-boolean attributes throw rather than return null.
    throw new IllegalArgumentException(
        "Cannot get negative text value for non-statement type");
  }
  
  /**
   * @param attr -
   *          the attribute to find text for
   * @param instance -
   *          the entity instance to find context
   * @return the substituted negative for the attribute
   */
  public String getSubstitutedNegativeText(Attribute attr,
      EntityInstance instance) {

    // The type is checked here so the negative-text message is thrown before getBooleanPhrases
    // could throw its own.
    if (attr.getValueType() != AttributeType.BOOLEAN) {
      throw new IllegalArgumentException(
          "Cannot get negative text value for non-statement type");
    }
    final SentenceBooleanPhrases phrases= getBooleanPhrases(attr,
        instance);
    String text = null;
    if (phrases != null) {
      text = phrases.getNegative();
    }
    return SubstitutionUtils.getSubstitutedText(text, instance, attr);
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @return the question text for the attribute (no context available)
   */
  public String getQuestionText(Attribute attr) {
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      return m_BooleanSentences[entity][attribute].getQuestion();
    }
    if (m_ValueSentences[entity][attribute] == null) {
      return null;
    }
    return m_ValueSentences[entity][attribute].getQuestion();
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @return the substitution of question text for the attribute (no context
   *         available)
   */
  public String getSubstitutedQuestionText(Attribute attr) {
    String text;
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      text = m_BooleanSentences[entity][attribute].getQuestion();
    } else {
      if (m_ValueSentences[entity][attribute] == null) {
        return null;
      }
      text = m_ValueSentences[entity][attribute].getQuestion();
    }
    return SubstitutionUtils.getSubstitutedText(text, attr.getEntity(),
        getLanguage());
  }
  
  /**
   * @param attr the attribute to get text for
   * @param instance the context instance
   * @return the correctly localised text as specified
   */
  private SentenceValuePhrases getValuePhrases(Attribute attr, EntityInstance instance) {

    // Look for a first/second person value
    final int entSlot = (attr.getEntity().getSlot());
    final int attrSlot = (attr.getSlot());
    // The attribute is assumed non-boolean, since its slot indexes the value array and no type
    // check is made here.
    SentenceValuePhrases valuePhrases = (m_ValueSentences[entSlot][attrSlot]);
    if (valuePhrases != null) {
      Map<String, SentenceValuePhrases> phraseMap = valuePhrases
          .getSecondPersonText();
      if (!phraseMap.isEmpty()) {
        Set<Map.Entry<String, SentenceValuePhrases>> phraseSet = phraseMap
            .entrySet();
        // Each key of the second-person map names an attribute to test. The first key whose
        // attribute is second person for the instance or one of its containers selects that
        // alternative phrase set; when several could match, the map's iteration order decides
        // which wins.
        for (Map.Entry<String, SentenceValuePhrases> entry : phraseSet) {
          final String phraseAttrName = entry.getKey();
          EntityInstance searchInstance = instance;
          // Walks outward through the containing instances until none is left. An instance whose
          // entity lacks the named attribute, or where it is not second person, does not stop the
          // search. A null instance skips the walk and returns the default phrases.
          while (searchInstance != null) {
            final Entity ent = searchInstance.getEntity();
            final Attribute phraseAttr = ent.getAttribute(phraseAttrName);
            if (phraseAttr != null) {
              PersonType person = phraseAttr.getPersonType(searchInstance);
              if (person == PersonType.SECOND_PERSON) {
                return entry.getValue();
              }
            }
            searchInstance = searchInstance.getContainingEntityInstance();
          }
        }
      }
    }
    // No second-person match, so the default phrases are returned. This is null when no value
    // phrases were registered for the attribute.
    return valuePhrases;
  }
  
  /**
   * @param attr the attribute to get text for
   * @param instance the context instance
   * @return the correctly localised text as specified
   */
  private SentenceBooleanPhrases getBooleanPhrases(Attribute attr, EntityInstance instance) {

    // Only boolean attributes index m_BooleanSentences; any other attribute's slot belongs to the
    // value arrays.
    if (attr.getValueType() != AttributeType.BOOLEAN) {
      throw new IllegalArgumentException(
          "Can only get boolean phrases for boolean attributes");
    }
    // Look for a first/second person value
    final int entSlot = (attr.getEntity().getSlot());
    final int attrSlot = (attr.getSlot());
    SentenceBooleanPhrases booleanPhrases = (m_BooleanSentences[entSlot][attrSlot]);
    if (booleanPhrases != null) {
      Map<String, SentenceBooleanPhrases> phraseMap = booleanPhrases
          .getSecondPersonText();
      if (!phraseMap.isEmpty()) {
        Set<Map.Entry<String, SentenceBooleanPhrases>> phraseSet = phraseMap
            .entrySet();
        // Same outward second-person search as for value phrases, over the boolean phrase map.
        for (Map.Entry<String, SentenceBooleanPhrases> entry : phraseSet) {
          final String phraseAttrName = entry.getKey();
          EntityInstance searchInstance = instance;
          while (searchInstance != null) {
            final Entity ent = searchInstance.getEntity();
            final Attribute phraseAttr = ent.getAttribute(phraseAttrName);
            if (phraseAttr != null) {
              PersonType person = phraseAttr.getPersonType(searchInstance);
              if (person == PersonType.SECOND_PERSON) {
                return entry.getValue();
              }
            }
            searchInstance = searchInstance.getContainingEntityInstance();
          }
        }
      }
    }
    return booleanPhrases;
  }


  /**
   * @param attr -
   *          the attribute to find text for
   * @param instance -
   *          the entity instance to find context
   * @return the substitution of question text for the attribute
   */
  public String getSubstitutedQuestionText(Attribute attr,
      EntityInstance instance) {
    String text = null;
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      final SentenceBooleanPhrases booleanPhrases = getBooleanPhrases(attr, instance);
      if (booleanPhrases != null) {
        text = booleanPhrases.getQuestion();
      }
    } else {
      final SentenceValuePhrases valuePhrases = 
        getValuePhrases(attr, instance);
      if (valuePhrases != null) {
        text = valuePhrases.getQuestion();
      }
    }
    return SubstitutionUtils.getSubstitutedText(text, instance, attr);
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @return the uncertain text for the attribute (no context available)
   */
  public String getUncertainText(Attribute attr) {
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      return m_BooleanSentences[entity][attribute].getUncertain();
    }
    if (m_ValueSentences[entity][attribute] == null) {
      return null;
    }
    return m_ValueSentences[entity][attribute].getUncertain();
  }

  /**
   * @param attr - the attribute to find text for
   * @return the substitution of uncertain text for the attribute (no context
   *         available)
   */
  public String getSubstitutedUncertainText(Attribute attr) {
    String text;
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      text = m_BooleanSentences[entity][attribute].getUncertain();
    } else {
      if (m_ValueSentences[entity][attribute] == null) {
        return null;
      }
      text = m_ValueSentences[entity][attribute].getUncertain();
    }
    return SubstitutionUtils.getSubstitutedText(text, attr.getEntity(),
        getLanguage());
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @param instance -
   *          the entity instance to find context
   * @return the substitution of uncertain text for the attribute
   */
  public String getSubstitutedUncertainText(Attribute attr,
      EntityInstance instance) {
    String text = null;
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      final SentenceBooleanPhrases phrases= getBooleanPhrases(attr,
          instance);
      if (phrases != null) {
        text = phrases.getUncertain();
      }
    } else {
      final SentenceValuePhrases valuePhrases = getValuePhrases(attr,
          instance);
      if (valuePhrases != null) {
        text = valuePhrases.getUncertain();
      }
    }
    return SubstitutionUtils.getSubstitutedText(text, instance, attr);
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @return the substituted unknown text for the attribute (no context
   *         available)
   */
  public String getSubstitutedUnknownText(Attribute attr) {
    String text;
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      // We do not currently handle unknown for boolean
      text = m_BooleanSentences[entity][attribute].getQuestion();
    } else {
      if (m_ValueSentences[entity][attribute] == null) {
        return null;
      }
      text = m_ValueSentences[entity][attribute].getUnknown();
    }
    return SubstitutionUtils.getSubstitutedText(text, attr.getEntity(),
        getLanguage());
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @param instance -
   *          the entity instance to find context
   * @return the substituted unknown text for the attribute
   */
  public String getSubstitutedUnknownText(Attribute attr,
      EntityInstance instance) {
    String text = null;
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      final SentenceBooleanPhrases phrases= getBooleanPhrases(attr,
          instance);
      if (phrases != null) {
        // Booleans have no unknown phrase, so the question text is used, as in the context-free
        // version.
        text = phrases.getQuestion();
      }
    } else {
      final SentenceValuePhrases valuePhrases = getValuePhrases(attr,
          instance);
      if (valuePhrases != null) {
        text = valuePhrases.getUnknown();
      }
    }
    return SubstitutionUtils.getSubstitutedText(text, instance, attr);
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @return the text to use as the label when displaying the text (this will be
   *         the plain text for value attributes and the positive for boolean
   *         attributes)
   */
  public String getPhraseText(Attribute attr) {
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      return m_BooleanSentences[entity][attribute].getPositive();
    }
    if (m_ValueSentences[entity][attribute] == null) {
      return null;
    }
    return m_ValueSentences[entity][attribute].getText();
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @return the substituted phrase text for the attribute
   */
  public String getSubstitutedPhraseText(Attribute attr) {
    String text;
    final int entity = (attr.getEntity().getSlot());
    final int attribute = (attr.getSlot());
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      if (m_BooleanSentences[entity][attribute] == null) {
        return null;
      }
      text = m_BooleanSentences[entity][attribute].getPositive();
    } else {
      if (m_ValueSentences[entity][attribute] == null) {
        return null;
      }
      text = m_ValueSentences[entity][attribute].getText();
    }
    return SubstitutionUtils.getSubstitutedText(text, attr.getEntity(),
        getLanguage());
  }

  /**
   * @param relationship -
   *          the relationship to find the phrase for
   * @return the correctly substituted phrase
   */
  public String getSubstitutedPhraseText(Relationship relationship) {
    final int entity = (relationship.getSourceEntity().getSlot());
    final int slot = (relationship.getSlotInEntity());
    if (m_RelationshipSentences[entity][slot] == null) {
      return null;
    }
    final String text = m_RelationshipSentences[entity][slot].getText();
    // Substitution uses the relationship's source entity, the same entity whose slot indexed the
    // array.
    return SubstitutionUtils.getSubstitutedText(text, relationship
        .getSourceEntity(), getLanguage());
  }

  /**
   * @param attr - the attribute to get text for
   * @param instance - the entity instance to find context
   * @return the correctly substituted phrase
   */
  public String getSubstitutedPhraseText(Attribute attr, EntityInstance instance) {
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      String phraseText = getSubstitutedPositiveText(attr, instance);
      // A boolean holding a temporal value gets its formatted value appended in parentheses with
      // no space, matching code 4 in getSubstitutedCurrentText.
      if (attr.getValue(instance) instanceof TemporalValue) {
        phraseText += "(" + attr.getFormattedValue(instance) + ")";
      }
      return phraseText;
    }
    final SentenceValuePhrases valuePhrases = getValuePhrases(attr, instance);
    String text = null;
    if (valuePhrases != null) {
      text = valuePhrases.getText();
    }
    return SubstitutionUtils.getSubstitutedText(text, instance, attr);
  }

  /**
   * @param relationship -
   *          the relationship to get text for
   * @param instance -
   *          the entity instance to find context
   * @return the correctly substituted phrase
   */
  public String getSubstitutedPhraseText(Relationship relationship,
      EntityInstance instance) {
    final int entity = (relationship.getSourceEntity().getSlot());
    final int slot = (relationship.getSlotInEntity());
    final SentenceRelationshipPhrases valuePhrases = 
      m_RelationshipSentences[entity][slot];
    String text = null;
    if (valuePhrases != null) {
      text = valuePhrases.getText();
    }
    // Relationships have no second-person lookup. The one phrase set per relationship is
    // substituted with the instance alone.
    return SubstitutionUtils.getSubstitutedText(text, instance);
  }

  /**
   * @param attr -
   *          the attribute to find text for
   * @param instance -
   *          the entity instance to find context
   * @return the correct text to use in a summary for the attribute for the
   *         current set value
   */
  public String getSubstitutedCurrentText(Attribute attr,
      EntityInstance instance) {
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      // The boolean byte is read by the attribute's slot on this instance, so an instance of
      // another entity would read an unrelated value.
      if (instance.getEntity() != attr.getEntity()) {
        throw new IllegalArgumentException(
            "Entity instance does not match expected entity");
      }
      // 0 question, 1 positive, 2 negative, 3 uncertain, 4 temporal value
      byte booleanByteValue = instance.getBooleanByteValue(attr.getSlot());
      // The byte codes are read from the instance at the attribute's slot. Any code outside 0..4
      // falls out of the switch to the exception below.
      switch (booleanByteValue) {
        case 0:
          return getSubstitutedQuestionText(attr, instance);
        case 1:
        case 4:
          String positive = getSubstitutedPositiveText(attr, instance);
          // Code 4 is positive text followed by the formatted value in parentheses with no space
          // in between, e.g. "is eligible" becomes "is eligible(" + formatted + ")".
          if (booleanByteValue == 4) {
            positive += "(" + attr.getFormattedValue(instance) + ")";
          }
          return positive;
        case 2:
          return getSubstitutedNegativeText(attr, instance);
        case 3:
          return getSubstitutedUncertainText(attr, instance);
      }
      throw new IllegalStateException("Unknown boolean value encountered");
    }
    // For value attributes, unknown is tested before uncertain here. Otherwise the positive text
    // is used.
    if (attr.isUnknown(instance)) {
      return getSubstitutedUnknownText(attr, instance);
    }
    if (attr.isUncertain(instance)) {
      return getSubstitutedUncertainText(attr, instance);
    }
    return getSubstitutedPositiveText(attr, instance);
  }
  
  /**
   * Note this should only be called for an attribute that has been set
   * @param attr - the attribute to find text for
   * @param instance - the entity instance to find context
   * @param form - the type of text to retrieve
   * @return the correct text to use in a summary for the attribute
   */
  public String getRawText(Attribute attr, EntityInstance instance,
      SentenceForm form) {
    // CURRENT is resolved to a concrete form first, so it never reaches the checks below.
    SentenceForm calculatedForm = getCalculatedForm(attr, instance, form);
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      SentenceBooleanPhrases phrases = getBooleanPhrases(attr, instance);
      // Phrases must be registered for the attribute, because their getters are called with no
      // null check.
      if (calculatedForm == SentenceForm.BASIC) {
        return phrases.getBasic();
      }
      // Booleans have no unknown phrase, so UNKNOWN yields the question text.
      if (calculatedForm == SentenceForm.QUESTION
          || calculatedForm == SentenceForm.UNKNOWN) {
        return phrases.getQuestion();
      }
      if (calculatedForm == SentenceForm.POSITIVE) {
        return phrases.getPositive();
      }
      if (calculatedForm == SentenceForm.NEGATIVE) {
        return phrases.getNegative();
      }
      if (calculatedForm == SentenceForm.UNCERTAIN) {
        return phrases.getUncertain();
      }
      // TEXT, and any other form not handled above, is rejected for booleans.
      throw new IllegalArgumentException(
          "Invalid sentence form for boolean: " + calculatedForm.getName());
    }
    SentenceValuePhrases phrases = getValuePhrases(attr, instance);
    if (calculatedForm == SentenceForm.BASIC) {
      return phrases.getBasic();
    }
    if (calculatedForm == SentenceForm.POSITIVE) {
      return phrases.getPositive();
    }
    if (calculatedForm == SentenceForm.TEXT) {
      return phrases.getText();
    }
    if (calculatedForm == SentenceForm.UNCERTAIN) {
      return phrases.getUncertain();
    }
    if (calculatedForm == SentenceForm.UNKNOWN) {
      return phrases.getUnknown();
    }
    if (calculatedForm == SentenceForm.QUESTION) {
      return phrases.getQuestion();
    }
    // NEGATIVE, and any other form not handled above, is rejected for value attributes.
    throw new IllegalArgumentException(
        "Invalid sentence form for variable: " + calculatedForm.getName());
  }
  
  public SentenceForm getCalculatedForm(Attribute attr, EntityInstance instance,
      SentenceForm form) {
    // Any form other than CURRENT is returned as given, even if it does not suit the attribute's
    // type. getRawText then rejects it.
    if (form != SentenceForm.CURRENT) {
      return form;
    }
    SentenceForm calculatedForm;
    if (attr.getValueType() == AttributeType.BOOLEAN) {
      // Same entity check as getSubstitutedCurrentText, because the boolean byte is read by
      // attribute slot on this instance.
      if (instance.getEntity() != attr.getEntity()) {
        throw new IllegalArgumentException(
            "Entity instance does not match expected entity");
      }
      byte booleanByteValue = instance.getBooleanByteValue(attr.getSlot());
      switch (booleanByteValue) {
        case 0:
          calculatedForm = SentenceForm.QUESTION;
          break;
        case 2:
          calculatedForm = SentenceForm.NEGATIVE;
          break;
        case 1:
        case 4:
          calculatedForm = SentenceForm.POSITIVE;
          break;
        case 3:
          calculatedForm = SentenceForm.UNCERTAIN;
          break;
        default:
          throw new IllegalArgumentException("unknown boolean value type "
              + "encountered");
      }
    } else {
      // Here uncertain is tested before unknown. Anything that is neither maps to POSITIVE.
      if (attr.isUncertain(instance)) {
        calculatedForm = SentenceForm.UNCERTAIN;
      } else if (attr.isUnknown(instance)) {
        calculatedForm = SentenceForm.UNKNOWN;
      } else {
        calculatedForm = SentenceForm.POSITIVE;
      }
    }
    return calculatedForm;
  }

  public String getTrue() {
    return m_TrueValue;
  }

  public String getFalse() {
    return m_FalseValue;
  }

  public String getMale() {
    return m_MaleValue;
  }

  public String getFemale() {
    return m_FemaleValue;
  }

  /**
   * A type-specific uncertain text wins; otherwise the general default is used.
   */
  public String getUncertain(byte type) {
    // The byte is boxed as an Integer to match the key type, since a Byte key would never equal an
    // Integer key.
    final String specific = m_UncertainForType.get(new Integer(type));
    if (specific != null) {
      return specific;
    }
    return m_UncertainValue;
  }

  /**
   * A type-specific unknown text wins; otherwise the general default is used.
   */
  public String getUnknown(byte type) {
    final String specific = m_UnknownForType.get(new Integer(type));
    if (specific != null) {
      return specific;
    }
    return m_UnknownValue;
  }

  public String getEventText(String rulebaseEventText) {
    // With no localised entry, the rulebase's own event text is returned unchanged. Hashtable
    // rejects a null key with a NullPointerException.
    final String eventText = m_EventText.get(rulebaseEventText);
    if (eventText != null) {
      return eventText;
    }
    return rulebaseEventText;
  }

  protected void setTrue(String trueValue) {
    m_TrueValue = trueValue;
  }

  protected void setFalse(String falseValue) {
    m_FalseValue = falseValue;
  }

  protected void setMale(String maleValue) {
    m_MaleValue = maleValue;
  }

  protected void setFemale(String femaleValue) {
    m_FemaleValue = femaleValue;
  }

  protected void setDefaultUncertain(String uncertainValue) {
    m_UncertainValue = uncertainValue;
  }

  protected void setDefaultUnknown(String unknownValue) {
    m_UnknownValue = unknownValue;
  }

  protected void setUncertainForType(byte type, String uncertainValue) {
    // A null text cannot be stored, because Hashtable rejects it with a NullPointerException.
    m_UncertainForType.put(new Integer(type), uncertainValue);
  }

  protected void setUnknownForType(byte type, String unknownValue) {
    m_UnknownForType.put(new Integer(type), unknownValue);
  }

  protected void setEventText(String rulebaseEventText,
      String localisedEventText) {
    // Hashtable rejects a null key or value with a NullPointerException, so both texts must be
    // non-null.
    m_EventText.put(rulebaseEventText, localisedEventText);
  }
  
  public String getUserValidationMessage(String attributeId) {
    // Returns null when no message was set for the id.
    return m_UserValidationMessage.get(attributeId);
  }
  
  protected void setUserValidationMessage(String attributeId,                        String userValidationMessage) {
    m_UserValidationMessage.put(attributeId, userValidationMessage);
  }
}
