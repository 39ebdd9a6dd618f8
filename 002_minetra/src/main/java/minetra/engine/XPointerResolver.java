/*
 * Resolves slash-separated paths and XPointer expressions against a library tree. resolvePath
 * picks a start node, then resolves each step as ".", "..", an "id:" number or a child name. A
 * "##" suffix on a step selects a version by label or id. resolveXPointer splits its input into a
 * path part and an XPointer part, resolves the path, and then either runs the query on the node it
 * reaches or returns that node alone. Unresolvable steps and versions raise MinetraException.
 */
package minetra.engine;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.Collections;
import java.util.Locale;
import java.util.StringTokenizer;

public final class XPointerResolver {
  private XPointerResolver() {
  }

  /**
   * Returns null when the step cannot be resolved, including a non-numeric "id:" value or a
   * context that is not a StoredLibrary; the caller turns null into error 1015.
   */
  private static LibraryChildNode resolveStep(LibraryChildNode context, String step) {
    LibraryChildNode result = null;
    if (step.equals(".")) {
      result = context;
    }
    else if (step.equals("..")) {
      result = context.getOwnerLibrary();
    }
    else if (context instanceof StoredLibrary) {
      if (step.toLowerCase(Locale.ENGLISH).startsWith("id:")) {
        try {
          result = ((StoredLibrary)context).get(Long.parseLong(step.substring("id:".length())));
        } catch (NumberFormatException nfe) {}
      }
      else {
        result = ((StoredLibrary)context).get(step);
      }
    }
    return result;
  }
  /**
   * An absolute path starts at the top of the parent chain; a non-empty relative path given a
   * document that has a parent resolves from that parent.
   */
  private static LibraryChildNode startNode(LibraryChildNode context, String path) {
    LibraryChildNode result = context;
    if (path.startsWith("/")) {
      while (result.getParent() != null) {
        result = result.getParent();
      }
    }
    else if (result instanceof MinetraDocumentIf && path.length() != 0 && result.getParent() != null) {
      result = result.getParent();
    }
    return result;
  }
  public static LibraryChildNode resolvePath(LibraryChildNode context, String path) {
    if (context == null) {
      throw new MinetraException(MinetraException.INVALID_CONTEXT);
    }
    // StringTokenizer drops empty tokens, so "a//b" resolves like "a/b" and "/" alone yields the
    // root.
    StringTokenizer pathSteps = new StringTokenizer(path, "/");

    LibraryChildNode targetLibraryChild = startNode(context, path);

    while (pathSteps.hasMoreTokens()) {
      String step = pathSteps.nextToken();
      String originalStep = step;
      String versionId = null;
      // "chap##v2" resolves "chap" and then its version "v2"; only the first "##" splits the step.
      int versionIdPos = step.indexOf("##");
      if (versionIdPos != -1) {
        versionId = step.substring(versionIdPos + "##".length(), step.length());
        step = step.substring(0, versionIdPos);
      }
      targetLibraryChild = resolveStep(targetLibraryChild, step);

      if (targetLibraryChild == null) {
        // The message names the whole path and the step as written, including any version suffix.
        throw new MinetraException(MinetraException.INVALID_PATH, new Object[]{path, originalStep});
      }
      if (versionId != null) {
        targetLibraryChild = resolveVersionChild(targetLibraryChild, versionId, path, originalStep);
      }
    }
    return targetLibraryChild;
  }
  
  public static LibraryChildNode resolveVersion(LibraryChildNode targetLibraryChild, String versionId){
      // Passes null as path and step, so error messages from here carry nulls in those places.
      return resolveVersionChild(targetLibraryChild, versionId, null, null);
    }

  private static LibraryChildNode resolveVersionChild(LibraryChildNode targetLibraryChild, String versionId, String path, String step) {
    if (targetLibraryChild.getMinetraVersion() == null) {
      throw new MinetraException(MinetraException.INVALID_PATH, new Object[]{path, step + " which points to a version of a library child that is not versioned"});
    }
    VersionSpace versionSpace = targetLibraryChild.getMinetraVersion().getVersionSpace();
    // A label match takes precedence over an id match for the same string.
    VersionImpl foundVersion = versionSpace.getVersionByLabel(versionId);
    if (foundVersion == null) {
      foundVersion = versionSpace.getVersionById(versionId);
    }
    if (foundVersion == null) {
      throw new MinetraException(MinetraException.INVALID_PATH, new Object[]{path, step + " which points to a non existing version of the library child"});
    }
    targetLibraryChild = foundVersion.getAsLibraryChild();
    return targetLibraryChild;
  }

  private static IterableIterator<MinetraLocationIf> wrapIterator(final MinetraLocationIteratorIf locationIterator) {
    // Adapts the location iterator to IterableIterator by forwarding hasNext and next.
    return new ReadOnlyIterator<MinetraLocationIf>() {
      public boolean hasNext() {
        return locationIterator.hasNext();
      }
      public MinetraLocationIf next() {
        return locationIterator.next();
      }
    };
  }
  private static IterableIterator<MinetraLocationIf> singletonIterator(MinetraLocationIf node) {
    return WrappedIterator.of(Collections.singletonList(node).iterator());
  }
  public static IterableIterator<MinetraLocationIf> resolveXPointer(LibraryChildNode contextNode, String queryAndPathExpression) {
    String path = null;
    String queryExpression = null;

    // a "#" inside a version id ("##") does not start the xpointer part
    int startLookingForXPointerPart = 0;
    // E.g. "a/b##v1#xpointer(/x)" has "##" at 3, so the search starts at 5, finds "#" at 7, and
    // splits into path "a/b##v1" and query "xpointer(/x)".
    int versionIdStart = queryAndPathExpression.indexOf("##");
    if (versionIdStart != -1) {
      startLookingForXPointerPart = versionIdStart + "##".length();
    }
    int xpointerQueryStart = queryAndPathExpression.indexOf("#", startLookingForXPointerPart);
    if (xpointerQueryStart != -1) {
      path = queryAndPathExpression.substring(0, xpointerQueryStart);
      queryExpression = queryAndPathExpression.substring(xpointerQueryStart + 1, queryAndPathExpression.length());
    }
    else if (queryAndPathExpression.indexOf("xpointer(") != -1) {
      // With no "#" but an "xpointer(" marker, the whole string is a query against the given
      // context node.
      queryExpression = queryAndPathExpression;
    }
    else {
      path = queryAndPathExpression;
    }
    IterableIterator<MinetraLocationIf> result = null;

    if (path != null) {
      contextNode = resolvePath(contextNode, path);
    }

    if (queryExpression != null) {
      // The query runs on the node the path reached, or on the given context when there is no
      // path.
      result = wrapIterator(contextNode.executeXPointerQuery(queryExpression).getLocationSetValue());
    }
    else if (path != null){
      // A plain path yields just the resolved node as a one-element iterator.
      return singletonIterator(contextNode);
    }

    return result;
  }
}
