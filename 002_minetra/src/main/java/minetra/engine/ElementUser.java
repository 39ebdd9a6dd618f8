/*
 * A user whose name, numeric id and encrypted password are attributes of a "user" element.
 * createUser checks the password, encrypts it with PasswordCrypt, appends the new element under
 * the document element and wraps it. The session comes from the element, and id 0 marks the
 * administrator.
 */
package minetra.engine;

import org.w3c.dom.Node;

/**
 * User backed by a user element in an XML document.
 */
public final class ElementUser extends AbstractUser {
    private final ElementNode element; // immutable

    public ElementUser(ElementNode elem) {
        element = elem;
    }

    public static AbstractUser createUser(DocumentNode doc, String name, int id, String password) {
        checkPassword(password);
        ElementNode elem = doc.createElementNS(null, "user");
        elem.setAttributeNS(null, "name", name);
        elem.setAttributeNS(null, "id", String.valueOf(id));
        String crypt = PasswordCrypt.encryptPassword(password);
        elem.setAttributeNS(null, "password", crypt);
        doc.getDocumentElement().appendChild((Node) elem);
        return new ElementUser(elem);
    }

    @Override
    public BaseSession getSession() {
        return element.getSession();
    }

    public String getName() {
        return getElement().getAttributeNS(null, "name");
    }

    @Override
    public ElementNode getElement() {
        return element;
    }

    public boolean isAdministrator() {
        return getId() == 0;
    }
}
