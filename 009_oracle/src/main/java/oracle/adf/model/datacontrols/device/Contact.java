package oracle.adf.model.datacontrols.device;

import java.util.Date;

import oracle.adfmf.framework.api.JSONBeanSerializationHelper;
import oracle.adfmf.framework.api.JSONSerializable;
import oracle.adfmf.framework.contract.adf.JSONContact;

/**
 * Provides convenient access to a DataControl wrapper of a native Android or iOS device
 * contact. Android and iOS support the same underlying set of data, and provide the same
 * functionality. However, many of the Android methods return &quot;null&quot; while all iOS
 * attributes support both getters and setters.
 * <p/>
 */

public class Contact implements JSONSerializable {
    /**
     * All state lives in this wrapped JSONContact, and the class holds no other fields. It can be
     * null only when the JSONContact constructor is handed null, and every accessor below checks
     * for that case.
     */
    private oracle.adfmf.framework.contract.adf.JSONContact jsonContactObj = null;

    /**
     * This constructor takes a JSONContact that is passed as an argument and creates a new instance
     * of Contact for use in the Java code.
     * @param jsonContactParam a JSONContact instance
     */
    public Contact(JSONContact jsonContactParam) {
        // The argument is kept by reference, not copied, so edits made through this Contact and
        // through the caller's JSONContact reach the same object. Passing null gives a Contact
        // whose getters all return null and whose setters do nothing.
        jsonContactObj = jsonContactParam;
    }

    /**
     * This default constructor is the base constructor for Contact. It instantiates a new instance
     * of a JSONContact object and subsequently populates the object with values passed by the
     * parameterized constructor.
     */
    public Contact() {
        // Starts from an empty JSONContact so that the setters always have an object to write
        // into. Fields keep whatever JSONContact starts them with until they are set.
        jsonContactObj = new JSONContact();
    }

    /**
     * This constructor allows for the creation of a new, populated Contact object. This instance is
     * passed as a parameter to various functions, both to populate and receive data.
     */
    public Contact(String id, String displayName, String sortKey, ContactName name,
        String nickname, ContactField[] phoneNumbers, ContactField[] emails,
        ContactAddresses[] addresses, ContactField[] ims, ContactOrganization[] organizations,
        java.util.Date birthday, String note, ContactField[] photos, ContactField[] categories,
        ContactField[] urls) {
            
        // Arguments are forwarded by position. Several neighbours share the type ContactField[]:
        // phoneNumbers and emails, and photos, categories and urls. A reordering here or in
        // JSONContact still compiles but puts values under the wrong field.
        jsonContactObj =
                new JSONContact(id, displayName, sortKey, name, nickname, phoneNumbers, emails, addresses, 
            ims, organizations, birthday, note, photos, categories, urls);
    }

    /**
     * This property contains the internal, unique ID, if any, assigned by the device platform to
     * the contact.
     * <br/>
     * <dl>
     * <dt>Android and iOS return Value:</dt>
     * <dd>216</dd>
     * <dt>SettableL</dt><dd>no</dd>
     * </dl>
     */
    public String getId() {
        // All getters follow one pattern: a null wrapped object yields null rather than a
        // NullPointerException. A null from any getter therefore means either an unset field or no
        // JSONContact at all. There is no setId, so the ID can only be supplied through a
        // constructor.
        return (null != jsonContactObj ? jsonContactObj.getId() : null);
    }

