/*
 * A serialization step that writes an object's type byte and then lets the object write its body,
 * returning the stack it yields so later steps continue.
 */
package minetra.engine;

import java.io.IOException;

public final
class ObjectTypeWriter extends SerializeStack
{
    private final PersistentObject serializable;

    public ObjectTypeWriter(PersistentObject 
			    object, SerializeStack next) 
    {
	super(next);
	serializable = object;
    }

    @Override
    public SerializeStack process(Serializer serializer, 
                                  SerializeStack stack)
	throws IOException
    {
	// -128 stands for a null object, with no body written.
	if (serializable == null) 
	    serializer.writeByte(-128);
	else {
	    int typebyte = serializable.getTypeByte();
	    serializer.writeByte(typebyte);
	    stack = serializable.writeInto(serializer, stack);
	}
	return stack;
    }
}
