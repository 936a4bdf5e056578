package com.brineza.pboc.loadBlance.util;

import com.brineza.pboc.mina.client.Client;

import java.util.List;

public class Hash {

    /**
     * Hash based on client list.
     *
     * @param clientList list of clients
     * @param hashCode   hash code.
     * @return Connection configuration.
     */
    public static Client getClient(List<Client> clientList, int hashCode) {
        int clientListSize = clientList.size();
        // The remainder is taken before abs, so the index always lies between 0 and size minus 1.
        // For example, -7 % 3 = -1, which becomes 1. An empty list throws ArithmeticException.
        int clientPos = Math.abs(hashCode % clientListSize);

        return clientList.get(clientPos);
    }
}
