package com.pp.sdk.foundation.unpack.zip;

import org.apache.tools.zip.ZipShort;
import java.util.zip.ZipException;

/**
 * ZIP 补充字段的接口。 任何一个非标准的补充字段
 * 都必须实现该接口
 */
public interface ZipExtraField {

    /**
     * 头标识
     */
    ZipShort getHeaderId();

    /**
     * 获得作为本地文件数据的存储长度
     */
    ZipShort getLocalFileDataLength();

    /**
     * 获得作为中央目录数据的存储长度
     */
    ZipShort getCentralDirectoryLength();

    /**
     * 返回此Extra Field的本地文件数据
     */
    byte[] getLocalFileDataData();

    /**
     * 返回此Extra Field的中央目录数据
     */
    byte[] getCentralDirectoryData();

    /**
     * 解析并将这个数据字段转换成内部补充格式
     *
     * @param buffer   补充字段数据
     * @param offset   数组的开始
     * @param length   数据长度
     */
    void parseFromLocalFileData(byte[] buffer, int offset, int length)
            throws ZipException;
}
