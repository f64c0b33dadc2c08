/*
 * Receives delete-resources responses from the communication layer and passes the response's first
 * and last CID and its status to a ResourceDeleter.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.ResponseDeleteResources;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class DeleteResourcesResponseListener implements CommunicationManager.CostanzaMessageListener {

    private final ResourceDeleter mResourceDeleter;

    public DeleteResourcesResponseListener(ResourceDeleter resDeleter) {
        mResourceDeleter = resDeleter;
    }

    @Override
    public int getMessageTypeToListenFor() {
        return Types.TYPE_DELETE_RESOURCES_RSP;
    }

    @Override
    public void onMessage(CostanzaMessage msg) {
        // A message of any other class would make this cast throw ClassCastException. The CID
        // range values are forwarded unchanged.
        ResponseDeleteResources deleteResourcesMsg = (ResponseDeleteResources)msg;
        mResourceDeleter.onDeleteResponse(deleteResourcesMsg.getCidRangeFirst(),
                deleteResourcesMsg.getCidRangeLast(),
                deleteResourcesMsg.getStatus());
    }

}
