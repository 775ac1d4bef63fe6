package com.selmedor.okhttplibrary.builder;

/**
 * 下载文件(Get请求)
 */

public class DownloadFileBuilder extends BaseBuilder<DownloadFileBuilder> {
}
