/*
 * Callback interface that receives a content-model declaration as events: its kind, its choice or
 * sequence groups and its named elements, each with a multiplicity.
 */
package minetra.engine;

public interface ContentModelHandler {
    public enum DeclType {
        ANY, EMPTY, MIXED, ELEMENT_CONTENT
    }
    public enum SeqType {
        CHOICE, SEQUENCE
    }
    public enum MultType {
        ONE, ZERO_OR_ONE, ONE_OR_MORE, ZERO_OR_MORE
    }
    void startDeclaration(DeclType DeclType);
    void endDeclaration(DeclType DeclType);
    void startSequence(SeqType SeqType, MultType MultType, boolean pcdata);
    void addSequence(SeqType SeqType, MultType MultType);
    void startNamedElement(String sName, MultType MultType, boolean pcdata);
}
