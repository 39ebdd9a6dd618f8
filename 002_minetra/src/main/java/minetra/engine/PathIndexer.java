/*
 * Walks a document tree and turns each match of a path-value index's spec tree into entries passed
 * to the abstract addEntry. The constructor builds the Spec tree through a factory, numbers its
 * value leaves and seeds the match stack. During the walk, each visited element or attribute is
 * matched against a linked stack of Match records, and a parallel stack of Level records marks
 * where each element's matches begin, so endElement can flush and drop them. Paths with several
 * value parts collect their keys in an IndexEntry tree, and propagateEntries expands that tree
 * into every combination before addValue is called.
 */
package minetra.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Node;

public abstract class PathIndexer extends TreeWalkHandler {
   private final PathValueIndex index;
   private final PersistentNode top;
   /**
    * Every Spec the factory created, kept so that startDocument can resolve their name codes
    * against each document's name table.
    */
   private final Spec[] specs;
   private final int fullTextField;
   /**
    * One slot per value leaf, indexed by Spec.valueIndex. keyList is a fixed-size view that writes
    * through to this array, so filling a slot updates the key that addValue passes on.
    */
   private final Object[] keyValues;
   private final List<Object> keyList;
   private final String metadataName;
   private NameBase lastNamebase;
   private Match currentMatch;
   private Level currentLevel;
   private boolean matchedElement;
   private boolean attributeMatched;
   private boolean childElementMatched;

   public PathIndexer(PersistentNode top, boolean add, PathValueIndex index, Map.Entry<String,String> metadataEntry) {
      super(add);
      this.index = index;
      this.top = top;
      ArrayList<Spec> list = new ArrayList<Spec>();
      NodeFactory<Spec> factory = new NodeFactory<Spec>() {
         public Spec create(boolean descendant , boolean selfaxis , boolean attribute , boolean metadata , Spec firstChildValue , Spec nextSiblingValue , Spec firstChildStep , Spec nextSiblingStep , int type , String uri , String localname , int cardinality , FtSpecBase ftInfo) {
            Spec spec = new Spec(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname, cardinality, ftInfo);
            list.add(spec);
            return spec;
         }
      };
      // The factory records each Spec in list as it is created, so the specs array ends up holding
      // the whole tree, not just the root.
      Spec rootSpec = index.createFromFactory(factory);
      this.specs = list.toArray(new Spec[list.size()]);
      int valueCount = countValues(rootSpec, 0);
      this.keyValues = new Object[valueCount];
      this.keyList = Arrays.asList(this.keyValues);
      int fullTextIndex = -1;
      // At most one leaf step may carry full-text info. Its position among the leaf steps becomes
      // fullTextField, the slot whose key holds tokens rather than a single value.
      if (rootSpec.containsFullText()) {
         AbstractPathStep[] keySpecs = rootSpec.getLeafSteps();

         for(int i = 0; i < keySpecs.length; ++i) {
            if (keySpecs[i].hasFullTextInfo()) {
               if (fullTextIndex != -1) {
                  throw new UnsupportedOperationException("Full-text search in path indexes with multiple full-text fields not supported: " + rootSpec);
               }

               fullTextIndex = i;
            }
         }
      }

      this.fullTextField = fullTextIndex;
      this.metadataName = metadataEntry == null ? null : metadataEntry.getKey();
      // Seeds the match stack with the root path, entering direction, and the base level, so the
      // first element is matched against the root's steps.
      this.pushMatch(null, rootSpec, null, null, 1);
      this.pushLevel();
   }

   /**
    * Numbers value leaves depth-first and returns the next free index. Example: a root with value
    * children A (a leaf) and B (with leaves C and D) gives A index 0, C 1, D 2 and returns 3; A
    * and B get childNumber 0 and 1, and the root and B each get valueChildCount 2.
    */
   private int countValues(Spec spec, int count) {
      Spec child = spec.getFirstChildValue();
      if (child == null) {
         spec.valueIndex = count++;
      } else {
         int childCount = 0;

         do {
            child.childNumber = childCount++;
            count = this.countValues(child, count);
            child = child.getNextSiblingValue();
         } while(child != null);

         spec.valueChildCount = childCount;
      }

      return count;
   }

