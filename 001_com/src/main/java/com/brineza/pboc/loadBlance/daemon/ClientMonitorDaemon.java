/*
 * Runs a background daemon thread that, every interval milliseconds, probes each configured client
 * of the Sharding singleton and updates its usable list. A probe opens the client's connector,
 * asks the service for the device status and always disposes the connector afterwards. Healthy
 * clients are added to the usable list; failing ones are removed by IP, subject to Sharding
 * keeping at least one usable client. init must be called to start the loop.
 */
package com.brineza.pboc.loadBlance.daemon;

import com.brineza.pboc.loadBlance.Sharding;
import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.service.HSMWSTApiService;
import com.brineza.pboc.service.imp.HSMWSTApiServiceImp;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Daemon thread that periodically checks the configured clients and updates
 * the list of available clients. </p>
 *
 */
public class ClientMonitorDaemon {
    private static final Logger logger = LoggerFactory.getLogger(ClientMonitorDaemon.class);

    private static final int DEFAULT_INTERVAL = 5000;

    private static Thread daemonThread;

    /**
     * Monitoring interval
     */
    private static int interval = DEFAULT_INTERVAL;


    /**
     * Shared by every probe; the status check itself is delegated to it.
     */
    private static HSMWSTApiService hsmwstApiService = new HSMWSTApiServiceImp();

    private static Sharding sharding = Sharding.getInstance();


    /*
     * Start daemon thread.
     */
    public static void init() {
        daemonThread = new Thread(new MonitorTask());
        daemonThread.setDaemon(true);
        daemonThread.start();
    }

    private  static boolean isAvailable(Client client){
        try {
            // Any exception while connecting or testing counts as unavailable, and the finally
            // block releases the connector in both cases.
            client.initConnector(true);
            return hsmwstApiService.testHsmStatus(client);

        } catch (Exception e) {
            return false;
        }finally {
            client.disposeConnector();
        }
    }





    private static class MonitorTask implements Runnable {

        public void run() {
            // A failed cycle is logged and the loop goes on. Interval is read again on each pass,
            // so setInterval takes effect from the next sleep.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    runMonitor();
                    Thread.sleep(interval);
                } catch (Exception e) {
                    logger.error("Error monitoring invalid servers", e);
                }
            }
        }
    }


    public static int getInterval() {
        return interval;
    }

    public static void setInterval(int interval) {
        ClientMonitorDaemon.interval = interval;
    }

    public static void runMonitor(){
        if(logger.isDebugEnabled()){
            logger.debug("monitor time is "+new Date().getTime());
        }
        List<Client> clientList= sharding.getClientList();
        if(null!=clientList && clientList.size()>0){
            for(Client client : clientList){
                try {
                    if(isAvailable( client)){
                        // List contains relies on Client equality, while addAvailableClient also
                        // rejects a matching IP, so a client with a known IP is never listed
                        // twice.
                        if(!sharding.getAvailableClientList().contains(client)){
                            sharding.addAvailableClient(client);
                        }
                        if(logger.isDebugEnabled()){
                            logger.debug(">>>>>>>>>"+client.getIp()+"运行正常<<<<<<<<<<");
                        }
                    }else{
                        if(logger.isDebugEnabled()){
                            logger.debug(">>>>>>>>>"+client.getIp()+"运行异常<<<<<<<<<<");
                        }
                        sharding.removeAvailableClient(client.getIp());
                    }

                }catch (Exception e){
                    if(logger.isDebugEnabled()){
                        logger.debug(">>>>>>>>>"+client.getIp()+"运行异常<<<<<<<<<<");
                    }
                    sharding.removeAvailableClient(client.getIp());
                }
            }
        }
    }


}
