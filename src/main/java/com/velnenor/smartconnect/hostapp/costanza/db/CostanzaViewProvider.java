/*
 * Declares lookup of a CostanzaView by integer key; a CostanzaView wraps one tree Node and exposes
 * its resource as a ResourceControl, its Android view, and a new wrapper around its parent.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.view.View;

import com.velnenor.smartconnect.hostapp.protocol.ResourceControl;

public interface CostanzaViewProvider {

    public abstract CostanzaView getCostanzaViewByKey(int id);

    public class CostanzaView {

        private final Node mNode;

        public CostanzaView(Node node) {
            this.mNode = node;
        }

        public ResourceControl getResourceControl() {
            // Throws ClassCastException when the node holds any other kind of resource.
            return (ResourceControl) this.mNode.data;
        }

        public Node getNode() {
            return this.mNode;
        }

        public View getAndroidView() {
            return this.mNode.view;
        }

        public CostanzaView parent() {
            // For a root node this wraps a null node, and calling any getter on that wrapper then
            // throws NullPointerException.
            return new CostanzaView(this.mNode.parent);
        }
    }

}
