/*
 * Interns rule tags and tag collections so that equal inputs return shared objects. Tags are
 * matched case-insensitively, while collections are keyed by the exact tag spellings in order.
 * getRuleTagCollection builds a missing collection from tags obtained through getRuleTag, and
 * RuleTagCollection.of then drops duplicates that differ only in case.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * RuleTagCache holds RuleTags and RuleTagCollections previously created.
 * 
 */
final class RuleTagCache
{
    /**
     * <code>RuleTagCollection</code>s previous created.
     */
    private HashMap<String, RuleTagCollection> collectionByTags = new HashMap<String, RuleTagCollection>();

    /**
     * <code>RuleTag</code>s previous created, keyed by lower-case tag.
     */
    private HashMap<String, RuleTag> ruleTagByTag = new HashMap<String, RuleTag>();

    protected RuleTagCache()
    {
    
    }

    /**
     * getRuleTagCollection
     * 
     * @param tags <code>List</code> of rule tag <code>String</code>s
     * @return <code>RuleTagCollection</code>
     */
    protected RuleTagCollection getRuleTagCollection(java.util.List<String> tags)
    {
        // Example: ["a","B"] gives the key "a]B", and an empty list gives an empty key that maps
        // to the shared empty collection returned by of. Because the key keeps case and order,
        // ["A"] and ["a"] cache separate collections built from the same RuleTag.
        String key = getCollectionKey(tags);
        if (this.collectionByTags.containsKey(key))
            return this.collectionByTags.get(key);

        List<RuleTag> tagList = new ArrayList<RuleTag>(tags.size());
        for (int i = 0; i < tags.size(); i++)
        {
            String tag = tags.get(i);
            tagList.add(this.getRuleTag(tag));
        }
       
        RuleTagCollection collection = RuleTagCollection.of(tagList);

        this.collectionByTags.put(key, collection);
        return collection;
    }
    
    /**
     * getRuleTag
     * 
     * @param tag <code>String</code>
     * @return <code>RuleTag</code>
     */
    protected RuleTag getRuleTag(String tag)
    {
        // The first spelling seen is kept: after "Foo", a request for "foo" returns the tag whose
        // text is "Foo". Lower-casing uses the default locale.
        String key = tag.toLowerCase();

        RuleTag ruleTag;
        if (this.ruleTagByTag.containsKey(key))
            ruleTag = this.ruleTagByTag.get(key);
        else
        {
            ruleTag = new RuleTag(tag);
            this.ruleTagByTag.put(key, ruleTag);
        }

        return ruleTag;
    }

    /**
     * Creates unique key identifiying a instance of a <code>RuleTagCollection</code>.
     */
    private String getCollectionKey(List<String> tags)
    {
        StringBuilder key = new StringBuilder();
        
        String separator = "";
        
        for (int i = 0; i < tags.size(); i++)
        {
            key.append(separator)
               .append(tags.get(i));
            separator = "]";
        }
        
        return key.toString();
    }
}
