/*
 * Picks a client with a chance proportional to its weight. It draws r in [0, total) and subtracts
 * the weights in list order until r drops below zero. For example, with weights 1 and 3, r 0 picks
 * the first client and r 1 to 3 pick the second.
 */
package com.brineza.pboc.loadBlance.util;

import com.brineza.pboc.mina.client.Client;

import java.util.List;

/**
 * Weight random load balancing algorithm.
 */
public class WeightRandom {

    public static Client getClient(List<Client> clientList) {
        int totalWeight = 0;
        for (Client client : clientList) {
            totalWeight += client.getWeight();
        }
        int randomWeight = new java.util.Random().nextInt(totalWeight);
        for (Client client : clientList) {
            randomWeight -= client.getWeight();
            if (randomWeight < 0) {
                return client;
            }
        }
        return clientList.get(clientList.size() - 1);
    }
}
