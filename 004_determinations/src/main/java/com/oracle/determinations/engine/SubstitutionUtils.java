package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class SubstitutionUtils
{
	private SubstitutionUtils()
	{
	}
	
    /**
	 * Replace any references to variables in the given IRL text with their values.
	 * 
	 * Substitution tokens are enclosed between '%' characters.  For example, "Now is the time for %FirstName%
	 * to come to the aid of the %Party%".  
	 * If FirstName is "Fred" and Party is "Democratic Party", then the substitution text would be 
	 * replaced with "Now is the time for Fred to come to the aid of the Democratic Party".
	 * 
	 * If FirstName had an unknown value, then the substituted text might be "Now is the time for the voters to come to the party".  
	 * In this text, "FirstName" is explicated with a default value, "voters", and the default specifies a plural form.  References to 
	 * FirstName later in the same question site are replaced with the gendered pronoun "them".
	 * 
	 * If Party had an unknown value, then the sentence might by "Now is the time for Fred to come to the aid of the voters".  
	 * In this text, the unknown value of "Party" is implied by writing "%Party!%".
	 * 
	 * If Party had a known value, but the text explicated it as having an unknown value, then the substituted text might
	 * be "Now is the time for Fred to come to the aid of the Party".
	 * 
	 * @param textInstance local variable context
	 */
	public static String getSubstitutedText(String text, EntityInstance textInstance)
	{
		return getSubstitutedText(text, textInstance, (SubstitutionSanitiser) null);
	}
	
	/**
	 * Replace any references to variables in the given IRL text with their values using options.
	 * <p>
	 * The implicit reference "%@%" is replaced with the value and name of the <code>Attribute</code> passed in
	 * the parameter list.  This is typically used to substitute the value of an <code>Attribute</code> that is
	 * participating in list editor.
	 * 
	 * @see SubstitutionUtils#getSubstitutedText(String, EntityInstance) for a description of how substitutions
	 * work.
	 * 
	 * @param text the text to be substituted
	 * @param textInstance local variable context
	 * @param atAttribute the <code>Attribute</code> that participating in list editor.
	 * 
	 * @return the substituted text
	 */
	public static String getSubstitutedText(String text, EntityInstance textInstance, Attribute atAttribute)
	{
		return getSubstitutedText(text, textInstance, null, atAttribute);
	}
	
	/**
	 * Replace any references to variables in the given IRL text with their values using options.
	 * <p>
	 * If a sanitiser is supplied, it is used to transform string values retrieved from the Session
	 * before they are included in the substituted text.  For example, if substituting values for 
	 * text that appears in a web page, the a sanitiser would be used to escape the substituted
	 * text to avoid script-in-request attacks.
	 * 
	 * @see SubstitutionUtils#getSubstitutedText(String, EntityInstance) for a description of how substitutions
	 * work.
	 * 
	 * @param text the text to be substituted
	 * @param textInstance local variable context
	 * @param sanitiser sanitiser for substituted values - can be null
	 * 
	 * @return the substituted text
	 */
	public static String getSubstitutedText(String text, EntityInstance textInstance, SubstitutionSanitiser sanitiser)
	{
		return getSubstitutedText(text, textInstance, sanitiser, null);
	}

	/**
	 * Replace any references to variables in the given IRL text with their values using options.
	 * <p>
	 * If a sanitiser is supplied, it is used to transform string values retrieved from the Session
	 * before they are included in the substituted text.  For example, if substituting values for 
	 * text that appears in a web page, the a sanitiser would be used to escape the substituted
	 * text to avoid script-in-request attacks.
	 * <p>
	 * The implicit reference "%@%" is replaced with the value and name of the <code>Attribute</code> passed in
	 * the parameter list.  This is typically used to substitute the value of an <code>Attribute</code> that is
	 * participating in editlist.
	 * 
	 * @see SubstitutionUtils#getSubstitutedText(String, EntityInstance) for a description of how substitutions
	 * work.
	 * 
	 * @param text the text to be substituted
	 * @param textInstance local variable context
	 * @param sanitiser sanitiser for substituted values - can be null
	 * @param atAttribute the <code>Attribute</code> that participating in list editor.
	 * 
	 * @return the substituted text
	 */
	public static String getSubstitutedText(String text, 
											EntityInstance textInstance, 
											SubstitutionSanitiser sanitiser,
											Attribute atAttribute)
	{
		// A null text returns null before textInstance is touched. Otherwise textInstance must not
		// be null.
		if (text == null) return null;
		
		Entity entity = textInstance.getEntity();
		String[] tokens = getTokens(text);
		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i];
			if (i % 2 == 0) buffer.append(token);	//The even-numbered tokens are not part of a substitution
			else
			{
				// An empty odd token comes from "%%", which renders as a single literal '%'.
				if (token.length() == 0) buffer.append('%');
				else
				{
					// Hypothetical instances have no values to show, so each resolved name renders
					// as its static text. Modifiers in the token are ignored here.
					if (textInstance.isHypothetical())
					{
						AttributeSubstitutionToken attrSub = new AttributeSubstitutionToken(token);
						
						// Handle if we're in editlist and the text contains the attribute name where it was put into editlist
						// Find the actual attribute for the name
						Attribute attr = null;
						Entity ent = entity;
						// "@" means atAttribute only when one is supplied. Otherwise "@" is looked
						// up like any other name.
						if(attrSub.getName().equals("@") && atAttribute != null)
							attr = atAttribute;
						else
						{
							// Here's where we find get our attribute.
							while (ent != null)
							{
								attr = ent.getAttribute(attrSub.getName());
								if (attr != null) 
									break;
								ent = ent.getParentEntity();
							}	
						}
						
						// An unresolved name is written back as "%name%", without the token's
						// modifiers.
						if (attr == null)
						{
							buffer.append('%');
							buffer.append(attrSub.getName());
							buffer.append('%');
						}
						else
						{
							buffer.append(sanitise(sanitiser, attr.getStaticText(textInstance.getSession(), SentenceForm.BASIC)));
						}
					}
					else
					{
						AttributeSubstitutionToken attributeSubstitution = new AttributeSubstitutionToken(token);

						// Handle if we're in editlist and the text contains the attribute name where it was put into editlist
						// Find the actual attribute for the name
						Attribute attr = null;
						// attrInstance moves to the containing instance each time the search moves
						// to the parent entity. The value is therefore read from the instance at
						// the level where the attribute was found.
						EntityInstance attrInstance = textInstance;
						if(attributeSubstitution.getName().equals("@") && atAttribute != null)
							attr = atAttribute;
						else
						{
							// Here's where we find get our attribute.
							for (Entity attrEntity = entity; attrEntity != null ; attrEntity = attrEntity.getParentEntity())
							{
								attr = attrEntity.getAttribute(attributeSubstitution.getName());
								if (attr != null) 
									break;
								attrInstance = attrInstance.getContainingEntityInstance();
							}	
						}

						if (attributeSubstitution.hasUnknownValue() || attributeSubstitution.hasKnownPrefix())
						{
							if (attr == null)
							{
								buffer.append('%');
								buffer.append(attributeSubstitution.getName());
								buffer.append('%');
							}
							else
							{
								// Both null and Uncertain count as having no value here.
								if (attr.getValue(attrInstance) == null || attr.getValue(attrInstance) == Uncertain.INSTANCE)
									buffer.append(sanitise(sanitiser, attributeSubstitution.getUnknownValue()));
								else
								{
									if (attributeSubstitution.hasKnownPrefix())
									{
										String prefix = attributeSubstitution.getKnownPrefix();
										// The prefix and its trailing space are sanitised
										// separately from the value that follows.
										buffer.append(sanitise(sanitiser, prefix + ' '));
									}
									buffer.append(sanitise(sanitiser, attr.getFormattedValue(attrInstance)));
								}
							}
						}
						else
						{
							// If the attribute cannot be resolved, the whole pronoun list is
							// emitted unchanged.
							if (attributeSubstitution.hasPronouns()) 
							{
								if (attr == null)
									buffer.append(sanitise(sanitiser, attributeSubstitution.getPronouns()));
								else
									buffer.append(sanitise(sanitiser, getGenderText(attr, attrInstance, attributeSubstitution.getPronouns())));
							}
							else
							{
								if (attr == null)
								{
									buffer.append('%');
									buffer.append(attributeSubstitution.getName());
									buffer.append('%');
								}
								else
								{
									if (attributeSubstitution.hasUnknownFlag() && (attr.getValue(attrInstance) == null || attr.getValue(attrInstance) == Uncertain.INSTANCE))
									{
										// The check is taken before appending, so only text that
										// opens the whole output is capitalised. For example,
										// "your current car" becomes "Your current car".
										boolean sentenceStart = buffer.length() == 0;
										//Calculate the static text here, because the static text may differ from the default text.  For example, 
										//%currentCar!% might show up as "your current car" or "the car".
										buffer.append(sanitise(sanitiser, attr.getStaticText(textInstance.getSession(), SentenceForm.BASIC)));
										if (sentenceStart && buffer.length() > 0)
										{
											char c = buffer.charAt(0);
											if (Character.isLowerCase(c))
												buffer.setCharAt(0, Character.toUpperCase(c));
										}
									}
									else
									{
										buffer.append(sanitise(sanitiser, attr.getFormattedValue(attrInstance)));
									}
								}
							}
						}
					}
				}
			}
		}
		return buffer.toString();
	}

	public static String getSubstitutedText(String text, Entity entity, String locale)
	{
		return getSubstitutedText(text, entity, locale, null);
	}

	/**
	 * With no instance there are no values to show. Known attributes render as their static text
	 * in the given locale, or as the token's unknown value if it has one. Only the given entity is
	 * searched, not its parents, and pronoun lists are emitted whole.
	 */
	public static String getSubstitutedText(String text, Entity entity, String locale, SubstitutionSanitiser sanitiser)
	{
		if (text == null) return null;
		
		String[] tokens = getTokens(text);
		StringBuffer buffer = new StringBuffer(text.length());
		
		for (int i = 0; i < tokens.length; i++)
		{
			String token = tokens[i];
			if (i % 2 == 0) buffer.append(token);
			else
			{
				if (token.length() == 0) buffer.append('%');
				else
				{
					AttributeSubstitutionToken attributeSubstitution = new AttributeSubstitutionToken(token);
					if (attributeSubstitution.hasPronouns()) 
						buffer.append(sanitise(sanitiser, attributeSubstitution.getPronouns()));
					else
					{
						Attribute attr = entity.getAttribute(attributeSubstitution.getName());
						if (attr == null)
						{
							buffer.append('%');
							buffer.append(attributeSubstitution.getName());
							buffer.append('%');	
						}
						else
						{
							if (attributeSubstitution.hasUnknownValue())
								buffer.append(sanitise(sanitiser, attributeSubstitution.getUnknownValue()));
							else
							{
								boolean sentenceStart = buffer.length() == 0;
								//Calculate the static text here, because the static text may differ from the default text.  For example, 
								//%currentCar!% might show up as "your current car" or "the car".
								buffer.append(sanitise(sanitiser, attr.getStaticText(locale, SentenceForm.BASIC)));
								// The first character is capitalised only when this text begins
								// the output.
								if (sentenceStart && buffer.length() > 0)
								{
									char c = buffer.charAt(0);
									if (Character.isLowerCase(c))
										buffer.setCharAt(0, Character.toUpperCase(c));
								}
							}
						}
					}
				}
			}
		}			
		return buffer.toString();
	}
	
	/**
	 * Picks the '/'-separated entry at the gender flag's index. For example, "he/she/they" with
	 * flag 1 gives "she". GENERIC returns the whole list. A flag past the last entry gives the
	 * last one.
	 */
	private static String getGenderText(Attribute attr, EntityInstance instance, String values)
	{
		GenderType genderType = attr.getGenderValue(instance);
		if (genderType == GenderType.GENERIC)
			return values;
		
		StringTokenizer tokenizer = new StringTokenizer(values, "/");
		String genderVal = "";
		byte index = genderType.getFlag();
		for (int i = 0; i <= index && tokenizer.hasMoreTokens(); i++)
			genderVal = tokenizer.nextToken();
		return genderVal;
	}
	
	/**
	 * If the sanitiser is not null, transforms the raw attribute value before it is merged into the substituted text.
	 * @param sanitiser the sanitiser, can be null
	 * @param rawValue the attribute value
	 * @return the attribute value, first sanitised if appropriate
	 */
	private static String sanitise(SubstitutionSanitiser sanitiser, String rawValue)
	{
		// A null sanitiser passes the value through unchanged.
		return sanitiser != null ? sanitiser.sanitise(rawValue) : rawValue;
	}

	/**
	 * Returns an array containing the tokens in the input string.
	 * <p>
	 * Substitution variables are surrounded by pairs of '%' characters.  Thus, splitting the input string
	 * by '%' characters will yield an array with substitution variables occupying each odd-numbered token.
	 * 
	 * @param input the string to be tokenizezed
	 * @return an array with each string or substitution variable as its own entry
	 */
	public static String[] getTokens(String input)
	{
		// Splits on every '%'. For example, "a%b%c" gives ["a","b","c"], with "b" as the
		// substitution, and "%%" gives ["","",""].
		int prevOffset = 0;
		int offset = input.indexOf('%');
		List<String> tokens = new ArrayList<String>();
		while (offset >= 0)
		{
			tokens.add(input.substring(prevOffset, offset));
			prevOffset = offset + 1;
			offset = input.indexOf('%', prevOffset);
		}
		// With zero or one '%', the whole input comes back as one literal token, so "50% off" is
		// left as is.
		if (tokens.size() <= 1)
		{
			String[] simple = new String[1];
			simple[0] = input;
			return simple; 
		}
		tokens.add(input.substring(prevOffset));
		
		String[] result = new String[tokens.size()];
		tokens.toArray(result);
		return result;
	}
}