   public abstract BaseSession getSession();

   private void pushLevel() {
      this.currentLevel = new Level(this.currentMatch, this.currentLevel);
   }

   public abstract void addEntry(Object key, ElementNode value, int position, boolean addNow);

   /**
    * A one-part key is passed as the bare value. Otherwise the shared keyList itself is passed,
    * holding the current contents of keyValues.
    */
   private void addValue(ElementNode value, boolean addNow) {
      if (this.fullTextField != -1) {
         this.addFullTextValues(value, addNow);
      } else {
         this.addEntry(this.keyList.size() == 1 ? this.keyList.get(0) : this.keyList, value, 0, addNow);
      }

   }

   /**
    * The full-text slot holds a Modifications object. When addNow is true, skipTokens go with
    * false and nodeTokens with true; when it is false, the two are swapped.
    */
   private void addFullTextValues(ElementNode value, boolean addNow) {
      FtSpecBase.Modifications mods = (FtSpecBase.Modifications)this.keyList.get(this.fullTextField);
      if (addNow) {
         this.addTerms(value, false, mods.skipTokens);
         this.addTerms(value, true, mods.nodeTokens);
      } else {
         this.addTerms(value, false, mods.nodeTokens);
         this.addTerms(value, true, mods.skipTokens);
      }

   }

   private void addTerms(ElementNode value, boolean addNow, List<PositionedTerm> terms) {
      if (!terms.isEmpty()) {
         boolean keyIsSingle = this.keyList.size() == 1;
         // Copies the key so the full-text slot can be replaced by each term in turn without
         // overwriting the keyValues slot that holds the Modifications.
         List<Object> tempKey = keyIsSingle ? null : new ArrayList<Object>(this.keyList);

         for (PositionedTerm termWithPosition : terms) {
            String term = termWithPosition.getTerm();
            int position = termWithPosition.getPosition();
            if (keyIsSingle) {
               this.addEntry(term, value, position, addNow);
            } else {
               tempKey.set(this.fullTextField, term);
               this.addEntry(tempKey, value, position, addNow);
            }
         }

      }
   }

   @Override
   public void startDocument(DocumentNode document) {
      NameBase namebase = document.getNameTable();
      // Name codes are resolved again only when the document's name table differs from the
      // previous one, so consecutive documents that share a table skip this work.
      if (this.lastNamebase == null || !this.lastNamebase.equals(namebase)) {
         for (Spec s : this.specs) {
            s.resolveNames(namebase);
         }

         this.lastNamebase = namebase;
      }
   }

   @Override
   public int getFlags(boolean attribute) {
      return 2;
   }

   @Override
   public void visitElementStart(ElementNode elem, int uricode, int localcode, boolean isParent) {
      this.dispatchNode(elem, uricode, localcode, 1);
   }

   @Override
   public boolean isSkippable() {
      return this.matchedElement && this.isTextAllowed();
   }

   @Override
   public boolean isBuffering() {
      return this.matchedElement && this.isContinuable();
   }

   @Override
   public void visitElement(ElementNode elem, int uricode, int localcode, boolean sidebranch) {
      this.dispatchNode(elem, uricode, localcode, sidebranch ? 2 : 0);
   }

   // direction: 0 for the main branch, 1 when entering an element, 2 for a side branch
   private void dispatchNode(MinetraSchemaNode elem, int uricode, int localcode, int direction) {
      // Matches the element first and only then pushes a level, so the new level's snapshot
      // includes the matches this element created; endElement later drops back to the snapshot
      // before it.
      MinetraSchemaNode element = elem;
      this.matchNode(element, uricode, localcode, direction);
      this.pushLevel();
   }

