/*
 * Round-robin over a list in which each client appears as many times as its weight, so heavier
 * clients are returned proportionally more often.
 */
package com.brineza.pboc.loadBlance.util;

import com.brineza.pboc.mina.client.Client;

import java.util.ArrayList;
import java.util.List;

/**
 * Weight roundRobin.
 */
public class WeightRoundRobin {

    private static Integer pos = 0;


    public static Client getClient(List<Client> clients) {
        List<Client>  clientList = new ArrayList<Client>();

        // Rebuilt on every call: weights 2 and 1 for A and B give A, A, B, and a weight of zero or
        // less leaves that client out.
        for (int i = 0; i < clients.size(); i++) {
            int weight = clients.get(i).getWeight();
            for (int j = 0; j < weight; j++) {
                clientList.add(clients.get(i));
            }
        }

        synchronized(WeightRoundRobin.class) {
            if (pos > clientList.size() - 1) {
                pos = 0;
            }

            Client client = clientList.get(pos);
            pos++;
            return client;
        }
    }
}
