/*
 * Builds a tree of nodes, each holding a CostanzaResource and the Android View made from it, with
 * the add and replace methods keeping parent links. Recursive walks collect view-bearing nodes or
 * screen resources, find the first node matching a menu control, control id or shifter in
 * depth-first pre-order, and write unsent resources into a message queue, children before parents.
 * Equality compares only the held resources, so contains, indexOf and remove on a child list match
 * any node with equal data; hashCode throws, so nodes cannot serve as hash keys.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.view.View;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceAnimation;
import com.velnenor.smartconnect.hostapp.protocol.ResourceBox;
import com.velnenor.smartconnect.hostapp.protocol.ResourceControl;
import com.velnenor.smartconnect.hostapp.protocol.ResourcePositionShifter;
import com.velnenor.smartconnect.hostapp.protocol.ResourceScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionMenu;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Node {

    protected Node parent;
    /**
     * Created lazily by the first add; null and empty both mean no children.
     */
    protected LinkedList<Node> children;

    protected CostanzaResource data;
    protected View view;

    /**
     * Adds a child as the first node as long as children is {@null}. If it is not {@null} it is
     * added in the list at the first position.
     * 
     * @param node A non-{@null} node to add.
     */
    void addChildFirst(Node node) {
        addChildAtPosition(node, 0);
    }

    /**
     * LinkedList.remove uses equals, so this drops the first child whose data equals the
     * argument's data, and leaves that child's parent link unchanged.
     */
    public void remove(Node menuNode) {
        if (this.children != null) {
            children.remove(menuNode);
        }
    }

    /**
     * The containment test compares data, so a different node with equal data counts as present
     * and is not added.
     */
    public void addChildIfMissing(Node node) {
        if (this.children != null) {
            if (!this.children.contains(node))
                this.addChild(node);
        } else {
            this.addChild(node);
        }
    }

    /**
     * Adds a child as long as children is {@null}. If it is not {@null} it is added in the end of
     * the list with all children.
     * 
     * @param node A non-{@null} node to add.
     */
    void addChild(Node node) {
        addChildAtPosition(node, Integer.MAX_VALUE);
    }

    /**
     * Adds a child at the specified position as long as children is {@null}. If it is not
     * {@null}, the child is added at the given position.
     * 
     * @param node A non-{@null} node to add at the given position
     * @param position The index where the node will be placed.
     */
    void addChildAtPosition(Node node, int position) {
        // A null node is ignored. Any position other than Integer.MAX_VALUE must lie within 0 to
        // the current size, or LinkedList throws IndexOutOfBoundsException; addChildFirst passes 0
        // to insert at the front, addChild passes MAX_VALUE to append.
        if (node != null) {
            node.parent = this;

            if (this.children == null) {
                this.children = new LinkedList<Node>();
            }

            if (position == Integer.MAX_VALUE) {
                this.children.add(node);
            } else {
                this.children.add(position, node);
            }
        }
    }

    public void replace(Node node) {
        if (this.parent != null && this.parent.hasChildren()) {
            // indexOf matches by data equality, so the first sibling with data equal to this
            // node's is the one replaced; this node keeps its own parent link afterwards.
            int idx = this.parent.children.indexOf(this);
            if (idx > -1) {
                this.parent.children.set(idx, node);
                node.parent = this.parent;
                return;
            }
        }
        if (Dbg.d()) {
            Dbg.d("Failed node replacement.");
        }
    }

    public boolean hasChildren() {
        return this.children != null && !this.children.isEmpty();
    }

    /**
     * The node itself is included when it holds one of five resource kinds; child subtrees rooted
     * at a ResourceScreen are skipped entirely, so a nested screen and everything under it is
     * excluded, while a screen at the starting node is included.
     */
    List<Node> getViews() {
        List<Node> views = new ArrayList<Node>();
        if (this.data instanceof ResourceScreen) {
            views.add(this);
        } else if (this.data instanceof ResourcePositionShifter) {
            views.add(this);
        } else if (this.data instanceof ResourceControl) {
            views.add(this);
        } else if (this.data instanceof ResourceBox) {
            views.add(this);
        } else if (this.data instanceof ResourceAnimation) {
            views.add(this);
        }
        if (this.children != null) {
            for (Node node : this.children) {
                if (!(node.data instanceof ResourceScreen)) {
                    views.addAll(node.getViews());
                }
            }
        }
        return views;
    }

    public List<ResourceScreen> getScreenViews() {
        List<ResourceScreen> screenCids = new ArrayList<ResourceScreen>();
        if (this.data instanceof ResourceScreen) {
            screenCids.add((ResourceScreen) this.data);
        }
        // Unlike getViews, this descends into every child, so nested screens are collected too, in
        // pre-order.
        if (this.children != null) {
            for (Node node : this.children) {
                screenCids.addAll(node.getScreenViews());
            }
        }
        return screenCids;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append(' ');
        toString(sb, 1);
        sb.append("\n}");
        return sb.toString();
    }

    /**
     * Each level is indented by depth + 1 spaces: the root's children, printed at depth 2, get
     * three spaces.
     */
    public void toString(StringBuilder sb, int depth) {
        sb.append(this.data);
        if (hasChildren()) {
            for (Node node : this.children) {
                sb.append('\n');
                for (int i = 0; i < depth + 1; i++) {
                    sb.append(' ');
                }
                node.toString(sb, depth + 1);
            }
        }
    }

    @Override
    public boolean equals(Object arg0) {
        boolean equals = false;
        if (arg0 != null) {
            // A non-Node argument fails the cast and yields false; two nodes that both hold null
            // data are equal.
            try {
                Node node = (Node) arg0;
                if (node.data == null) {
                    equals = this.data == null;
                } else {
                    equals = node.data.equals(this.data);
                }
            } catch (ClassCastException e) {
                // equals defaults to false
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        throw new AssertionError("hashCode not implemented for: " + getClass());
    }

    public void writeToQueue(List<CostanzaMessage> queue, boolean renderOnce) {
        // Children are queued first, so every resource follows all of its descendants in the
        // queue.
        if (this.children != null) {
            for (Node node : this.children) {
                node.writeToQueue(queue, renderOnce);
            }
        }

        if (this.data != null) {
            // The sent flag means a resource is queued only once across repeated calls; it is
            // marked only after being added.
            if (!this.data.isSent()) {
                if (Dbg.v()) {
                    Dbg.v("Sending message: %s.", this.data);
                }

                if (renderOnce) {
                    this.data.markRenderOnce();
                }
                queue.add(this.data);
                this.data.markAsSent();
            }
        }
    }

    public void send(CostanzaMessageSender sender, boolean renderOnce) {
        List<CostanzaMessage> queue = new LinkedList<CostanzaMessage>();
        // The whole unsent subtree goes to the sender in one call, even when the list is empty.
        writeToQueue(queue, renderOnce);
        sender.send(queue);
    }

    public Node findMenuNode() {
        Node targetNode = this;
        // Returns the first node, in pre-order, whose control has a menu as its online touch
        // action, or null if none exists.
        if (this.data instanceof ResourceControl) {
            ResourceControl control = (ResourceControl) this.data;
            if (control.getOnlineTouchAction() instanceof ResourceTouchActionMenu) {
                return targetNode;
            }
        }

        if (this.hasChildren()) {
            for (Node node : this.children) {
                targetNode = node.findMenuNode();
                if (targetNode != null)
                    return targetNode;
            }
        }
        return null;
    }

    public Node findResourceControlNodeByCid(int rCid) {
        Node targetNode = this;
        if (this.data instanceof ResourceControl) {
            ResourceControl control = (ResourceControl) this.data;
            if (control.getCid() == rCid) {
                return targetNode;
            }
        }

        if (this.hasChildren()) {
            for (Node node : this.children) {
                targetNode = node.findResourceControlNodeByCid(rCid);
                if (targetNode != null)
                    return targetNode;
            }
        }
        return null;
    }

    public Node findShifterNodeByResourceCid(int rCid) {
        Node shifterNode = this;
        // Matches the id of the resource the shifter points at, whereas findShifterNodeByCid
        // matches the shifter's own id.
        if (this.data instanceof ResourcePositionShifter) {
            ResourcePositionShifter shifter = (ResourcePositionShifter) this.data;
            if (shifter.getResource() == rCid) {
                return shifterNode;
            }
        }

        if (this.hasChildren()) {
            for (Node node : this.children) {
                shifterNode = node.findShifterNodeByResourceCid(rCid);
                if (shifterNode != null)
                    return shifterNode;
            }
        }
        return null;
    }

    public Node findShifterNodeByCid(int rCid) {
        Node shifterNode = this;
        if (this.data instanceof ResourcePositionShifter) {
            ResourcePositionShifter shifter = (ResourcePositionShifter) this.data;
            if (shifter.getCid() == rCid) {
                return shifterNode;
            }
        }

        if (this.hasChildren()) {
            for (Node node : this.children) {
                shifterNode = node.findShifterNodeByCid(rCid);
                if (shifterNode != null)
                    return shifterNode;
            }
        }
        return null;
    }

    public Node findShifter() {
        Node shifterNode = this;
        // A shifter at this node is returned at once, without its children being searched;
        // otherwise the first shifter below in pre-order, or null.
        if (!(this.data instanceof ResourcePositionShifter)) {

            if (this.hasChildren()) {
                for (Node node : this.children) {
                    shifterNode = node.findShifter();
                    if (shifterNode != null)
                        return shifterNode;
                }
            }
            shifterNode = null;
        }
        return shifterNode;
    }
}
