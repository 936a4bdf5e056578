/*
 * Cycles through a list in order using one position shared by all callers.
 */
package com.brineza.pboc.loadBlance.util;

import com.brineza.pboc.mina.client.Client;

import java.util.List;

/**
 * RoundRobin
 */
public class RoundRobin {

    private static Integer pos = 0;


    public static Client getClient(List<Client> clientList) {
        synchronized(RoundRobin.class) {
            // Wraps when pos passes the end, including after the list has shrunk; with three
            // clients, successive calls return indexes 0, 1, 2, then 0.
            if (pos > clientList.size() - 1) {
                pos = 0;
            }

            Client client = clientList.get(pos);
            pos++;
            return client;
        }
    }
}
