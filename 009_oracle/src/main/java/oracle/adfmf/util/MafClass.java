/*
 * Wraps a Class with cached reflection lookups: declared fields by name, declared and public
 * methods, and getter and setter property names per method. getInstance keeps one wrapper per
 * class in a static map of soft references, so the garbage collector may reclaim wrappers under
 * memory pressure and a fresh one is built on the next request. Field lookups search only the
 * wrapped class's declared fields, first by exact name and then ignoring case. getMethodIfExists
 * climbs through superclasses by asking each superclass's own cached wrapper. The lazy caches are
 * filled inside synchronized methods or through double-checked creation of concurrent maps.
 */
package oracle.adfmf.util;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.adfmf.framework.exception.AdfException;

public final class MafClass {

    public static MafClass getInstance(final Class<?> clazz)
    {
        SoftReference<MafClass> ref = _sInstanceCache.get(clazz);
        // Rebuilds when there is no entry or the soft reference was cleared; two threads racing
        // here may each build a wrapper, and the later put replaces the earlier one.
        if (ref == null || ref.get() == null)
        {
            MafClass mc = new MafClass(clazz);
            ref = new SoftReference<MafClass>(mc);
            _sInstanceCache.put(clazz, ref);
        }
        
        return ref.get();
    }
    
    private MafClass(final Class<?> clazz)
    {
        super();
        
        _class = clazz;
    }

    public Class<?> getWrappedClass()
    {
        return _class;
    }
    
    public Field getCaseInsensitiveDeclaredFieldInClass(final String name)
    {
        Field field = null;

        if (name != null)
        {
            final Map<String, Field> map = _getDeclaredFieldsMap();

            // The exact name is tried first with a hash lookup, and only on a miss does the loop
            // scan every declared field ignoring case; for example "COUNT" finds a field named
            // "count" this way, taking the first match in map iteration order.
            field = map.get(name);
            if (field == null)
            {
                for (final Field f: map.values())
                {
                    if (f.getName().equalsIgnoreCase((name)))
                    {
                        field = f;
                        break;
                    }
                }
            }
        }
        
        return field;
    }
    
    /**
     * Throws NoSuchFieldException when no declared field matches even ignoring case; a null name
     * also ends here because the lookup returns null for it.
     */
    public boolean isFieldTransient(final String name) throws NoSuchFieldException
    {
        boolean isTransient = false;
        
        final Field field = getCaseInsensitiveDeclaredFieldInClass(name);
        if (field != null)
        {
            isTransient = Modifier.isTransient(field.getModifiers());
        }
        else
        {
            throw new NoSuchFieldException(name);
        }
        
        return isTransient;
    }

    public boolean isFieldTransientIfExists(final String name)
    {
        boolean isTransient = false;
        
        try
        {
            // doesFieldExist runs first, so a missing field gives false without reaching
            // isFieldTransient; the catch only wraps the checked exception in AdfException.
            isTransient = doesFieldExist(name) && isFieldTransient(name);
        } catch (NoSuchFieldException e)
        {
            throw new AdfException(e);
        }
        
        return isTransient;
    }
    
    public boolean doesFieldExist(final String name)
    {
        return getCaseInsensitiveDeclaredFieldInClass(name) != null;
    }
    
    public boolean doesTransientFieldExist(final String name)
    {
        final Field field = getCaseInsensitiveDeclaredFieldInClass(name);
        // Does the same check as isFieldTransientIfExists with a single lookup, and never throws
        // for a missing field.
        return (field != null) && Modifier.isTransient(field.getModifiers());
    }

    public boolean doesMethodExist(final String name, final Class<?>[] parameterTypes)
    {
        return (getMethodIfExists(name, parameterTypes) != null);
    }
    
    public Method getMethodIfExists(final String name, final Class<?>[] parameterTypes)
    {
        Method method = null;
        
        for (final Method m: _getDeclaredMethods())
        {
            // A null parameterTypes matches only zero-argument methods; otherwise the argument
            // counts must be equal before the types are compared.
            if ((name.equals(m.getName())) &&
                ((parameterTypes == null && m.getParameterTypes().length == 0) ||
                 ((parameterTypes != null && parameterTypes.length == m.getParameterTypes().length))))
            {
                boolean isOK = true;
                
                int i = 0;
                for (final Class<?> type: m.getParameterTypes())
                {
                    // Each declared parameter type must be assignable from the supplied type, so
                    // String.class matches a parameter declared as Object; the first match in
                    // declared order wins, not the most specific one.
                    if (!type.isAssignableFrom(parameterTypes[i++]))
                    {
                        isOK = false;
                        break;
                    }
                }

                if (isOK)
                {
                    method = m;
                    break;
                }
            }
        }
        
        if (method == null)
        {
            // On a miss the search continues in the superclass through its cached wrapper and
            // stops at Object; an interface is searched only in its own declared methods.
            if (!_class.isInterface() && !Object.class.equals(_class))
            {
                method = MafClass.getInstance(_class.getSuperclass()).getMethodIfExists(name, parameterTypes);
            }
        }
        
        return method;
    }
    
