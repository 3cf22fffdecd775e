// Stand-in for Create: the client's handling of clicks on contraptions, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions;

public final class ContraptionHandlerClient {
    private ContraptionHandlerClient() {
    }
}
