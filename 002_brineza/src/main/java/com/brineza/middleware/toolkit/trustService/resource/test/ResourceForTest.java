/*
 * Test helper that plays back a fixed set of signed trust-service messages to an application's
 * resource-receiving URL. startTestService checks its arguments and hands a SendTestResource to a
 * single-thread executor, then returns at once. The worker loads the messages from the classpath
 * directory xml, reads each message's resource type from its operation element, and keeps only the
 * subscribed types. It posts each kept message as form field "request", using HttpClient 4 first
 * and HttpClient 3 as a fallback. It resends the same message until the signed response reports
 * status 0. Messages are sent one at a time, in file-name order.
 */
package com.brineza.middleware.toolkit.trustService.resource.test;

import com.brineza.middleware.toolkit.trustService.commons.data.SignatureContent;
import com.brineza.middleware.toolkit.trustService.commons.data.TrustServiceMessage;
import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;
import com.brineza.middleware.toolkit.trustService.commons.util.FileUtilities;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient3Util;
import com.brineza.middleware.toolkit.trustService.commons.util.HttpClient4Util;
import com.brineza.middleware.toolkit.trustService.resource.support.enums.ResourceTypeEnum;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Operation;
import com.brineza.middleware.toolkit.trustService.resource.support.vo.Resources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class ResourceForTest {

    /**
     * Worker task that owns the target URL, the print flag and the subscribed types for one
     * playback run.
     */
    static class SendTestResource implements Runnable {
        private String appUrlForReceiveResource;
        private ResourceTypeEnum[] subscribeResourceTypes;
        private boolean needPrint;

        /**
         * Private, so instances come only from startTestService, which has already checked that
         * the types are non-empty and the URL parses.
         */
        private SendTestResource(String appUrlForReceiveResource, boolean needPrint, ResourceTypeEnum... subscribeResourceTypes) {
            this.appUrlForReceiveResource = appUrlForReceiveResource;
            this.subscribeResourceTypes = subscribeResourceTypes;
            this.needPrint = needPrint;
        }

        /**
         * Returns maps with the keys "resourceType" and "xml", in file order. Any error is printed
         * and not thrown. A failure while reading gives an empty list, and a failure while parsing
         * keeps the messages added before it.
         */
        private List<Map<String, String>> loadTestData() {
            List<Map<String, String>> xmlFiles = new ArrayList<>(32);
            try {
                // Finds the xml directory on the classpath and turns its URL path into a file
                // path. If the resource is missing, getResource gives null and the outer catch
                // returns an empty list.
                String filePath = ResourceForTest.class.getClassLoader().getResource("xml").getFile().replaceAll("%20", " ");
                File file = new File(URLDecoder.decode(filePath, "UTF-8"));
                String[] xmls = null;
                // The numeric prefixes fix the send order, so messages that later ones may depend
                // on are sent first.
                String fileNames[] = new String[]{"00_sys.txt","01_org.txt","02_org.txt","03_org.txt","04_org.txt","05_user.txt","06_app.txt","07_app.txt","08_app.txt","09_net.txt","10_info.txt","11_app.txt","12_org.txt","13_user.txt","14_user.txt","15_user.txt","16_user.txt","17_info.txt","18_user.txt","19_info.txt","20_org.txt","21_user.txt"};
                // When the classpath URL is not a real directory, for example inside a jar, each
                // file is read through getResourceAsStream instead.
                if (!file.exists()) {
                    // running from a packaged jar: read the test data as classpath resources
                    xmls = new String[fileNames.length];
                    int i = 0;
                    for (String fileName : fileNames) {
                        InputStream is = null;
                        InputStreamReader reader = null;
                        BufferedReader buffer = null;
                        try {
                            is = ResourceForTest.class.getResourceAsStream("/xml/" + fileName);
                            reader = new InputStreamReader(is);
                            buffer = new BufferedReader(reader);
                            StringBuilder xml = new StringBuilder();
                            String temp = null;
                            // readLine drops line terminators, so the lines are joined with no
                            // newlines between them.
                            while ((temp = buffer.readLine()) != null) {
                                xml.append(temp);
                            }
                            xmls[i++] = xml.toString();
                        } finally {
                            // Closed from the outermost wrapper inward. Each helper ignores null,
                            // so a stream that failed to open is skipped.
                            closeStream(buffer);
                            closeStream(reader);
                            closeStream(is);
                        }
                    }
                } else {
                    xmls = new String[fileNames.length];
                    int i = 0;
                    for (String fileName : fileNames) {
                        // Directory case: each file's bytes are read whole and decoded with the
                        // platform default charset.
                        File xmlFile = new File(file + File.separator + fileName);
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(xmlFile);
                            byte[] xmlByte = new byte[fis.available()];
                            fis.read(xmlByte);

                            String xml = new String(xmlByte);
                            xmls[i++] = xml;
                        } finally {
                            closeStream(fis);
                        }
                    }
                }

                // Each message is parsed as a TrustServiceMessage, and its signed content is
                // parsed again. Messages without content, resources or an operation are dropped
                // without notice.
                for (String xml : xmls) {
                    TrustServiceMessage tsm = new TrustServiceMessage(xml);
                    SignatureContent sc = new SignatureContent(tsm.getSignatureContent());

                    SignatureContent.Content content = sc.getContent();
                    if (content != null) {
                        Resources resources = content.getResources();
                        if (resources != null) {
                            Operation operation = resources.getOperation();
                            if (operation != null) {
                                Map<String, String> map = new HashMap<>(4);
                                map.put("resourceType", operation.getResourceType());
                                map.put("xml", xml);
                                xmlFiles.add(map);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                System.err.println("加载测试数据失败，" + e.getMessage());
            }
            return xmlFiles;
        }

        @Override
        public void run() {
            // Builds the list of subscribed types. It is printed in full only when needPrint is
            // set.
            System.out.print("订阅的资源类型有: ");
            String subc = "订阅的资源类型有: ";
            for (ResourceTypeEnum typeEnum : subscribeResourceTypes) {
                subc += typeEnum.name() + " ";
            }

            if (needPrint) {
                System.out.println(subc);
            }

            List<Map<String, String>> xmlFiles = loadTestData();
            try {
                for (Map<String, String> xmlFile : xmlFiles) {
                    String resourceType = xmlFile.get("resourceType");
                    String requestXml = xmlFile.get("xml");

                    // The match ignores case, so a resourcetype of "user" selects
                    // ResourceTypeEnum.User. Unsubscribed messages are skipped.
                    boolean needSubscribe = false;
                    for (ResourceTypeEnum typeEnum : subscribeResourceTypes) {
                        if (typeEnum.name().equalsIgnoreCase(resourceType)) {
                            needSubscribe = true;
                        }
                    }
                    if(!needSubscribe){
                        continue;
                    }

                    boolean sendSuccess = false;

                    // Retries the same message with no limit until a response has status 0. A
                    // receiver that never accepts it blocks all later messages.
                    while (!sendSuccess) {
                        if (needPrint) {
                            System.out.println("resourceType: " + resourceType + "\n\trequestXml: " + requestXml);
                        }
                        String responseXml = null;

                        boolean hasSendWaitResponse = false;
                        try {
                            // A new client is built for each attempt, with the same timeout and
                            // pool arguments as the HttpClient 3 fallback.
                            org.apache.http.client.HttpClient httpClient4 = HttpClient4Util.buildHttpClient(30 * 1000, 3 * 1000, 5 * 1000, 100, 100);
                            try {
                                HttpPost httppost = new HttpPost(appUrlForReceiveResource);
                                httppost.setEntity(HttpClient4Util.buildFormParam("request", requestXml));
                                HttpResponse response = httpClient4.execute(httppost);
                                HttpEntity responseEntity = response.getEntity();
                                responseXml = EntityUtils.toString(responseEntity, "UTF-8");
                                hasSendWaitResponse = true;
                            } catch (Exception e) {
                                if (needPrint) {
                                    System.err.println("使用HttpClient4Util推送资源失败，" + e.getMessage() + ", 将尝试使用HttpClient3Util推送");
                                }
                                // Rethrown so that the outer Throwable catch runs the HttpClient 3
                                // path. That catch also handles class-loading errors when
                                // HttpClient 4 is absent.
                                throw e;
                            }
                        } catch (Throwable throwable) {
                            // fall back to HttpClient 3 when HttpClient 4 is unavailable or fails
                            org.apache.commons.httpclient.HttpClient httpClient3 = HttpClient3Util.buildHttpClient(30 * 1000, 3 * 1000, 5 * 1000, 100, 100);
                            try {
                                PostMethod pm = new PostMethod(appUrlForReceiveResource);
                                pm.setParameter("request", requestXml);
                                httpClient3.executeMethod(pm);
                                InputStream is = pm.getResponseBodyAsStream();
                                responseXml = FileUtilities.printInputStream(is);
                                hasSendWaitResponse = true;
                            } catch (Throwable e) {
                                if (needPrint) {
                                    System.err.println("使用HttpClient3Util推送资源失败，" + e.getMessage());
                                }
                            }
                        }

                        try {
                            if (hasSendWaitResponse) {
                                if (needPrint) {
                                    System.out.println("\tresponseXml: " + responseXml);
                                }
                                // A null or blank body is not treated as success, so the message
                                // is resent.
                                if (responseXml != null && !"".equals(responseXml.trim())) {
                                    TrustServiceMessage message = new TrustServiceMessage(responseXml.getBytes("UTF-8"));
                                    byte[] signatureContent = message.getSignatureContent();
                                    SignatureContent signContent = new SignatureContent(signatureContent);
                                    // Success means the signed response's result status is exactly
                                    // 0. A missing result or any other status causes a resend.
                                    if (signContent != null && signContent.getContent() != null && signContent.getContent().getResult() != null && signContent.getContent().getResult().getStatus() == 0) {
                                        sendSuccess = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            if (needPrint) {
                                System.err.println("推送资源失败，解析响应数据失败！" + e.getMessage());
                            }
                            // A response that cannot be parsed waits 10 seconds here plus 1 second
                            // below, so about 11 seconds before the next try.
                            TimeUnit.SECONDS.sleep(10);
                        }
                        // Runs after every attempt, successful or not, so messages are also spaced
                        // at least one second apart.
                        TimeUnit.SECONDS.sleep(1);
                    }
                }
            } catch (Throwable e) {

            }
            if (needPrint) {
                System.out.println("发送消息完毕");
            }
        }
    }

    /**
     * Checks its arguments on the calling thread and throws TrustServiceException for an empty
     * type list or a bad URL. The sending runs in the background.
     */
    public static void startTestService(String appUrlForReceiveResource, boolean needPrint, ResourceTypeEnum... subscribeResourceTypes) {
        if (subscribeResourceTypes == null || subscribeResourceTypes.length == 0) {
            throw new TrustServiceException("必须指定需要订阅哪些类型的资源！");
        }
        try {
            // Used only to check the URL's form. Constructing a URL opens no connection.
            new URL(appUrlForReceiveResource);
        } catch (Exception e) {
            throw new TrustServiceException("业务应用系统的用于接收资源推送消息的地址不正确，" + e.getMessage());
        }

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Runnable runnable = new SendTestResource(appUrlForReceiveResource, needPrint, subscribeResourceTypes);
        executorService.execute(runnable);
        // shutdown lets the submitted task finish but accepts no new ones. The worker thread ends
        // after the last message.
        executorService.shutdown();
    }

    /**
     * Closes the stream if it is non-null and ignores IOException, so cleanup in a finally block
     * never hides the first error.
     */
    public static void closeStream(java.io.InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeStream(java.io.Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Overload for BufferedReader, which Java picks over the Reader version as the more specific
     * match.
     */
    public static void closeStream(java.io.BufferedReader buffer) {
        if (buffer != null) {
            try {
                buffer.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Fixed application identifier exposed to tests.
     */
    public static String getTestAppNo() {
        return "8d1d5aba-ce1f-4386-8ab4-b33c5e00547c";
    }

    /**
     * Fixed identifier exposed to tests, returned alongside the application one.
     */
    public static String getTestRmsNo() {
        return "4a02244a-c167-4acc-b3e2-f050bff93bd8";
    }

    /**
     * Manual run that sends RMS, Organization and User messages to a receiver on the local machine
     * at port 9000, with printing on.
     */
    public static void main(String[] args) {
        startTestService("http://127.0.0.1:9000/saveresource", true, ResourceTypeEnum.RMS, ResourceTypeEnum.Organization, ResourceTypeEnum.User);


    }
}
