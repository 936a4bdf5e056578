/*
 * Keeps, as a process-wide singleton, two lists of cryptographic-device clients: every configured
 * client and the subset currently usable. It picks one usable client per request with the chosen
 * balancing strategy. Clients are added to the configured list, a monitor moves them into or out
 * of the usable list, and getLoadBalanceClient reads only the usable list. Every public instance
 * method synchronizes on the singleton, and both lists treat clients with equal IP strings as
 * duplicates.
 */
package com.brineza.pboc.loadBlance;

import com.brineza.pboc.loadBlance.constant.LoadBalanceType;
import com.brineza.pboc.loadBlance.util.Random;
import com.brineza.pboc.loadBlance.util.RoundRobin;
import com.brineza.pboc.loadBlance.util.WeightRandom;
import com.brineza.pboc.loadBlance.util.WeightRoundRobin;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.paramVerification.ParameterChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 密码机、密码机参数参数配置
 */
public class Sharding {

    /**
     * Created lazily by getInstance with the no-argument constructor, so both lists start empty.
     */
    private static Sharding instance = null;

    /**
     * 初始IP list
     */
    private List<Client> clientList = new ArrayList<Client>();

    /**
     *可用的IP list
     */
    private List<Client> availableClientList = new ArrayList<Client>();


    private Sharding() {

    }

    private Sharding(Client client) {
        this(Collections.singletonList(client));
    }

    private Sharding(List<Client> clientList) {
        // Drops null entries from the caller's list itself before the emptiness check, so a list
        // holding only nulls is rejected.
        clientList.removeAll(Collections.singleton(null));
        ParameterChecker.checkArgument(!clientList.isEmpty(), "clientList is empty");
        // Copies the list so later changes by the caller do not reach this object.
        this.clientList = new ArrayList<Client>(clientList);
    }

    private Sharding(Client... clientList) {
        this(Arrays.asList(clientList));
    }

    public static synchronized Sharding getInstance() {
        if (instance == null) {
            instance = new Sharding();
        }
        return instance;
    }


    public synchronized void addClient(Client client) {
        ParameterChecker.checkObjectNotNull(client, "client");
        boolean isExist = false;
        // Matches by IP only; a second client with an already listed IP is ignored even if its
        // other settings differ.
        for (Client c : this.clientList) {
            if (c.getIp().equals(client.getIp())) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            this.clientList.add(client);
        }
    }


    public synchronized void addAvailableClient(Client client){
        ParameterChecker.checkObjectNotNull(client, "client");
        boolean isExist = false;
        for (Client c : this.availableClientList) {
            if (c.getIp().equals(client.getIp())) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            this.availableClientList.add(client);
        }
    }
    public synchronized boolean containAvailableClient(String ip){
        boolean isExist = false;
        if(availableClientList.size()>0){
            for (Client c : availableClientList) {
                if (c.getIp().equals(ip)) {
                    isExist = true;
                    break;
                }
            }
            return isExist;
        }
        return isExist;
    }

    public synchronized void removeAvailableClient(String ip){
        ParameterChecker.checkObjectNotNull(ip, "ip");

        // When one or no client is usable the removal is skipped, so the last usable client stays
        // selectable even after a failed check.
        if(null==availableClientList || availableClientList.size()<=1){
            // at least one available client is always kept
        }else{
            Iterator<Client> iterator = availableClientList.iterator();
            while (iterator.hasNext()) {
                // Removes every entry with this IP, not just the first.
                if (iterator.next().getIp().equals(ip)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy, so callers see the shared state and can change
     * it.
     */
    public synchronized List<Client> getClientList(){
        return this.clientList;
    }
    public synchronized List<Client> getAvailableClientList(){
        return this.availableClientList;
    }

    /**
     * 采用何种负载均衡方式获取密码机
     * @param loadBalanceType LoadBalanceType value
     * @return selected client
     */
    public synchronized  Client getLoadBalanceClient(int loadBalanceType){
        // Resolved before the emptiness check, so an unknown mode value throws
        // IllegalArgumentException even when clients are available.
        LoadBalanceType loadBalanceEnum = LoadBalanceType.toEnum(loadBalanceType);

        Client client=null;
        if(availableClientList.size()==0){
           throw  new RuntimeException("没有可用的密码机!!!!");
        }
        switch (loadBalanceEnum) {
            case MASTER:
                 // Takes the first usable client, which is the earliest added one that has not
                 // since been removed.
                 client=availableClientList.get(0);
                break;
            case RANDOM:
                client= Random.getClient(availableClientList);
                break;
            case ROUND_ROBIN://默认轮询
                client= RoundRobin.getClient(availableClientList);
                break;
            case WEIGHT_RANDOM:
                client= WeightRandom.getClient(availableClientList);
                break;
            case WEIGHT_ROUND_ROBIN:
                client= WeightRoundRobin.getClient(availableClientList);
                break;
            default:
                client= RoundRobin.getClient(availableClientList);

        }
       return client;
    }



}