   /**
    * Resets the attribute and child flags, which the matching below sets again whenever an
    * attribute or child element step is still pending.
    */
   private void matchNode(MinetraSchemaNode node, int uricode, int localcode, int direction) {
      this.attributeMatched = false;
      this.childElementMatched = false;
      Level prevLevel = this.currentLevel.previous;
      Match prevLevelMatch = prevLevel == null ? null : prevLevel.match;

      Match match;
      // Matches pushed while handling the parent element lie between currentMatch and the previous
      // level's snapshot; their steps may match this node as a direct child.
      for(match = this.currentMatch; match != prevLevelMatch; match = match.previous) {
         this.matchPath(match, true, node, uricode, localcode, direction);
      }

      // Older matches, from further ancestors, can only reach this node through descendant steps,
      // so fromParent is false.
      for(match = prevLevelMatch; match != null; match = match.previous) {
         this.matchPath(match, false, node, uricode, localcode, direction);
      }

   }

   /**
    * A null step means the match roots a path or value subtree, so the path's own step chain is
    * tried instead of a step's children.
    */
   private void matchPath(Match oldmatch, boolean fromParent, MinetraSchemaNode node, int uricode, int localcode, int direction) {
      Spec spec = oldmatch.step;
      Spec path = oldmatch.path;
      Spec child = spec == null ? path : spec.getFirstChildStep();

      do {
         // A descendant step stays live for deeper nodes, so it keeps the attribute or child flag
         // set even when it does not match here.
         if (child.isDescendant()) {
            if (child.isAttribute()) {
               this.attributeMatched = true;
            } else {
               this.childElementMatched = true;
            }
         }

         if (this.matchesStep(child, fromParent, node, uricode, localcode)) {
            this.addMatch(child, path, node, oldmatch.indexEntry, direction);
         }

         child = child.getNextSiblingStep();
      } while(child != null);

   }

   /**
    * Metadata steps never match a tree node, since they are resolved from document metadata
    * instead.
    */
   private boolean matchesStep(Spec child, boolean fromParent, MinetraSchemaNode node, int uricode, int localcode) {
      if (child.isMetadata()) {
         return false;
      } else if (child.isSelfAxis()) {
         // A self-axis step matches only as a descendant-or-self step, and then matches any
         // element.
         return child.isDescendant() && node.getNodeType() == Node.ELEMENT_NODE;
      } else {
         // Otherwise the node must be a direct child (or the step a descendant step), of the right
         // kind (2 for attribute, 1 for element), and its name codes must match.
         return (fromParent || child.isDescendant()) && node.getNodeType() == (child.isAttribute() ? 2 : 1) && child.matchesCodes(uricode, localcode);
      }
   }

   /**
    * A step with no further child steps completes a path and emits a key; otherwise matching
    * continues below this node.
    */
   private void addMatch(Spec child, Spec path, MinetraSchemaNode node, IndexEntry indexEntry, int direction) {
      if (child.getFirstChildStep() == null) {
         this.emitMatch(child, path, node, indexEntry, direction);
      } else {
         this.pushMatch(child, path, node, indexEntry, direction);
      }

   }

   /**
    * Besides pushing the match, this scans its child steps. Metadata and self-axis steps resolve
    * at once on this same node, while attribute and element steps set the flags that ask the walk
    * for attributes or children.
    */
   private void pushMatch(Spec spec, Spec path, MinetraSchemaNode node, IndexEntry indexEntry, int direction) {
      this.currentMatch = new Match(spec, path, indexEntry, this.currentMatch);
      Spec child = spec == null ? path : spec.getFirstChildStep();

      do {
         if (child.isMetadata()) {
            this.addMetadataMatch(child, path, node, indexEntry, direction);
         } else if (child.isSelfAxis()) {
            if (child.isDescendant()) {
               this.childElementMatched = true;
            }

            this.addMatch(child, path, node, indexEntry, direction);
         } else if (child.isAttribute()) {
            this.attributeMatched = true;
         } else {
            this.childElementMatched = true;
         }

         child = child.getNextSiblingStep();
      } while(child != null);

   }

   /**
    * A metadata step named like the configured metadata entry is skipped here and emitted later by
    * flushMetadataMatches, when the element ends.
    */
   private void addMetadataMatch(Spec spec, Spec path, MinetraSchemaNode node, IndexEntry indexEntry, int direction) {
      assert spec.getFirstChildStep() == null;

      assert path.getFirstChildValue() == null;

      assert indexEntry != null;

      if (this.metadataName == null || !this.metadataName.equals(spec.getLocalName())) {
         this.emitMatch(spec, path, node, indexEntry, direction);
      }

   }

