/*
 * Interactive console tool that drives the HSM service through pooled client connections. init
 * must run first: it builds the shared HSMWSTApiServiceImp and initialises the ClientThreadPool
 * singleton, and every operation after that borrows a client, calls the service and hands the
 * client back in a finally block. Menu choice 1 encrypts or decrypts the last line of a text file
 * with an SM2 key held at an index inside the device, then writes the hex or text result to
 * another file. Choice 2 runs a fixed import-key, encrypt, destroy-key cycle on many threads,
 * times it, and prints the transactions per second.
 */
package com.brineza.pboc.util;

import cn.com.brineza.common.array.ByteArrayUtil;

import com.brineza.pboc.mina.client.Client;
import com.brineza.pboc.mina.client.ClientThreadPool;
import com.brineza.pboc.service.imp.HSMWSTApiServiceImp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 测试消息速率
 *
 */
public class TestPerformance {

    public static byte[] key = "1111111111111111".getBytes();

    /**
     * Prints the label left-justified in 8 columns, then a tab, then the value left-justified in
     * 10 columns, then a newline.
     */
    private static final String PRINT_FORMAT = "%-8s\t%-10s%n";
    /**
     * SimpleDateFormat is not thread-safe; here it is used only from the main thread.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final ClientThreadPool connectPool = ClientThreadPool.getInstance();
    private static HSMWSTApiServiceImp imp;

    /**
     * keyData, algId and data are fixed inputs for the performance cycle: keyData is imported on
     * each iteration, algId is passed unchanged to hsmEncrypt, and data is the 16-byte plaintext.
     */
    private static byte[] keyData = "abcd1234abcd1234".getBytes();
    private static int algId = 1025;
    private static byte[] data = "1234567812345678".getBytes();

