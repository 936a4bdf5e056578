/*
 * Base for device implementations that wraps the subclasses' underscore hooks in shared
 * bookkeeping. Initialization is a reference count kept in static fields, so every instance and
 * subclass shares one count and one lock. Device state is per instance: one open device id, the
 * threads that opened it, and a login flag, all reset when the last registered thread closes.
 */
package com.brineza.jseapi.device;

import com.brineza.jseapi.JseException;

import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseImpl implements BaseInterface {


    /**
     * Holds the threads that opened this instance, each listed once; only synchronized methods
     * touch it, so this instance's monitor guards it.
     */
    private List<Thread> m_threadPool = new ArrayList<>();

    protected abstract void _initialize() throws JseException;
    protected abstract void _finalize() throws JseException;
    protected abstract void _openDevice(int dev_id) throws JseException;
    protected abstract void _loginDevice(byte[] pin) throws JseException;
    protected abstract void _loginDevice_withApp(byte[] pki_appName, byte[] pki_pin) throws JseException;
    protected abstract void _loginUsbKey(String label, byte[] password) throws JseException;
    protected abstract void _closeDevice() throws JseException;


    private boolean m_IsLogin = false;
    private boolean m_IsOpened = false;
    public static final int DEVNO = -8888;
    /**
     * closeDevice restores DEVNO, so getDevId returns it whenever no device is open.
     */
    private int m_devId = DEVNO;

    ///////////////////// (static)[Device][Loader initialize]///////////////////////////
    //initialize
    private static boolean isInitlize = false;
    /**
     * Counts initialize calls not yet matched by finaliz across all instances; it is read and
     * changed under intLock.
     */
    private static int callerNum = 0;
    private static ReentrantLock intLock = new ReentrantLock();

    @Override
    public void initialize() throws JseException {

        try {

            //initilize
            if(isInitlize == false) {

                intLock.lock();
                try {
                    // The flag is rechecked under the lock because another thread may have run
                    // _initialize between the first check and acquiring the lock.
                    if(isInitlize == false){

                        this._initialize();

                        isInitlize = true;
                    }
                    // The count rises even when _initialize was not run here, so every caller
                    // needs its own finaliz; if _initialize throws, the flag and count stay
                    // unchanged.
                    callerNum++;

                }
                catch (Exception ex){
                    throw new JseException(ex.getMessage());
                }
                finally {
                    intLock.unlock();
                }
            }
            else {

                intLock.lock();
                callerNum++;
                intLock.unlock();
            }

        }
        catch (Exception ex){
            // Any failure, even a JseException from the inner block, is rethrown as a new
            // JseException that carries only the message.
            throw new JseException(ex.getMessage());
        }
    }

    //finalize
    @Override
    public void finaliz() throws JseException {
        try {
            if(isInitlize) {

                intLock.lock();
                try {
                    if(isInitlize){

                        // Example: three initialize calls give a count of 3; two finaliz calls
                        // bring it down to 1, and the third runs _finalize and resets the flag and
                        // count.
                        if(callerNum <= 1){

                            this._finalize();

                            isInitlize = false;
                            callerNum = 0;
                        } else if(callerNum > 0){

                            callerNum--;
                        }
                    }

                }
                catch (Exception ex){

                    throw new JseException(ex.getMessage());
                }
                finally {

                    intLock.unlock();
                }
            }

        }
        catch (Exception ex){
            throw new JseException(ex.getMessage());
        }
    }



    ////////////// [Device][open & close] ////////////////////////
    //open
    @Override
    public synchronized void openDevice(int dev_id) throws JseException {

        if (!m_IsOpened) {

            m_devId = dev_id;

            this._openDevice(dev_id);

            m_IsOpened = true;
        }
        else {

            if (m_devId != DEVNO && m_devId != dev_id) {
                StringBuilder errorInfo = new StringBuilder();
                errorInfo.append("已经打开了设备:");
                errorInfo.append(m_devId);
                errorInfo.append("不能再打开设备:");
                errorInfo.append(dev_id);
                throw new JseException(errorInfo.toString());
            }
        }

        //记录使用设备的线程
        if (!m_threadPool.contains(Thread.currentThread()))
        {
            // This is reached only after a successful open or a same-id reopen; a thread that
            // opens repeatedly is listed once, so one closeDevice releases it.
            m_threadPool.add(Thread.currentThread());
        }

    }

    //close
    @Override
    public synchronized void closeDevice() throws JseException {

        if (!m_IsOpened)
        {
            return;
        }

        // A thread that never opened this instance returns without effect.
        if (m_threadPool.contains(Thread.currentThread()))
        {
            m_threadPool.remove(Thread.currentThread());
            if (m_threadPool.size() == 0)
            {

                // The thread is removed first, so if _closeDevice throws, the list is empty while
                // the device stays marked open.
                this._closeDevice();

                m_IsLogin = false;
                m_IsOpened = false;
                m_devId = DEVNO;
            }
        }

    }

    //login
    @Override
    public synchronized void loginDevice(byte[] pin) throws JseException {

        // One flag serves all three login methods: after any of them succeeds, the others skip
        // their hook until closeDevice clears it, and none of them checks that a device is open.
        if (!m_IsLogin)
        {
            this._loginDevice(pin);

            m_IsLogin = true;
        }
    }

    //login
    @Override
    public synchronized void loginDevice_withApp(byte[] appName, byte[] pin) throws JseException {

        if (!m_IsLogin)
        {
            this._loginDevice_withApp(appName, pin);

            m_IsLogin = true;
        }
    }

    //login
    @Override
    public synchronized void loginUsbKey(String label, byte[] password)throws JseException{

        if (!m_IsLogin)
        {

            this._loginUsbKey(label, password);

            m_IsLogin = true;
        }
    }

    public int getDevId(){
        return m_devId;
    }
}