   /**
    * The indexed element is the matched node itself at top level, or the element recorded in the
    * enclosing IndexEntry.
    */
   private void emitMatch(Spec spec, Spec path, MinetraSchemaNode node, IndexEntry indexEntry, int direction) {
      this.matchedElement = true;
      ElementNode indexValue = indexEntry == null ? (ElementNode) node : indexEntry.value;
      Spec child = path.getFirstChildValue();
      // A path without value children yields a single key, and a null key, such as absent
      // metadata, adds nothing.
      if (child == null) {
         Object singleKey = this.computeKey(spec, path, node, direction);
         if (singleKey == null) {
            return;
         }

         // With no enclosing entry, this is a one-part key that is added at once, but only for
         // directions that matchesDirection accepts.
         if (indexEntry == null) {
            if (matchesDirection(direction, path)) {
               this.keyValues[0] = singleKey;
               this.addValue(indexValue, active);
            }
         } else {
            // The new entry links itself into its parent's child slot, so the result need not be
            // kept.
            new IndexEntry(indexValue, path, indexEntry, direction, singleKey);
         }
      } else {
         // A path with value children opens a new entry node and starts a match rooted at each
         // value child, so their keys are gathered beneath this node.
         IndexEntry newIndexEntry = new IndexEntry(indexValue, path, indexEntry, direction, null);

         do {
            this.pushMatch(null, child, node, newIndexEntry, direction);
            child = child.getNextSiblingValue();
         } while(child != null);
      }

   }

   /**
    * The main branch (0) always qualifies. Entering an element (1) qualifies only for full-text
    * fields, and a side branch (2) never does.
    */
   private static boolean matchesDirection(int direction, Spec path) {
      return direction == 0 || direction == 1 && isFullTextField(path);
   }

   /**
    * Takes the raw value from document metadata, an attribute value, or element content. It then
    * tokenizes that value when the path has full-text info, or casts it to the path's type
    * otherwise.
    */
   private Object computeKey(Spec spec, Spec path, MinetraSchemaNode node, int direction) {
      String value;
      if (spec.isMetadata()) {
         DocumentNode document = node.getDocument();
         Map<String,String> metadata = document.getMetadata();
         String key = spec.getLocalName();
         value = metadata.get(key);
         if (value == null) {
            return null;
         }
      } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
         value = node.getNodeValue();
      } else {
         if (isFullTextField(path)) {
            return this.computeFullTextKey(path, node, direction);
         }

         value = NodeValueIndex.extractValue((ElementNode)node, this.index);
      }