    public Method[] getPublicMethods()
    {
        // Returns the cached array itself, so every caller shares the same array.
        return _getPublicMethods();
    }

    public String getGetterVariable(final Method method)
    {
        // Double-checked creation under this instance's lock; the volatile field lets other
        // threads see the finished map.
        if (_getterVariables == null)
        {
            synchronized (this)
            {
                if (_getterVariables == null)
                {
                    _getterVariables = new ConcurrentHashMap<Method, String>();
                }
            }
        }
        
        String propertyName = _getterVariables.get(method);
        if (propertyName == null)
        {
            propertyName = Utility.getGetterVariable(method);
            if (propertyName == null)
            {
                // dummy of NO_VARIABLE used so value is stored in the _getterVariables so we
                // don't keep re-trying string manipulations, then null is set to propertyName
                _getterVariables.put(method, NO_VARIABLE);
            }
            else
            {
                _getterVariables.put(method, propertyName);
            }
        }
        else if (propertyName == NO_VARIABLE)
        {
            // Comparing by identity works because the map returns the very NO_VARIABLE instance
            // that was stored.
            propertyName = null;
        }
        
        return propertyName;
    }
    
    public String getSetterVariable(final Method method)
    {
        if (_setterVariables == null)
        {
            synchronized (this)
            {
                if (_setterVariables == null)
                {
                    _setterVariables = new ConcurrentHashMap<Method, String>();
                }
            }
        }

        // Same caching scheme as getGetterVariable, kept in a separate map so one method's getter
        // and setter results never overwrite each other.
        String propertyName = _setterVariables.get(method);
        if (propertyName == null)
        {
            propertyName = Utility.getSetterVariable(method);
            if (propertyName == null)
            {
                // dummy of NO_VARIABLE used so value is stored in the _setterVariables so we
                // don't keep re-trying string manipulations, then null is set to propertyName
                _setterVariables.put(method, NO_VARIABLE);
            }
            else
            {
                _setterVariables.put(method, propertyName);
            }
        }
        else if (propertyName == NO_VARIABLE)
        {
            propertyName = null;
        }
        
        return propertyName;
    }
    
    private synchronized Map<String, Field> _getDeclaredFieldsMap()
    {
        if (_declaredFieldsMap == null)
        {
            final Field []fields = _class.getDeclaredFields();

            // Capacity equal to the field count with a load factor of 1.0 sizes the map to hold
            // every field without resizing.
            _declaredFieldsMap = new HashMap<String, Field>(fields.length, 1.0f);
            for (final Field f: fields)
            {
                _declaredFieldsMap.put(f.getName(), f);
            }
        }
        
        return _declaredFieldsMap;
    }
    
    private synchronized Method[] _getDeclaredMethods()
    {
        if (_declaredMethods == null)
        {
            // getDeclaredMethods leaves out inherited methods, so getMethodIfExists climbs to
            // superclasses itself.
            _declaredMethods = _class.getDeclaredMethods();
        }
        
        return _declaredMethods;
    }

    private synchronized Method[] _getPublicMethods()
    {
        if (_publicMethods == null)
        {
            // getMethods includes inherited public methods, unlike the declared-methods cache.
            _publicMethods = _class.getMethods();
        }
        
        return _publicMethods;
    }


    
    private Class<?> _class;
    private Map<String, Field> _declaredFieldsMap;
    private Method [] _declaredMethods;
    private Method [] _publicMethods;
    
    private volatile Map<Method, String> _getterVariables;
    private volatile Map<Method, String> _setterVariables;
    
    /**
     * Class keys are held strongly; only the wrapper values are softly referenced.
     */
    private static final Map<Class<?>, SoftReference<MafClass>> _sInstanceCache = new ConcurrentHashMap<Class<?>, SoftReference<MafClass>>();
    /**
     * Sentinel stored for methods with no property name, so a null from the cache means not yet
     * computed.
     */
    private static final String NO_VARIABLE = "%%" + "NoVariable" + "%%";
}
