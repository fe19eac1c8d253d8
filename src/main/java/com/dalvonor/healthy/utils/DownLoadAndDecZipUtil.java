/*
 * Downloads a file over HTTP to a local path on an AsyncTask worker thread and reports the result
 * only through the DownloadOtaZipSuccessBrocast or DownloadOtaZipFailBrocast broadcast. It also
 * extracts a zip into a directory and deletes directory trees. upZipFile walks the zip's entries,
 * maps each name to a file under dstPath through getRealFileName, and checks it with isWithin
 * before writing. getSaveZipPath and getZipFileName give an ota directory in the external cache
 * and the name ota.zip.
 */
package com.dalvonor.healthy.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownLoadAndDecZipUtil extends AsyncTask<Void, Integer, Boolean> {

    private String downUrl;//下载地址
    private String savePath;//文件存放目录
    /**
     * totalLength comes from the Content-Length header and is -1 when the server sends none;
     * currentLength counts the bytes written so far.
     */
    private int currentLength,totalLength;//当前大小，总大小
    private Context context;


    /**
     * 构造方法
     * @param context
     * @param downloadUrl
     */
    public DownLoadAndDecZipUtil(Context context, String downloadUrl,String savePath){
        this.context = context;
        this.downUrl = downloadUrl;
        this.savePath = savePath;
    }

    /**
     * 获得保存的文件的位置
     */
    public static String getSaveZipPath(Context context){
        return context.getExternalCacheDir().getPath() + "/ota/";
    }

    /**
     * 获得zip的文件名字
     */
    public static String getZipFileName(){
        return "ota.zip";
    }


    /**
     * 接收到调用execute(params)方法时调用该方法
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // A null or empty URL ends the task with no broadcast; every path returns null, so the
            // outcome is known only from the broadcasts.
            if(downUrl == null || downUrl.isEmpty()){
                return null;
            }

            URL url = new URL(downUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and each read give up after 5 s; a timeout throws into the catch, which
            // sends the failure broadcast.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            InputStream is = conn.getInputStream();

            totalLength = conn.getContentLength();
            currentLength = 0;

            File zip = new File(savePath);
            if(!zip.exists()){
                // Creates the getSaveZipPath directory when the target file is not there yet; the
                // FileOutputStream below then creates the file at savePath or truncates an
                // existing one.
                new File(getSaveZipPath(context)).mkdirs();
            }
            zip.setReadable(true);
            zip.setWritable(true);
            zip.setExecutable(true);
            FileOutputStream fos = new FileOutputStream(zip);

            byte[] buffer = new byte[512];
            int len=0;

            while((len=is.read(buffer)) != -1){
                fos.write(buffer,0,len);
                // Progress is published per chunk with the count just read (at most 512 bytes),
                // not with the running total.
                publishProgress(len);
                currentLength += len;
            }
            is.close();
            fos.flush();
            fos.close();
            conn.disconnect();
            Log.i("main", "doInBackground: 下载完成");
            BroadcastUtil.sendBrocast(context,BroadcastUtil.DownloadOtaZipSuccessBrocast);
        }
        catch(Exception e){
            BroadcastUtil.sendBrocast(context,BroadcastUtil.DownloadOtaZipFailBrocast);
            Log.e("main", "doInBackground: 下载失败出错:"+e.getMessage() );
        }
        return null;
    }

    /**
     * 递归删除文件和文件夹
     * @param file 要删除的根目录
     */
    public void deleteDir(File file) {
        //判断文件是否存在
        if (!file.exists()) {
            return;
        }

        //取得这个目录下的所有子文件对象
        if (file.isDirectory()) {
            // A null or empty listing deletes the directory at once; otherwise the children are
            // deleted first, since a non-empty directory cannot be deleted.
            File files[] = file.listFiles();
            //如果文件个数为空，直接删除
            if(files == null || files.length == 0){
                file.delete();
                return;
            }

            //遍历该目录下的文件对象
            for (int i = 0; i < files.length; i++) {
                //递归
                deleteDir(files[i]);
            }

        }

        //删除文件
        file.delete();
    }

    /**
     * 将zip文件ulzipFile 解压到路径dstPath
     * @param ulzipFile
     * @param dstPath
     * @throws IOException
     */
    public void upZipFile(File ulzipFile,String dstPath)throws IOException{
        int BUFFER = 1024;
        File pathFile = new File(dstPath);
        if(!pathFile.exists()){
            pathFile.mkdir();
        }
        ZipFile zip = new ZipFile(ulzipFile);
        for(Enumeration entries = zip.entries(); entries.hasMoreElements();){
            ZipEntry entry = (ZipEntry)entries.nextElement();
            String zipEntryName = entry.getName();

            if(entry.isDirectory()){//是目录
                zipEntryName = dstPath + entry.getName();
                zipEntryName = new String(zipEntryName.getBytes("8859_1"), "GB2312");
                continue; //目录本身不创建，由文件路径创建
            }else{ //是文件
                File target = getRealFileName(dstPath, entry.getName());
                // Rejects any entry whose resolved path falls outside dstPath, such as one with
                // ../ segments, closing the zip before throwing; files already extracted stay on
                // disk.
                if(!isWithin(pathFile, target)){
                    zip.close();
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                // An existing file is left as it is and its entry skipped, so extracting again
                // into the same directory never overwrites anything.
                if(target.exists()){
                    continue;
                }
                OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
                InputStream in = new BufferedInputStream(zip.getInputStream(entry));
                byte b[] = new byte[BUFFER];
                int len = in.read(b, 0, BUFFER);
                while(len != -1){
                    out.write(b, 0, len);
                    len = in.read(b, 0, BUFFER);
                }
                in.close();
                out.close();
            }

        }
        zip.close();
    }


    /**
     * 给定根目录，返回一个相对路径所对应的实际文件名.
     * @param baseDir 指定根目录
     * @param absFileName 相对路径名，来自于ZipEntry中的name
     * @return java.io.File 实际的文件
     */
    public File getRealFileName(String baseDir, String absFileName){
        // Splits the entry name on '/', reads each segment's characters back as GB2312 bytes, and
        // joins the segments under baseDir. Example: "a/b/c.bin" under "/x" creates /x/a/b and
        // returns /x/a/b/c.bin.
        String dirs[] = absFileName.split("/");
        File ret = new File(baseDir);
        String substr = null;
        if(dirs.length>0){
            for (int i = 0; i < dirs.length - 1; i++) {
                substr = dirs[i];
                try {
                    substr = new String(substr.getBytes("8859_1"), "GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                ret = new File(ret, substr);
            }
            // Parent directories are created only when they resolve inside baseDir; a name made
            // only of slashes splits to nothing and returns baseDir itself.
            if(!ret.exists() && isWithin(new File(baseDir), ret)) ret.mkdirs();
            substr = dirs[dirs.length - 1];
            try {
                substr = new String(substr.getBytes("8859_1"), "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ret = new File(ret, substr);
            return ret;
        }
        return ret;
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isWithin(File baseDir, File file) {
        try {
            // Canonical paths resolve .. segments and symbolic links before the comparison. The
            // trailing separator stops a sibling such as /x/ota2 from passing as inside /x/ota,
            // and an I/O failure counts as outside.
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
