package minetra.engine;

/**
 * This is an internal class which provides several methods used for
 * comparison operations.
 */

public abstract class ComparisonOperators
{
	/**
	 * Checks wether two boolean values are equal.
	 */
	public boolean isEqual (BooleanValue left, BooleanValue right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks whether a boolean and a node set are equal.
	 */
	public boolean isEqual(BooleanValue left, NodeSetValue right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean and a number are equal.
	 */
	public boolean isEqual(BooleanValue left, NumberValue right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean and a string are equal.
	 */
	public boolean isEqual(BooleanValue left, XPathString right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a node set and a boolean are equal.
	 */
	public boolean isEqual(NodeSetValue left, BooleanValue right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether two node sets are equal.
	 */
	public boolean isEqual(NodeSetValue left, NodeSetValue right) {
		XPathNodeIterator set1 = left.toSequence();
		XPathNodeIterator set2 = right.toSequence();
		// Existential semantics: the result is true if any pair of nodes has equal string values.
		// The inner iterator is restarted with firstNode for each outer node, so the cost is the
		// product of the two set sizes. If either set is empty the result is false.
		for (PathNode node1=set1.getFirstBooleanNode(); node1!=null; node1=set1.getNextNode()) {
			for (PathNode node2=set2.getFirstBooleanNode(); node2!=null; node2=set2.getNextNode()) {
				if (node1.getStringValue().equals(node2.getStringValue())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a node set and a number are equal.
	 */
	public boolean isEqual(NodeSetValue left, NumberValue right) {
		XPathNodeIterator set = left.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = right.getNumberValue();
		// True if any node's numeric value equals d. It is false for an empty set, and false when
		// d is NaN.
		for (; node!=null; node=set.getNextNode()) {
			if (stringToNumber(node.getStringValue()) == d) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a node set and a string are equal.
	 */
	public boolean isEqual(NodeSetValue left, XPathString right) {
		XPathNodeIterator set = left.toSequence();
		PathNode node = set.getFirstBooleanNode();
		String s = right.getStringValue();
		// String comparison with compareTo is exact and case sensitive, with no normalization.
		for (; node!=null; node=set.getNextNode()) {
			if (node.getStringValue().compareTo(s) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a number and a boolean are equal.
	 */
	public boolean isEqual(NumberValue left, BooleanValue right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a number and a node set are equal.
	 */
	public boolean isEqual(NumberValue left, NodeSetValue right) {
		XPathNodeIterator set = right.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = left.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (stringToNumber(node.getStringValue()) == d) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether two numbers are equal.
	 */
	public boolean isEqual(NumberValue left, NumberValue right) {
		if (left.getNumberValue() == right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a number and a string are equal.
	 */
	public boolean isEqual(NumberValue left, XPathString right) {
		// Both sides are compared as numbers, not strings. For example, "1.0" equals 1.
		if (left.getNumberValue() == right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string and a boolean are equal.
	 */
	public boolean isEqual(XPathString left, BooleanValue right) {
		if (left.getBooleanValue() == right.getBooleanValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string and a node set are equal.
	 */
	public boolean isEqual(XPathString left, NodeSetValue right) {
		XPathNodeIterator set = right.toSequence();
		PathNode node = set.getFirstBooleanNode();
		String s = left.getStringValue();
		for (; node!=null; node=set.getNextNode()) {
			if (node.getStringValue().compareTo(s) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a string and a number are equal.
	 */
	public boolean isEqual(XPathString left, NumberValue right) {
		if (left.getNumberValue() == right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether two strings are equal.
	 */
	public boolean isEqual(XPathString left, XPathString right) {
		// compareTo compares UTF-16 code units. No collation is applied.
		if (left.getStringValue().compareTo(right.getStringValue()) == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is less than another boolean.
	 */
	public boolean isLess(BooleanValue left, BooleanValue right) {
		// Booleans are compared through their numeric values, so true > false.
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is less than a node set.
	 */
	public boolean isLess(BooleanValue left, NodeSetValue right) {
		// A node set used against a boolean is reduced to its boolean value and then converted to
		// 1.0 or 0.0 for ordering. It is not compared node by node.
		if (left.getNumberValue() < booleanToNumber(right.getBooleanValue())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is less than a number.
	 */
	public boolean isLess(BooleanValue left, NumberValue right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is less than a string.
	 */
	public boolean isLess(BooleanValue left, XPathString right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is less than a boolean.
	 */
	public boolean isLess(NodeSetValue left, BooleanValue right) {
		if (booleanToNumber(left.getBooleanValue()) < right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is less than another node set.
	 */
	public boolean isLess(NodeSetValue left, NodeSetValue right) {
		XPathNodeIterator set1 = left.toSequence();
		XPathNodeIterator set2 = right.toSequence();
		// True if some pair satisfies left < right. It is false when either set is empty.
		for (PathNode node1=set1.getFirstBooleanNode(); node1!=null; node1=set1.getNextNode()) {
			for (PathNode node2=set2.getFirstBooleanNode(); node2!=null; node2=set2.getNextNode()) {
				if (stringToNumber(node1.getStringValue())
					< stringToNumber(node2.getStringValue())) {
						return true;
					}
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is less than a number.
	 */
	public boolean isLess(NodeSetValue left, NumberValue right) {
		XPathNodeIterator set = left.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = right.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (stringToNumber(node.getStringValue()) < d) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is less than a string.
	 */
	public boolean isLess(NodeSetValue left, XPathString right) {
		XPathNodeIterator set = left.toSequence();
		PathNode node = set.getFirstBooleanNode();
		// The string operand is converted to a number, so ordering against a node set is numeric.
		// A non-numeric string gives NaN, and the result is then false.
		double d = right.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (stringToNumber(node.getStringValue()) < d) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a number is less than a boolean.
	 */
	public boolean isLess(NumberValue left, BooleanValue right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a number is less than a node set.
	 */
	public boolean isLess(NumberValue left, NodeSetValue right) {
		XPathNodeIterator set = right.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = left.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			// Here the number is on the left, so the test is d < node, not node < d.
			if (d < stringToNumber(node.getStringValue())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a number is less than another number.
	 */
	public boolean isLess(NumberValue left, NumberValue right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a number is less than a string.
	 */
	public boolean isLess(NumberValue left, XPathString right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is less than a boolean.
	 */
	public boolean isLess(XPathString left, BooleanValue right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is less than a node set.
	 */
	public boolean isLess(XPathString left, NodeSetValue right) {
		XPathNodeIterator set = right.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = left.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (d < stringToNumber(node.getStringValue())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a string is less than a number.
	 */
	public boolean isLess(XPathString left, NumberValue right) {
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is less than another string.
	 */
	public boolean isLess(XPathString left, XPathString right) {
		// Strings are ordered numerically, never lexically. "10" > "9" holds, and "a" < "b" is
		// false because both sides are NaN.
		if (left.getNumberValue() < right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is less than or equal to another boolean.
	 */
	public boolean isLessOrEqual(BooleanValue left, BooleanValue right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is less than or equal to a node set.
	 */
	public boolean isLessOrEqual(BooleanValue left, NodeSetValue right) {
		if (left.getNumberValue() <= booleanToNumber(right.getBooleanValue())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is less than or equal to a number.
	 */
	public boolean isLessOrEqual(BooleanValue left, NumberValue right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is less than or equal to a string.
	 */
	public boolean isLessOrEqual(BooleanValue left, XPathString right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is less than or equal to a boolean.
	 */
	public boolean isLessOrEqual(NodeSetValue left, BooleanValue right) {
		if (booleanToNumber(left.getBooleanValue()) <= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is less than or equal to another node set.
	 */
	public boolean isLessOrEqual(NodeSetValue left, NodeSetValue right) {
		XPathNodeIterator set1 = left.toSequence();
		XPathNodeIterator set2 = right.toSequence();
		// The pairwise test uses <=, so equal numeric values across the sets satisfy it.
		for (PathNode node1=set1.getFirstBooleanNode(); node1!=null; node1=set1.getNextNode()) {
			for (PathNode node2=set2.getFirstBooleanNode(); node2!=null; node2=set2.getNextNode()) {
				if (stringToNumber(node1.getStringValue())
					<= stringToNumber(node2.getStringValue())) {
						return true;
					}
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is less than or equal to a number.
	 */
	public boolean isLessOrEqual(NodeSetValue left, NumberValue right) {
		XPathNodeIterator set = left.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = right.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (stringToNumber(node.getStringValue()) <= d) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is less than or equal to a string.
	 */
	public boolean isLessOrEqual(NodeSetValue left, XPathString right) {
		XPathNodeIterator set = left.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = right.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (stringToNumber(node.getStringValue()) <= d) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wheter a number is less than or equal to a boolean.
	 */
	public boolean isLessOrEqual(NumberValue left, BooleanValue right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a number is less than or equal to a node set.
	 */
	public boolean isLessOrEqual(NumberValue left, NodeSetValue right) {
		XPathNodeIterator set = right.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = left.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (d <= stringToNumber(node.getStringValue())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a number is less than or equal to another number.
	 */
	public boolean isLessOrEqual(NumberValue left, NumberValue right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a number is less than or equal to a string.
	 */
	public boolean isLessOrEqual(NumberValue left, XPathString right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is less than or equal to a boolean.
	 */
	public boolean isLessOrEqual(XPathString left, BooleanValue right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is less than or equal to a node set.
	 */
	public boolean isLessOrEqual(XPathString left, NodeSetValue right) {
		XPathNodeIterator set = right.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = left.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (d <= stringToNumber(node.getStringValue())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a string is less than or equal to a number.
	 */
	public boolean isLessOrEqual(XPathString left, NumberValue right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is less than or equal to another string.
	 */
	public boolean isLessOrEqual(XPathString left, XPathString right) {
		if (left.getNumberValue() <= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is greater than another boolean.
	 */
	public boolean isGreater(BooleanValue left, BooleanValue right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is greater than a node set.
	 */
	public boolean isGreater(BooleanValue left, NodeSetValue right) {
		if (left.getNumberValue() > booleanToNumber(right.getBooleanValue())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is greater than a number.
	 */
	public boolean isGreater(BooleanValue left, NumberValue right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is greater than a string.
	 */
	public boolean isGreater(BooleanValue left, XPathString right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is greater than a boolean.
	 */
	public boolean isGreater(NodeSetValue left, BooleanValue right) {
		if (booleanToNumber(left.getBooleanValue()) > right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is greater than another node set.
	 */
	public boolean isGreater(NodeSetValue left, NodeSetValue right) {
		XPathNodeIterator set1 = left.toSequence();
		XPathNodeIterator set2 = right.toSequence();
		for (PathNode node1=set1.getFirstBooleanNode(); node1!=null; node1=set1.getNextNode()) {
			for (PathNode node2=set2.getFirstBooleanNode(); node2!=null; node2=set2.getNextNode()) {
				if (stringToNumber(node1.getStringValue())
					> stringToNumber(node2.getStringValue())) {
						return true;
					}
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is greater than a number.
	 */
	public boolean isGreater(NodeSetValue left, NumberValue right) {
		XPathNodeIterator set = left.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = right.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (stringToNumber(node.getStringValue()) > d) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is greater than a string.
	 */
	public boolean isGreater(NodeSetValue left, XPathString right) {
		XPathNodeIterator set = left.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = right.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (stringToNumber(node.getStringValue()) > d) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a number is greater than a boolean.
	 */
	public boolean isGreater(NumberValue left, BooleanValue right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a number is greater than a node set.
	 */
	public boolean isGreater(NumberValue left, NodeSetValue right) {
		XPathNodeIterator set = right.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = left.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (d > stringToNumber(node.getStringValue())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a number is greater than another number.
	 */
	public boolean isGreater(NumberValue left, NumberValue right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a number is greater than a string.
	 */
	public boolean isGreater(NumberValue left, XPathString right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is greater than a boolean.
	 */
	public boolean isGreater(XPathString left, BooleanValue right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is greater than a node set.
	 */
	public boolean isGreater(XPathString left, NodeSetValue right) {
		XPathNodeIterator set = right.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = left.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (d > stringToNumber(node.getStringValue())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a string is greater than a number.
	 */
	public boolean isGreater(XPathString left, NumberValue right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is greater than another string.
	 */
	public boolean isGreater(XPathString left, XPathString right) {
		if (left.getNumberValue() > right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is greater than or equal to another boolean.
	 */
	public boolean isGreaterOrEqual(BooleanValue left, BooleanValue right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is greater than or equal to a node set.
	 */
	public boolean isGreaterOrEqual(BooleanValue left, NodeSetValue right) {
		if (left.getNumberValue() >= booleanToNumber(right.getBooleanValue())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is greater than or equal to a number.
	 */
	public boolean isGreaterOrEqual(BooleanValue left, NumberValue right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a boolean is greater than or equal to a string.
	 */
	public boolean isGreaterOrEqual(BooleanValue left, XPathString right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is greater than or equal to a boolean.
	 */
	public boolean isGreaterOrEqual(NodeSetValue left, BooleanValue right) {
		if (booleanToNumber(left.getBooleanValue()) >= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is greater than or equal to another node set.
	 */
	public boolean isGreaterOrEqual(NodeSetValue left, NodeSetValue right) {
		XPathNodeIterator set1 = left.toSequence();
		XPathNodeIterator set2 = right.toSequence();
		for (PathNode node1=set1.getFirstBooleanNode(); node1!=null; node1=set1.getNextNode()) {
			for (PathNode node2=set2.getFirstBooleanNode(); node2!=null; node2=set2.getNextNode()) {
				if (stringToNumber(node1.getStringValue())
					>= stringToNumber(node2.getStringValue())) {
						return true;
					}
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is greater than or equal to a number.
	 */
	public boolean isGreaterOrEqual(NodeSetValue left, NumberValue right) {
		XPathNodeIterator set = left.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = right.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (stringToNumber(node.getStringValue()) >= d) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a node set is greater than or equal to a string.
	 */
	public boolean isGreaterOrEqual(NodeSetValue left, XPathString right) {
		XPathNodeIterator set = left.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = right.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (stringToNumber(node.getStringValue()) >= d) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wheter a number is greater than or equal to a boolean.
	 */
	public boolean isGreaterOrEqual(NumberValue left, BooleanValue right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a number is greater than or equal to a node set.
	 */
	public boolean isGreaterOrEqual(NumberValue left, NodeSetValue right) {
		XPathNodeIterator set = right.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = left.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (d >= stringToNumber(node.getStringValue())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a number is greater than or equal to another number.
	 */
	public boolean isGreaterOrEqual(NumberValue left, NumberValue right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a number is greater than or equal to a string.
	 */
	public boolean isGreaterOrEqual(NumberValue left, XPathString right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is greater than or equal to a boolean.
	 */
	public boolean isGreaterOrEqual(XPathString left, BooleanValue right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is greater than or equal to a node set.
	 */
	public boolean isGreaterOrEqual(XPathString left, NodeSetValue right) {
		XPathNodeIterator set = right.toSequence();
		PathNode node = set.getFirstBooleanNode();
		double d = left.getNumberValue();
		for (; node!=null; node=set.getNextNode()) {
			if (d >= stringToNumber(node.getStringValue())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks wether a string is greater than or equal to a number.
	 */
	public boolean isGreaterOrEqual(XPathString left, NumberValue right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks wether a string is greater than or equal to another string.
	 */
	public boolean isGreaterOrEqual(XPathString left, XPathString right) {
		if (left.getNumberValue() >= right.getNumberValue()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Converts boolean true to 1.0 and boolean false to 0.0.
	 */
	public double booleanToNumber(boolean b) {
		// Returns 1.0 for true and 0.0 for false, matching the boolean-to-number ordering used in
		// the comparisons.
		if (b) {
			return 1.0;
		}
		return 0.0;
	}
	
	/**
	 * Converts a string to a number, NaN if it cannot be parsed.
	 */
	public double stringToNumber(String s) {
		try {
			// Double.valueOf trims surrounding white space and accepts forms such as "1e3", "NaN"
			// and "Infinity", so those node texts convert to numbers. It throws
			// NullPointerException on null, which is not caught here.
			Double d = Double.valueOf(s);
			return d.doubleValue();
		} catch (NumberFormatException e) {
			// Unparsable text becomes NaN. Every comparison involving NaN is false, so such a node
			// never matches in any numeric comparison.
			return Double.NaN;
		}
	}
	
	/**
	 * Converts a node's string value to a number, NaN if it cannot be parsed.
	 */
	public double nodeToNumber(PathNode node) {
		try {
			// Same conversion as stringToNumber, applied to the node's string value.
			Double d = Double.valueOf(node.getStringValue());
			return d.doubleValue();
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
	
	/**
	 * Collapses each run of white space to its first character.
	 * Removes leading and trailing white space.
	 */
	public String normalize(String input) {
		// Get the length and create a result array.
		int len = input.length();
		// Each input character yields at most one output character, so an array of the input
		// length always suffices.
		char[] resultArray = new char[len];
		// Initialize the previous character with an arbitrary white space.
		char cOld = 0x20;
		// Number of characters stored in the result array.
		int resultCounter = 0;
		// For all characters in the string, check for multiple spaces.
		for (int i=0; i<len; i++) {
			char c = input.charAt(i);
			// cOld starts as white space, so leading white space is dropped. A run keeps only its
			// first character, e.g. "a \t b" becomes "a b" with the space kept.
			if (Character.isWhitespace(c) && Character.isWhitespace(cOld)) {
				// We have two or more white spaces, don't include them in result.
				cOld = c;
			} else {
				// Add non-whitespace or single whitespace.
				resultArray[resultCounter] = c;
				// Advance counter for next character.
				resultCounter++;
				cOld = c;
			}
		} // end for (int i=0; i<len; i++)
		
		// Take care of last character, only put if not a whitespace.
		if (resultCounter > 0) {
			// After collapsing, at most one trailing white space character can remain, so dropping
			// one position removes it. "ab  " is stored as "ab " and returned as "ab".
			if (Character.isWhitespace(resultArray[resultCounter-1])) {
				return new String(resultArray, 0, resultCounter - 1);
			} else {
				return new String(resultArray, 0, resultCounter);
			}
		} else {
			// Empty or all-white-space input stores no characters and yields the empty string.
			return "";
		}
	}
}
