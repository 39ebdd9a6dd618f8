/*
 * Builds a DTD-style content model string in one buffer from handler callbacks. startDeclaration
 * writes the opening token for the declaration kind, startSequence, startNamedElement and
 * addSequence emit groups and names with their multiplicity suffixes, and endDeclaration closes
 * the model. A stack of open group kinds picks the separator between siblings, so each
 * startSequence must be matched by a later addSequence. getText returns the text built so far.
 */
package minetra.engine;

import java.util.LinkedList;

public final class ContentModelPrinter implements ContentModelHandler
{
	private final StringBuilder buffer = new StringBuilder();
	
	private DeclType declType;
	
	/**
	 * Innermost open group is at the head; it is empty outside any group, and then no
	 * element-content separator is written.
	 */
	private final LinkedList<SeqType> seqTypeStack = new LinkedList<SeqType>();

	public void startDeclaration(DeclType type)
	{
		declType = type;
		
		switch ( type ) {
			case EMPTY:
				buffer.append( "EMPTY" );
				break;
				
			case ANY:
				buffer.append( "ANY" );
				break;

			case MIXED:
				buffer.append( "(#PCDATA" );
				break;
				
			case ELEMENT_CONTENT:
				buffer.append( "(" );
				break;
		}
	}

	public void endDeclaration(DeclType type)
	{
		assert type == declType;
		switch ( type ) {
			case EMPTY:
			case ANY:
				break;

			// A mixed model is printed as (#PCDATA | a | b)*, so the closing adds the star.
			case MIXED:
				buffer.append( ")*" );
				break;
				
			case ELEMENT_CONTENT:
				buffer.append( ')' );
				break;
				
		}		
	}
	
	public void startSequence(SeqType type, MultType multiplicity, boolean first)
	{
		appendSeparator( first );
		seqTypeStack.addFirst( type );
		buffer.append( '(' );
	}

	public void addSequence(SeqType type, MultType multiplicity)
	{
		// Closes the innermost group and pops its kind, so the next sibling's separator follows
		// the enclosing group.
		buffer.append( ')' );
		buffer.append( multSuffix(multiplicity) );
		seqTypeStack.removeFirst();
	}
	
	public void startNamedElement(String name, MultType multiplicity, boolean first)
	{
		appendSeparator( first );
		
		buffer.append( name );
		buffer.append( multSuffix(multiplicity) );
	}
	
	/**
	 * In element content, nothing is written before a first child or outside any group. Inside a
	 * choice the separator is "| " and inside a sequence it is ", ", so a choice of a and b prints
	 * (a| b). In mixed content every name gets " | " because #PCDATA always comes before it.
	 */
	private void appendSeparator(boolean first)
	{
		switch ( declType ) {
			case ELEMENT_CONTENT:
				if ( first || seqTypeStack.isEmpty() )
					break;
				switch ( seqTypeStack.peek() ) {
					case CHOICE:
						buffer.append( "| " );
						break;

					case SEQUENCE:
						buffer.append( ", " );
						break;
				}
				break;
				
			case MIXED:
				buffer.append( " | " );
				break;
		}
	}
	
	private static String multSuffix(MultType multiplicity)
	{
		switch ( multiplicity ) {
			case ONE:			return "";
			case ZERO_OR_ONE:	return "?";
			case ONE_OR_MORE:	return "+";
			case ZERO_OR_MORE:	return "*";
		}
		return null;
	}
	
	public String
	getText()
	{
		return buffer.toString();
	}
	
}
