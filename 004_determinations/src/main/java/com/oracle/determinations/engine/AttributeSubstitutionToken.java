package com.oracle.determinations.engine;

/*
 * This class parses just the inner bit of the string.  There is no
 * leading % and no trailing %. So if the string is
 * %att1:she%, this class's input should be att1:she.
 *
 * The string can have these forms:
 *
 * att1:she -- pronouns follow the colon.
 * att1?this is a default value -- the unknown value follows the question mark.
 * att1?:she -- pronouns follow the colon, with no unknown value.
 * att1?this is a default value:known -- the unknown value is followed by a colon and the known prefix.
 */

public final class AttributeSubstitutionToken {
  private final String name;
  private final String pronouns;
  private final String unknownValue;
  private final String knownPrefix;
  private final boolean unknownFlag;

  /**
   * Splits at the first '?' or ':'. For example, "att1?none:is " gives name "att1", unknown value
   * "none" and known prefix "is ". With neither character, the whole string is the name.
   */
  public AttributeSubstitutionToken(String entireAttributeString) {
    int pos;
    for (pos = 0; pos < entireAttributeString.length(); ++pos) {
      char ch = entireAttributeString.charAt(pos);
      if (ch == '?' || ch == ':')
        break;
    }

    // A leading separator gives an empty name, e.g. ":she" gives name "".
    if (pos < entireAttributeString.length()) {
      unknownFlag = (entireAttributeString.charAt(pos) == '?');
      name = entireAttributeString.substring(0,pos);
      if (unknownFlag) {
        // Only the first colon after '?' counts, so "a?x:y:z" gives unknown value "x" and known
        // prefix "y:z".
        int pronounPos = entireAttributeString.indexOf(':',pos);
        if (pronounPos < 0) {
          // no colon in the string after the question mark
          unknownValue = entireAttributeString.substring(pos+1);
          pronouns = null;
          knownPrefix = null;
        }
        else if (pronounPos == pos + 1) {
          // form "name?:pronouns" with no unknown value
          pronouns = entireAttributeString.substring(pronounPos+1);
          unknownValue = null;
          knownPrefix = null;
        }
        else {
          // both an unknown value and a known prefix
          unknownValue = entireAttributeString.substring(pos+1,pronounPos);
          knownPrefix = entireAttributeString.substring(pronounPos+1);
          pronouns = null;
        }
      }
      else {
        // After a colon nothing is special, so "att1:she?x" gives pronouns "she?x".
        pronouns = entireAttributeString.substring(pos+1);
        unknownValue = null;
        knownPrefix = null;
      }
    }
    else {
      name = entireAttributeString;
      unknownFlag = false;
      pronouns = null;
      unknownValue = null;
      knownPrefix = null;
    }
  }

  public String getName() {
    return name;
  }

  public String getPronouns() {
    return pronouns;
  }

  public String getUnknownValue() {
    return unknownValue;
  }

  public String getKnownPrefix() {
    return knownPrefix;
  }

  /**
   * The has* checks treat an empty string as absent. So "att1?" sets the unknown flag, yet
   * hasNoSuffixes is true.
   */
  public boolean hasPronouns() {
    return (pronouns != null) && (pronouns.length() > 0);
  }

  public boolean hasUnknownValue() {
    return (unknownValue != null) && (unknownValue.length() > 0);
  }

  public boolean hasKnownPrefix() {
    return (knownPrefix != null) && (knownPrefix.length() > 0);
  }

  public boolean hasNoSuffixes() {
    return !hasPronouns() && !hasUnknownValue() && !hasKnownPrefix();
  }

  public boolean hasUnknownFlag() {
    return unknownFlag;
  }

}
