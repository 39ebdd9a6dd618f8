/*
 * Exposes a tree walker's nodes as an indexed node list without storing them, restarting the
 * walker from its first node on every call.
 */
package minetra.engine;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

public class TreeWalkerNodeList implements MinetraNodeListIf {

    private MinetraTreeWalkerIf walker;

    public TreeWalkerNodeList(MinetraTreeWalkerIf walker) {
        this.walker = walker;
    }

    public MinetraNodeIf item(int index) {
        int count = 0;
        MinetraNodeIf node = walker.firstNode();
        // For example, item(2) calls nextNode twice. An index past the end gives null, and a
        // negative index gives the first node.
        while (node != null && count < index) {
            node = walker.nextNode();
            count++;
        }
        return node;
    }

    public int getLength() {
        int count = 0;
        MinetraNodeIf node = walker.firstNode();
        while (node != null) {
            node = walker.nextNode();
            count++;
        }
        return count;
    }
}
