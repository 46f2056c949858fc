/*
 * Runs one segment of a download on a pool thread. run loops over connectAndRequest, which builds
 * an HttpURLConnection ranged from the segment's resume point, handles the status code, and
 * streams the body through readToFile into FileWriteThread buffers submitted at file offsets. A
 * failed attempt leaves errorCode set, and shouldRetry turns it into another attempt (after a
 * sleep or a URL switch) or a final onWorkerFailed; success calls onWorkerCompleted. Progress is
 * not counted while reading: addDownloaded advances segment.downloadedSize and raises
 * progressDirty, which consumeProgressDirty hands over once. The volatile flags let other threads
 * end the loop with stop or release a worker parked at a segment boundary with resumeFromPause.
 */
package com.pp.sdk.downloader.task;

import android.text.TextUtils;

import com.pp.sdk.downloader.db.RPPSharedPref;
import com.pp.sdk.downloader.info.RPPDTaskInfo;
import com.pp.sdk.downloader.tag.RPPDErrTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;
import com.pp.sdk.foundation.network.NetworkUtils;
import com.pp.sdk.main.AppGlobals;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

/**
 * 实际下载工作线程。
 */
public final class DownloadWorker implements RPPDErrTag, RPPDStateTag, Runnable {

    /**
     * Supplies the fresh "p" and "u" header values sent with every request.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    private final SegmentInfo segment;
    private final RPPDTaskInfo taskInfo;
    private final WorkerCallback callback;
    private final FileSource.FileSourceListener fileWriter;
    /**
     * The FileWriteThread singleton: it hands out read buffers and accepts filled ones for
     * writing.
     */
    private final FileWriteThread bufferPool;

    /**
     * Both are per attempt and are released in run's finally block.
     */
    private HttpURLConnection connection;
    private InputStream inputStream;
    /**
     * Set by a failed attempt and cleared only when shouldRetry allows another attempt.
     */
    private int errorCode = D_ERR_NONE;
    /**
     * Ensures onResponseReady is delivered at most once per worker.
     */
    private boolean callbackPending;

    private volatile boolean progressDirty = false;
    /**
     * Raised whenever data arrives and cleared after each attempt.
     */
    private volatile boolean stateDirty = false;
    private volatile boolean running = true;
    private volatile boolean finished = false;
    // 暂停标识
    private volatile boolean paused = false;
    /** 重试计数; */
    private int retryCount = 0;
    /** 剩余重试次数 */
    private int retryLeft = 2;
    /** 剩余重定向次数 */
    private int redirectLeft = 10;
    /**
     * The URL of the next request; resolveUrl, appendSeq, redirects and retryWithCheckedUrl
     * rewrite it between attempts.
     */
    private String url = "";
    boolean cookieMissing = false;

    /**
     * Static, so all workers share it; the constructor loads it from RPPSharedPref only while it
     * is empty.
     */
    private static String cookie = "";

    /**
     * @param newRequest
     *            是否在首次响应后回调onResponseReady
     */
    public DownloadWorker(SegmentInfo segmentInfo, WorkerCallback workerCallback, String url, boolean newRequest) {
        this.segment = segmentInfo;
        this.callback = workerCallback;
        // taskInfo and fileWriter come from the callback, so the callback must already return them
        // when the worker is built.
        this.taskInfo = callback.getTaskInfo();
        this.fileWriter = callback.getFileWriter();
        this.callbackPending = newRequest;
        this.bufferPool = FileWriteThread.getInstance();
        this.url = url;

        if (TextUtils.isEmpty(cookie))
            cookie = RPPSharedPref.getInstance(AppGlobals.getAppContext()).getCookie();
    }

