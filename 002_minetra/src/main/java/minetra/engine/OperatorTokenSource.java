package minetra.engine;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

/**
 * Token source to make sure operators such as <code>or</code> and <code>mod</code> are parsed correctly.
 */

public final class OperatorTokenSource implements TokenSource
{
	private final TokenSource delegate;

	private int previousType = -1;

	public OperatorTokenSource(TokenSource source)
	{
		this.delegate = source;
	}

	public Token nextToken()
	{
		Token token = delegate.nextToken();

		// Tokens following an operand are retyped as operators
		if (token.getType() == 28 && isAfterOperand())
			token.setType(14);

		if (token.getType() == 22 && isAfterOperand())
		{
			int operatorType = keywordType(token);
			token.setType(operatorType);
		}

		previousType = token.getType();
		return token;
	}

	private int keywordType(Token token)
	{
		String text = token.getText();
		if ("and".equals(text))
			return 5;
		if ("or".equals(text))
			return 4;
		if ("mod".equals(text))
			return 16;
		if ("div".equals(text))
			return 15;
		// Keyword text not listed keeps its original type.
		return token.getType();
	}

	private boolean isAfterOperand()
	{
		// The listed previous types mean an operand is still expected, so the current word stays a
		// name. Any other type means an operand just ended.
		switch (previousType)
		{
		case -1: // First parsed token
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 23:
		case 25:
		case 26:
		case 29:
		case 30:
		case 32: // a variable name after $ stays a name
		case 34:
			return false;
		default:
			return true;
		}
	}
}
