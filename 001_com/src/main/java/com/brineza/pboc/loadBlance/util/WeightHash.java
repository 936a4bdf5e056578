package com.brineza.pboc.loadBlance.util;

import com.brineza.pboc.mina.client.Client;

import java.util.ArrayList;
import java.util.List;

/**
 * Weight hash load balancing algorithm.
 *
 */
public class WeightHash {

    /**
     * Hash based on client list.
     *
     * @param clientList list of clients
     * @param weightList weight list  is the weight of client
     * @param hashCode   hash code.
     * @return Connection configuration.
     */
    public static Client getClient(List<Client> clientList, List<Integer> weightList, int hashCode) {

        // Each client is repeated weight times. For example, weights [2, 1] give [A, A, B], so A
        // is picked twice as often. A client with zero or negative weight is left out, and a total
        // weight of zero throws ArithmeticException at the modulo.
        List<Client> clients = new ArrayList<Client>();
        for (int i = 0; i < clientList.size(); i++) {
            int weight = weightList.get(i);
            for (int j = 0; j < weight; j++) {
                clients.add(clientList.get(i));
            }
        }
        int clientListSize = clients.size();
        int clientPos = Math.abs(hashCode % clientListSize);

        return clients.get(clientPos);
    }


}
