/*
 * Reads and writes files for the utilities, turning missing files and I/O errors into
 * TrustServiceException, or FileNotFoundException for the byte-level methods. Text reads decode
 * with the caller's encoding, and text writes encode with it and can append. Byte reads and writes
 * move whole files through buffers. Each method opens and closes its own stream, except
 * printInputStream, which leaves the stream it is given open.
 */
package com.brineza.middleware.toolkit.trustService.commons.util;

import com.brineza.middleware.toolkit.trustService.commons.exception.TrustServiceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class FileUtilities {

    
    /**
     * Joins the lines with their terminators removed, so a file holding "ab\ncd\n" returns "abcd"
     * and an empty file returns "". An unknown encoding raises UnsupportedEncodingException, which
     * is an IOException, so it is reported as "IO出错". Neither branch keeps the original cause.
     */
    public static String read(String fileName,String encoding) {
        BufferedReader br=null;
        String resultStr="";
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileName)), encoding));
            String line;
            while((line=br.readLine())!=null){
                resultStr+=line;
            }
            // Closing here and again in finally is harmless, because BufferedReader.close on an
            // already closed reader does nothing.
            br.close();
        } catch (FileNotFoundException e) {
            throw new TrustServiceException("未找到文件:"+fileName);
        } catch (IOException e) {
            throw new TrustServiceException("IO出错:"+e.getMessage());
        }
        finally{
            try {
                if(br!=null){
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultStr;           
    }

    
    /**
     * Drains the stream in 512-byte chunks until read signals end of stream, then decodes
     * everything as UTF-8. An IOException is printed, and the bytes read up to that point are
     * still returned.
     */
    public static String printInputStream(InputStream in){
        byte buff[] = new byte[512];   
        int n1 = 0;   
        ByteArrayOutputStream sb=new ByteArrayOutputStream();
        try {
            while ((n1 = in.read(buff)) > 0) { 
                sb.write(buff, 0, n1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }   
        return new String(sb.toByteArray(), StandardCharsets.UTF_8);
    }
    
    
    /**
     * Only the exists check throws FileNotFoundException. A later open or read failure, including
     * a path that names a directory, is printed and returns null.
     */
    public static  byte[] read(String fileName) throws FileNotFoundException{
        BufferedInputStream inputStream = null;
        ByteArrayOutputStream bosArrayOutputStream =null;;
        File file = new File(fileName);
        if (file.exists() == false) {
            throw new FileNotFoundException();
        }
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            // Presizes the buffer to the file length. The int cast turns lengths above
            // Integer.MAX_VALUE negative, and ByteArrayOutputStream rejects those with
            // IllegalArgumentException.
            bosArrayOutputStream = new ByteArrayOutputStream((int) file.length());
            int buf_size = 1024;
            byte[] buffer = new byte[buf_size];
            int len = 0;
            while (-1 != (len = inputStream.read(buffer, 0, buf_size))) {
                bosArrayOutputStream.write(buffer, 0, len);
            }
            bosArrayOutputStream.flush();
            return bosArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bosArrayOutputStream != null) {
                try {
                    bosArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }            
            }
        }
    }
    

    
    /**
     * Creates or overwrites the file with data. FileNotFoundException, such as for a missing
     * parent directory, reaches the caller unchanged, while other I/O errors become
     * TrustServiceException. The close in finally also flushes.
     */
    public static  void write(String fileName,byte[] data) throws FileNotFoundException{
        BufferedOutputStream outputStream = null;
        File file = new File(fileName);
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));      
            outputStream.write(data);
            outputStream.flush();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new TrustServiceException("IO出错:"+e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    /**
     * @param fileName 文件名
     * @param data 内容
     * @param encoding 编码
     */
    public static void write(String fileName,String data,String encoding, boolean append){
        // append true adds to the end of an existing file, and false truncates it first. The two
        // subclass catches must come before IOException for the code to compile, and all three
        // report without the original cause.
        FileOutputStream fOutputStream=null ;
        try {
            fOutputStream = new FileOutputStream(new File(fileName),append) ;
            fOutputStream.write(data.getBytes(encoding)) ;
            fOutputStream.flush();
        } catch (FileNotFoundException e) {
            throw new TrustServiceException("未找到文件:"+fileName);
        } catch (UnsupportedEncodingException e) {
            throw new TrustServiceException("IO出错:"+e.getMessage());
        } catch (IOException e) {
            throw new TrustServiceException("IO出错:"+e.getMessage());
        }
        finally{
            if(fOutputStream!=null){
                 try {
                     fOutputStream.close();
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
            }
        }
    }
}
