/*
 * Holds one schema type system, created when the class is initialized by reflectively
 * instantiating the XMLBeans SchemaTypeSystemImpl, with this holder class as the constructor
 * argument. The private constructor leaves the class usable only through its static field.
 */
package schemaorg_apache_xmlbeans.system.s60A7972FCD9F72CB1B13003C59DA8BAA;

import java.lang.reflect.Constructor;

import org.apache.xmlbeans.SchemaTypeSystem;

public class TypeSystemHolder
{
    private TypeSystemHolder()
    {
    }
    
    /**
     * Built by the static initializer, so a failure in loadTypeSystem makes any use of the class
     * fail with ExceptionInInitializerError.
     */
    public static final SchemaTypeSystem typeSystem = loadTypeSystem();
    
    private static final SchemaTypeSystem loadTypeSystem()
    {
        SchemaTypeSystem sts;
        
        Class c;
        
        try
        {
            // The implementation class is loaded and initialized through the class loader of this
            // holder, so it must be visible to that loader.
            c = Class.forName( "org.apache.xmlbeans.impl.schema.SchemaTypeSystemImpl", true, TypeSystemHolder.class.getClassLoader() );
            
            Constructor ctor = c.getConstructor( new Class [] { Class.class } );
            
            sts = (SchemaTypeSystem) ctor.newInstance( new Object[] { TypeSystemHolder.class } );
        }
        catch ( ClassNotFoundException e )
        {
            throw new RuntimeException( "Cannot load org.apache.xmlbeans.impl.SchemaTypeSystemImpl: make sure xbean.jar is on the classpath.", e );
        }
        catch ( Exception e )
        {
            // Failures other than a missing class, such as a missing constructor or one that
            // throws, are reported here with the cause attached.
            throw new RuntimeException( "Could not instantiate SchemaTypeSystemImpl (" + e.toString() + "): is the version of xbean.jar correct?", e );
        }
        
        return sts;
    }
}
