package com.minetra.anttasks.types;

import java.util.Vector;

import org.apache.tools.ant.types.Reference;

/**
 * The database descriptor type for Ant.
 *
 */
public class Database extends NamedDataType {

    private String bootstrap;
    private String user;
    private String password;

    /**
     * Nested library and document elements are kept in the order Ant adds them.
     */
    private Vector<Library> libraries = new Vector<>();
    private Vector<Document> documents = new Vector<>();

/**
 * Get the bootstrap.
 *
 * @return the bootstrap
 */
    public String getBootstrap() {
        // An unset value fails the build with message 20000 instead of returning null.
        require(bootstrap, "bootstrap");
        return bootstrap;
    }

/**
 * Bootstrap name.
 *
 * @param bootstrap the new bootstrap
 */
    public void setBootstrap(String bootstrap) {
        this.bootstrap = bootstrap;
    }

/**
 * Get the user name.
 *
 * @return the user name
 */
    public String getUser() {
        require(user, "user");
        return user;
    }

/**
 * Set the user name.
 *
 * @param user new user name.
 */
    public void setUser(String user) {
        this.user = user;
    }
/**
 * Get the password.
 *
 * @return the password
 */
    public String getPassword() {
        require(password, "password");
        return password;
    }

/**
 * Set the password.
 *
 * @param password new password
 */
    public void setPassword(String password) {
        this.password = password;
    }

/**
 *
 * Nested element creator for libraries within the database descriptor.
 * @param library a new Library element.
 */
    public void addLibrary(Library library) {
        libraries.add(library);
    }

/**
 * Nested element creator for documents within the database descriptor.
 * @param document a new Document element.
 */
    public void addDocument(Document document) {
        documents.add(document);
    }

    /**
     * get a list of all libraries in this database descriptor.
     * @return all libraries in this database descriptor
     */
    public final Vector<Library> getLibraries() {
        // The live vector is returned, so changes made by callers show up in this descriptor.
        return libraries;
    }

/**
 * get a list of all documents in this database descriptor.
 * @return all documents in this database descriptor.
 */
    public final Vector<Document> getDocuments() {
        return documents;
    }

    /**
     * Defines this object with referred-to-in-the-parent rawdata.
     */
    @Override
    public void setRefid(Reference r) {
        // Fields are copied before super.setRefid. A reference to an object of another type fails
        // the cast with ClassCastException.
        copyFrom((Database)r.getReferencedObject(getProject()));
        super.setRefid(r);
    }

    private void copyFrom(Database other) {
        // Each getter here calls require, so copying from a descriptor with bootstrap, name, user
        // or password unset fails the build. Libraries and documents are not copied.
        setBootstrap(other.getBootstrap());
        setName(other.getName());
        setUser(other.getUser());
        setPassword(other.getPassword());
    }
}