    @Override
    public void run() {

        // Each iteration is one connection attempt; the loop also ends whenever stop clears
        // running.
        while (running) {

            try {
                // 连接下载
                boolean complete = connectAndRequest();
                stateDirty = false;
                if (complete) {
                    finished = true;
                    callback.onWorkerCompleted(this);
                    running = false;
                    break;
                } else if (errorCode != -1) {
                    if (shouldRetry()) {
                        errorCode = D_ERR_NONE;
                    } else {
                        callback.onWorkerFailed(this);
                        running = false;
                        break;
                    }
                } else {
                    running = false;
                }
            } finally {
                // Runs after every attempt, including those about to retry, so each retry opens a
                // new connection.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        inputStream = null;
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }
    }

    private boolean shouldRetry() {
        // Codes 10 and 14 never retry, and 17 retries at once with no delay or counting. Codes 12,
        // 19 and 22 go to retryWithCheckedUrl only after retryLeft has fallen below zero; before
        // that they, like any other code, fall through to tryRetryAfterDelay.
        switch (errorCode) {
            case 10:
                return false;
            case 14:
                return false;
            case 12:
            case 19:
            case 22:
                if (retryLeft < 0) {
                    return retryWithCheckedUrl();
                }
                break;
            case 17:
                return true;
        }
        return tryRetryAfterDelay();
    }

    /**
     * 重置url后重试
     */
    private boolean retryWithCheckedUrl() {
        // Without an expected checksum there is no URL switch, only the conditional wait.
        if (TextUtils.isEmpty(taskInfo.getCheckMD5())) { // 不需要url切换
            return waitForRetry();
        } else if (url.startsWith("https://secure-cdn.example")) {
            return waitForRetry();
        } else {
            // Returns true without a delay; the next connectAndRequest uses the switched url.
            url = resolveSelfUpdateUrl(); // 切换到https进行下载重试
            return true;
        }
    }

    /**
     * 用户操作中断的话，等待2秒后重试
     */
    private boolean waitForRetry() {
        // A retry happens only while callback.isCancelled() reports true, after a 2-second sleep;
        // an interrupt during the sleep still counts as a retry.
        if (callback.isCancelled()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean tryRetryAfterDelay() {
        // Without byte-range support, a segment that already holds bytes cannot resume, so the
        // error is replaced with D_ERR_NO_BP_SUPPORT and retrying stops.
        if (!taskInfo.isBpSupport() && segment.downloadedSize > 0) {
            errorCode = D_ERR_NO_BP_SUPPORT;
            return false;
        }
        // Example with getRetryCnt 5: retries continue while retryCount is below 4.
        if (retryCount >= taskInfo.getRetryCnt() - 1) {
            return false;
        }
        updateRetryState(); // 更新重试状态
        try {
            // The base delay is 3 seconds, doubled once retryCount passes half the limit; with a
            // limit of 5, half is 2, so retryCount 3 waits 6 seconds.
            long delay = 3 * 1000;
            // 快到重试的终点了，再等等;
            if (retryCount > taskInfo.getRetryCnt() / 2) {
                delay = delay * 2;
            }
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void updateRetryState() {
        if (NetworkUtils.isNetworkConnected(AppGlobals.getAppContext())) {
            // This is a post-decrement. Starting from 2, the first three calls only take retryLeft
            // down to -1, and the fourth and later calls also raise retryCount. A retryLeft below
            // zero is also what enables the URL-switch branch in shouldRetry.
            if (retryLeft-- < 0) {
                retryCount++;
                if (callback.isCancelled()) {
                    retryCount = 0;
                }
            }
        } else { // 网络中断，重置，等待网络可用后再重试
            // Offline attempts reset both counters, so retries never run out while the network is
            // down.
            retryLeft = 2;
            retryCount = 0;
        }
    }

    private boolean connectAndRequest() {
        // A segment that is already full succeeds without any network call.
        if (segment.isComplete()) { // 下载结束
            return true;
        }
        int statuCode = -1;
        long expectedTotal = -1;
        try {
            url = resolveUrl(url); // 如果MD5校验失败的dtask，则使用https代替http
            url = appendSeq(url); // 客户端dtask加seq参数
            if (url.startsWith("https://secure-cdn.example")) {
                taskInfo.setHandledDoSegHijack(); // url已是https下载地址
            }
            // Records the URL with status -1 before connecting, so the attempt is logged even if
            // it throws.
            taskInfo.addHttpRespErrMsg(getSegmentIndex(), statuCode, url);
            if (taskInfo.isFreeFlowDTask())
                System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
            URL u = new URL(url);
            URLConnection conn = u.openConnection();
            if (!(conn instanceof HttpURLConnection)) {
                errorCode = D_ERR_PROTOCOL_ERR;
                return false;
            }
            connection = (HttpURLConnection) conn;
            connection.setConnectTimeout(taskInfo.getRequestTimeout());
            connection.setReadTimeout(taskInfo.getRequestTimeout());
            // Redirects are followed by hand so that redirectLeft limits them and onRedirect sees
            // each one.
            connection.setInstanceFollowRedirects(false); // 禁止自动重定向
            connection.setRequestMethod(taskInfo.getRequestMethod());
            connection
                    .setRequestProperty(
                            "Accept",
                            "image/gif, image/jpeg, image/pjpeg, image/pjpeg application/x-ms-application, */*");
            connection
                    .setRequestProperty(
                            "User-Agent",
                            "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
            connection.setRequestProperty("Accept-Language", "zh-CN");
            connection.setRequestProperty("Charset", "UTF-8");
            // Asks for an uncompressed body, so Content-Length and the received bytes match what
            // is written to disk.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("p", "" + random.nextInt());
            connection.setRequestProperty("u", "" + random.nextInt());
            if (taskInfo.isFreeFlowDTask()) {
                applyCustomHeaders((URLConnection) connection);
            }
            long startOffset = 0;
            if (!taskInfo.isNotBpSupport()) {
                // Example: offset 1000 with 500 bytes done sends "bytes=1500-".
                startOffset = segment.offset + segment.downloadedSize;
                connection.setRequestProperty("Range", "bytes=" + startOffset + "-");
            }

            applyCookie(connection);
            // The body goes last: writing it connects, and no header can be set after that.
            if (taskInfo.isFreeFlowDTask()) {
                writePostBody(connection);
            }
            long startTime = System.currentTimeMillis();
            connection.connect();
            // 开始请求
            statuCode = connection.getResponseCode();// 获取服务器返回的状态码
            long endTime = System.currentTimeMillis();
            long timeCost = endTime - startTime;// 请求响应时间
            callback.onResponseTime(timeCost);
            // A stop that arrived while waiting for the response ends the attempt here.
            if (!running) { // 暂停下载，退出。
                return false;
            }
            switch (statuCode) {
                case 200:
                case 206: // 断点续传
                    expectedTotal = getExpectedTotal(connection);
                    if (isSizeMismatch(expectedTotal)) {
                        errorCode = D_ERR_HTTP_HIJACK;
                        return false;
                    }
                    if (statuCode == 200) {
                        // A 200 means the whole file is coming regardless of Range, so the segment
                        // is reset to start at 0 and writes begin at offset 0.
                        startOffset = segment.offset = segment.downloadedSize = 0;
                        notifyResponseReady(false, expectedTotal);
                    } else {
                        notifyResponseReady(true, expectedTotal);
                    }
                    // 获取响应流
                    inputStream = connection.getInputStream();
                    // True when reading reached the segment end or the end of the stream.
                    return readToFile(startOffset, inputStream);
                case 301:
                case 302:
                    // Post-decrement: with 10 left, ten redirects are followed and the eleventh
                    // fails.
                    if (redirectLeft-- <= 0) {
                        errorCode = D_ERR_RES_SERVER_ERR;
                        return false;
                    }
                    // 可能的重定向链接类型
                    // new domain: http://new.domain/name.apk
                    // new path: /new/path/name.apk
                    // relative path: ../other/name.apk
                    url = new URL(u, connection.getHeaderField("Location")).toString();
                    // Returns false with this code; the next loop iteration requests the resolved
                    // URL if shouldRetry allows it.
                    errorCode = D_ERR_HTTP_REDIRECTS;
                    callback.onRedirect(url);
                    return false;
                case 403:
                    errorCode = D_ERR_HTTP_FORBIDDEN;
                    return false;
                case 404:
                    errorCode = D_ERR_FILE_NOT_FOUND;
                    return false;
                case 416:
                    // On the first response this reports the server total as not resumable, then
                    // control falls into default, so the attempt still ends with D_ERR_HTTP_ERR.
                    boolean resumeSave = notifyResponseReady(false, getExpectedTotal(connection));
                    if (!resumeSave) {
                        errorCode = D_ERR_OUT_OF_DATE;
                        return false;
                    }

                default:
                    errorCode = D_ERR_HTTP_ERR;
                    break;
            }
            // Reached only by statuses handled in default; the status is recorded with an empty
            // message.
            taskInfo.addHttpRespErrMsg(getSegmentIndex(), statuCode, "");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errorCode = D_ERR_HTTP_HIJACK;
            taskInfo.addHttpRespErrMsg(getSegmentIndex(), statuCode, e.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            errorCode = D_ERR_FILE_NOT_FOUND;
            taskInfo.addHttpRespErrMsg(getSegmentIndex(), statuCode, e.toString());
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // Socket errors are treated as timeouts and, unlike the other failures, are not
            // recorded on the task.
            errorCode = D_ERR_HTTP_TIME_OUT;
        } catch (SocketException e) {
            e.printStackTrace();
            errorCode = D_ERR_HTTP_TIME_OUT;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            errorCode = D_ERR_HTTP_TIME_OUT;
            taskInfo.addHttpRespErrMsg(getSegmentIndex(), statuCode, e.toString());
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt stops the worker instead of setting an error.
            running = false;
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            // An SSL failure on the fixed https host gets its own code; on any other host it
            // counts as a server error.
            if (url.startsWith("https://secure-cdn.example")) {
                errorCode = D_ERR_SSL_INVALID;
            } else {
                errorCode = D_ERR_RES_SERVER_ERR;
            }
            taskInfo.addHttpRespErrMsg(getSegmentIndex(), statuCode, e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = D_ERR_RES_SERVER_ERR;
            taskInfo.addHttpRespErrMsg(getSegmentIndex(), statuCode, e.toString());
        }
        return false;
    }

    private void applyCustomHeaders(URLConnection connection) {
        String headParams = taskInfo.getRequestHeaders();
        if (TextUtils.isEmpty(headParams)) {
            return;
        }
        // The expected format is "k==v" pairs joined by "@@". An entry with no "==", extra "==" or
        // an empty side is skipped; for example, "a==1@@b" sets only a.
        String[] strings = headParams.split("@@");
        if (strings.length <= 0) {
            return;
        }
        for (String one : strings) {
            String[] split = one.split("==");
            if (split.length == 2) {
                String key = split[0];
                String value = split[1];
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    connection.setRequestProperty(key, value);
                }
            }
        }
    }

    private void writePostBody(URLConnection connection) throws IOException {
        String postContent = taskInfo.getPostContent();
        if (taskInfo.isPostRequest() && !TextUtils.isEmpty(postContent)) {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            OutputStream outputStream = connection.getOutputStream();
            // getBytes uses the platform default charset.
            outputStream.write(postContent.getBytes());
            outputStream.flush();
            outputStream.close();
        }
    }

    private boolean isSizeMismatch(long expectedTotal) {
        boolean isError = false;
        if (taskInfo.getCheckSize() > 0) {
            // Example with checkSize 1000: a total of 1005 gives 0.005 and passes, while 1020
            // gives 0.02 and fails. An unknown total of -1 always fails, and with checkSize 0
            // there is no check at all.
            float offsetRate = (float) Math.abs(taskInfo.getCheckSize() - expectedTotal) / (float) taskInfo.getCheckSize();
            if (expectedTotal == -1 || offsetRate > 0.01f) {  // 容忍1%的误差
                return true;
            }
        }
        return isError;
    }

    private String resolveUrl(String url) {
        // Only after a failed MD5 check, and then on every attempt: url is rebuilt from getDUrl,
        // which discards any redirect target.
        if (taskInfo.isCheckedMD5Failed()) {
            if (taskInfo.isSelfUpdateDTask()) {
                taskInfo.setHandledSelfUpdate(); // 标识下https替换默认
                url = taskInfo.getDUrl();
                url = extractTargetUrl(url);
                url = toSecureUrl(url);
            } else { // 非自更新任务，标准替换为https
                url = taskInfo.getDUrl();
                url = toSecureUrl(url);
            }
        }
        return url;
    }

    private String appendSeq(String url) {
        if (taskInfo.isPPResApkOrPPK()) {
            // The "seq=" check keeps repeated attempts from appending the parameter twice.
            if (!url.contains("seq=")) {
                if (url.contains("?")) {
                    url = url + "&seq=" + taskInfo.getTime();
                } else {
                    url = url + "?seq=" + taskInfo.getTime();
                }
            }
        }
        return url;
    }

    private String resolveSelfUpdateUrl() {
        if (taskInfo.isSelfUpdateDTask()) {
            // The first call only extracts targetUrl and sets the flag; later calls also move the
            // URL to the secure host.
            if (!taskInfo.handledSelfUpdate()) { // 未走https分支，先只解析出targetUrl，仅一次。
                String targetUrl = taskInfo.getDUrl();
                taskInfo.setHandledSelfUpdate();
                targetUrl = extractTargetUrl(targetUrl);
                return targetUrl;
            } else { // 在自更新任务下载中走https分支
                String targetUrl = taskInfo.getDUrl();
                targetUrl = extractTargetUrl(targetUrl);
                return toSecureUrl(targetUrl);
            }
        } else {
            return toSecureUrl(taskInfo.getDUrl());
        }
    }

    private String toSecureUrl(String url) {
        if (!TextUtils.isEmpty(taskInfo.getCheckMD5())) { // MD5校验失败的改用https
            try {
                Pattern pt = Pattern.compile("(http://)([^/]+)(.+)"); // 将http主机替换为https下载主机，保留路径
                Matcher mt = pt.matcher(url);
                url = mt.replaceAll("https://secure-cdn.example" + "$3");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    private String extractTargetUrl(String targetUrl) {
        int idx = targetUrl.lastIndexOf("targetUrl="); // 取出拼接在url后面的targetUrl参数
        if (idx != -1) {
            try {
                targetUrl = URLDecoder.decode(targetUrl.substring(idx + "targetUrl=".length()), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return targetUrl;
    }

    private void applyCookie(HttpURLConnection connection) {
        // Cookie handling applies only when isPPResApkOrPPK is true; once the shared cookie is set
        // it is sent on every such request.
        if (taskInfo.isPPResApkOrPPK()) {
            if (!TextUtils.isEmpty(cookie)) {
                // set ssid
                connection.setRequestProperty("Cookie", cookie);
            } else {
                String cookieHeader = connection.getHeaderField("Set-Cookie");
                if (!TextUtils.isEmpty(cookieHeader) && cookieHeader.contains("ssid")) {
                    // The static cookie is updated immediately, and persisting it is posted
                    // through AppGlobals.post.
                    cookie = cookieHeader;
                    AppGlobals.post(new Runnable() {
                        @Override
                        public void run() {
                            RPPSharedPref.getInstance(AppGlobals.getAppContext()).setCookie(cookieHeader);
                            RPPSharedPref.getInstance(AppGlobals.getAppContext()).commit();
                        }
                    });
                } else {
                    // Set when there is no stored cookie and no suitable Set-Cookie value.
                    cookieMissing = true;
                }
            }
        }
    }

    private long getExpectedTotal(HttpURLConnection connection) {
        // Prefers the Content-Range total and otherwise adds Content-Length to the resume point;
        // offset 0 with 500 bytes done and Content-Length 1500 gives 2000. A missing length adds
        // -1, so the result is -1 only when the segment starts at zero with nothing downloaded.
        long expectedTotal = parseContentRangeTotal(connection);
        if (expectedTotal == -1) {
            expectedTotal = segment.offset + segment.downloadedSize + parseContentLength(connection);
        }
        return expectedTotal;
    }

    private long parseContentRangeTotal(HttpURLConnection connection) {
        long expectedTotal = -1;
        try {
            // 从Content-Range中解析文件总大小
            String contentRangeHeader = connection.getHeaderField("Content-Range");
            if (!TextUtils.isEmpty(contentRangeHeader)) {
                // "bytes 100-199/1000" yields 1000; a "*" total fails to parse, and the exception
                // leaves -1.
                int lastPos = contentRangeHeader.indexOf("/");
                if (lastPos >= 0) {
                    expectedTotal = Long.parseLong(contentRangeHeader.substring(lastPos + 1));
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return expectedTotal;
    }

    private long parseContentLength(HttpURLConnection connection) {
        long contentLength = -1;
        try {
            String contentLengthHeader = connection.getHeaderField("Content-Length");
            if (!TextUtils.isEmpty(contentLengthHeader)) {
                contentLength = Long.parseLong(contentLengthHeader);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return contentLength;
    }

    /**
     * 响应ok后，通知下载结果
     */
    private boolean notifyResponseReady(boolean isBpSupport, long totalSize) {
        // Returns true only the first time, and the 416 branch depends on that.
        if (callbackPending) {
            callback.onResponseReady(this, isBpSupport, totalSize); // 通知是否支持断点续传，总文件大小变化
            callbackPending = false;
            return true;
        }
        return false;
    }

    private void resetRetryCounters() {
        // Called after every chunk read, so steady progress restores the full retry budget. It
        // also sets redirectLeft to 0, so after any data has arrived a later 301 or 302 ends with
        // D_ERR_RES_SERVER_ERR.
        stateDirty = true;
        retryLeft = 2;
        retryCount = 0;
        redirectLeft = 0;
    }

    private boolean readToFile(long fileOffset, InputStream is) throws IOException, InterruptedException {
        {
            // This local count tracks the bytes read; segment.downloadedSize advances only through
            // addDownloaded.
            long downloadedSize = segment.downloadedSize; // 从上次下载位置接着下载
            // A new buffer is taken for every chunk because each submitted one is handed to the
            // write thread.
            byte[] buf = bufferPool.obtainBuffer();
            int count;
            int readSize = clampReadSize(buf.length, downloadedSize);
            // running is checked after the read, so a chunk read after stop is not submitted, and
            // the method returns false.
            while ((count = is.read(buf, 0, readSize)) != -1 && running) {
                callback.countSubmittedWrite();
                bufferPool.submit(this, fileWriter, buf, count, fileOffset);

                fileOffset += count;
                downloadedSize += count;
                resetRetryCounters();
                // The segment boundary has been reached.
                if (segment.segSize != -1 && downloadedSize >= segment.segSize) {
                    // handle multi-thread split overflow
                    if (segment.state != 0) {
                        paused = true;
                        callback.onSegmentFilled(this);
                        while (paused) {
                            Thread.sleep(10);
                        }

                        if (downloadedSize < segment.segSize) {
                            buf = bufferPool.obtainBuffer();
                            readSize = clampReadSize(buf.length, downloadedSize);
                            continue;
                        }
                    }
                    return true;
                }
                buf = bufferPool.obtainBuffer();
                readSize = clampReadSize(buf.length, downloadedSize);
            }
            // At end of stream, segSize is set to the bytes actually read, which also fixes an
            // unknown (-1) size.
            if (count == -1) { // 文件下载完毕，结尾分块为部分大小
                // 修正SegSize
                segment.segSize = downloadedSize;
                return true;
            }
            return false;
        }
    }

    private int clampReadSize(int readSize, long downloadedSize) {
        // Example: segSize 1000, 900 done and a 4096-byte buffer reads only 100 bytes; an unknown
        // size never limits the read.
        if (segment.segSize == -1 || segment.segSize >= readSize + downloadedSize) {
            return readSize;
        }
        return (int) (segment.segSize - downloadedSize);
    }

    void resumeFromPause() {
        paused = false;
    }

    int getSegmentIndex() {
        return segment.segIndex;
    }

    String getUrl() {
        return url;
    }

    SegmentInfo getSegment() {
        return segment;
    }

    void stop() {
        running = false;
    }

    int getErrorCode() {
        return errorCode;
    }

    void addDownloaded(long byteCount) {
        long downloadedSize = segment.downloadedSize + byteCount;
        // The clamp keeps progress from passing segSize when more bytes are reported than the
        // segment holds.
        if (segment.segSize != -1 && downloadedSize > segment.segSize) { // 修正progress大于total的情况（可能导致进度大于100%）
            downloadedSize = segment.segSize;
        }
        segment.downloadedSize = downloadedSize;
        progressDirty = true;
    }

    long getDownloadedSize() {
        return segment.downloadedSize;
    }

    boolean isSegmentComplete() {
        return segment.isComplete();
    }

    boolean isFinished() {
        return finished;
    }

    boolean isRunning() {
        return running;
    }

    boolean consumeProgressDirty() {
        // Test and clear, so each batch of additions is reported once.
        if (progressDirty) {
            progressDirty = false;
            return true;
        }
        return false;
    }

    boolean isStateDirty() {
        return stateDirty;
    }

    int getRetryCount() {
        return retryCount;
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    interface WorkerCallback {
        FileSource.FileSourceListener getFileWriter();

        RPPDTaskInfo getTaskInfo();

        void onResponseTime(long timeCost);

        void onRedirect(String url);

        int countSubmittedWrite();

        boolean isCancelled();

        /**
         * Called with the worker parked in a sleep loop; the thread stays there until
         * resumeFromPause is called, since stop does not clear paused.
         */
        void onSegmentFilled(DownloadWorker worker);

        void onWorkerCompleted(DownloadWorker worker);

        void onWorkerFailed(DownloadWorker worker);

        /**
         * 连接成功后通知是否支持断点续传及文件总大小。
         */
        void onResponseReady(DownloadWorker worker, boolean isBpSupport, long totalSize);
    }
}
