package minetra.engine;

import java.util.Map;

/**
 * A java.util.Map.Entry view of a slot in a page. The key is the user or
 * system name of the slot's id, the value is the short stored in the slot.
 */
public final class PageSlotEntry extends ValueNode implements Map.Entry<Object, Short> {
  /**
   * Creates an entry representing the given slot of the page.
   */
  public PageSlotEntry(Page page, int slot) {
    super(page, slot);
  }

  /**
   * Returns the name of the entry. This depends on the type of entry.
   */
  public Object getKey() {
    boolean user = isUser();
    int id = getIntValue();
    StoredDatabase db = getBaseSession().getCurrentDatabase();
    if (user) {
      // User and system slot ids live in separate name tables, so the same id may map to different
      // names.
      return db.createUserList().getUserById(id).getName();
    }
    else {
      return db.createGroupList().getGroupById(id).getName();
    }
  }

  /**
   * Returns the value stored in the slot.
   */
  public Short getValue() {
    // The raw slot value is truncated to 16 bits.
    return (short) getAccessValue();
  }

  public Short setValue(Short value) {
    Short oldValue = getValue();
    // Throws NullPointerException on a null value.
    setSecondIntValue(value.shortValue());
    return oldValue;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Map.Entry) {
      Map.Entry<?, ?> e = (Map.Entry<?, ?>)o;
      Object key = getKey();
      Object otherKey = e.getKey();
      // Follows the Map.Entry contract so this entry compares equal to any Map.Entry with the same
      // key and value.
      if (key == null ? otherKey == null : key.equals(otherKey)) {
        Object value = getValue();
        Object otherValue = e.getValue();
        if (value == null ? otherValue == null : value.equals(otherValue))
          return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    Object key = getKey();
    Object value = getValue();
    // Key hash xor value hash, as the Map.Entry contract requires.
    return (key == null   ? 0 : key.hashCode()) ^
      (value == null ? 0 : value.hashCode()); 
  }
}
