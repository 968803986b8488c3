package com.oracle.determinations.engine;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A RuleTagCollection is an immutable collection of RuleTags used to 
 * identify a set of rules.
 * 
 * A RuleTagCollection cannot be constructed directly.
 * 
 * RuleTagCollections are immutable once constructed and this state will 
 * persist through serialization.
 * 
 */
public final class RuleTagCollection implements Serializable
{
   /**
    * Name of the attribute holding rule tags.
    */
   protected static String ATTRIBUTE = "tags";
   
   private static final long serialVersionUID = 5273029903813972287L;
   
   /**
    * Lower-case tags already in the collection.
    */
   private final Set<String> tagSet = new HashSet<String>();

   /**
    * RuleTag objects in insertion order.
    */
   private final ArrayList<RuleTag> orderedRuleTags = new ArrayList<RuleTag>();
   
   /**
    * An empty RuleTagCollection.
    */
   private final static RuleTagCollection EMPTY = new RuleTagCollection();
   
   /**
    * Default constructor.
    */
   private RuleTagCollection() { }
   

   /**
    * Internal constructor.
    * 
    * @param ruleTags
    */
   private RuleTagCollection(List<RuleTag> ruleTags)
   {
      // Duplicates are dropped case-insensitively; the first spelling and its position are kept.
      this.addAll(ruleTags);
   }
   
   /**
    * Creates RuleTagCollection so it is immutable based upon a
    * set of RuleTag objects. Duplicate tags are ignored.
    * 
    * @param ruleTags <code>List</code>
    * @return <code>RuleTagCollection</code>
    */
   public static RuleTagCollection of(List<RuleTag> ruleTags)
   {
      // All empty inputs share the one EMPTY instance.
      if (ruleTags == null || ruleTags.isEmpty())
         return RuleTagCollection.EMPTY;
      
      RuleTagCollection coll = new RuleTagCollection(ruleTags);
      return coll;
   }
   
   /**
    * Returns an immutable List of RuleTag objects associated with a RuleTagCollection,
    * in insertion order.
    * 
    * @return immutable List &lt;RuleTag&gt;
    */
   public List<RuleTag> getRuleTags()
   {
      if (this.tagSet.isEmpty())
         return Collections.emptyList();
      
      // Read-only view; the list is never changed after construction.
      return Collections.unmodifiableList(this.orderedRuleTags);
   }
   
   /**
    * Is the RuleTagCollection represented by this object empty.
    * @return <code>true</code> when the RuleTagCollection is empty.
    */
   public boolean isEmpty()
   {
      return this.tagSet.isEmpty();
   }
   
   /**
    * Static version of isEmpty processes null values.
    * @param tags the RuleTagCollection to check.
    * @return <code>true</code> when the tags are null or otherwise empty.
    */
   public static boolean isEmpty(RuleTagCollection tags)
   {
      return tags == null || tags.isEmpty();
   }

   /**
    * Merges a collection of <code>RuleTag</code>s with another <code>RuleTagCollection</code>.  Either
    * may be null.
    * 
    * @param additionalTags
    * @param tags
    * @return Merged <code>RuleTagCollection</code>
    */
   public static RuleTagCollection merge(List<RuleTag> additionalTags, RuleTagCollection tags)
   {
      if (additionalTags == null || additionalTags.isEmpty())
         return tags == null ? RuleTagCollection.EMPTY : tags;

      // The additional tags come first; tags already present, in any case, are not added twice.
      RuleTagCollection ruleTags = new RuleTagCollection(additionalTags);
      if (tags != null && !tags.isEmpty())
         ruleTags.addAll(tags.getRuleTags());

      return ruleTags;
   }

   /**
    * Merges two collections of <code>RuleTag</code>s.
    * 
    * @param tags1
    * @param tags2
    * @return A new <code>RuleTagCollection</code> that is the result of merging tags1
    * and tags2.  Either tags1 or tags2 could be returned if the other is null.
    */
   public static RuleTagCollection merge(RuleTagCollection tags1, RuleTagCollection tags2)
   {
      // Unlike the list overload, two nulls give null. A single non-null argument is returned as
      // is, not copied.
      if (tags1 == null)
         return tags2;
      else if (tags2 == null)
         return tags1;

      RuleTagCollection ruleTags = new RuleTagCollection(tags1.getRuleTags());
      ruleTags.addAll(tags2.getRuleTags());

      return ruleTags;
   }

   /**
    * extractRuleTags
    * 
    * @param text <code>String</code> possible text may contain RuleTag <code>String</code>s.
    * @param cache <code>RuleTagCache</code> for creating tags and tag collections.
    * @return <code>null</code> when the text is null or empty.
    */
   protected static RuleTagCollection extractRuleTags(String text, RuleTagCache cache)
   {
      if (text == null || text.length() <= 0)
         return null;

      // "[a] [b]" splits to "[a" and " [b", which trim to tags "a" and "b". Text outside brackets
      // and an empty "[]" are dropped. Spaces inside brackets are kept: "[ a ]" gives " a".
      String [] tokens = text.split("]");
      List<String> tags = new ArrayList<String>(tokens.length);
      for (int i=0; i < tokens.length; i++)
      {
         String token = tokens[i];
         token = token.trim();

         if (token.length() > 1 && token.charAt(0) == '[') 
         {
            String tag = token.substring(1);
            tags.add(tag);
         }
      }

      // Text with no bracketed tag still yields the empty collection, not null.
      RuleTagCollection ruleTags = cache.getRuleTagCollection(tags);
      return ruleTags;
   }

   
   /**
    * Internal method which procecss the tags and ensures that duplicate tags 
    * are not inserted into the collection.
    * 
    * @param ruleTags
    */
   private void addAll(List<RuleTag> ruleTags)
   {
      this.orderedRuleTags.ensureCapacity(ruleTags.size());
      
      for (RuleTag tag:ruleTags)
      {
         String key = tag.getTag().toLowerCase();
         if (!this.tagSet.contains(key))
         {
            this.tagSet.add(key);
            this.orderedRuleTags.add(tag);
         }
      }
   }
   
   /**
    * Resolve a RuleTagCollection during deserialization.
    * 
    * @return the de-serialised RuleTagCollection object
    */
   private Object readResolve() throws ObjectStreamException
   {
      // Rebuilding through the constructor recomputes tagSet from the tag list and drops
      // duplicates. A deserialized empty collection is a new object, not EMPTY, so test it with
      // isEmpty rather than by identity.
      return new RuleTagCollection(this.orderedRuleTags);
   }
}
