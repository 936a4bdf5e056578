/*
 * Picks a uniformly random client using a new java.util.Random each call; an empty list makes
 * nextInt throw.
 */
package com.brineza.pboc.loadBlance.util;

import com.brineza.pboc.mina.client.Client;

import java.util.List;

/**
 * Random load balancing algorithm.
 *
 */
public class Random {


    public static Client getClient(List<Client> clientList){
        java.util.Random random = new java.util.Random();
        int randomPos = random.nextInt(clientList.size());
        return clientList.get(randomPos);

    }
}