    /**
     * This property returns the contact's screen name.
     * <br/>
     * <dl>
     * <dt>Android return value:</dt><dd>The contact's display name</dd>
     * <dt>iOS return value:</dt><dd>Can be Any value calculated from name attributes and/or
     * company. It is used when a contact is presented to be selected from a list of contacts. If
     * an organization, company or null, otherwise</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public String getDisplayName() {
        return (null != jsonContactObj ? jsonContactObj.getDisplayName() : null);
    }

    /**
     * This property allows developers to read and write a contact's name using one JavaScript
     * object.
     * <br/>
     * <dl>
     * <dt>Android functionality:</dt><dd>1) When setting the ContactName property, RawContacts of
     * resource type Android.Resource.MimeType.CsNAME must exist. A new one will be created on save.
     * 2) Must be null to retrieve field 3) Homonyous elements overwritten if not in locale format.
     * </dd>
     * <dt>iOS return value:</dt>
     * <dd>host.ContactName object with fields: honorificSuffix, honorificPrefix, givenName,
     * middleName, familyName</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public ContactName getName() {
        return (null != jsonContactObj ? jsonContactObj.getName() : null);
    }

    /**
     * Returns the contact's nickname.
     * <br/>
     * <dl>
     * <dt>Android and iOS return value:</dt><dd>The contact's nickname</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public String getNickname() {
        return (null != jsonContactObj ? jsonContactObj.getNickname() : null);
    }

    /**
     * This property returns a list of PhoneNumber objects.
     * <br/>
     * <dl>
     * <dt>Android and iOS return value:</dt><dd>[(type:'home', value:'...'),
     * (type:'mobile', value:'...')] for each number in the contact.</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public ContactField[] getPhoneNumbers() {
        return (null != jsonContactObj ? jsonContactObj.getPhoneNumbers() : null);
    }

    /**
     * This property returns an array of &quot;email objects&quot;.
     * <br/>
     * <dl>
     * <dt>Android and iOS return value:</dt><dd>[(type:'personal', value:'...'),
     * (type:'work', value:'...')] for each email.</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public ContactField[] getEmails() {
        return (null != jsonContactObj ? jsonContactObj.getEmails() : null);
    }

    /**
     * This property returns a list containing all addresses stored.
     * <br/>
     * <dl>
     * <dt>Android and iOS return value:</dt><dd>[(type:'personal-mailing', streetAddress:'...',
     * streetAddressLine2:'...', locality:'...', region:'...', postalCode:'...',
     * country:'...'), ...]</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public ContactAddresses[] getAddresses() {
        return (null != jsonContactObj ? jsonContactObj.getAddresses() : null);
    }

    /**
     * This property returns an array of instant messaging accounts for the contact.
     * <br/>
     * <dl>
     * <dt>iOS return value:</dt>
     * <dd>[ (type:'personal', value:'...'), (type:'work', value:'...') ]</dd>
     * <dt>The elements have both value and type which should be made a sub object value: &quot;field
     * label.type 'Work' label..&quot;</dt>
     * <dd><b>Note</b>: Android not supported</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public ContactField[] getIms() {
        return (null != jsonContactObj ? jsonContactObj.getIms() : null);
    }

    /**
     * This property returns list of organizations associated with the contact such as work,
     * volunteer, and so forth.
     * <br/>
     * <dl>
     * <dt>Android and iOS return value:</dt>
     * <dd>[(type:'work', country:'...', department:'...', locality:'...', name:'...',
     * postalCode:'...', region:'...', streetAddress:'...', streetAddressLine2:'...',
     * title:'...'), ...]</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public ContactOrganization[] getOrganizations() {
        return (null != jsonContactObj ? jsonContactObj.getOrganizations() : null);
    }

    /**
     * This property returns a string containing the contact's birthday
     * <br/>
     * <dl>
     * <dt>Android return value:</dt><dd>CALENDAR date format expected as a string</dd>
     * <dt>iOS return value:</dt><dd>Millisecond expected as a string</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public java.util.Date getBirthday() {
        return (null != jsonContactObj ? jsonContactObj.getBirthday() : null);
    }

    /**
     * This property returns a note about the contact.
     * <br/>
     * <dl>
     * <dt>Android and iOS return value:</dt><dd>Contact's notes</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public String getNote() {
        return (null != jsonContactObj ? jsonContactObj.getNote() : null);
    }

    /**
     * This property returns an array of field objects.
     * <br/>
     * <dl>
     * <dt>Android and iOS return value:</dt>
     * <dd>[(type:'url', format:'http', id:34, height:480, width:640, data:'/var/cache/media34.png',
     * category:'Personal Photos'), ...]</dd>
     * <dt>Settable:</dt>
     * <dd>yes</dd>
     * </dl>
     */
    public ContactField[] getPhotos() {
        return (null != jsonContactObj ? jsonContactObj.getPhotos() : null);
    }

    /**
     * This property returns an array of categories object such as &quot;work&quot;,
     * &quot;volunteer&quot;, and so forth.
     * <br/>
     * <dl>
     * <dt>Android return value:</dt><dd>none</dd>'
     * <dt>iOS return value:</dt><dd>[(category:'Volunteer'), .. ]</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public ContactField[] getCategories() {
        return (null != jsonContactObj ? jsonContactObj.getCategories() : null);
    }

    /**
     * This property returns array of web pages for a contact.
     * <br/>
     * <dl>
     * <dt>Android and iOS return value:</dt>
     * <dd>[(type:'profile', value:'...'), ...]</dd>
     * <dt>Settable:</dt><dd>yes</dd>
     * </dl>
     */
    public ContactField[] getUrls() {
        return (null != jsonContactObj ? jsonContactObj.getUrls() : null);
    }

