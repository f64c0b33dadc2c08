package com.velnenor.smartconnect.hostapp.extensions.control;

import com.velnenor.smartconnect.hostapp.costanza.db.Node;

/**
 * Interface Delegate that can provide a {@link Node} from an integer.
 */
public interface ListItemNodeProvider {

    /**
     * Retrieve the list item required.
     *
     * @param listItemPosition item position for list
     *
     * @return Node from database
     */
    public Node getListItemNode(int listItemPosition);
}