      if (path.hasFullTextInfo()) {
         return this.computeKeyFromValue(path, value);
      } else {
         return NodeValueIndex.castValue(value, path.getType());
      }
   }

   private static boolean isFullTextField(Spec path) {
      return path.hasFullTextInfo() && path.getFullTextInfo().hasOptionBit20();
   }

   /**
    * The top node is passed only when entering an element, so tokenizing can take it into account
    * in that case.
    */
   private Object computeFullTextKey(AbstractPathStep spec, PersistentNode node, int direction) {
      FtSpecBase ftSpec = spec.getFullTextInfo();
      return ftSpec.tokenizeNode(node, direction == 1 ? this.top : null);
   }

   private Object computeKeyFromValue(AbstractPathStep spec, String value) {
      FtSpecBase ftSpec = spec.getFullTextInfo();
      return ftSpec.tokenize(value, this.getSession());
   }

   @Override
   public boolean isTextAllowed() {
      return this.attributeMatched;
   }

   @Override
   public boolean isContinuable() {
      return this.childElementMatched;
   }

   @Override
   public void visitAttribute(ElementNode elem, int elemuricode, int elemlocalcode, AttributeNode attr, int attruricode, int attrlocalcode, boolean sidebranch) {
      // An attribute gets no endElement, so it is matched without a level of its own.
      this.matchNode(attr, attruricode, attrlocalcode, sidebranch ? 2 : 0);

      // Matching an attribute is expected to leave the match stack at this level's snapshot.
      assert this.currentMatch == this.currentLevel.match;

   }

   @Override
   public void endElement() {
      // Deferred metadata matches are emitted first, while this element's matches are still on the
      // stack.
      if (this.metadataName != null) {
         this.flushMetadataMatches();
      }

      Level prevLevel = this.currentLevel.previous;
      this.flushMatches(prevLevel.match);
      this.currentLevel = prevLevel;
      this.currentMatch = this.currentLevel.match;
   }

   @Override
   public void endDocument() {
      this.flushMatches(null);
   }

   /**
    * Emits the metadata steps deferred by addMetadataMatch, using the entry's element as the node
    * and main-branch direction 0.
    */
   private void flushMetadataMatches() {
      Match prevLevelMatch = this.currentLevel.previous.match;

      for(Match match = this.currentMatch; match != prevLevelMatch; match = match.previous) {
         Spec spec = match.step;
         Spec path = match.path;
         Spec child = spec == null ? path : spec.getFirstChildStep();

         do {
            if (child.isMetadata() && this.metadataName.equals(child.getLocalName())) {
               assert child.getFirstChildStep() == null;

               assert path.getFirstChildValue() == null;

               IndexEntry indexEntry = match.indexEntry;
               MinetraSchemaNode node = (MinetraSchemaNode)indexEntry.value;
               this.emitMatch(child, path, node, indexEntry, 0);
            }

            child = child.getNextSiblingStep();
         } while(child != null);
      }

   }

   /**
    * Walks back only to prevLevelMatch, so each match is flushed once: per element at endElement,
    * and the rest at endDocument with null.
    */
   private void flushMatches(Match prevLevelMatch) {
      for(Match match = this.currentMatch; match != prevLevelMatch; match = match.previous) {
         if (match.step == null) {
            IndexEntry indexEntry = match.indexEntry;
            // Only a top-level entry is expanded, and only from its first value child's match,
            // because several value-child matches share one entry.
            if (indexEntry != null && indexEntry.parent == null && match.path.childNumber == 0) {
               // When active, one pass adds every combination containing at least one part in an
               // accepted direction.
               if (active) {
                  this.propagateEntries(indexEntry, 0, true, 1);
               } else {
                  // Otherwise the same combinations go first with addNow false. Only if any were
                  // found, a second pass with addNow true and requireDescendant 0 handles the
                  // combinations with no part in an accepted direction.
                  boolean modified = this.propagateEntries(indexEntry, 0, false, 1);
                  if (modified) {
                     this.propagateEntries(indexEntry, 0, true, 0);
                  }
               }
            }
         }
      }

   }

   // Combines the keys collected in the entry tree into full index keys and passes each to addValue
   private boolean propagateEntries(IndexEntry entry, int startIndex, boolean addNow, int requireDescendant) {
      // requireDescendant is 1 when some part must be in an accepted direction (it becomes 2 once
      // one is found), and 0 when no part may be. Under 0, any accepted part ends that branch.
      boolean modified = false;
      if (matchesDirection(entry.direction, entry.path)) {
         if (requireDescendant == 0) {
            return modified;
         }

         requireDescendant = 2;
      }

      IndexEntry[] firstChildArray = entry.children;
      IndexEntry child = firstChildArray[startIndex];
      if (child == null) {
         return modified;
      } else if (child.children == null) {
         int pathIndex = child.path.valueIndex;

         do {
            int requireDescendant2;
            if (matchesDirection(child.direction, child.path)) {
               requireDescendant2 = requireDescendant == 0 ? -1 : 2;
            } else {
               requireDescendant2 = requireDescendant;
            }

            if (requireDescendant2 >= 0) {
               this.keyValues[pathIndex] = child.key;

               while(true) {
                  // nextChildIndex returns 0 after the last slot. Slot 0 is always the one started
                  // first, so 0 means this entry is finished and the walk climbs to its parent.
                  int next = entry.nextChildIndex(startIndex);
                  if (next != 0) {
                     modified |= this.propagateEntries(entry, next, addNow, requireDescendant2);
                     break;
                  }

                  IndexEntry parent = entry.parent;
                  if (parent == null) {
                     if (requireDescendant2 != 1) {
                        this.addValue(entry.value, addNow);
                        modified = true;
                     }
                     break;
                  }

                  // Resumes in the parent at the slot after the one this entry fills.
                  startIndex = entry.path.childNumber;
                  entry = parent;
               }
            }

            child = child.nextSibling;
         } while(child != null);

         return modified;
      } else {
         do {
            modified |= this.propagateEntries(child, 0, addNow, requireDescendant);
            child = child.nextSibling;
         } while(child != null);

         return modified;
      }
   }

   private static final class Level {
      public final Match match;
      public final Level previous;

      public Level(Match match, Level prev) {
         this.match = match;
         this.previous = prev;
      }
   }

   /**
    * A node in the key-collection tree. children holds one linked list per value slot, so the keys
    * of a multi-part path form a cartesian product: slot 0 with {a1, a2} and slot 1 with {b1}
    * yield two keys.
    */
   private static final class IndexEntry {
      public final ElementNode value;
      public final Spec path;
      public final IndexEntry parent;
      public final int direction;
      public final Object key;
      public final IndexEntry[] children;
      public final IndexEntry nextSibling;

      public IndexEntry(ElementNode indexValue, Spec path, IndexEntry parent, int direction, Object indexKey) {
         this.value = indexValue;
         this.path = path;
         this.parent = parent;
         this.direction = direction;
         this.key = indexKey;
         int numValueChildren = path.valueChildCount;
         if (numValueChildren == 0) {
            this.children = null;
         } else {
            this.children = new IndexEntry[numValueChildren];
         }

         if (parent == null) {
            this.nextSibling = null;
         } else {
            int childNumber = path.childNumber;
            IndexEntry[] parentChildren = parent.children;
            // Each new entry is prepended to its slot's list, so siblings are visited newest
            // first.
            this.nextSibling = parentChildren[childNumber];
            parentChildren[childNumber] = this;
         }

      }

      /**
       * Example with valueChildCount 3: 0 gives 1, 1 gives 2, and 2 wraps to 0.
       */
      public int nextChildIndex(int child) {
         int next = child + 1;
         if (next == this.path.valueChildCount) {
            next = 0;
         }

         return next;
      }
   }

   /**
    * One entry in the linked match stack, pairing a matched step (null for a path or value root)
    * with its path and enclosing entry.
    */
   private static final class Match {
      public final Spec step;
      public final Spec path;
      public final IndexEntry indexEntry;
      public final Match previous;

      public Match(Spec spec, Spec path, IndexEntry indexEntry, Match prev) {
         this.step = spec;
         this.path = path;
         this.indexEntry = indexEntry;
         this.previous = prev;
      }
   }

   private static final class Spec extends AbstractPathStep<Spec> {
      private int uriCode;
      private int localnameCode;
      public int valueIndex;
      public int valueChildCount;
      public int childNumber;

      private Spec(boolean descendant , boolean selfaxis , boolean attribute , boolean metadata , Spec firstChildValue , Spec nextSiblingValue , Spec firstChildStep , Spec nextSiblingStep , int type , String uri , String localname , int cardinality , FtSpecBase ftSpec) {
         super(descendant, selfaxis, attribute, metadata, firstChildValue, nextSiblingValue, firstChildStep, nextSiblingStep, type, uri, localname, cardinality, ftSpec);
      }

      public void resolveNames(NameBase namebase) {
         if (!this.isMetadata() && !this.isSelfAxis()) {
            this.uriCode = namebase.get(this.getUri());
            this.localnameCode = namebase.get(this.getLocalName());
         }

      }

      public boolean matchesCodes(int uri, int local) {
         assert !this.isMetadata();

         assert !this.isSelfAxis();

         // A localname code of -1 matches any node name, with the URI code not checked.
         return this.localnameCode == -1 || local == this.localnameCode && uri == this.uriCode;
      }
   }
}