    /**
     * Sets the formatted name representation for display.
     * @param displayName Display name of contact
     * @see #getDisplayName()
     */
    public void setDisplayName(String displayName) {
        // All setters follow one pattern: with no wrapped object the value is dropped silently,
        // with no exception or return value to report it. A null argument is passed on to
        // JSONContact unchanged.
        if (null != jsonContactObj) {
            jsonContactObj.setDisplayName(displayName);
        }
    }

    /**
     * Sets a constituent names of a contact.
     * @param name ContactName instance
     * @see #getName()
     */
    public void setName(ContactName name) {
        if (null != jsonContactObj) {
            jsonContactObj.setName(name);
        }
    }

    /**
     * Sets contact's nickname.
     * @param nickname Contact's nickname
     * @see #getNickname()
     */
    public void setNickname(String nickname) {
        if (null != jsonContactObj) {
            jsonContactObj.setNickname(nickname);
        }
    }

    /**
     * Sets a list of phone numbers.
     * @param phoneNumbers List of phone numbers for contact
     * @see #getPhoneNumbers()
     */
    public void setPhoneNumbers(ContactField[] phoneNumbers) {
        if (null != jsonContactObj) {
            jsonContactObj.setPhoneNumbers(phoneNumbers);
        }
    }

    /**
     * Sets an array of email objects.
     * @param emails Array of email objects.
     * @see #getEmails()
     */
    public void setEmails(ContactField[] emails) {
        if (null != jsonContactObj) {
            jsonContactObj.setEmails(emails);
        }
    }

    /**
     * Sets a list containing all addresses stored.
     * @param addresses List of contact addresses
     * @see #getAddresses()
     */
    public void setAddresses(ContactAddresses[] addresses) {
        if (null != jsonContactObj) {
            jsonContactObj.setAddresses(addresses);
        }
    }

    /**
     * Sets an array of instant messaging accounts for contact.
     * @param ims  Array of instant messaging accounts
     * @see #getIms()
     */
    public void setIms(ContactField[] ims) {
        if (null != jsonContactObj) {
            jsonContactObj.setIms(ims);
        }
    }

    /**
     * Sets an array of organizations associated with the contact.
     * @param organizations Array of organizations for contact
     * @see #getOrganizations()
     */
    public void setOrganizations(ContactOrganization[] organizations) {
        if (null != jsonContactObj) {
            jsonContactObj.setOrganizations(organizations);
        }
    }

    /**
     * Sets contact's birthday in milliseconds.
     * @param birthday <CODE>java.util.Date</CODE> containing birthday of contact
     * @see #getBirthday()
     */
    public void setBirthday(java.util.Date birthday) {
        // The Date reference is forwarded here without a copy. Whether a later change to that Date
        // reaches the stored birthday depends on how JSONContact keeps it.
        if (null != jsonContactObj) {
            jsonContactObj.setBirthday(birthday);
        }
    }

    /**
     * Sets a note about the contact.
     * @param note String for note about contact
     * @see #getNote()
     */
    public void setNote(String note) {
        if (null != jsonContactObj) {
            jsonContactObj.setNote(note);
        }
    }

    /**
     * Sets an array of field objects.
     * @param photos Array of photos
     * @see #getPhotos()
     */
    public void setPhotos(ContactField[] photos) {
        if (null != jsonContactObj) {
            jsonContactObj.setPhotos(photos);
        }
    }

    /**
     * Sets an array of categories objects such as &quot;work&quot;, &quot;volunteer&quot;, and so
     * forth.
     * @param categories Array of contact categories
     * @see #getCategories()
     */
    public void setCategories(ContactField[] categories) {
        if (null != jsonContactObj) {
            jsonContactObj.setCategories(categories);
        }
    }

    /**
     * Sets an array of web pages for a contact.
     * @param urls Array of web pages for contact
     * @see #getUrls()
     */
    public void setUrls(ContactField[] urls) {
        if (null != jsonContactObj) {
            jsonContactObj.setUrls(urls);
        }
    }

    @Override
    public String toString() {
        // Starts as null and stays null when nothing is wrapped, so unlike most toString
        // implementations this can return null. String concatenation then shows the text null.
        String output = null;
        if (null != jsonContactObj) {
            // Delegates to JSONContact.toString, so the text format is whatever that class
            // produces.
            output = jsonContactObj.toString();
        }
        return output;
    }

    @Override
    public Object toJSON() throws Exception {
        // Serializes the wrapped JSONContact, not this wrapper, so the JSON has the shape of
        // JSONContact. This call has no null check of its own, and a null wrapped object is handed
        // to the helper as is.
        return JSONBeanSerializationHelper.toJSON(jsonContactObj);
    }
}