    /**
     * 初始化
     */
    public static void init() {
        imp = new HSMWSTApiServiceImp();
        try {
            // A failure to initialise the pool is printed and not rethrown, so it only shows up
            // later when getClient is called.
            connectPool.initClient();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 每线程导入密钥并加密
     */
    private static void testHsmEncrypt(int loop, byte[] data) {
        // Each iteration is one complete transaction that imports a key, encrypts with it and
        // destroys it. An error in one iteration is printed and the loop goes on, so that
        // iteration still counts toward the TPS figure that main computes.
        for (int i = 0; i < loop; i++) {
            Client client = null;
            try {
                client = connectPool.getClient();
                byte[] keyHandle = imp.hsmImportKey(keyData, client);
                imp.hsmEncrypt(keyHandle, algId, null, data, client);
                imp.hsmDestoryKey(keyHandle, client);
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                // The client goes back to the pool whether or not the calls succeeded, so each
                // thread holds at most one client at a time.
                connectPool.release(client);
            }
        }
    }

    private static List<String> readFile02(String path) throws IOException {
        List<String> list = new ArrayList<String>();
        FileInputStream fis = new FileInputStream(path);
        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
        BufferedReader br = new BufferedReader(isr);
        String line = null;
        while ((line = br.readLine()) != null) {
            // Drops any line that contains "---" anywhere, since lastIndexOf returns -1 only when
            // the text is absent.
            if (line.lastIndexOf("---") < 0) {
                list.add(line);
            }
        }
        br.close();
        isr.close();
        fis.close();
        return list;
    }

    /**
     * Creates or truncates the file and writes data followed by a line separator. A path that
     * cannot be opened is only printed.
     */
    private static void writeFile02(String filepath, String data) {
        try {
            File file = new File(filepath);
            PrintStream ps = new PrintStream(new FileOutputStream(file));
            ps.println(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        init();

        System.out.println("----------------BEGIN-----------------");
        System.out.println("Function List:");
        System.out.println("1-SM2 Encrypt/Decrypt");
        System.out.println("2-Performance Testing\n");
        System.out.print("Input your choice:");

        // Each prompt reads one line through a new Scanner over System.in. Wherever the line is
        // parsed, non-integer input makes Integer.parseInt throw a NumberFormatException, which
        // ends main.
        Scanner scanner1 = new Scanner(System.in);
        String fun = scanner1.nextLine();
        int function = Integer.parseInt(fun);

        // SM2 Encrypt/Decrypt
        if (1 == function) {
            Client client = null;
            String str = null;
            System.out.println("File path for encryption or decryption : ");
            Scanner scanner2 = new Scanner(System.in);
            String path = scanner2.nextLine();
            System.out.println("1:Encrypt");
            System.out.println("2:Decrypt");
            System.out.println("Input your choice : ");
            Scanner scanner3 = new Scanner(System.in);
            String func = scanner3.nextLine();
            int num = Integer.parseInt(func);
            System.out.println("SM2 Index : ");
            Scanner scanner4 = new Scanner(System.in);
            String keyin = scanner4.nextLine();
            // SM2 Index
            int keyIndex = Integer.parseInt(keyin);

            // SM2 Encrypt
            if (1 == num) {
                try {
                    List<String> scanListPath = readFile02(path);
                    // The loop prints every kept line, but str ends up holding only the last one,
                    // and that is the line that gets encrypted.
                    for (int i = 0; i < scanListPath.size(); i++) {
                        str = scanListPath.get(i);
                        System.out.println("Plain data for encryption : " + str +"\n");
                    }
                } catch (IOException e) {
                    System.out.println("Failed to read from file!");
                }
                byte[] data = str.getBytes();
                try {
                    // 获得连接
                    client = connectPool.getClient();
                    // keyIndex picks the SM2 key inside the device. The result is printed and
                    // saved as hex so that the decrypt branch can read it back.
                    byte[] result = imp.hsmSM2InternalPublicKeyEnc("wst", 6, keyIndex, data, client);
                    String result_hex = ByteArrayUtil.toHexString(result);
                    System.out.println("Result : " + result_hex);
                    System.out.println("File path to save the result :");
                    Scanner scanner5 = new Scanner(System.in);
                    String path2 = scanner5.nextLine();
                    writeFile02(path2,result_hex);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    connectPool.release(client);
                }
            }

            // SM2 Decrypt
            if (2 == num) {
                try {
                    List<String> scanListPath = readFile02(path);
                    for (int i = 0; i < scanListPath.size(); i++) {
                        str = scanListPath.get(i);
                        System.out.println("Cipher data for decryption : " + str +"\n");
                    }
                } catch (IOException e) {
                    System.out.println("Failed to read from file!");
                }
                // The saved line is expected to be hex as written by the encrypt branch, and it is
                // turned back into bytes before decryption.
                byte[] data = ByteArrayUtil.hexString2Bytes(str);
                try {
                    client = connectPool.getClient();
                    byte[] decrypted = imp.hsmSM2InternalPrivateKeyDec(1, keyIndex, "11111111", data, client);
                    // The decrypted bytes become text in the platform default charset, the same
                    // charset getBytes() used when encrypting.
                    String result = new String(decrypted);
                    System.out.println("Result : " + result);
                    System.out.println("File path to save the result :");
                    Scanner scanner6 = new Scanner(System.in);
                    String path2 = scanner6.nextLine();
                    writeFile02(path2, result);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    connectPool.release(client);
                }
            }
        }

        // Performance Testing
        if (2 == function) {
            System.out.println("Input the thread count:");
            Scanner scanner2 = new Scanner(System.in);
            String threadIn = scanner2.nextLine();
            int threadNum = Integer.parseInt(threadIn);
            System.out.println("Input the loop number:");
            Scanner scanner3 = new Scanner(System.in);
            String loopIn = scanner3.nextLine();
            int loop = Integer.parseInt(loopIn);
            // The timing covers only multiThread, which returns after every worker has finished
            // its loop.
            long start = System.currentTimeMillis();
            formatPrint("Start time : ", DATE_FORMAT.format(new Date()));
            multiThread(threadNum, loop, data);
            long end = System.currentTimeMillis();
            formatPrint("End time : ", DATE_FORMAT.format(new Date()));

            // Test Results
            BigDecimal bigThreadNum = BigDecimal.valueOf(threadNum);
            BigDecimal bigLoop = BigDecimal.valueOf(loop);
            BigDecimal bigEnd = BigDecimal.valueOf(end);
            BigDecimal bigStart = BigDecimal.valueOf(start);
            // TPS = threads × loops × 1000 / elapsed ms, rounded half-even to a whole number
            // because every operand has scale 0. For example, 4 threads × 1000 loops in 2500 ms
            // gives 4,000,000 / 2500 = 1600. An elapsed time of 0 ms makes divide throw an
            // ArithmeticException.
            BigDecimal bigTps = bigThreadNum.multiply(bigLoop).multiply(BigDecimal.valueOf(1000))
                    .divide(bigEnd.subtract(bigStart), RoundingMode.HALF_EVEN);
            String mbps = "-";
            formatPrint("Speed:", mbps);
            formatPrint("TPS: ", bigTps.toString() + "Times per second");
            formatPrint("Period: ", formatCost(start, end));
        }
        System.out.println("--------------------------------------------------");
        // Also ends the worker threads that multiThread's executor leaves idle, which would
        // otherwise keep the JVM running.
        System.exit(0);
    }

    /**
     * 多线程加密
     */
    private static void multiThread(int threadNum, int nLoop, byte[] data) {
        // There is one task per thread, and the latch counts down once per finished task, so await
        // returns when all threadNum loops are done. A threadNum of 0 is rejected by
        // ThreadPoolExecutor, and a negative one by CountDownLatch, both with an
        // IllegalArgumentException.
        final CountDownLatch latch = new CountDownLatch(threadNum);
        final int loop = nLoop;
        final byte[] buff = data;
        long keepAliveTime = 0;
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        };
        // The core and maximum sizes are equal and each execute below the core size starts a new
        // thread, so exactly threadNum threads run the threadNum tasks at the same time.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threadNum, threadNum, keepAliveTime, TimeUnit.MILLISECONDS,
                workQueue, threadFactory);
        for (int i = 0; i < threadNum; ++i) {
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        testHsmEncrypt(loop, buff);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception that escapes a task ends the process with status -1, so the
                        // skipped countDown cannot leave main waiting forever.
                        System.exit(-1);
                    }
                    latch.countDown();
                }
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void formatPrint(String label, Object value) {
        System.out.printf(PRINT_FORMAT, label, value);
    }

    /**
     * Splits the elapsed milliseconds into whole hours, minutes and seconds, truncating each. For
     * example, 3,725,000 ms gives h = 1, m = 125,000 / 60,000 = 2 and s = (3,725,000 − 120,000 −
     * 3,600,000) / 1000 = 5, which prints "1h2m5s"; 45,300 ms gives "45s".
     */
    private static String formatCost(long start, long end) {
        long second = 1000;
        long minute = second * 60;
        long hour = minute * 60;
        long cost = end - start;
        if (cost < minute) {
            return cost / second + "s";
        }
        if (cost < hour) {
            long m = cost / minute;
            long s = (cost - m * minute) / second;
            return m + "m" + s + "s";
        }
        long h = cost / hour;
        long m = (cost - h * hour) / minute;
        long s = (cost - m * minute - h * hour) / second;
        return h + "h" + m + "m" + s + "s";
    }

}
