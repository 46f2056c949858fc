/*
 * Mutable record of one byte range of a task's file: its offset within the file, segSize (-1 while
 * unknown) and downloadedSize. Its public fields are read and written directly by DownloadWorker,
 * which resets offset on a full 200 response, fixes segSize at end of stream, and advances
 * downloadedSize through addDownloaded.
 */
package com.pp.sdk.downloader.task;

/**
 * 断点续传标识
 */
public class SegmentInfo {

    /** 段ID **/
    public int    segmentId;
    /** 所属任务id **/
    public long   taskUniqueId;
    /** 相对于所属文件的开始位置 **/
    public long   offset;
    /** 段大小 **/
    public long   segSize;
    /** 已下载大小 **/
    public long   downloadedSize;
    /** 状态 **/
    public int    state;
    /** 分段序号 **/
    public int    segIndex;

    public static SegmentInfo create(long uniqueId, long offset, long downloadSize, int segIndex) {
        SegmentInfo segInfo = new SegmentInfo();
        segInfo.taskUniqueId = uniqueId;
        segInfo.offset = offset;
        segInfo.segSize = downloadSize;
        segInfo.state = 0;
        segInfo.segIndex = segIndex;
        return segInfo;
    }

    public static SegmentInfo create(long uniqueId, long offset) {
        // Creates a single segment of unknown size at index 0.
        return create(uniqueId, offset, -1, 0);
    }

    public boolean isComplete() {
        // An unknown size never counts as complete; 1000 bytes of a 1000-byte segment does.
        return segSize != -1 && downloadedSize >= segSize;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SegmentInfo) {
            SegmentInfo seg = (SegmentInfo) o;
            // Two segments are equal when their segmentId matches, whatever their other fields.
            return seg.segmentId == segmentId;
        }
        return super.equals(o);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RPPDTaskSegInfo").append(" [segId=").append(segmentId).append(", uniqueId=").append(taskUniqueId)
                .append(", offset=").append(offset).append(", segSize=").append(segSize).append(", dSize=")
                .append(downloadedSize).append(", state=").append("]");
        return builder.toString();
    }

}
